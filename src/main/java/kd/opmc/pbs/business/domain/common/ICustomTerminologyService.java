/*
 * Declares the lookup that maps a source term to its custom term. CustomTerminologyDomainService
 * calls it through a plugin proxy for this extension point.
 */
package kd.opmc.pbs.business.domain.common;

import kd.opmc.pbs.business.ServiceFactory;

public interface ICustomTerminologyService {
    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    static ICustomTerminologyService getInstance () {
        return ServiceFactory.getService(ICustomTerminologyService.class);
    }

    /**
     * 获取自定义的术语
     * @param srcTerm 原术语
     */
    String getCusTerminology(String srcTerm);
}
