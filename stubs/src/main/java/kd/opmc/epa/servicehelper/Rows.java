// Stand-in for the evaluation application (epa): row access on the in-memory store shared by its
// stand-in services.
package kd.opmc.epa.servicehelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

final class Rows {

    private Rows() {
    }

    /** Full rows of the entity whose field holds one of the values. */
    static DynamicObject[] find(String entity, String field, Collection<?> values) {
        return find(entity, new QFilter(field, "in", values));
    }

    static DynamicObject[] find(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }

    static DynamicObject one(String entity, Long id) {
        DynamicObject[] rows = find(entity, "id", Collections.singletonList(id));
        return rows.length == 0 ? null : rows[0];
    }

    static DynamicObject newRow(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    static void save(String entity, Collection<DynamicObject> rows) {
        new HRBaseServiceHelper(entity).save(rows.toArray(new DynamicObject[0]));
    }

    /** Maps each row's id to a value computed from it. */
    static <V> Map<Long, V> byId(DynamicObject[] rows, Function<DynamicObject, V> value) {
        Map<Long, V> map = new HashMap<>(rows.length * 2 + 1);
        for (DynamicObject row : rows) {
            map.put(row.getLong("id"), value.apply(row));
        }
        return map;
    }
}
