// Stand-in for the evaluation application (epa): services IEPARoleTypeService, IEPAAssessActivityService
// and IEPAPerfWorkflowService. Role-type handlers, organizations, activity names and perf workflows
// are read from epa_actevalobj, epa_activity and epa_perfworkflow rows in the in-memory store.
package kd.opmc.epa.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

public class ActivityService {
    private final EvalObjectService objects = new EvalObjectService();

    /** Object id → users of the role type (plan creator, activity creator, responsible person). */
    public Map<Long, List<Long>> getUserIdByRoleTypeId(Long roleTypeId, RoleTypeCustomPo po) {
        List<Long> objIds = po.getActevalobjIdList();
        if (RoleTypeConstants.ASSESSMENT_PLAN_CREATOR.equals(roleTypeId)) {
            return objects.queryActivityCreateSchemeIdByIds(objIds);
        } else if (RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR.equals(roleTypeId)) {
            return objects.queryActivityCreateIdByIds(objIds);
        } else if (RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON.equals(roleTypeId)) {
            return objects.queryActivityRespersonIdByIds(objIds);
        }
        return new HashMap<>(4);
    }

    public Map<Long, List<Long>> getUserIdByRoleType(DynamicObject roleType, RoleTypeCustomPo po) {
        return getUserIdByRoleTypeId(roleType.getLong("id"), po);
    }

    /** Object id → [administrative organization the object belongs to]. */
    public Map<Long, List<Long>> getOrgIdsByActevalobjIds(List<Long> objIds) {
        return Rows.byId(Rows.find(EvalObjectService.OBJ, "id", objIds),
                r -> new ArrayList<>(Collections.singletonList(r.getLong("affiliateadminorg"))));
    }

    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        return Rows.byId(Rows.find("epa_activity", "id", activityIds), r -> r.getString("name"));
    }

    public DynamicObject[] getPerfWorkflowsByVid(List<Long> perfVids) {
        return Rows.find("epa_perfworkflow", "id", perfVids);
    }
}
