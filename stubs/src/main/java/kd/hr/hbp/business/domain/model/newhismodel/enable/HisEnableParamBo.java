// Stand-in for the platform: parameters of enabling or disabling business objects. The effective date is dropped:
// the change takes effect at once.
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import java.util.Date;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

public class HisEnableParamBo {
    private boolean disabled;
    private HisBaseBo hisBaseBo;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public HisBaseBo getHisBaseBo() {
        return hisBaseBo;
    }

    public void setHisBaseBo(HisBaseBo hisBaseBo) {
        this.hisBaseBo = hisBaseBo;
    }

    public void setEffectDate(Date effectDate) {
    }
}
