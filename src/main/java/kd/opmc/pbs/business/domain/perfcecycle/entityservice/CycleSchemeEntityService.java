/*
 * Connects the OpmcEntityService base to the hbss_cyclescheme entity. The override returns a
 * single static helper for it, and the deprecated getInstance still fetches the service from
 * ServiceFactory.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @title: CycleSchemeEntityService
 */
public class CycleSchemeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_cyclescheme");

    @Deprecated
    public static CycleSchemeEntityService getInstance() {
        return ServiceFactory.getService(CycleSchemeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
