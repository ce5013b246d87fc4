/*
 * Ties the pbs_batchdataconfig entity to the OpmcEntityService base by returning one static helper
 * from the getServiceHelper override. getInstance hands out whatever object ServiceFactory
 * supplies for this class.
 */
package kd.opmc.pbs.business.domain.param.entityservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class BatchDataConfigEntityService extends OpmcEntityService {
    private static final Log LOG = LogFactory.getLog(BatchDataConfigEntityService.class);
    /**
     * Static, so all instances share one helper bound to that entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchdataconfig");

    public static BatchDataConfigEntityService getInstance() {
        return ServiceFactory.getService(BatchDataConfigEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
