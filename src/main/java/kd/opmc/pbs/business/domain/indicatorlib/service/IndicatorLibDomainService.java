/*
 * Domain wrapper over IndicatorLibEntityService that reads a library's organization scope.
 */
package kd.opmc.pbs.business.domain.indicatorlib.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorLibEntityService;

public class IndicatorLibDomainService {

    /**
     * 查询指标库详情的所属实体、 包含下级
     */
    public DynamicObject queryOrgEntryById(Long schemeId) {
        IndicatorLibEntityService indicatorLibEntityService = new IndicatorLibEntityService();
        return indicatorLibEntityService.queryOneById("id,orgbasedata,iscontainlower", schemeId);
    }

}
