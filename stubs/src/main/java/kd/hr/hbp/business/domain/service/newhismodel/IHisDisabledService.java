// Stand-in for the platform: enabling/disabling business objects of the history model.
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

public interface IHisDisabledService {
    void disableOrEnableBo(HisEnableParamBo param);
}
