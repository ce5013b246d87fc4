/*
 * A workflow record with the node definitions of its process.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * getPbsWorkflowCollByIds fills it. Each FlowDefNodeBo holds one node record with its role rows,
 * and a workflow with no entry, or whose definition was not found, gets an empty node list.
 */
public class WorkflowBo {

    private DynamicObject workflowDyn;

    private List<FlowDefNodeBo> flowdefNodeBoList;

    public DynamicObject getWorkflowDyn() {
        return workflowDyn;
    }

    public void setWorkflowDyn(DynamicObject workflowDyn) {
        this.workflowDyn = workflowDyn;
    }

    public List<FlowDefNodeBo> getFlowdefNodeBoList() {
        return flowdefNodeBoList;
    }

    public void setFlowdefNodeBoList(List<FlowDefNodeBo> flowdefNodeBoList) {
        this.flowdefNodeBoList = flowdefNodeBoList;
    }
}
