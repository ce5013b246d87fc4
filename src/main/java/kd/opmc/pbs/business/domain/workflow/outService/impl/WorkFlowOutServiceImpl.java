/*
 * Implements the message-merge extension point by passing the whole list to a new
 * FlowHandlerBatchDomainService and returning its result map unchanged.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;

/**
 * @description 工作流自定义服务实现类
 *
 **/
public class WorkFlowOutServiceImpl implements IWorkFlowOutService {

    /**
     * 消息合并逻辑
     *
     * @param mergeList
     */
    @Override
    public Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> mergeList) {
        // A new domain service is created on every call, and this class keeps no state between
        // calls.
        FlowHandlerBatchDomainService handlerBatchDomainService = new FlowHandlerBatchDomainService();
        return handlerBatchDomainService.sendMessageMergeLogic(mergeList);
    }
}
