/*
 * Declares one call that tells the message task service a message has been consumed. It takes a
 * map that must carry the message id and a delete flag, and the implementation comes from
 * ServiceFactory.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IHRCSMsgService {
    /**
     * 获取服务实例
     */
    @Deprecated
    static IHRCSMsgService getInstance() {
        return ServiceFactory.getService(IHRCSMsgService.class);
    }

    /**
     * 通知消息任务服务，消息已被成功消费。比如单据已经被人查看了
     *
     * @param msgInfo 消息info,确保传如下参数: {"msgId", 要更新的消息id, "isDelete", "标识符"}
     */
    void updateConsumeMsgInfo(Map<String, Object> msgInfo);
}
