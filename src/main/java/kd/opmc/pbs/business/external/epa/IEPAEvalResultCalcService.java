/*
 * Declares two result calculations, one for a run node and one for a run process with its scheme,
 * each tied to a calculation id.
 */
package kd.opmc.pbs.business.external.epa;

import kd.opmc.pbs.business.ServiceFactory;

public interface IEPAEvalResultCalcService {

    @Deprecated
    static IEPAEvalResultCalcService getInstance(){
        return ServiceFactory.getService(IEPAEvalResultCalcService.class);
    }

    void calcRuNodeResult(Long ruNodeId,Long calcId);

    void calcRuProcResult(Long ruProcId, Long calcId,Long schemeId);
}
