// Stand-in for the platform: saves each given row as a version of its business object (boid) in the store.
// A new row, or a draft (status "A"), is saved in place; a change to a stored audited version becomes a new row
// and the stored one is kept. Effective at once: the version gets status "C", datastatus "1" and becomes the
// current version; other effective versions of the boid become history (datastatus "2"). Otherwise it is saved
// as the current draft (status "A", datastatus "-3"), the effective version staying as it is but no longer
// current. Versions are labelled V001, V002, ... (hisversion). The rows are saved in one transaction; a failure
// undoes them and is answered with success false.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisVersionChangeService {
    private static final String COPY = "COPYTEMP";

    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(param.getEntityNumber());
        List<Long> ids = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject dyn : param.getHisDyns()) {
                    ids.add(saveVersion(helper, dyn, param.isEffImmediately()));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                return new HisResponse<>(false, null);
            }
        }
        return new HisResponse<>(true, new VersionChangeRespData(ids));
    }

    private long saveVersion(HRBaseServiceHelper helper, DynamicObject dyn, boolean effective) {
        DynamicObject stored = dyn.getLong("id") == 0 ? null : helper.queryOne("id,boid,status", dyn.getLong("id"));
        DynamicObject version = dyn;
        if (stored != null && !"A".equals(stored.getString("status"))) {
            version = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, version, Collections.singleton("id"));
            version.set("boid", stored.getLong("boid"));
            version.set("hisversion", "");
        }
        long boid = version.getLong("boid");
        List<DynamicObject> others = new ArrayList<>();
        int count = 0;
        if (boid != 0) {
            QFilter filter = new QFilter("boid", "=", boid).and("hisversion", "!=", COPY);
            for (DynamicObject other : helper.query("id,iscurrentversion,datastatus,hisversion", filter.toArray())) {
                count += other.getString("hisversion").trim().isEmpty() ? 0 : 1;
                if (other.getLong("id") != version.getLong("id")) {
                    other.set("iscurrentversion", false);
                    if (effective && "1".equals(other.getString("datastatus"))) {
                        other.set("datastatus", "2");
                    }
                    others.add(other);
                }
            }
        }
        version.set("status", effective ? "C" : "A");
        version.set("datastatus", effective ? "1" : "-3");
        version.set("iscurrentversion", true);
        if (effective && version.getDate("bsed") == null) {
            version.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
        }
        if (version.getString("hisversion").trim().isEmpty()) {
            version.set("hisversion", String.format("V%03d", count + 1));
        }
        helper.saveOne(version);
        helper.save(others.toArray(new DynamicObject[0]));
        return version.getLong("id");
    }
}
