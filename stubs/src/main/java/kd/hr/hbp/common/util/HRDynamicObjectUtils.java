// Stand-in for the platform: copies the values one object holds into another, except the ignored properties.
// Entry rows are copied as new rows (id 0); references keep pointing at the same target.
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.dataMap().entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (ignoreKeys.contains(key)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew(), java.util.Collections.singleton("id"));
                }
            } else {
                target.set(key, value instanceof LocaleString ? LocaleString.fromMap((LocaleString) value) : value);
            }
        }
    }
}
