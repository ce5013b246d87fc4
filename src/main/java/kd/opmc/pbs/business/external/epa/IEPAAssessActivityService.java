/*
 * Declares a lookup of activity names, returned as an id-to-name map, and a lookup of an activity
 * scheme's creator; getInstance resolves the implementation through ServiceFactory.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IEPAAssessActivityService {

    @Deprecated
    static IEPAAssessActivityService getInstance(){
        return ServiceFactory.getService(IEPAAssessActivityService.class);
    }

    Map<Long, String> queryActivityNameByIds(List<Long> activityIds);

    Long queryActivitySchemeCreator(Long activitySchemeId);
}
