/*
 * Implements the to-do sync extension point by handing the whole message list to
 * PSSTodoMsgService.saveOrUpdateTodoMsg in one call.
 */
package kd.opmc.pbs.business.domain.extpoint.impl;

import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.domain.extpoint.ITodoMsgSyncService;
import kd.opmc.pbs.business.external.pss.impl.PSSTodoMsgService;

public class TodoMsgSyncService implements ITodoMsgSyncService {


    @Override
    public void syncTodoMsg(List<Map<String, Object>> todoMsgList) {
        // A null or empty list is skipped, so the downstream service is neither created nor
        // called.
        if(CollectionUtils.isNotEmpty(todoMsgList)){
            PSSTodoMsgService pssTodoMsgService = new PSSTodoMsgService();
            pssTodoMsgService.saveOrUpdateTodoMsg(todoMsgList);
        }
    }
}
