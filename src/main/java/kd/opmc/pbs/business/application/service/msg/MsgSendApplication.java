/*
 * Sends a templated message to a list of users by handing every argument, unchanged, to a
 * MsgSendDomainService created for that call, so nothing is shared between sends.
 */
package kd.opmc.pbs.business.application.service.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

public class MsgSendApplication {
    @Deprecated
    public static MsgSendApplication getInstance() {
        return ServiceFactory.getService(MsgSendApplication.class);
    }

    public MsgSendApplication() {
    }
    /**
     * bus and urlParam are passed through as given; nothing here checks for an empty userIds list
     * or null arguments.
     */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject bus, Map<String, String> urlParam) {
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        msgSendDomainService.sendMessageWithUrl(templateId, userIds, bus, urlParam);
    }
}
