// Stand-in for the platform: user lookups over the stored bos_user rows (id, number, name,
// enable "1"/"0", isforbidden). The current user is the one of the current RequestContext.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserServiceHelper {
    private static final String USER = "bos_user";

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** True when the user exists, enable is "1" and isforbidden is false. */
    public static boolean isUserEnable(Long userId) {
        DynamicObject user = getUserInfoByID(userId, "id,enable,isforbidden");
        return user != null && "1".equals(user.getString("enable")) && !user.getBoolean("isforbidden");
    }

    /** The bos_user row with the given fields, or null. */
    public static DynamicObject getUserInfoByID(Long userId, String fields) {
        return new HRBaseServiceHelper(USER).queryOne(fields, userId);
    }

    /** One map per found user with "id" (Long), "name" and "number". */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObject[] users = new HRBaseServiceHelper(USER).query("id,name,number",
                new QFilter[]{new QFilter("id", "in", userIds)});
        for (DynamicObject user : users) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", user.getLong("id"));
            info.put("name", user.getString("name"));
            info.put("number", user.getString("number"));
            result.add(info);
        }
        return result;
    }

    public static DynamicObject getCurrentUser(String fields) {
        return getUserInfoByID(getCurrentUserId(), fields);
    }
}
