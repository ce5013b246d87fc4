/*
 * Declares performance-organization lookups by the id of a base-data record used as a query
 * condition. One returns the whole record as a map and the other returns only the team id.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IStrategyService {
    /**
     * 获取服务实例
     */
    @Deprecated
    static IStrategyService getInstance() {
        return ServiceFactory.getService(IStrategyService.class);
    }

    /**
     * @param qualityId    查询条件对应的基础资料Id
     */
    Map<String, Object> getPerfOrg(Long qualityId);

    /**
     * 查询绩效班组Id
     */
    Long getPerfOrgId(Long qualityId);
}
