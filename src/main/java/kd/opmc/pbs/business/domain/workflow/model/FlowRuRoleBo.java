/*
 * A runtime role with its role definition and its tasks. The task list starts empty.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the runtime role and role definition records as given, with no check that they match.
 */
public class FlowRuRoleBo {

    private DynamicObject flowRuRole;

    private DynamicObject flowDefRole;

    /**
     * Starts as an empty list with capacity 10. setFlowRuTaskList swaps in whatever list it gets,
     * null included.
     */
    private List<DynamicObject> flowRuTaskList = new ArrayList<>(10);

    public DynamicObject getFlowRuRole() {
        return flowRuRole;
    }

    public void setFlowRuRole(DynamicObject flowRuRole) {
        this.flowRuRole = flowRuRole;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }

    public void setFlowDefRole(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    /**
     * Gives back the list itself, so task records appended by a caller are stored in this role.
     */
    public List<DynamicObject> getFlowRuTaskList() {
        return flowRuTaskList;
    }

    public void setFlowRuTaskList(List<DynamicObject> flowRuTaskList) {
        this.flowRuTaskList = flowRuTaskList;
    }
}
