// Stand-in for the platform: null-safe array test.
package kd.hr.hbp.common.util;

public class HRArrayUtils {
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
