/*
 * A node definition of a workflow together with its role definition rows.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Nothing here checks that the role rows belong to the node; the caller sets both and keeps them
 * matched.
 */
public class FlowDefNodeBo {

    private DynamicObject flowdefNodeDyn;

    private DynamicObjectCollection flowdefRoleDynColl;

    public DynamicObject getFlowdefNodeDyn() {
        return flowdefNodeDyn;
    }

    public void setFlowdefNodeDyn(DynamicObject flowdefNodeDyn) {
        this.flowdefNodeDyn = flowdefNodeDyn;
    }

    /**
     * Returns the stored collection itself, so edits made through it change the rows this holder
     * carries.
     */
    public DynamicObjectCollection getFlowdefRoleDynColl() {
        return flowdefRoleDynColl;
    }

    public void setFlowdefRoleDynColl(DynamicObjectCollection flowdefRoleDynColl) {
        this.flowdefRoleDynColl = flowdefRoleDynColl;
    }
}
