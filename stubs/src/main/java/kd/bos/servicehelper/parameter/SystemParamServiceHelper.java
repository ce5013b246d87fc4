// Stand-in for the platform: app parameters read from the stored rows of entity bos_appparam
// (appid, orgid, viewtype, paramkey, paramvalue). System parameters are the rows of the app, view
// type and org, with "true"/"false" values turned into Booleans; custom parameters are the rows
// of the app with an empty view type. Nothing is cached: each call reads the rows.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject row : rows(param.getAppId())) {
            if (param.getViewType().equals(row.getString("viewtype")) && row.getLong("orgid") == param.getOrgId()) {
                String value = row.getString("paramvalue");
                boolean bool = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                result.put(row.getString("paramkey"), bool ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return result;
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject row : rows(param.getAppId())) {
            String viewType = row.getString("viewtype");
            if (viewType == null || viewType.isEmpty()) {
                result.put(row.getString("paramkey"), row.getString("paramvalue"));
            }
        }
        return result;
    }

    private static DynamicObject[] rows(String appId) {
        return new HRBaseServiceHelper("bos_appparam").query("appid,orgid,viewtype,paramkey,paramvalue",
                new QFilter[]{new QFilter("appid", "=", appId)});
    }
}
