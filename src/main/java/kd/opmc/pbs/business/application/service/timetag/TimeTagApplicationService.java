/*
 * Reads time tag records by cycle type through a TimeTagDomainService created on each call,
 * returning its result as is; the class holds no state of its own.
 */
package kd.opmc.pbs.business.application.service.timetag;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.timetag.service.TimeTagDomainService;

/**
 * @description: 时间戳
 */
public class TimeTagApplicationService {
    @Deprecated
    public static TimeTagApplicationService getInstance() {
        return ServiceFactory.getService(TimeTagApplicationService.class);
    }

    public TimeTagApplicationService() {
    }

    /**
     * 根据周期类型查询时间戳数据
     * @param cycleType 周期类型
     * @return
     */
    public DynamicObject[] queryListByCycleType(Long cycleType) {
        TimeTagDomainService timeTagDomainService = new TimeTagDomainService();
        return timeTagDomainService.queryListByCycleType(cycleType);
    }

    /**
     * 根据周期类型和名称查询时间戳数据
     * @return
     */
    public DynamicObject queryListByCycleTypeNName( Long cycleType, String typeName) {
        // Unlike the array query above, this returns a single record matched on both cycleType and
        // typeName, as the domain service selects it.
        TimeTagDomainService timeTagDomainService = new TimeTagDomainService();
        return timeTagDomainService.queryListByCycleTypeNName(cycleType,typeName);
    }

}
