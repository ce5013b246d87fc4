package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * 工作流扩展点
 *
 **/
public interface IWorkflowCommonService {

	/**
	 * 是否为运行中的流程实例
	 * @param task 工作流待办
	 * @return true,is ru process
	 */
	boolean isRuProcess(DynamicObject task);

	/**
	 * 消息参数身份设置
	 * @param dtos
	 */
	List<SendMessageDTO> initializeCustomerParams(List<SendMessageDTO> dtos);

	/**
	 *根据节点id 评估对象先计算评估结果。返回false 走平台计算逻辑。
	 * @param ruNodeId
	 * @param actEvalObjId
	 */
	boolean isCalcRuNodeResult(Long ruNodeId, Long actEvalObjId);

	/**
	 *根据实例id 节点id 评估对象先计算评估结果。true-自定义 false-走平台默认逻辑
	 * @param ruNodeId
	 * @param ruProcId
	 * @param actEvalObjId 评估对象
	 */
	boolean isCalcRuProcResult(Long ruNodeId, Long ruProcId, Long actEvalObjId);

	/**
	 * 流程启动，自定义业务逻辑。如果更新了绩效计划实体，返回true。
	 * @param evaObjProcMap
	 */
	boolean updateCustomDataAfterStartProcess(Map<Long, Long> evaObjProcMap);

    /**
     * 修改待办消息参数
     * @param todoMsg
     * @param taskId 任务id
     * @param actEvaObj 评估对象
     * @param templateId 模板id
     */
    Map<String , Object> modifyToMsgParams(Map<String, Object> todoMsg, long taskId, DynamicObject actEvaObj, long templateId);

	/**
	 * 根据业务判断是否合并待办
	 * @param tasks
	 * @param taskDefNodeMap
	 * @param activityId
	 */
	boolean isMergeTask(DynamicObject[] tasks, Map<Long, Long> taskDefNodeMap, Long activityId);

	/**
	 * 指标退回
	 * @param rollbackParamBo 退回参数
	 */
	FlowValidateResultBo rollbackToSpecifiedNodeForIndicator(List<RollbackParamBo> rollbackParamBo);

	/**
	 * 评估退回
	 * @param rollbackParamBo 退回参数
	 */
	FlowValidateResultBo rollbackToSpecifiedNodeForEvaluate(List<RollbackParamBo> rollbackParamBo);
}
