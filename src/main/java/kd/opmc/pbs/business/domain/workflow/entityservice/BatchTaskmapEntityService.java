/*
 * Reads, builds and deletes rows of pbs_batchtaskmap, each linking a run task (rutask) and an
 * evaluation object (actevaobj) to a batch task. Every query selects the same field list, so
 * callers always receive the row id, the task's id, status and status-change time, the evaluation
 * object id and batchtask. Querying and deleting go through the inherited OpmcEntityService
 * methods, which work on the helper returned by getServiceHelper. generateBatchTask only builds
 * new objects in memory and does not save them; saving is up to the caller.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class BatchTaskmapEntityService extends OpmcEntityService {

    /**
     * One static helper bound to pbs_batchtaskmap, shared by all instances.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchtaskmap");

    /**
     * The dotted paths read fields of the linked run task in the same query, so no second lookup
     * of the task is needed.
     */
    private static final String SELECTPROPERTIES = "id,rutask.id,rutask.taskstatus,rutask.updatestatustime,actevaobj.id,batchtask" ;

    @Deprecated
    public static BatchTaskmapEntityService getInstance(){
        // Returns whatever instance ServiceFactory provides for this class.
        return ServiceFactory.getService(BatchTaskmapEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryBatchTaskByPk(final Long pk) {
        return queryOne(SELECTPROPERTIES, pk);
    }

    public DynamicObject[] queryBatchTaskByPkIds(final List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryBatchTaskByFilter(final QFilter qFilter) {
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryBatchTaskByTaskIds(final List<Long> taskIds) {
        QFilter qFilter = new QFilter("rutask", QCP.in, taskIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    /**
     * Returns the links of the given batch tasks, skipping rows whose run task has the EXPIRED
     * status code; cusFilter, when not null, is ANDed on as an extra condition.
     */
    public DynamicObject[] queryEffectTaskByBatchTaskIds(final List<Long> batchTaskIds,QFilter cusFilter) {
        QFilter qFilter = new QFilter("batchtask", QCP.in, batchTaskIds);
        qFilter.and(new QFilter("rutask.taskstatus", QCP.not_in, Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode())));
        if(null!=cusFilter){
            qFilter.and(cusFilter);
        }
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryTaskByBatchTaskIds(final List<Long> batchTaskIds) {
        QFilter qFilter = new QFilter("batchtask", QCP.in, batchTaskIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    /**
     * Builds one unsaved row per task id. For example, taskIdList [11, 12] with taskEvaObjMap {11
     * to 7} gives two rows, both with the same batchtask; the first has actevaobj 7, and the
     * second gets null because the map has no entry for 12.
     */
    public List<DynamicObject> generateBatchTask(final Long batchTaskId, final List<Long> taskIdList, final Map<Long, Long> taskEvaObjMap) {
        // The time and the user are read once before the loop, so every row built in one call
        // carries the same creator, modifier and timestamps.
        final Date date = new Date();
        final long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> batchTaskList = new ArrayList<>(10);
        for (final Long taskId : taskIdList) {
            DynamicObject batchTask = generateEmptyDynamicObject();
            batchTask.set("creator", userId);
            batchTask.set("createtime", date);
            batchTask.set("modifier", userId);
            batchTask.set("modifytime", date);
            batchTask.set("rutask", taskId);
            batchTask.set("actevaobj", taskEvaObjMap.get(taskId));
            batchTask.set("batchtask", batchTaskId);
            batchTaskList.add(batchTask);
        }
        return batchTaskList;
    }

    public boolean deleteByActevalObjs(final List<Long> actevalobjs) {
        QFilter qFilter = new QFilter("actevaobj", QCP.in, actevalobjs);
        // True when at least one row was deleted; false when nothing matched.
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean deleteByTaskIds(final List<Long> taskIdList) {
        // Matches on the task id through the rutask reference, the same tasks that
        // queryBatchTaskByTaskIds filters on.
        QFilter qFilter = new QFilter("rutask.id", QCP.in, taskIdList);
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }
}
