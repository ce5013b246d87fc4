// Stand-in for the platform: object to JSON text, same rules as
// kd.bos.dataentity.serialization.SerializationUtils.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;

public class HRJSONUtils {
    public static String toString(Object obj) {
        return SerializationUtils.toJsonString(obj);
    }
}
