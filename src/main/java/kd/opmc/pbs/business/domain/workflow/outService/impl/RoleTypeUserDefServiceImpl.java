/*
 * Default of the custom role-type extension point: no role type of its own, so no handler is found
 * for any process. The map (process id to user ids) is empty but not null, since callers read it.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService;

public class RoleTypeUserDefServiceImpl implements IRoleTypeUserDefService {

    @Override
    public Map<Long, List<Long>> getUserIdByUserDefRoleType(Long userId, DynamicObject roleType) {
        return new HashMap<>(1);
    }
}
