// Stand-in for the platform's Log.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Object... args);

    boolean isDebugEnabled();
}
