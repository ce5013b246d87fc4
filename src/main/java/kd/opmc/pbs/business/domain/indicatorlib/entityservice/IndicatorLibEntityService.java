/*
 * Reads pbs_indicatorlib records and builds a new helper on every call instead of sharing one.
 */
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class IndicatorLibEntityService {

    /**
     * An empty selectField falls back to "id"; schemeId is the library's primary key.
     */
    public DynamicObject queryOneById(String selectField, Long schemeId) {
        HRBaseServiceHelper hr = new HRBaseServiceHelper("pbs_indicatorlib");
        if (HRStringUtils.isEmpty(selectField)) {
            selectField = "id";
        }
        return hr.queryOne(selectField, schemeId);
    }

    /**
     * Loads the library with only its entry rows and their field columns, then returns the
     * entryentity collection. The library must exist, because the loaded record is dereferenced
     * without a check.
     */
    public DynamicObjectCollection getIndicatorLibEntryColl(Long indicatorLibId) {
        HRBaseServiceHelper hr = new HRBaseServiceHelper("pbs_indicatorlib");
        String selectFileds = "id,entryentity,entryentity.areafield,entryentity.areafield.number,"
            + "entryentity.fieldcustname,entryentity.proptype,entryentity.fieldlength,entryentity.ismustinput";
        DynamicObject indicatorLibDyn = hr.queryOne(selectFileds, indicatorLibId);
        return indicatorLibDyn.getDynamicObjectCollection("entryentity");
    }

}
