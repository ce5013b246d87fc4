// Stand-in for the HR person application (hrpi): services IHRPIPersonService and IHRPIWorkRoleService,
// answered from rows of the in-memory store: hrpi_personuserrel (person → platform user) and
// hrpi_depemp (a person's post: organization, position, direct superior's post, whether the person
// is the organization's main person in charge).
package kd.hr.hrpi.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonService {
    private static final String DEPEMP = "hrpi_depemp";

    /** {"person": [personId]} → {"success": true, "data": {personId: {"user": userId}}}. */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> personInfo) {
        Map<Long, Map<String, Long>> data = new HashMap<>(16);
        for (DynamicObject rel : rows("hrpi_personuserrel", "person", personInfo.get("person"))) {
            Map<String, Long> user = new HashMap<>(4);
            user.put("user", rel.getLong("user"));
            data.putIfAbsent(rel.getLong("person"), user);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /** Position id → persons holding it. */
    public Map<Long, Set<Long>> getAllUsersOfPosition(String posType, List<Long> posIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject depemp : rows(DEPEMP, "position", posIds)) {
            result.computeIfAbsent(depemp.getLong("position"), k -> new HashSet<>(4)).add(depemp.getLong("person"));
        }
        return result;
    }

    /** Post id → [{"person.id", "depemp.id"} of its direct superior's post], for posts that have one. */
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (DynamicObject depemp : rows(DEPEMP, "id", depempIds)) {
            if (depemp.getLong("superior") != 0L) {
                Map<String, Object> superior = new HashMap<>(4);
                superior.put("person.id", depemp.getLong("superior.person"));
                superior.put("depemp.id", depemp.getLong("superior"));
                result.computeIfAbsent(depemp.getLong("id"), k -> new ArrayList<>(2)).add(superior);
            }
        }
        return result;
    }

    /** Main persons in charge of the organizations: [{"person", "adminorg"}]. */
    public List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIds, Object unused) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        for (DynamicObject depemp : rows(DEPEMP, "adminorg", orgIds)) {
            if (depemp.getBoolean("ismaincharge")) {
                Map<String, Object> charge = new HashMap<>(4);
                charge.put("person", depemp.getLong("person"));
                charge.put("adminorg", depemp.getLong("adminorg"));
                result.add(charge);
            }
        }
        return result;
    }

    private static DynamicObject[] rows(String entity, String field, Collection<Long> values) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter(field, "in", values)});
    }
}
