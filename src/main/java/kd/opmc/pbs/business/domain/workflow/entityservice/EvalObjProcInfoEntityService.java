/*
 * Reads and deletes pbs_evalobjprocinfo records, which hold per-process evaluation object info,
 * either by primary key or by the ruproc process id. Both queries return only the fields in
 * SELECTPROPERTIES.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 流程-评估对象信息
 */
public class EvalObjProcInfoEntityService extends OpmcEntityService{

    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_evalobjprocinfo");

    /**
     * Projection for both query methods: the id, the ruproc process reference and the
     * evalobjprocessinfo field with its _tag counterpart.
     */
    private final static String SELECTPROPERTIES = "id, ruproc,evalobjprocessinfo,evalobjprocessinfo_tag";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据id集合获取
     *
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryByPkIds(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", "in", pkIds);
        DynamicObject[] dynamicObjects = query(SELECTPROPERTIES, new QFilter[]{qFilter});
        return dynamicObjects;
    }

    /**
     * 根据流程id集合查询评估对象
     *
     * @param procIdList
     * @return
     */
    public DynamicObject[] queryByProcIds(List<Long> procIdList) {
        QFilter qFilter = new QFilter("ruproc", "in", procIdList);
        DynamicObject[] dynamicObjects = query(SELECTPROPERTIES, new QFilter[]{qFilter});
        return dynamicObjects;
    }

    /**
     * 通过流程id集合删除
     *
     * @param procIdList
     */
    public void deleteByProcIdList(List<Long> procIdList){
        // Removes every record whose ruproc is in the list, with no count or existence check.
        QFilter qFilter = new QFilter("ruproc", "in", procIdList);
        deleteByFilter(new QFilter[]{qFilter});
    }
}
