/*
 * Declares the calibration operations the workflow needs from the epa side: write back the
 * calibration flow instances, sync scores and levels when a calibration node completes, and finish
 * the calibration group when its process ends.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IEPACalibrationService {

    @Deprecated
    static IEPACalibrationService getInstance(){
        return ServiceFactory.getService(IEPACalibrationService.class);
    }

    /**
     * Evaluation-object id to process id; objects whose start failed map to null.
     */
    void updateCalibrationFlowInstance(Map<Long, Long> evalObjIdToRuProcId);

    void synCalibTaskScoreAndLevel(List<Long> actEvalObjIds);

    void finishCalibGroup(List<Long> actEvalObjIds);
}
