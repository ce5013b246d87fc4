// Stand-in for the platform: map factory.
package kd.hr.hbp.common.util;

import java.util.HashMap;

public class HRMapUtils {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }
}
