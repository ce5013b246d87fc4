/*
 * Resolves the custom wording for a term by wrapping a default CustomTerminologyServiceImpl in an
 * HRPluginProxy keyed to the ICustomTerminologyService#getCusTerminology extension point. The
 * lookup therefore runs through the platform's plugin mechanism instead of calling the default
 * directly.
 */
package kd.opmc.pbs.business.domain.common.service;

import java.util.List;

import kd.bos.extplugin.PluginFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.common.ICustomTerminologyService;

public class CustomTerminologyDomainService {

    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    public static CustomTerminologyDomainService getInstance () {
        return ServiceFactory.getService(CustomTerminologyDomainService.class);
    }

    public String getCusTerminology(String srcTerm){
        ICustomTerminologyService iCustomTerminologyService = new CustomTerminologyServiceImpl();
        HRPluginProxy<ICustomTerminologyService> proxy = new HRPluginProxy<>(iCustomTerminologyService,ICustomTerminologyService.class,
                "kd.opmc.pbs.business.domain.common.ICustomTerminologyService#getCusTerminology", (PluginFilter) null);
        List<String> results = proxy.callReplaceIfPresent(pc -> pc.getCusTerminology(srcTerm));
        // Only the first collected result is used; when the proxy returns null or an empty list,
        // the method returns null, not the source term.
        return CollectionUtils.isEmpty(results) ? null : results.get(0);
    }
}
