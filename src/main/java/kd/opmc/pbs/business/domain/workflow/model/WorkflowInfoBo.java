/*
 * The runtime flow data of some evaluation objects: their processes, the processes' nodes in index
 * order, the nodes' live tasks, and each task's role (id and name only).
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * All four maps start null and are replaced whole by their setters. Nothing here checks that the
 * keys of one map match the values of another.
 */
public class WorkflowInfoBo {

    private Map<Long, List<DynamicObject>> keyActObjIdValProc;

    private Map<Long, List<DynamicObject>> keyProcIdValNode;

    /**
     * A node id missing from this map reads as null from get, not as an empty list.
     */
    private Map<Long, List<DynamicObject>> keyNodeIdValTask;

    /**
     * Unlike the other three maps, the value is one record rather than a list: one role per task
     * id. Lookups run from object id to processes, process id to nodes, node id to tasks, and task
     * id to role.
     */
    private Map<Long, DynamicObject> keyTaskIdValRole;

    public Map<Long, List<DynamicObject>> getKeyActObjIdValProc() {
        return keyActObjIdValProc;
    }

    public void setKeyActObjIdValProc(Map<Long, List<DynamicObject>> keyActObjIdValProc) {
        this.keyActObjIdValProc = keyActObjIdValProc;
    }

    public Map<Long, List<DynamicObject>> getKeyProcIdValNode() {
        return keyProcIdValNode;
    }

    public void setKeyProcIdValNode(Map<Long, List<DynamicObject>> keyProcIdValNode) {
        this.keyProcIdValNode = keyProcIdValNode;
    }

    public Map<Long, List<DynamicObject>> getKeyNodeIdValTask() {
        return keyNodeIdValTask;
    }

    public void setKeyNodeIdValTask(Map<Long, List<DynamicObject>> keyNodeIdValTask) {
        this.keyNodeIdValTask = keyNodeIdValTask;
    }

    public Map<Long, DynamicObject> getKeyTaskIdValRole() {
        return keyTaskIdValRole;
    }

    public void setKeyTaskIdValRole(Map<Long, DynamicObject> keyTaskIdValRole) {
        this.keyTaskIdValRole = keyTaskIdValRole;
    }
}
