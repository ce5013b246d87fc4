/*
 * Implements the perf-workflow lookup by forwarding it, unchanged, through
 * LocalServiceInvokeHelper to the service IEPAPerfWorkflowService of cloud "opmc", app "epa",
 * under the Java method's own name.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class EPAPerfWorkflowServiceImpl implements IEPAPerfWorkflowService {

    @Override
    public DynamicObject[] getPerfWorkflowsByVid(List<Long> perfVidList) {
        return (DynamicObject[]) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAPerfWorkflowService",
                "getPerfWorkflowsByVid",
                perfVidList);
    }
}
