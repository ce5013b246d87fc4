/*
 * Domain wrapper over IndicatorTypeEntityService that reads an indicator type's organization scope
 * or the records matching given filters. Each call creates a new entity service.
 */
package kd.opmc.pbs.business.domain.indicatorlib.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorTypeEntityService;

public class IndicatorTypeDomainService {

    /**
     * 查询指标类别详情的所属实体、包含下级
     */
    public DynamicObject queryOrgEntryById(Long schemeId) {
        IndicatorTypeEntityService indicatorTypeEntityService = new IndicatorTypeEntityService();
        return indicatorTypeEntityService.queryOneById("id,orgbasedata,iscontainlower", schemeId);
    }

    /**
     * 根据过滤条件查询指标类别实体
     */
    public DynamicObject[] queryOneByFilters(String selectField, QFilter[] filters) {
        IndicatorTypeEntityService indicatorTypeEntityService = new IndicatorTypeEntityService();
        return indicatorTypeEntityService.queryOneByFilters(selectField, filters);
    }

}
