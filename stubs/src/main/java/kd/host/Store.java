// Host side of the platform stand-in: empties the in-memory store and loads seed rows into it. Seed JSON:
// {"<entity>": [{row}, ...], ...}; a row gives field values (dates as "yyyy-MM-dd[ HH:mm:ss]"), references as an
// id or as an object (an object with more than an id is saved as a row of the target entity), multilang fields
// as text or {"zh_CN": ...}, entries and multi-select fields as arrays of rows (multi-select also as ids).
// Given ids are kept, missing ones assigned. Entities are loaded before the views that show their rows.
// Rows are read back through HRBaseServiceHelper.
package kd.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public final class Store {
    private Store() {
    }

    /** Removes every stored row. */
    public static void clear() {
        ORM.clear();
    }

    /** Loads the seed rows; returns the ids of the rows of each entity, in the order given. */
    public static Map<String, List<Long>> load(String json) {
        Map<String, Object> seed = JSON.parseObject(json, Feature.OrderedField);
        List<String> entities = new ArrayList<>(seed.keySet());
        entities.sort((a, b) -> depth(type(a)) - depth(type(b)));
        Map<String, List<Long>> ids = new LinkedHashMap<>();
        for (String entity : entities) {
            List<Long> entityIds = new ArrayList<>();
            for (Object row : (List<?>) seed.get(entity)) {
                entityIds.add(saveRow(entity, (Map<?, ?>) row));
            }
            ids.put(entity, entityIds);
        }
        return ids;
    }

    private static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    private static int depth(DynamicObjectType t) {
        return t.rowType == null ? 0 : 1 + depth(type(t.viewBase));
    }

    private static long saveRow(String entity, Map<?, ?> values) {
        DynamicObject row = new DynamicObject(type(entity));
        fill(row, values);
        ORM.save(new DynamicObject[]{row});
        return DynamicObject.toLong(row.getPkValue());
    }

    private static void fill(DynamicObject row, Map<?, ?> values) {
        DynamicObjectType t = row.getDataEntityType();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            Prop p = t.prop(key);
            if (value instanceof List) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(key);
                for (Object item : (List<?>) value) {
                    DynamicObject entryRow = rows.addNew();
                    if (item instanceof Map) {
                        fill(entryRow, (Map<?, ?>) item);
                    } else {
                        entryRow.set("fbasedataid", item);
                    }
                }
            } else if (value instanceof Map && p != null && p.kind == DynamicObjectType.MULTILANG) {
                Map<String, String> text = new HashMap<>();
                ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                row.set(key, LocaleString.fromMap(text));
            } else if (value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                boolean fullRow = ref.size() > 1 && p != null && p.target != null;
                row.set(key, fullRow ? saveRow(p.target, ref) : DynamicObject.toLong(ref.get("id")));
            } else {
                row.set(key, value);
            }
        }
    }
}
