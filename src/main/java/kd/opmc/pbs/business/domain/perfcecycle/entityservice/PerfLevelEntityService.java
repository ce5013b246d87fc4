/*
 * Serves the hbss_perflevel entity through the OpmcEntityService base. One static helper is
 * returned from getServiceHelper, and getInstance fetches the service from ServiceFactory.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfLevelEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_perflevel");


    @Deprecated
    public static PerfLevelEntityService getInstance() {
        return ServiceFactory.getService(PerfLevelEntityService.class);
    }


    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Reads the record for pk straight from the static helper instead of going through the
     * inherited implementation.
     */
    @Override
    public DynamicObject queryOne(Object pk) {
        return HELPER.queryOne(pk);
    }

}
