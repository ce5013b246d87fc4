/*
 * Reads performance parameters of the app registered as "epa" from the system parameter cache.
 * Organization-level parameters are loaded through assembleAppInfo, which builds an AppParam with
 * view type "15", and getParamConfigByKey picks one key from the loaded map. Custom parameters are
 * read by app id alone. isOpenPerfSum tries the current request's organization first and falls
 * back to the organization used for a null id.
 */
package kd.opmc.pbs.business.application.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 绩效系统参数Service
 */
public class PerfParamConfigApplicationService{

    @Deprecated
    public static PerfParamConfigApplicationService getInstance() {
        return ServiceFactory.getService(PerfParamConfigApplicationService.class);
    }

    /**
     * 获取某个组织的系统参数
     */
    public Map<String, Object> getParamConfig(Long orgId){
        if (orgId == null) {
            // A null org id is replaced by a fixed fallback organization id; isOpenPerfSum relies
            // on this for its default lookup.
            orgId = 100000L;
        }
        AppParam apm = assembleAppInfo(orgId);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        return paramMap;
    }

    /**
        获取自定义参数
     */
    public String getPerfCustomerParamConfig(String paramKey){
        String paramValue = "";
        AppCustomParam apm = new AppCustomParam();
        AppInfo appInfo = AppMetadataCache.getAppInfo("epa");
        String appId = appInfo.getId();
        apm.setAppId(appId);
        Map<String,String> cusParamMap =SystemParamServiceHelper.loadAppCustomParameterFromCache(apm);
        if(null != cusParamMap){
            paramValue = cusParamMap.get(paramKey);
        }
        // A null cache map and a missing key both give an empty string, never null.
        return null == paramValue ? "" : paramValue;
    }
    /**
     * 按参数标识获取某个组织的系统参数
     */
    public Object getParamConfigByKey(String paramKey, Long orgId){
        // An empty key returns null without loading any parameters.
        if(HRStringUtils.isEmpty(paramKey)){
            return  null;
        }
        Map<String,Object> paramConfig = getParamConfig(orgId);
        if(paramConfig != null){
            return paramConfig.get(paramKey);
        }
        return  null;
    }


    /**
     * 组装参数
     * @param orgId 组织ID
     */
    public  AppParam assembleAppInfo(long orgId){
        AppInfo appInfo = AppMetadataCache.getAppInfo("epa");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        // 系统参数类型
        apm.setViewType("15");
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return  apm;
    }

    /**
     * 是否开启绩效汇总
     */
    public boolean  isOpenPerfSum(){
        //取当前组织的参数
        long orgId = RequestContext.get().getOrgId();
        // 是否开启绩效汇总
        Object isOpenPerfSum = getParamConfigByKey("isopenperfsum", orgId);
        if(ObjectUtils.isEmpty(isOpenPerfSum)) {
            // 当前组织未取到参数时，取默认组织的参数
            isOpenPerfSum = getParamConfigByKey("isopenperfsum",null);
        }
        // Only a Boolean value is honoured. A missing value, or any other type such as the string
        // "false", makes the method return true.
        if(!ObjectUtils.isEmpty(isOpenPerfSum)&&isOpenPerfSum instanceof Boolean){
            return Boolean.parseBoolean(isOpenPerfSum.toString());
        }
       return true;
    }

}
