/*
 * Returns the activity node records by building a new AssessNodeDomainService on every call and
 * handing back its array unchanged, so the class keeps no state between calls.
 */
package kd.opmc.pbs.business.application.service.assessnode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.assessnode.service.AssessNodeDomainService;

public class AssessNodeApplicationService {
    @Deprecated
    public static AssessNodeApplicationService getInstance() {
        return ServiceFactory.getService(AssessNodeApplicationService.class);
    }

    public AssessNodeApplicationService() {
    }
    /**
     * No filtering, sorting or copying happens here.
     */
    public DynamicObject[] queryActivityNode() {
        AssessNodeDomainService assessNodeDomainService = new AssessNodeDomainService();
        return assessNodeDomainService.queryActivityNode();
    }
}
