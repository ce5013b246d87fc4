/*
 * Implements the result calculation by forwarding every call, unchanged, through
 * LocalServiceInvokeHelper to the service IEPAEvalResultCalcService of cloud "opmc", app "epa",
 * under the Java method's own name. Callers pass (ruNodeId, actEvalObjId) and
 * (ruNodeId, ruProcId, actEvalObjId); the arguments go on in that order.
 */
package kd.opmc.pbs.business.external.epa.impl;

import kd.opmc.pbs.business.external.epa.IEPAEvalResultCalcService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class EPAEvalResultCalcServiceImpl implements IEPAEvalResultCalcService {

    @Override
    public void calcRuNodeResult(Long ruNodeId, Long calcId) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAEvalResultCalcService",
                "calcRuNodeResult",
                ruNodeId, calcId);
    }

    @Override
    public void calcRuProcResult(Long ruProcId, Long calcId, Long schemeId) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAEvalResultCalcService",
                "calcRuProcResult",
                ruProcId, calcId, schemeId);
    }
}
