/*
 * Declares the evaluation-record operations the workflow needs from the epa side: records for
 * auto-jumped tasks, editability of generated area indicators and record updates after the
 * evaluators of indicators change.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

public interface IEPAActEvalRecordService {

    /**
     * Copies the evaluation record of the source task to the jumped tasks; false means no jump.
     */
    boolean genEvalRecordForJump(Long sourceTaskId, Long actEvalObjId, List<Long> jumpTaskIds);

    /**
     * Each map holds "taskId" (Long), "type" ("2" cross-node record, "1" other) and "indicatorIds".
     */
    void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> params);

    void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIdToIndicatorIds);
}
