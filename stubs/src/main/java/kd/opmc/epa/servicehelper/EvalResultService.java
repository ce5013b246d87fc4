// Stand-in for the evaluation application (epa): services IEPAActEvalRecordService,
// IEPABatchGenEvalRecordService, IEPAEvalResultCalcService and IEPACalibrationService. Evaluation
// records (epa_evalrecord: one score per object, task and indicator) are generated, copied, opened
// and removed as the workflow module asks; node results (epa_evalresult) are the average record score
// of a node's tasks and the object's score is the node-weighted mean of its node results; calibration
// groups take their flow instance and finished flag, and pass the calibrated scores (epa_calibobj)
// on to their objects.
package kd.opmc.epa.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalResultService {
    private static final String RECORD = "epa_evalrecord";
    private static final String RESULT = "epa_evalresult";
    private static final String GROUP = "epa_calibgroup";

    /** Creates a record for every indicator of the object that the task has none for yet. */
    public void generateBatchData(List<Map<String, Object>> objTasks) {
        List<DynamicObject> added = new ArrayList<>(16);
        for (Map<String, Object> objTask : objTasks) {
            Object objId = objTask.get("actEvalObjId");
            Object taskId = objTask.get("taskId");
            if (objId == null || taskId == null) {
                continue;
            }
            Set<Long> present = Arrays.stream(records(objId, taskId)).map(r -> r.getLong("indicator")).collect(Collectors.toSet());
            for (DynamicObject ind : Rows.find("epa_objindicator", "actevalobj", Collections.singletonList(objId))) {
                if (present.add(ind.getLong("indicator"))) {
                    added.add(record(objId, taskId, ind.getLong("indicator"), BigDecimal.ZERO));
                }
            }
        }
        Rows.save(RECORD, added);
    }

    /** Copies the source task's records to each jump task; false when the source has none. */
    public boolean genEvalRecordForJump(Long sourceTaskId, Long objId, List<Long> jumpTaskIds) {
        DynamicObject[] source = records(objId, sourceTaskId);
        if (source.length == 0) {
            return false;
        }
        List<DynamicObject> copies = new ArrayList<>(16);
        for (Long jumpTaskId : jumpTaskIds) {
            new HRBaseServiceHelper(RECORD).deleteByFilter(new QFilter[]{new QFilter("task", "=", jumpTaskId)});
            for (DynamicObject r : source) {
                copies.add(record(objId, jumpTaskId, r.getLong("indicator"), dec(r, "score")));
            }
        }
        Rows.save(RECORD, copies);
        return true;
    }

    /** Per {taskId, indicatorIds}: the task's records of those indicators become editable, the others not. */
    public void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            List<?> indicatorIds = (List<?>) param.get("indicatorIds");
            DynamicObject[] rows = Rows.find(RECORD, "task", Collections.singletonList(param.get("taskId")));
            for (DynamicObject row : rows) {
                row.set("canedit", indicatorIds != null && indicatorIds.contains(row.getLong("indicator")));
            }
            Rows.save(RECORD, Arrays.asList(rows));
        }
    }

    /** Removes the records of the indicators taken from each task. */
    public void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIndicators) {
        taskIndicators.forEach((taskId, indicatorIds) -> new HRBaseServiceHelper(RECORD).deleteByFilter(
                new QFilter[]{new QFilter("task", "=", taskId), new QFilter("indicator", "in", indicatorIds)}));
    }

    /** Node result = average record score of the node's tasks for the object. */
    public void calcRuNodeResult(Long ruNodeId, Long objId) {
        List<Long> taskIds = Arrays.stream(Rows.find("pbs_flowrutask", "flowrunode", Collections.singletonList(ruNodeId)))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
        DynamicObject[] recs = Rows.find(RECORD, new QFilter("actevalobj", "=", objId), new QFilter("task", "in", taskIds));
        if (recs.length == 0) {
            return;
        }
        BigDecimal sum = Arrays.stream(recs).map(r -> dec(r, "score")).reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObject[] old = Rows.find(RESULT, new QFilter("actevalobj", "=", objId), new QFilter("runode", "=", ruNodeId));
        DynamicObject result = old.length > 0 ? old[0] : Rows.newRow(RESULT);
        result.set("actevalobj", objId);
        result.set("runode", ruNodeId);
        result.set("score", sum.divide(BigDecimal.valueOf(recs.length), 4, RoundingMode.HALF_UP));
        Rows.save(RESULT, Collections.singletonList(result));
    }

    /** Calculates the last node, then the object's score as the node-weighted mean of the process's node results. */
    public void calcRuProcResult(Long ruNodeId, Long ruProcId, Long objId) {
        calcRuNodeResult(ruNodeId, objId);
        List<Long> nodeIds = Arrays.stream(Rows.find("pbs_flowrunode", "flowruproc", Collections.singletonList(ruProcId)))
                .map(n -> n.getLong("id")).collect(Collectors.toList());
        DynamicObject[] results = Rows.find(RESULT, new QFilter("actevalobj", "=", objId), new QFilter("runode", "in", nodeIds));
        BigDecimal weights = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject r : results) {
            BigDecimal w = dec(r, "runode.nodeweight");
            weights = weights.add(w);
            total = total.add(w.multiply(dec(r, "score")));
        }
        if (weights.signum() == 0) {
            weights = BigDecimal.valueOf(results.length);
            total = Arrays.stream(results).map(r -> dec(r, "score")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        DynamicObject obj = Rows.one(EvalObjectService.OBJ, objId);
        if (obj != null && results.length > 0) {
            obj.set("score", total.divide(weights, 4, RoundingMode.HALF_UP));
            Rows.save(EvalObjectService.OBJ, Collections.singletonList(obj));
        }
    }

    /** Calibration group id → its flow instance. */
    public void updateCalibrationFlowInstance(Map<Long, Long> groupProcs) {
        DynamicObject[] groups = Rows.find(GROUP, "id", groupProcs.keySet());
        for (DynamicObject group : groups) {
            group.set("calibflowins", groupProcs.get(group.getLong("id")));
        }
        Rows.save(GROUP, Arrays.asList(groups));
    }

    /** Hands the calibrated score and level of each object in the groups to the object. */
    public void synCalibTaskScoreAndLevel(List<Long> groupIds) {
        List<DynamicObject> objs = new ArrayList<>(16);
        for (DynamicObject calib : Rows.find("epa_calibobj", "calibgroup", groupIds)) {
            DynamicObject obj = Rows.one(EvalObjectService.OBJ, calib.getLong("actevalobj"));
            if (obj != null) {
                obj.set("score", calib.getBigDecimal("score"));
                obj.set("level", calib.getString("level"));
                objs.add(obj);
            }
        }
        Rows.save(EvalObjectService.OBJ, objs);
    }

    public void finishCalibGroup(List<Long> groupIds) {
        DynamicObject[] groups = Rows.find(GROUP, "id", groupIds);
        for (DynamicObject group : groups) {
            group.set("finished", Boolean.TRUE);
        }
        Rows.save(GROUP, Arrays.asList(groups));
    }

    private static BigDecimal dec(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static DynamicObject[] records(Object objId, Object taskId) {
        return Rows.find(RECORD, new QFilter("actevalobj", "=", objId), new QFilter("task", "=", taskId));
    }

    private static DynamicObject record(Object objId, Object taskId, long indicator, BigDecimal score) {
        DynamicObject row = Rows.newRow(RECORD);
        row.set("actevalobj", objId);
        row.set("task", taskId);
        row.set("indicator", indicator);
        row.set("score", score);
        row.set("canedit", Boolean.TRUE);
        return row;
    }
}
