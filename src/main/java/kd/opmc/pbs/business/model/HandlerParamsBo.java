/*
 * Input of the handler resolvers for single processes: the node and role definitions, the runtime
 * process ids (and the processes when already loaded), and whether the handlers replace existing
 * ones (then the node definition's settings are read, otherwise the role definition's).
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HandlerParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject flowDefNode;

    private DynamicObject flowDefRole;

    private List<Long> flowRuProcIds;

    private DynamicObject[] ruProcDyns;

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

    public List<Long> getFlowRuProcIds() {
        return flowRuProcIds;
    }

    public void setFlowRuProcIds(List<Long> flowRuProcIds) {
        this.flowRuProcIds = flowRuProcIds;
    }

    public DynamicObject[] getRuProcDyns() {
        return ruProcDyns;
    }

    public void setRuProcDyns(DynamicObject[] ruProcDyns) {
        this.ruProcDyns = ruProcDyns;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }
}
