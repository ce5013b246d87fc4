/*
 * Default implementation of the workflow extension points that does no custom work. Each check
 * returns a fixed answer, and each parameter hook returns its input unchanged. The boolean checks
 * return true except the post-start update, which returns false, meaning no plan data was updated.
 * The two rollback hooks return null and build no result object.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;

/**
 *  工作流扩展点
 *
 **/
public class WorkflowCommonServiceImpl implements IWorkflowCommonService {

    @Override
    public boolean isRuProcess(DynamicObject task) {
        return true;
    }

    @Override
    public List<SendMessageDTO> initializeCustomerParams(List<SendMessageDTO> dtos) {
        return dtos;
    }

    /**
     * By the interface contract, true selects the custom calculation instead of the platform
     * default, even though nothing is calculated here.
     */
    @Override
    public boolean isCalcRuNodeResult(Long ruNodeId, Long actEvalObjId) {
        return true;
    }

    @Override
    public boolean isCalcRuProcResult(Long ruNodeId, Long ruProcId, Long actEvalObjId) {
        return true;
    }

    @Override
    public boolean updateCustomDataAfterStartProcess(Map<Long, Long> evaObjProcMap) {
        return false;
    }

    @Override
    public Map<String, Object> modifyToMsgParams(Map<String, Object> todoMsg, long taskId, DynamicObject actEvaObj, long templateId) {
        return todoMsg;
    }

    @Override
    public boolean isMergeTask(DynamicObject[] tasks, Map<Long, Long> taskDefNodeMap, Long activityId) {
        // Always true, whatever the tasks, node map or activity, so every task set is treated as
        // mergeable.
        return true;
    }

    @Override
    public FlowValidateResultBo rollbackToSpecifiedNodeForIndicator(List<RollbackParamBo> rollbackParamBo) {
        return null;
    }

    @Override
    public FlowValidateResultBo rollbackToSpecifiedNodeForEvaluate(List<RollbackParamBo> rollbackParamBo) {
        return null;
    }
}
