// Stand-in for the platform: object to JSON text (used for log lines), same rules as
// kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.toolkit.utils;

public class SerializationUtils {
    public static String toJsonString(Object object) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(object);
    }
}
