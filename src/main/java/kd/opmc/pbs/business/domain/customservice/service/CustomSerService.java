/*
 * Decides whether message sending is turned off. It looks up the enabled custom service registered
 * under CustomServiceEnum.MESSEAGE_SEND and invokes it as a business service. Every path that
 * cannot get a clear answer returns false, so sending stays on by default.
 */
package kd.opmc.pbs.business.domain.customservice.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.customservice.entityservice.CustomServiceEntityService;
import kd.opmc.pbs.business.domain.customservice.enums.CustomServiceEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;

public class CustomSerService {


    private static final Log LOG = LogFactory.getLog(BatchStartEvalEntityService.class);
    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    public static CustomSerService getInstance () {
        return ServiceFactory.getService(CustomSerService.class);
    }

    /**
     * 是否禁用消息的推送
     */
    public boolean whetherDisableMessageSend() {
        //查询自定义服务
        CustomServiceEntityService customServiceEntityService=new CustomServiceEntityService();
        DynamicObject customServiceDy = customServiceEntityService.queryCustomServiceByPk(CustomServiceEnum.MESSEAGE_SEND.getValue());
        if(Objects.isNull(customServiceDy)){
            return false;
        }
        String cloudid = customServiceDy.getString("cloudid");
        String appid = customServiceDy.getString("appid");
        String serviceName = customServiceDy.getString("servicename");
        String method = customServiceDy.getString("method");

        // All four values are needed to address the service; if any one is empty, no call is made
        // and sending is not disabled.
        if(HRStringUtils.isEmpty(cloudid) || HRStringUtils.isEmpty(appid) || HRStringUtils.isEmpty(serviceName) || HRStringUtils.isEmpty(method)){
            return false;
        }
        try {
            // The service is called with no arguments and its result is unboxed to boolean. A
            // non-Boolean result, a null result or a failed call all land in the catch block,
            // which logs the message and falls through to false.
            boolean isDisableSendMessage = (Boolean) HRMServiceHelper.invokeBizService(cloudid,appid, serviceName,
                    method, new Object[0]);
            return isDisableSendMessage;
        }catch (Exception e){
            LOG.error("whetherDisableMessageSend Exception : [{}]",e.getMessage());
        }
        return false;
    }
}
