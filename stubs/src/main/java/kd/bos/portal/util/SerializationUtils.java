// Stand-in for the platform: JSON text to object, same rules as
// kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.portal.util;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> cls) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, cls);
    }
}
