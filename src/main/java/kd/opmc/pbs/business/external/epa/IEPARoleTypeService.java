/*
 * Declares lookups from role types to user ids and from evaluation objects to organization ids,
 * each returning Long-keyed lists. A role type can be given either as a loaded DynamicObject or by
 * its id, with a RoleTypeCustomPo passed alongside.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;

public interface IEPARoleTypeService {

    @Deprecated
    static IEPARoleTypeService getInstance(){
        return ServiceFactory.getService(IEPARoleTypeService.class);
    }

    Map<Long,List<Long>> getUserIdByRoleType(DynamicObject roleTypeObj,RoleTypeCustomPo roleTypeCustomPo);

    Map<Long, List<Long>> getOrgIdsByActevalobjIds(List<Long> actevalobjIds);

    Map<Long,List<Long>> getUserIdByRoleTypeId(Long roleTypeId,RoleTypeCustomPo roleTypeCustomPo);
}
