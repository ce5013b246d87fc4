/*
 * Passes the request for enabled assess nodes straight through to AssessNodeEntityService and adds
 * no filtering or caching. The rows, fields and id order are exactly what that entity service
 * returns.
 */
package kd.opmc.pbs.business.domain.assessnode.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.assessnode.entityservice.AssessNodeEntityService;

public class AssessNodeDomainService {

    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    public static AssessNodeDomainService getInstance () {
        return ServiceFactory.getService(AssessNodeDomainService.class);
    }

    /**
     * 获取启用了的考核节点
     */
    public DynamicObject[] queryActivityNode(){
        AssessNodeEntityService assessNodeEntityService =new AssessNodeEntityService();
        return assessNodeEntityService.queryActivityNode();
    }
}
