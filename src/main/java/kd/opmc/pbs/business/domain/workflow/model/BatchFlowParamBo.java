/*
 * The working set of a batch rollback or restore: the changed processes, nodes, roles, tasks and
 * operation records to save, the tasks that failed validation, lookups between processes, nodes,
 * roles and tasks, and the reasons and indicators per task. Every container starts empty, so
 * partial working sets can be merged into one another.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BatchFlowParamBo {

    private final DynamicObjectCollection ruProcColl = new DynamicObjectCollection();

    private final DynamicObjectCollection ruNodeColl = new DynamicObjectCollection();

    private final DynamicObjectCollection ruRoleColl = new DynamicObjectCollection();

    private final DynamicObjectCollection ruTaskColl = new DynamicObjectCollection();

    private final DynamicObjectCollection opRecordColl = new DynamicObjectCollection();

    /** Tasks that cannot be rolled back to their target task. */
    private final DynamicObjectCollection validateTargetTaskColl = new DynamicObjectCollection();

    /** Tasks that cannot be rolled back to the last role. */
    private final DynamicObjectCollection validateLastRoleTaskColl = new DynamicObjectCollection();

    /** Tasks of the first node, which has nothing to roll back to. */
    private final DynamicObjectCollection validateFirstTaskColl = new DynamicObjectCollection();

    private final Set<Long> backRoleIds = new HashSet<>(16);

    private List<DynamicObject> allRuProcs = new ArrayList<>(10);

    private List<DynamicObject> currentNodes = new ArrayList<>(10);

    private Map<Long, DynamicObject> keyIdValProc = new HashMap<>(16);

    private Map<Long, List<DynamicObject>> keyProcValNode = new HashMap<>(16);

    private Map<Long, List<DynamicObject>> keyNodeValRole = new HashMap<>(16);

    private Map<Long, List<DynamicObject>> keyNodeValTask = new HashMap<>(16);

    private Map<Long, List<DynamicObject>> keyRoleValTask = new HashMap<>(16);

    private Map<Long, List<DynamicObject>> keyProcValTask = new HashMap<>(16);

    /** Process id (or null for requests without one) to rollback reason. */
    private Map<Long, String> taskAndReason = new HashMap<>(16);

    /** Task id to the indicator ids rolled back with it. */
    private Map<Long, List<Long>> taskAndIndicatorMap = new HashMap<>(16);

    private String reason;

    /** "0", "1" or "2": the grain of the merged rollback messages. */
    private String rollbackType;

    public DynamicObjectCollection getRuProcColl() {
        return ruProcColl;
    }

    public DynamicObjectCollection getRuNodeColl() {
        return ruNodeColl;
    }

    public DynamicObjectCollection getRuRoleColl() {
        return ruRoleColl;
    }

    public DynamicObjectCollection getRuTaskColl() {
        return ruTaskColl;
    }

    public DynamicObjectCollection getOpRecordColl() {
        return opRecordColl;
    }

    public DynamicObjectCollection getValidateTargetTaskColl() {
        return validateTargetTaskColl;
    }

    public DynamicObjectCollection getValidateLastRoleTaskColl() {
        return validateLastRoleTaskColl;
    }

    public DynamicObjectCollection getValidateFirstTaskColl() {
        return validateFirstTaskColl;
    }

    public Set<Long> getBackRoleIds() {
        return backRoleIds;
    }

    public List<DynamicObject> getAllRuProcs() {
        return allRuProcs;
    }

    public void setAllRuProcs(List<DynamicObject> allRuProcs) {
        this.allRuProcs = allRuProcs;
    }

    public List<DynamicObject> getCurrentNodes() {
        return currentNodes;
    }

    public void setCurrentNodes(List<DynamicObject> currentNodes) {
        this.currentNodes = currentNodes;
    }

    public Map<Long, DynamicObject> getKeyIdValProc() {
        return keyIdValProc;
    }

    public void setKeyIdValProc(Map<Long, DynamicObject> keyIdValProc) {
        this.keyIdValProc = keyIdValProc;
    }

    public Map<Long, List<DynamicObject>> getKeyProcValNode() {
        return keyProcValNode;
    }

    public void setKeyProcValNode(Map<Long, List<DynamicObject>> keyProcValNode) {
        this.keyProcValNode = keyProcValNode;
    }

    public Map<Long, List<DynamicObject>> getKeyNodeValRole() {
        return keyNodeValRole;
    }

    public void setKeyNodeValRole(Map<Long, List<DynamicObject>> keyNodeValRole) {
        this.keyNodeValRole = keyNodeValRole;
    }

    public Map<Long, List<DynamicObject>> getKeyNodeValTask() {
        return keyNodeValTask;
    }

    public void setKeyNodeValTask(Map<Long, List<DynamicObject>> keyNodeValTask) {
        this.keyNodeValTask = keyNodeValTask;
    }

    public Map<Long, List<DynamicObject>> getKeyRoleValTask() {
        return keyRoleValTask;
    }

    public void setKeyRoleValTask(Map<Long, List<DynamicObject>> keyRoleValTask) {
        this.keyRoleValTask = keyRoleValTask;
    }

    public Map<Long, List<DynamicObject>> getKeyProcValTask() {
        return keyProcValTask;
    }

    public void setKeyProcValTask(Map<Long, List<DynamicObject>> keyProcValTask) {
        this.keyProcValTask = keyProcValTask;
    }

    public Map<Long, String> getTaskAndReason() {
        return taskAndReason;
    }

    public void setTaskAndReason(Map<Long, String> taskAndReason) {
        this.taskAndReason = taskAndReason;
    }

    public Map<Long, List<Long>> getTaskAndIndicatorMap() {
        return taskAndIndicatorMap;
    }

    public void setTaskAndIndicatorMap(Map<Long, List<Long>> taskAndIndicatorMap) {
        this.taskAndIndicatorMap = taskAndIndicatorMap;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }
}
