// Stand-in for the platform: history-model entry point; deleteBo deletes every stored row of the given business
// objects (rows whose id or boid is listed).
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisModelController {
    public void deleteBo(HisBaseBo bo) {
        QFilter filter = new QFilter("id", "in", bo.getBoIdList());
        if (EntityMetadataCache.getDataEntityType(bo.getEntityNumber()).prop("boid") != null) {
            filter.or("boid", "in", bo.getBoIdList());
        }
        new HRBaseServiceHelper(bo.getEntityNumber()).deleteByFilter(new QFilter[]{filter});
    }
}
