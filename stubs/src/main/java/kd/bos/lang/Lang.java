// Stand-in for the platform's Lang: the current language, zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
