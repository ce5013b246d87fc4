/*
 * Records and updates consumption logs for runtime workflow tasks in pbs_flowrutaskproclog.
 * generateRuTaskLog writes one log per task in its initial state. updateRuTaskProcLog later finds
 * those logs by task id and stamps each with a result status and a consume time. The two methods
 * are linked only through the flowrutask field, so a task's log must be generated before an update
 * can touch it.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * <p>流程待办日志-实体服务类
 */
public class FlowRuTaskProcLogEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskproclog");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    @Deprecated
    public static FlowRuTaskProcLogEntityService getInstance() {
        return ServiceFactory.getService(FlowRuTaskProcLogEntityService.class);
    }

    public void generateRuTaskLog(List<DynamicObject> rutaskList){

        List<DynamicObject> rutaskLogList = new ArrayList<>(rutaskList.size());
        for(DynamicObject rutask : rutaskList){

            // Each log takes its own Date and user lookup, so timestamps can differ slightly
            // across the batch.
            DynamicObject rutaskLog = generateEmptyDynamicObject();
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            rutaskLog.set("creator", userId);
            rutaskLog.set("createtime", date);
            rutaskLog.set("modifier", userId);
            rutaskLog.set("modifytime", date);

            rutaskLog.set("description", null);
            // Initial state: consumestatus "10", receive time now in epoch milliseconds, no
            // consume time and a retry count of 0; updateRuTaskProcLog later replaces the status
            // and consume time.
            rutaskLog.set("consumestatus", "10");

            rutaskLog.set("receivems", System.currentTimeMillis());
            rutaskLog.set("consumems", null);
            rutaskLog.set("retrycount", 0);
            rutaskLog.set("assessyear", rutask.get("assessyear"));
            rutaskLog.set("assessperiod", rutask.get("assessperiod"));
            rutaskLog.set("activity", rutask.get("activity"));

            // Each rutask must carry the flowruproc, flowrunode and flowrurole references and
            // perforg, because they are read by path here.
            rutaskLog.set("flowruproc", rutask.getLong("flowruproc.id"));
            rutaskLog.set("flowrunode", rutask.getLong("flowrunode.id"));
            rutaskLog.set("flowrurole", rutask.getLong("flowrurole.id"));
            rutaskLog.set("flowrutask", rutask.getLong("id"));
            rutaskLog.set("perforg", rutask.getLong("perforg"));

            rutaskLogList.add(rutaskLog);
        }
        // All logs are saved in one call after the loop; an empty task list saves an empty array.
        this.save(rutaskLogList.toArray(new DynamicObject[0]));

    }

    public DynamicObject[] queryRuTaskProcLogByTaskIds(List<Long> taskIds){

        QFilter qFilter = new QFilter("flowrutask", "in", taskIds);
        return query("flowrutask,consumestatus,consumems,", new QFilter[]{qFilter});
    }

    public void updateRuTaskProcLog(List<Long> taskIds, Map<Long, Boolean> resultMap){

        DynamicObject[] ruTaskProcLogDyns = queryRuTaskProcLogByTaskIds(taskIds);
        long now = System.currentTimeMillis();
        for (DynamicObject ruTaskProcLog : ruTaskProcLogDyns) {

            // A task missing from resultMap, or mapped to null, counts as false. Example:
            // resultMap {7=true} gives "20" for task 7's log and "30" for task 8's.
            boolean dealStatus = null != resultMap.get(ruTaskProcLog.getLong("flowrutask")) ?
                    resultMap.get(ruTaskProcLog.getLong("flowrutask")) : Boolean.FALSE;

            ruTaskProcLog.set("consumestatus", dealStatus ? "20" : "30");
            // All logs in one call share a single consumems, and every log of a listed task is
            // updated, even when a task has more than one.
            ruTaskProcLog.set("consumems", now);
        }
        this.save(ruTaskProcLogDyns);
    }
}
