// Stand-in for the evaluation application (epa): service IEPAActevalobjService. Answers from the rows
// of epa_actevalobj (evaluation objects), epa_interviewobj, epa_perffile, epa_objindicator,
// epa_cooperator, epa_calibgroup / epa_calibactgroup and epa_perfworkflow in the in-memory store, and
// writes back the flow instances and finished flags the workflow module reports.
package kd.opmc.epa.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public class EvalObjectService {
    static final String OBJ = "epa_actevalobj";
    static final String INTOBJ = "epa_interviewobj";

    public DynamicObject getActevalobjById(Long id) {
        return Rows.one(OBJ, id);
    }

    public DynamicObject getInterViewobjById(Long id) {
        return Rows.one(INTOBJ, id);
    }

    public DynamicObject[] getActevalobjArrayById(List<Long> ids) {
        return Rows.find(OBJ, "id", ids);
    }

    public DynamicObject[] getInterviewobjArrayById(List<Long> ids) {
        return Rows.find(INTOBJ, "id", ids);
    }

    public DynamicObject[] getIntObjArrayById(List<Long> ids) {
        return Rows.find(INTOBJ, "id", ids);
    }

    public DynamicObject[] getCalibGroupByIds(Set<Long> groupIds) {
        return Rows.find("epa_calibgroup", "id", groupIds);
    }

    /** Rows linking the group to its calibration activity (calibactivity.name, calibgroup.name). */
    public DynamicObject[] getCalibActByGroupId(Long groupId) {
        return Rows.find("epa_calibactgroup", "calibgroup", Collections.singletonList(groupId));
    }

    /** Object id → (indicator id → area register id); every asked object gets an entry. */
    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> objIds) {
        Map<Long, Map<Long, Long>> result = new HashMap<>(16);
        objIds.forEach(id -> result.put(id, new HashMap<>(16)));
        for (DynamicObject row : Rows.find("epa_objindicator", "actevalobj", objIds)) {
            result.get(row.getLong("actevalobj")).put(row.getLong("indicator"), row.getLong("areareg"));
        }
        return result;
    }

    /** Indicator id → its indicator row (indctrname, areareg) for the given indicators. */
    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> genIndicatorIds, List<Long> addSubIndicatorIds) {
        Set<Long> ids = new HashSet<>(genIndicatorIds);
        ids.addAll(addSubIndicatorIds);
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : Rows.find("epa_objindicator", "indicator", ids)) {
            result.put(row.getLong("indicator"), row);
        }
        return result;
    }

    /** Process parameters per known object; the flow version comes from the activity's perf workflow. */
    public List<FlowRuProcBo> buildFlowRuProcBosByObjIds(List<Long> objIds, String workflowType) {
        List<FlowRuProcBo> bos = new ArrayList<>(objIds.size());
        for (DynamicObject obj : Rows.find(OBJ, "id", objIds)) {
            DynamicObject flow = null;
            DynamicObject perfWorkflow = Rows.one("epa_perfworkflow", obj.getLong("activity.perfworkflow"));
            if (perfWorkflow != null) {
                flow = perfWorkflow.getDynamicObjectCollection("flowentry").stream()
                        .filter(e -> workflowType.equals(e.getString("workflowtype"))).findFirst().orElse(null);
            }
            bos.add(FlowRuProcBo.builder()
                    .actEvalObjId(obj.getLong("id"))
                    .person(obj.getDynamicObject("person"))
                    .activityId(obj.getLong("activity"))
                    .perfOrgId(obj.getLong("activity.perforg"))
                    .adminOrgId(obj.getLong("affiliateadminorg"))
                    .assessYear(obj.getInt("activity.assessyear"))
                    .assessPeriod(obj.getString("activity.assessperiod"))
                    .empPosRelId(obj.getLong("perffile.depemp"))
                    .flowVid(flow == null ? 0L : flow.getLong("flowvid"))
                    .settingMode(flow == null ? "" : flow.getString("settingmode"))
                    .workflowType(workflowType)
                    .build());
        }
        return bos;
    }

    public void completeEvaluate(Long objId) {
        setFlag(OBJ, Collections.singletonList(objId), "evalfinished");
    }

    public void finishIndicator(List<Long> objIds) {
        setFlag(OBJ, objIds, "indicatorfinished");
    }

    public void finishIntview(List<Long> intObjIds) {
        setFlag(INTOBJ, intObjIds, "finished");
    }

    /** Writes the formulate / evaluation flow instances; false when an object is unknown. */
    public boolean updateActEvaObjFlowInstance(Map<Long, Long> formulateIns, Map<Long, Long> evalIns) {
        Set<Long> ids = new HashSet<>(formulateIns.keySet());
        ids.addAll(evalIns.keySet());
        DynamicObject[] rows = Rows.find(OBJ, "id", ids);
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (formulateIns.containsKey(id)) {
                row.set("formulateflowins", formulateIns.get(id));
            }
            if (evalIns.containsKey(id)) {
                row.set("evalflowins", evalIns.get(id));
            }
        }
        Rows.save(OBJ, Arrays.asList(rows));
        return rows.length == ids.size();
    }

    public boolean updateIntObjFlowInstance(Map<Long, Long> intIns) {
        DynamicObject[] rows = Rows.find(INTOBJ, "id", intIns.keySet());
        for (DynamicObject row : rows) {
            row.set("interflowins", intIns.get(row.getLong("id")));
        }
        Rows.save(INTOBJ, Arrays.asList(rows));
        return rows.length == intIns.size();
    }

    public Map<Long, String> queryActEvalObjPerffileNamesByObjIds(List<Long> objIds) {
        return Rows.byId(Rows.find(OBJ, "id", objIds), r -> r.getString("perffile.name"));
    }

    public Map<Long, String> queryInterViewObjPerffileNamesByObjIds(List<Long> intObjIds) {
        return Rows.byId(Rows.find(INTOBJ, "id", intObjIds), r -> r.getString("perffile.name"));
    }

    /** Interview object id → {"name": perf file name, "billno": interview bill number}. */
    public Map<Long, Map<String, String>> queryInterViewObjPerffilePersonInfo(List<Long> intObjIds) {
        return Rows.byId(Rows.find(INTOBJ, "id", intObjIds), r -> {
            Map<String, String> info = new HashMap<>(4);
            info.put("name", r.getString("perffile.name"));
            info.put("billno", r.getString("billno"));
            return info;
        });
    }

    /** Object id → {"depempId": the post of the object's perf file}, for objects that have one. */
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> objIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        for (DynamicObject obj : Rows.find(OBJ, "id", objIds)) {
            long depempId = obj.getLong("perffile.depemp");
            if (depempId != 0L) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("depempId", depempId);
                result.put(obj.getLong("id"), info);
            }
        }
        return result;
    }

    /** User → cooperators the user authorized in the activity for that business type. */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> userIds, String businessType) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        DynamicObject[] rows = Rows.find("epa_cooperator", new QFilter("activity", "=", activityId),
                new QFilter("user", "in", userIds), new QFilter("businesstype", "=", businessType));
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getLong("user"), k -> new ArrayList<>(4)).add(row.getLong("cooperator"));
        }
        return result;
    }

    /** Object id → [user] of its activity: creator, plan creator or responsible person. */
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> objIds) {
        return activityUsers(objIds, "activity.creator");
    }

    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> objIds) {
        return activityUsers(objIds, "activity.schemecreator");
    }

    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> objIds) {
        return activityUsers(objIds, "activity.resperson");
    }

    private Map<Long, List<Long>> activityUsers(List<Long> objIds, String field) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (DynamicObject obj : Rows.find(OBJ, "id", objIds)) {
            if (obj.getLong(field) != 0L) {
                result.put(obj.getLong("id"), new ArrayList<>(Collections.singletonList(obj.getLong(field))));
            }
        }
        return result;
    }

    private void setFlag(String entity, List<Long> ids, String flag) {
        DynamicObject[] rows = Rows.find(entity, "id", ids);
        for (DynamicObject row : rows) {
            row.set(flag, Boolean.TRUE);
            row.set("modifytime", new Date());
        }
        Rows.save(entity, Arrays.asList(rows));
    }
}
