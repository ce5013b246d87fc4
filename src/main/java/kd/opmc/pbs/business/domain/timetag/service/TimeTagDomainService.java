/*
 * Passes each query straight to TimeTagEntityService: every call builds a new entity service and
 * returns its result unchanged, so this class keeps no state.
 */
package kd.opmc.pbs.business.domain.timetag.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;

/**
 * 时标领域服务
 */
public class TimeTagDomainService {
	@Deprecated
	public static TimeTagDomainService getInstance() {
		return ServiceFactory.getService(TimeTagDomainService.class);
	}


	/**
	 * 根据周期类型查询代码
	 */
	public DynamicObject[] queryListByCycleType(Long cycleType) {
		TimeTagEntityService timeTagEntityService = new TimeTagEntityService();
		return timeTagEntityService.queryListByCycleType(cycleType);
	}

	/**
	 * Both cycle type and name must match, and the single record returned has only id and
	 * cycletype loaded.
	 */
	public DynamicObject queryListByCycleTypeNName(Long cycleType, String typeName) {
		TimeTagEntityService timeTagEntityService = new TimeTagEntityService();
		return timeTagEntityService.queryListByCycleTypeNName(cycleType, typeName);
	}
}
