/*
 * Implements the role-type service by forwarding every call, unchanged, through
 * LocalServiceInvokeHelper to the service IEPARoleTypeService of cloud "opmc", app "epa", under
 * the Java method's own name. The result maps are keyed by evaluation-object id.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.external.epa.IEPARoleTypeService;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class EPARoleTypeServiceImpl implements IEPARoleTypeService {

    @Override
    public Map<Long, List<Long>> getUserIdByRoleType(DynamicObject roleTypeObj, RoleTypeCustomPo roleTypeCustomPo) {
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPARoleTypeService",
                "getUserIdByRoleType",
                roleTypeObj, roleTypeCustomPo);
    }

    @Override
    public Map<Long, List<Long>> getOrgIdsByActevalobjIds(List<Long> actevalobjIds) {
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPARoleTypeService",
                "getOrgIdsByActevalobjIds",
                actevalobjIds);
    }

    @Override
    public Map<Long, List<Long>> getUserIdByRoleTypeId(Long roleTypeId, RoleTypeCustomPo roleTypeCustomPo) {
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPARoleTypeService",
                "getUserIdByRoleTypeId",
                roleTypeId, roleTypeCustomPo);
    }
}
