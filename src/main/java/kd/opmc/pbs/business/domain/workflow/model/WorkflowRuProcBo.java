/*
 * A runtime process with its workflow record, its process definition and its nodes.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One level of a tree. This process holds FlowRuNodeBo entries, each node holds its FlowRuRoleBo
 * entries, and each role holds its task records, so a walk from process to task passes through all
 * three types.
 */
public class WorkflowRuProcBo {

    /**
     * The runtime process record; workflowDyn and flowdefDyn are stored beside it, not read from
     * it.
     */
    private DynamicObject flowruproc;

    private DynamicObject workflowDyn;

    private DynamicObject flowdefDyn;

    /**
     * Starts null, unlike the preset lists in FlowRuNodeBo and FlowRuRoleBo, so check it before
     * iterating.
     */
    private List<FlowRuNodeBo> flowRuNodeBoList;

    public DynamicObject getFlowruproc() {
        return flowruproc;
    }

    public void setFlowruproc(DynamicObject flowruproc) {
        this.flowruproc = flowruproc;
    }

    public DynamicObject getWorkflowDyn() {
        return workflowDyn;
    }

    public void setWorkflowDyn(DynamicObject workflowDyn) {
        this.workflowDyn = workflowDyn;
    }

    public DynamicObject getFlowdefDyn() {
        return flowdefDyn;
    }

    public void setFlowdefDyn(DynamicObject flowdefDyn) {
        this.flowdefDyn = flowdefDyn;
    }

    public List<FlowRuNodeBo> getFlowRuNodeBoList() {
        return flowRuNodeBoList;
    }

    public void setFlowRuNodeBoList(List<FlowRuNodeBo> flowRuNodeBoList) {
        this.flowRuNodeBoList = flowRuNodeBoList;
    }
}
