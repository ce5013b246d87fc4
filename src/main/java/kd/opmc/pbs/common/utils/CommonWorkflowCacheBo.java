/*
 * One entry of WorkFlowRuConstants.WORKFLOW_MAP: a workflow, its process definition, its role
 * definitions by id, and when the entry was last read (epoch milliseconds).
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonWorkflowCacheBo {

    private DynamicObject workflow;

    private DynamicObject flowDef;

    private Map<Long, DynamicObject> flowRoleDefMap;

    private long lastVistedTime;

    public DynamicObject getWorkflow() {
        return workflow;
    }

    public void setWorkflow(DynamicObject workflow) {
        this.workflow = workflow;
    }

    public DynamicObject getFlowDef() {
        return flowDef;
    }

    public void setFlowDef(DynamicObject flowDef) {
        this.flowDef = flowDef;
    }

    public Map<Long, DynamicObject> getFlowRoleDefMap() {
        return flowRoleDefMap;
    }

    public void setFlowRoleDefMap(Map<Long, DynamicObject> flowRoleDefMap) {
        this.flowRoleDefMap = flowRoleDefMap;
    }

    public void setLastVistedTime(long lastVistedTime) {
        this.lastVistedTime = lastVistedTime;
    }

}
