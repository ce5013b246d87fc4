/*
 * Input of the batch handler resolvers: the node and role definitions, the runtime roles and each
 * runtime role's process, and whether the handlers replace existing ones (then the node
 * definition's settings are read, otherwise the role definition's).
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HandlerBatchParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject flowDefNode;

    private DynamicObject flowDefRole;

    private List<DynamicObject> flowRuRoles;

    /** Runtime role id to its runtime process. */
    private Map<Long, DynamicObject> ruRoleProcMap;

    private boolean replace;

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public void setFlowDefNode(DynamicObject flowDefNode) {
        this.flowDefNode = flowDefNode;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }

    public void setFlowDefRole(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    public List<DynamicObject> getFlowRuRoles() {
        return flowRuRoles;
    }

    public void setFlowRuRoles(List<DynamicObject> flowRuRoles) {
        this.flowRuRoles = flowRuRoles;
    }

    public Map<Long, DynamicObject> getRuRoleProcMap() {
        return ruRoleProcMap;
    }

    public void setRuRoleProcMap(Map<Long, DynamicObject> ruRoleProcMap) {
        this.ruRoleProcMap = ruRoleProcMap;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }
}
