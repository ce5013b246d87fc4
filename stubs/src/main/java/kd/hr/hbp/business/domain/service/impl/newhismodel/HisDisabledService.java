// Stand-in for the platform: sets enable to "0" (disabled) or "1" on every stored version of the given business
// objects (rows whose boid, or id when the entity has no boid, is listed).
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDisabledService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDisabledService implements IHisDisabledService {
    @Override
    public void disableOrEnableBo(HisEnableParamBo param) {
        HisBaseBo bo = param.getHisBaseBo();
        String key = EntityMetadataCache.getDataEntityType(bo.getEntityNumber()).prop("boid") == null ? "id" : "boid";
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bo.getEntityNumber());
        DynamicObject[] rows = helper.query("id,enable", new QFilter[]{new QFilter(key, "in", bo.getBoIdList())});
        for (DynamicObject row : rows) {
            row.set("enable", param.isDisabled() ? "0" : "1");
        }
        helper.save(rows);
    }
}
