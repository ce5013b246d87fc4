/*
 * Loads scene-specific indicator role settings from pbs_indroleset, either by indicator ids within
 * one node definition or by a filter the caller builds.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * <p>指标角色场景化值实体服务类
 */
public class IndicatorRoleSetEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_indroleset");

    private static final String SELECTPROPERTIES = "id,indicatorid,crossrolesetno,evaobjid,arearegid";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    @Deprecated
    public static IndicatorRoleSetEntityService getInstance() {
        return ServiceFactory.getService(IndicatorRoleSetEntityService.class);
    }

    public DynamicObject[] queryCrossRoleSet(Long nodeId, List<Long> indicatorIdList) {
        QFilter qFilter = new QFilter("indicatorid", "in", indicatorIdList);
        // An indicator id counts only when its row belongs to the given node definition; the rows
        // are loaded with no field list.
        qFilter.and("nodedef", "=", nodeId);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryCrossRoleSetByCusFilter(QFilter cusFilter) {
        // The caller's filter is passed through unchanged, so it alone decides which rows load.
        return loadDynamicObjectArray(new QFilter[]{cusFilter});
    }
}
