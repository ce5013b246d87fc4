// Stand-in for the platform: UI languages; the current language is always zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
