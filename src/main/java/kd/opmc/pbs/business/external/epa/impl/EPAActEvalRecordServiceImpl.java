/*
 * Implements the evaluation-record service by forwarding every call, unchanged, through
 * LocalServiceInvokeHelper to the service IEPAActEvalRecordService of cloud "opmc", app "epa",
 * under the Java method's own name.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class EPAActEvalRecordServiceImpl implements IEPAActEvalRecordService {

    @Override
    public boolean genEvalRecordForJump(Long sourceTaskId, Long actEvalObjId, List<Long> jumpTaskIds) {
        // Unboxes the reply; a null reply throws, which callers treat like false.
        return (boolean) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActEvalRecordService",
                "genEvalRecordForJump",
                sourceTaskId, actEvalObjId, jumpTaskIds);
    }

    @Override
    public void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> params) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActEvalRecordService",
                "updateGenAreaIndicatorCanEdit",
                params);
    }

    @Override
    public void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIdToIndicatorIds) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActEvalRecordService",
                "updateEvalRecordForAdjustEvalPer",
                taskIdToIndicatorIds);
    }
}
