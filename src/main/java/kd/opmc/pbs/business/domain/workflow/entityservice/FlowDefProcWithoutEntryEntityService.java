/*
 * Follows the same lookup pattern as the entry-bearing service but is bound to the
 * pbs_flowdefproc_new entity. A static helper is shared with the base class through
 * getServiceHelper, and the one query loads full objects whose id is in the given list.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 工作流定义处理记录 非分录 Entity Service
 *
 */

public class FlowDefProcWithoutEntryEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc_new");

    /**
     * 获取单例
     *
     * @return {@link FlowDefProcWithoutEntryEntityService}
     */
    @Deprecated
    public static FlowDefProcWithoutEntryEntityService getInstance() {
        return ServiceFactory.getService(FlowDefProcWithoutEntryEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> ids) {
        // Uses QCP.in on id, so each matching id returns one full object.
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
