/*
 * Reads and deletes the indicator entries of runtime workflow tasks in pbs_flowrutaskindentry, all
 * keyed by the rutask reference, through the inherited OpmcEntityService helpers.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * <p>流程待办-指标分录实体服务类
 */
public class FlowRuTaskIndEntryService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskindentry");

    @Deprecated
    public static FlowRuTaskIndEntryService getInstance() {
        return ServiceFactory.getService(FlowRuTaskIndEntryService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryRuTaskIndEntrysByTaskIds(List<Long> taskIds){
        // Returns each entry with its task id, the task's role id, its indicator and areareg, so
        // callers can group indicators by task or role.
        String selectFields = "entryid, rutask.id,rutask.flowrurole.id, indicator,areareg";
        QFilter qFilter = new QFilter("rutask", "in", taskIds);
        return query(selectFields, new QFilter[]{qFilter});
    }

    public boolean deleteRuTaskIndEntryByTaskAndIndicator(Long taskId, List<Long> indicators) {
        // Removes only the listed indicators of one task; returns true if at least one row was
        // deleted and false when none matched.
        QFilter qFilter = new QFilter("rutask", "=", taskId).and("indicator", "in", indicators);
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean deleteCrossCoopTaskIndicator(Long taskId, List<Long> indicators) {
        // Uses the same task-and-indicator filter as deleteRuTaskIndEntryByTaskAndIndicator, so
        // both methods delete the same rows.
        QFilter qFilter = new QFilter("rutask", "=", taskId).and("indicator", "in", indicators);
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }
}
