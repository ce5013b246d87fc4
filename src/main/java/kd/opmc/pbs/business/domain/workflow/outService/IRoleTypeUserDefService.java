/*
 * Declares an extension point that maps a user and a role type object to lists of user ids; its
 * implementation is looked up through ServiceFactory by the interface class.
 */
package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 自定义工作流类型
 *
 **/
public interface IRoleTypeUserDefService {

    @Deprecated
    static IRoleTypeUserDefService getInstance() {
        // Each call asks the factory again, and nothing is cached here.
        return ServiceFactory.getService(IRoleTypeUserDefService.class);
    }

    /**
     * 自定义角色类型用户维度
     *
     * @param userId   用户id
     * @param roleType 角色类型对象
     * @return 用户id集合
     */
    Map<Long, List<Long>> getUserIdByUserDefRoleType(Long userId,DynamicObject roleType);
}
