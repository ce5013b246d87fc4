package kd.opmc.pbs.business.domain.extpoint;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * 待办消息同步或更新到云之家插件
 */
public interface ITodoMsgSyncService {

    static ITodoMsgSyncService getInstance () {
        return ServiceFactory.getService(ITodoMsgSyncService.class);
    }

    /**
     * 同步或更新到云之家
     * @param todoMsgList 待办消息
     */
    void syncTodoMsg(List<Map<String,Object>> todoMsgList);


}
