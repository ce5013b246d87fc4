/*
 * Connects the OpmcEntityService base to the hbss_scoresystem entity by returning one static,
 * shared helper from the getServiceHelper override. The deprecated getInstance obtains the service
 * from ServiceFactory.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @description:积分体系
 * @title: ScoreSystemEntityService
 */
public class ScoreSystemEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_scoresystem");

    @Deprecated
    public static ScoreSystemEntityService getInstance() {
        return ServiceFactory.getService(ScoreSystemEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
