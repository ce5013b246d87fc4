// Stand-in for the platform: parameters of a version change (rows to version, entity, effective at once or
// saved as a draft). The atomic flag and operation type are dropped: every change saves versions in one
// transaction.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {
    private boolean effImmediately;
    private String entityNumber;
    private DynamicObject[] hisDyns;

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public void setAtomicTrans(boolean atomicTrans) {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperateType(String operateType) {
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }
}
