/*
 * Declares a batch lookup of administrative-organization data by a list of ids and a begin date,
 * returned as a list of maps, with a static accessor that gets the implementation from
 * ServiceFactory by interface type.
 */
package kd.opmc.pbs.business.external.haos;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IHAOSBatchAdminOrgInfoQueryService {
	/**
	 * 获取服务实例
	 */
	@Deprecated
	static IHAOSBatchAdminOrgInfoQueryService getInstance() {
		return ServiceFactory.getService(IHAOSBatchAdminOrgInfoQueryService.class);
	}

	/**
	 * 根据行政组织id列表获取所有行政组织的信息
	 */
	List<Map<String, Object>> batchGetAllSubOrg(List<Long> adminOrgIdList, Date beginDate);
}
