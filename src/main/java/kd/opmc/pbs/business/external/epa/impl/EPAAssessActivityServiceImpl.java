/*
 * Implements the activity service by forwarding every call, unchanged, through
 * LocalServiceInvokeHelper to the service IEPAAssessActivityService of cloud "opmc", app "epa",
 * under the Java method's own name.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.external.epa.IEPAAssessActivityService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class EPAAssessActivityServiceImpl implements IEPAAssessActivityService {

    @Override
    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        return (Map<Long, String>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAAssessActivityService",
                "queryActivityNameByIds",
                activityIds);
    }

    @Override
    public Long queryActivitySchemeCreator(Long activitySchemeId) {
        return (Long) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAAssessActivityService",
                "queryActivitySchemeCreator",
                activitySchemeId);
    }
}
