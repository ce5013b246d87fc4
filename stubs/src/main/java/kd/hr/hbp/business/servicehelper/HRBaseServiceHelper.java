// Stand-in for the platform: ORM operations on one entity (the constructor's), over the in-memory store (ORM).
// query/queryOne/load* give nested objects (load* and a missing select list: every field and entry);
// queryOriginal* and queryDataSet give flat rows keyed by the select paths. Several filters combine with AND.
// save/update insert or merge and return the saved objects themselves.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private static QFilter[] byPks(Object[] pks) {
        return new QFilter[]{new QFilter("id", "in", pks)};
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    // ------------------------------------------------------------------ new objects

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return generateEmptyEntryDynamicObject(entityName, entryEntity);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
        Prop p = EntityMetadataCache.getDataEntityType(entityName).prop(entryEntity);
        return new DynamicObject(p != null && p.rowType != null ? p.rowType : new DynamicObjectType(entryEntity));
    }

    /** The object's own entry collection: rows added to it are saved with the object. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
        DynamicObjectCollection rows = dy.getDynamicObjectCollection(entryEntity);
        rows.touched = true;
        return rows;
    }

    /** A copy of the stored row (same id) holding the select (all when null). */
    public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        return generateDynamicObject(entityName, pk, selectProperties);
    }

    public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {
        return generateDynamicObject(entityName, dobj, selectProperties);
    }

    /** A copy of the object as an object of the entity (same id), holding the select (all when null). */
    public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties) {
        return ORM.copyOf(dobj, EntityMetadataCache.getDataEntityType(entityName), selectProperties);
    }

    public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties) {
        return first(ORM.query(entityName, selectProperties, byPk(pk), null, 0));
    }

    // ------------------------------------------------------------------ saves

    public Object saveOne(DynamicObject dobj) {
        return ORM.save(new DynamicObject[]{dobj})[0];
    }

    public Object[] save(DynamicObject[] dobjs) {
        return ORM.save(dobjs);
    }

    public Object[] save(DynamicObjectCollection dobjColl) {
        return ORM.save(dobjColl.toArray(new DynamicObject[0]));
    }

    public Object updateOne(DynamicObject dobj) {
        return saveOne(dobj);
    }

    public Object[] update(DynamicObject[] dobjs) {
        return save(dobjs);
    }

    public void updateDatas(DynamicObject[] dobjs) {
        save(dobjs);
    }

    public void updateDataOne(DynamicObject dobj) {
        saveOne(dobj);
    }

    // ------------------------------------------------------------------ nested objects

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return first(ORM.query(entityName, selectProperties, byPk(pk), null, 0));
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        return first(ORM.query(entityName, selectProperties, filters, order, 1));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null, 0);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null, 0);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        return query(null, filters, orderBys, 0);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return query(selectProperties, filters, orderBys, 0);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        return ORM.query(entityName, selectProperties, filters, orderby, top);
    }

    public DynamicObject loadSingle(Object pk) {
        return loadSingle(entityName, pk);
    }

    public DynamicObject loadSingle(String entityName, Object pk) {
        return first(ORM.query(entityName, null, byPk(pk), null, 0));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(ORM.query(entityName, null, filters, null, 1));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return ORM.query(entityName, null, filters, null, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return loadDynamicObjectArray(entityName, pkArray);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
        return ORM.query(entityName, null, byPks(pkArray), null, 0);
    }

    // ------------------------------------------------------------------ flat rows

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, byPk(pk));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return queryOriginalOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOriginalOne(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
        return first(ORM.queryFlat(entityName, selectFields, filters, orderBys, 1));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        return ORM.queryFlat(entityName, selectFields, filters, orderBys, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(queryOriginalArray(selectFields, filters, orderBys)));
        return rows;
    }

    /** Flat rows of this entity; start/limit cut the result (limit <= 0: no limit). */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys,
            boolean isLimitCount, int start, int limit) {
        List<DynamicObject> rows = Arrays.asList(queryOriginalArray(selectFields, filters, orderBys));
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit > 0 ? Math.min(from + limit, rows.size()) : rows.size();
        return new DataSet(new ArrayList<>(rows.subList(from, to)));
    }

    /** Flat rows of this entity (algoKey only names the query). */
    public DataSet queryDataSet(String algoKey, String fields) {
        return queryDataSet(algoKey, fields, null, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, String orderBys) {
        return queryDataSet(algoKey, fields, null, orderBys);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBys) {
        return new DataSet(Arrays.asList(queryOriginalArray(fields, filters, orderBys)));
    }

    // ------------------------------------------------------------------ counts and deletes

    public int count(String entityName, QFilter[] filters) {
        return ORM.count(entityName, filters);
    }

    public boolean isExists(Object pk) {
        return isExists(byPk(pk));
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return ORM.count(entityName, filters) > 0;
    }

    public void deleteOne(Object pk) {
        ORM.delete(entityName, byPk(pk));
    }

    public void delete(Object[] pks) {
        ORM.delete(entityName, byPks(pks));
    }

    public int deleteByFilter(QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }
}
