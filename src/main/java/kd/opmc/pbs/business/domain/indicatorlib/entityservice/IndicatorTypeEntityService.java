/*
 * Reads pbs_indicatortype records either by primary key or by arbitrary filters, and builds a new
 * helper on each call.
 */
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class IndicatorTypeEntityService {

    /**
     * A null or empty selectField falls back to "id".
     */
    public DynamicObject queryOneById(String selectField, Long schemeId) {
        if (HRStringUtils.isEmpty(selectField)) {
            selectField = "id";
        }
        HRBaseServiceHelper hr = new HRBaseServiceHelper("pbs_indicatortype");
        return hr.queryOne(selectField, schemeId);
    }

    /**
     * Returns every record that matches the filters as an array, not just one; selectField
     * defaults to "id" when it is empty.
     */
    public DynamicObject[] queryOneByFilters(String selectField, QFilter[] filters) {
        if (HRStringUtils.isEmpty(selectField)) {
            selectField = "id";
        }
        HRBaseServiceHelper hr = new HRBaseServiceHelper("pbs_indicatortype");
        return hr.query(selectField, filters);
    }

}
