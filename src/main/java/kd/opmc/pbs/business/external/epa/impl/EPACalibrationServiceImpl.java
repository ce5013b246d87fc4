/*
 * Implements the calibration service by forwarding every call, unchanged, through
 * LocalServiceInvokeHelper to the service IEPACalibrationService of cloud "opmc", app "epa", under
 * the Java method's own name.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.external.epa.IEPACalibrationService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class EPACalibrationServiceImpl implements IEPACalibrationService {

    @Override
    public void updateCalibrationFlowInstance(Map<Long, Long> evalObjIdToRuProcId) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPACalibrationService",
                "updateCalibrationFlowInstance",
                evalObjIdToRuProcId);
    }

    @Override
    public void synCalibTaskScoreAndLevel(List<Long> actEvalObjIds) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPACalibrationService",
                "synCalibTaskScoreAndLevel",
                actEvalObjIds);
    }

    @Override
    public void finishCalibGroup(List<Long> actEvalObjIds) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPACalibrationService",
                "finishCalibGroup",
                actEvalObjIds);
    }
}
