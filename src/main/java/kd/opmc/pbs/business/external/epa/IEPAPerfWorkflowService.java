/*
 * Declares a batch lookup that returns perf workflow records as DynamicObjects for the ids in
 * perfVidList, resolved through ServiceFactory.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

public interface IEPAPerfWorkflowService {

    @Deprecated
    static IEPAPerfWorkflowService getInstance(){
        return ServiceFactory.getService(IEPAPerfWorkflowService.class);
    }

    DynamicObject[] getPerfWorkflowsByVid(List<Long> perfVidList);
}
