/*
 * Gives single-record reads of the pbs_indicator entity through one shared helper. The same helper
 * is handed to the OpmcEntityService base through getServiceHelper.
 */
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_indicator");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * A null or empty selectField falls back to "id", so the returned record then carries only its
     * key.
     */
    public DynamicObject queryOneById(String selectField, Long pk) {
        if (HRStringUtils.isEmpty(selectField)) {
            selectField = "id";
        }
        return HELPER.queryOne(selectField, pk);
    }
}
