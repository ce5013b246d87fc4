/*
 * Reads chosen fields of bos_user records for a list of ids and returns each record as a plain map
 * from field name to value. When no fields are given, it falls back to a default set of fields.
 */
package kd.opmc.pbs.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;

public class SysUserServiceHelper {
    /**
     * Default fields, used when the caller passes a null or empty properties array.
     */
    private static final String[] PROPERTIES = {"id", "number", "name", "enable", "isforbidden"};

    public static List<Map<String, Object>> getSysUserInfo(List<Long> userIds, String[] properties) {
        // A null or empty id list returns an empty list right away, without running a query.
        if (HRCollUtil.isEmpty(userIds)) {
            return new ArrayList<Map<String, Object>>(0);
        }
        if (properties == null || properties.length == 0) {
            // Only the local parameter is replaced, so the caller's array is left as it was.
            properties = PROPERTIES;
        }
        HRBaseServiceHelper bosUserServiceHelper = new HRBaseServiceHelper("bos_user");
        String selectProperties = String.join(",", properties);
        // Builds a single id-in filter from all the ids, so one query covers the whole list.
        DynamicObject[] userArr = bosUserServiceHelper.queryOriginalArray(selectProperties,
            new QFilter("id", "in", userIds.toArray()).toArray());
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(userArr.length);
        for (DynamicObject userObj : userArr) {
            // Map keys are the requested property names exactly as given. For example,
            // {"id","name"} yields maps with just those two entries, sized to the number of
            // properties.
            Map<String, Object> userMap = new HashMap<String, Object>(properties.length);
            for (String proName : properties) {
                userMap.put(proName, userObj.get(proName));
            }
            dataList.add(userMap);
        }
        return dataList;
    }
}
