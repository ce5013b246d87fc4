/*
 * A runtime node with its node definition and its roles. The role list starts empty.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds references to the runtime node and definition records as given; nothing here checks that
 * they belong together.
 */
public class FlowRuNodeBo {

    private DynamicObject flowRuNode;

    private DynamicObject flowDefNode;

    /**
     * Starts as an empty list with capacity 10. The setter replaces it outright, and a null passed
     * there is stored, after which the getter returns null.
     */
    private List<FlowRuRoleBo> flowRuRoleBoList = new ArrayList<>(10);

    public DynamicObject getFlowRuNode() {
        return flowRuNode;
    }

    public void setFlowRuNode(DynamicObject flowRuNode) {
        this.flowRuNode = flowRuNode;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public void setFlowDefNode(DynamicObject flowDefNode) {
        this.flowDefNode = flowDefNode;
    }

    /**
     * Returns the held list, not a copy, so roles a caller adds to it become part of this node.
     */
    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }

    public void setFlowRuRoleBoList(List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowRuRoleBoList = flowRuRoleBoList;
    }
}
