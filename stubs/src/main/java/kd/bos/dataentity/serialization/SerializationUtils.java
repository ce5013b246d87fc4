// Stand-in for the platform: JSON text to and from objects, through fastjson. Parsed into a Map or
// List, JSON objects become LinkedHashMaps and arrays ArrayLists; whole numbers inside arrays
// become Long (id lists), other whole numbers keep fastjson's type (Integer, or Long when too big
// for int). A DynamicObject is written as {"id": primary key}.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private static final ObjectSerializer DYNAMIC_OBJECT_WRITER = (JSONSerializer serializer, Object object,
            Object fieldName, Type fieldType, int features) -> serializer.write(
                    Collections.singletonMap("id", ((DynamicObject) object).getPkValue()));

    private static final SerializeConfig CONFIG = new SerializeConfig() {
        @Override
        public ObjectSerializer getObjectWriter(Class<?> clazz) {
            return DynamicObject.class.isAssignableFrom(clazz) ? DYNAMIC_OBJECT_WRITER : super.getObjectWriter(clazz);
        }
    };

    static {
        CONFIG.setAsmEnable(false);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, CONFIG);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (Map.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls) || cls == Object.class) {
            return (T) plain(JSON.parse(json), false);
        }
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object value, boolean inArray) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v, false)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v, true)));
            return list;
        }
        return inArray && value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
}
