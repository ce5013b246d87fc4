// Stand-in for the platform: collection factory.
package kd.bos.ais.util;

import java.util.HashSet;
import java.util.Set;

public class CollectionUtil {
    public static <T> Set<T> newSet(int capacity) {
        return new HashSet<>(capacity);
    }
}
