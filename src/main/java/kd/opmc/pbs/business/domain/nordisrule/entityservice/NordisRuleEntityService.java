/*
 * Ties the pbs_nordisrule entity to the OpmcEntityService base. Its getServiceHelper hook receives
 * the one static helper built here, and callers reach the service through getInstance.
 */
package kd.opmc.pbs.business.domain.nordisrule.entityservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class NordisRuleEntityService extends OpmcEntityService {

    private static final Log LOG = LogFactory.getLog(NordisRuleEntityService.class);

    /**
     * Built once at class load and shared by every instance the factory returns.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_nordisrule");

    public static NordisRuleEntityService getInstance() {
        return ServiceFactory.getService(NordisRuleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
