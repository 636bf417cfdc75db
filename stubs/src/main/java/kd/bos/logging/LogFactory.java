// Stand-in for the platform's LogFactory: writes info and errors to standard error, {} filled with the arguments.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void debug(String message, Object... args) {
            }

            // Debug messages are dropped and isDebugEnabled gives false in this stub, whereas the
            // platform's log follows its configured level.
            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder sb = new StringBuilder(message);
                for (Object arg : args) {
                    int at = sb.indexOf("{}");
                    if (arg instanceof Throwable || at < 0) {
                        sb.append(' ').append(arg);
                    } else {
                        sb.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                System.err.println(level + " " + type.getSimpleName() + " " + sb);
            }
        };
    }
}
