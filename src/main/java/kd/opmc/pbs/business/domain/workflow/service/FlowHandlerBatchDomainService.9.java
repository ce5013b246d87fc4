/*
 * Sends merged workflow notifications for performance-flow tasks and checks new handler
 * assignments against a handler's existing tasks. sendMessageAfterHandler wraps the ids of waiting
 * tasks in one SendMessageDTO and passes it to sendMessageMerge. sendMessageMerge may let a
 * customer plugin rewrite the DTO list before it hands the list to the IWorkFlowOutService plugin
 * proxy. sendMessageMergeLogic is the per-DTO sender: it loads each DTO's tasks, drops those
 * returned by pendingInvalidUsers and routes them by workflow type. Its formulate/evaluation
 * branch groups tasks per handler, saves a batch-task map under fresh ids and sends one message
 * per handler group. Results come back as a map from task id to send success.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowOutServiceImpl;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

public class FlowHandlerBatchDomainService extends  FlowHandlerDomainService{
	private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

	/**
	 * Static lookup shared by all instances, keyed by workflow type code ("1", "2", "3"), giving
	 * the message enum BO to send with; it is only read here.
	 */
	private static final Map<String, FlowMsgMergeEnumBO> flowMsgEnumBoMap = new HashMap<>();

	/**
	 * Splits a role's existing tasks for the handlers being assigned: a matching expired or
	 * pending task is returned for reuse, and a matching task in a valid status adds an error
	 * entry to errorInfos instead. Tasks of other handlers are neither returned nor reported.
	 */
	private List<DynamicObject> addHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet, Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, AssignHandlerParamDTO dto, DynamicObject currRole, Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		List<DynamicObject> retHandlerTask = tasks.stream().map(task -> {
			// 处理人已有过期或待处理任务时保留该任务
			if (handlerIdSet.contains(task.getLong("handler_id")) && (HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))) {
				task.set("isdeleteop", 0);
				return task;
			}
			// 处理人已有有效任务时记录重复设置错误
			if (handlerIdSet.contains(task.getLong("handler_id")) && getValidTaskStatus().contains(task.getString("taskstatus"))) {
				AssignHandlerVO retVo = new AssignHandlerVO();
				DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
				// A missing evaluation object gives empty name and number; handlerNames must hold
				// an entry for every handler id that reaches this point, or the nested get fails.
				Object[] args = {actEvaObj != null ? actEvaObj.getString("person.name") : "", actEvaObj != null ? actEvaObj.getString("person.number") : "", handlerNames.get(task.getLong("handler_id")).get("name"), roleDefOp.get(currRole.getLong("id"))};
				String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。", "FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
				// Workflow type "2" replaces the message with evaluator wording, and that text
				// does not go through getCusTerminology.
				if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。", "FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
				}
				retVo.setId(dto.getId());
				retVo.setRoleId(currRole.getLong("id"));
				retVo.setHandlerId(task.getLong("handler_id"));
				retVo.setTaskId(task.getLong("id"));
				retVo.setSucess(Boolean.FALSE);
				retVo.setErrorMessage(errMessage);
				errorInfos.add(retVo);
				return null;
			}
			// Both null returns are removed by the filter below, so the result holds only reused
			// tasks.
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		return retHandlerTask;
	}

	/**
	 * Collects the ids of WAITING tasks and sends them as one merged-message request whose enum BO
	 * is chosen from the processes' workflow type.
	 */
	public void sendMessageAfterHandler(List<DynamicObject> handlerTask, List<DynamicObject> handleProcs) {
		List<DynamicObject> wattingTasks = handlerTask.stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).collect(Collectors.toList());
		//等待类任务发送消息
		List<Long> wantToSendMessageTasks = wattingTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		Set<String> workflowtype = handleProcs.stream().map(e -> e.getString("workflowtype")).collect(Collectors.toSet());
		//根据流程类型判断发送消息
		FlowMsgMergeEnumBO flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
		if (!workflowtype.isEmpty()) {
			// With mixed workflow types, only the first element of the HashSet is used, and its
			// order is not defined.
			switch (workflowtype.iterator().next()) {
				case "1":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
					break;
				case "2":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("2");
					break;
				case "3":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("3");
					break;
				default:
					break;
			}
		}
		// A DTO is sent even when no task is waiting, carrying an empty id list.
		SendMessageDTO sendMessageDTO = new SendMessageDTO(wantToSendMessageTasks, flowMsgMergeEnumBO);
		sendMessageMerge(Collections.singletonList(sendMessageDTO));
	}

	/**
	 * An empty input returns an empty map, but an empty proxy result returns null, so callers must
	 * handle both.
	 */
	public Map<Long,Boolean> sendMessageMerge(List<SendMessageDTO> dtos) {
		if (CollectionUtils.isEmpty(dtos)) {
			return new HashMap<>(16);
		}
		//扩展客户插件
		List<SendMessageDTO> sendMessageDtoList;
		PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
		String formulateExtensible = perfParamConfAppService.getPerfCustomerParamConfig("FORMULATE_IS_EXTENSIBLE");
		// Only the first DTO's enum BO decides the path; evalMsgs and formulateMsgs are inherited
		// collections of message enums.
		boolean isEvaluateMsg = evalMsgs.contains(dtos.get(0).getMsgEnumBO().getSingle()) || evalMsgs.contains(dtos.get(0).getMsgEnumBO().getMultiple());
		boolean isFormulateMsg = formulateMsgs.contains(dtos.get(0).getMsgEnumBO().getSingle()) || formulateMsgs.contains(dtos.get(0).getMsgEnumBO().getMultiple());
		// The customer-parameter plugin runs for evaluation messages always, and for formulate
		// messages only when FORMULATE_IS_EXTENSIBLE is "1".
		if (!isEvaluateMsg && !(formulateExtensible.equals("1") && isFormulateMsg)) {
			sendMessageDtoList =  dtos;
		}else{
			IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
			HRPluginProxy<IWorkflowCommonService> initCusParamPluginProxy = HRPlugInProxyFactory.create(iWorkflowCommonService, IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#initializeCustomerParams", (PluginFilter) null);
			List<List<SendMessageDTO>> initializeParamResults = initCusParamPluginProxy.callReplaceIfPresent(plugin -> plugin.initializeCustomerParams(dtos));
			// The plugin's list replaces the input only when its first result is a non-empty list;
			// otherwise the original DTOs are sent.
			if (!CollectionUtils.isEmpty(initializeParamResults) && null != initializeParamResults.get(0) && initializeParamResults.get(0).size() > 0) {
				sendMessageDtoList = initializeParamResults.get(0);
				OpmcLogUtils.info( "FlowHandlerBatchDomainService.sendMessageMerge", MessageFormat.format("sendMessageDtoList count {0}", sendMessageDtoList.size()));
			} else {
				sendMessageDtoList = dtos;
			}
		}
		//发送消息
		IWorkFlowOutService iWorkFlowOutService = new WorkFlowOutServiceImpl();
		HRPluginProxy<IWorkFlowOutService> proxy = new HRPluginProxy<>(iWorkFlowOutService,IWorkFlowOutService.class,"kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService#sendMessageMerge", (PluginFilter) null);
		List<Map<Long,Boolean>> results = proxy.callReplaceIfPresent(plugin -> plugin.sendMessageMerge(sendMessageDtoList));
		// Of the proxy's result list, only the first map is returned.
		return CollectionUtils.isEmpty(results) ? null : results.get(0);
	}

	/**
	 * Sends each DTO's messages and records task id to success in one shared map; tasks whose
	 * handler is disabled get no entry.
	 */
	public Map<Long, Boolean> sendMessageMergeLogic(List<SendMessageDTO> dtos) {
		Map<Long, Boolean> ret = new HashMap<>();
		FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
		dtos.stream().forEach(dto -> {
			List<Map<Long, List<DynamicObject>>> handlerBatchTasksList = new ArrayList<>();
			DynamicObject[] tasks = null;
			FlowMsgMergeEnumBO msgEnumBO = dto.getMsgEnumBO();
            // 自定义消息模板
            if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0L) {
                tasks = dto.getCusTasks();
            } else if (dto.getHandleType().shortValue() == 0) {
				tasks = flowRuTaskEntityService.queryTasksByBatchNo(dto.getBatchNo());
			} else {
				tasks = flowRuTaskEntityService.queryMergerMsgTasksByIds(dto.getTasks());
			}
			Set<String> workflowType = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).collect(Collectors.toSet());
			List<DynamicObject> taskList = Arrays.stream(tasks).collect(Collectors.toList());

			// Removes the tasks that the inherited pendingInvalidUsers returns before anything is
			// sent.
			taskList.removeAll(pendingInvalidUsers(taskList));
			if (!CollectionUtils.isEmpty(taskList)){
				// Overwrites the DTO's task ids with the remaining ones, so dealCooperateTasks
				// below sees the filtered list.
				dto.setTasks(taskList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
				// Type "3" is tested before "4", so a mix containing both goes to the interview
				// sender.
				if (workflowType.contains("3")){
					sendInterviewMessageLogic(taskList,msgEnumBO,dto,ret);
				}else if (workflowType.contains("4")){
					sendCalibrationMessageLogic(taskList,msgEnumBO,dto,ret);
				}else {
					sendFormulateEvalMessageLogic(taskList, tasks,handlerBatchTasksList,msgEnumBO,dto,ret);
				}
			}
		});

		/**
		 * 制定评估-处理人协作消息
         */
		FlowCooperateDomainService flowCooperateDomainService = new FlowCooperateDomainService();
		// Runs once for all DTOs after the loop, including those whose task list became empty.
		flowCooperateDomainService.dealCooperateTasks(dtos);
		return ret;
	}

	/**
	 * Groups tasks per handler and sends one formulate or evaluation message per group, each
	 * carrying a new batch id that is saved in pbs_batchtaskmap.
	 */
	private void sendFormulateEvalMessageLogic(List<DynamicObject> taskList, DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long,Boolean> ret) {
		if (CollectionUtils.isEmpty(taskList)) {
			OpmcLogUtils.error("FlowHandlerBatchDomainService.sendFormulateEvalMessageLogic", "taskList is null");
			return;
		}
		IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
		List<Long> evaObjIdList =  taskList.stream().map(e->e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList());
		Map<Long, String> actevalObjPerffileNames = iepaActevalobjService.queryActEvalObjPerffileNamesByObjIds(evaObjIdList);

		// The inherited getHandlerMergeTasks fills handlerBatchTasksList from the loaded task
		// array; each map goes from handler id to that handler's tasks.
		getHandlerMergeTasks(tasks, handlerBatchTasksList);
		// One batch id per handler entry. For example, two maps holding 2 and 3 handlers give sum
		// 5 and five generated ids.
		int sum = 0;
		for (Map<Long, List<DynamicObject>> handlerBatchTasks : handlerBatchTasksList) {
			for (Map.Entry<Long, List<DynamicObject>> entry : handlerBatchTasks.entrySet()) {
				sum++;
			}
		}
		long[] newBatchIds = ORM.create().genLongIds("pbs_batchtaskmap", sum);
		int batchIdIndex = 0;

		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		List<DynamicObject> batchTaskMapDyList = new ArrayList<>(10);
		Map<Long, Long> taskActevaObjMap = Arrays.stream(tasks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowruproc.actevalobj")));

		List<Long> procIdList = new ArrayList<>(10);
		List<Long> needQueryDefNodeTaskIdList = new ArrayList<>(10);
		List<Long> allUserIdList = new ArrayList<>(10);
		// This loop and the sending loop below must walk the maps in the same order, because both
		// take ids from newBatchIds with batchIdIndex.
		for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
			for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
				allUserIdList.add(aHandlerEntry.getKey());
				// The group's first task stands for the whole group in the node and process
				// lookups.
				DynamicObject task = aHandlerEntry.getValue().get(0);
				needQueryDefNodeTaskIdList.add(task.getLong("id"));
				procIdList.add(task.getLong("flowruproc.id"));
				Set<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				Long newBatchId = newBatchIds[batchIdIndex++];
				batchTaskMapDyList.addAll(flowRuSecondDomainService.generateBatchTaskDetails(newBatchId, new ArrayList<>(aTaskIds), taskActevaObjMap));
			}
		}

		Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(allUserIdList);

		//保存批量任务映射关系
		if (!CollectionUtils.isEmpty(batchTaskMapDyList)) {
			List<DynamicObject> toAddbatchTaskMapDyList = new ArrayList<>(10);
			Set<Long> existTaskIdSet = new HashSet<>(16);
			// Keeps one row per rutask, so a task found in several handler groups maps only to the
			// first group's batch id.
			for (DynamicObject batchTask : batchTaskMapDyList) {
				if (!existTaskIdSet.contains(batchTask.getLong("rutask"))) {
					existTaskIdSet.add(batchTask.getLong("rutask"));
					toAddbatchTaskMapDyList.add(batchTask);
				}
			}
			BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
			batchTaskmapEntityService.save(toAddbatchTaskMapDyList.toArray(new DynamicObject[0]));
		}

		// Loads the evaluation objects through the local service helper and indexes them by id for
		// the merge send path.
		DynamicObject[] actEvaObjDyns = (DynamicObject[])LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa", "IEPAActevalobjService", "getActevalobjArrayById", evaObjIdList);
		Map<Long, DynamicObject> actEvaObjMap = Arrays.stream(actEvaObjDyns).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

		FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
		DynamicObject[] ruProcDyns = flowRuProcEntityService.loadRuProcByIds(procIdList);
		Map<Long, DynamicObject> ruProcMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

		FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
		Map<Long, Long> taskNodeMap = flowRuNodeEntityService.queryDefNodeByTaskIds(needQueryDefNodeTaskIdList);

		// Reset so each group gets the same batch id that its map rows were saved under.
		batchIdIndex = 0;
		for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
			for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
				// Read before the sort below, so this is the same representative task as in the
				// first loop and matches its taskNodeMap key.
				DynamicObject task = aHandlerEntry.getValue().get(0);
				List<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				Long newBatchId = newBatchIds[batchIdIndex++];
				Collections.sort(aHandlerEntry.getValue(), new SortByCreatetime());
				long actevalobjId = task.getLong("flowruproc.actevalobj");
				DynamicObject proc = ruProcMap.get(task.getLong("flowruproc.id"));
				DynamicObject actEvaObj = actEvaObjMap.get(actevalobjId);

				// Counts distinct evaluation objects in the group. For example, three tasks over
				// two objects give 2 and the multiple template, and one object gives the single
				// template.
				long procCount = aHandlerEntry.getValue().stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().count();
				FlowRuMsgMergeEnum msgEnum = procCount > 1 ? msgEnumBO.getMultiple() : msgEnumBO.getSingle();
				Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
				urlParams.put("formId", getMessageFormId(msgEnum, aHandlerEntry.getValue(), taskNodeMap.get(task.getLong("id"))));
				urlParams.put("batchTaskId", String.valueOf(newBatchId));
				// The mask is the evaluation object id of the group's first task.
				urlParams.put("mask", String.valueOf(actevalobjId));

				// 自定义消息跳转URL参数
				if (null != msgEnumBO.getCusUrlParam() && !msgEnumBO.getCusUrlParam().isEmpty()){
					// Custom parameters overwrite same-named keys set above, but an "actevalobj"
					// entry is overwritten again before sending.
					msgEnumBO.getCusUrlParam().forEach(urlParams::put);
				}

				Long templateId = msgEnum.getTemplateId();
				// 自定义消息模板
				if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0L){
					templateId = msgEnumBO.getCusTemplateId();
				}
				// 自定义消息标签
				String msgTag = msgEnum.getTag();
				if (!HRStringUtils.isEmpty(msgEnumBO.getCusMsgTag())){
					msgTag = msgEnumBO.getCusMsgTag();
				}
				// 自定义消息类型
				int cusMsgType = msgEnumBO.getCusMsgType();

				List<Long> userIds = Collections.singletonList(aHandlerEntry.getKey());
				// 用户启用才可发送消息
				if (userEnableMap.get(aHandlerEntry.getKey()) != null && userEnableMap.get(aHandlerEntry.getKey())) {
					try {
						// Rollback-copy enums or custom message type 2 use the rollback sender,
						// which takes the process and adds the reason and the current user's name.
						if (rollBackCopyMsgs.contains(msgEnum) || 2 == cusMsgType) {
							urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
							urlParams.put("reason", dto.getReason());
							urlParams.put("modifyer", UserServiceHelper.getCurrentUser("name").getString("name"));
							RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
							rollbackMsgSendService.sendMessageWithUrl(templateId, userIds, proc, urlParams, msgTag);
						} else {
							urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
							MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
							// Other messages go through the merge sender with the evaluation
							// object instead of the process.
							mergeMsgSendService.sendMessageWithUrl(templateId, userIds, actEvaObj, urlParams, msgTag);
						}
						aTaskIds.forEach(e -> ret.put(e, true));
					} catch (Exception exp) {
						LOG.error(exp.getMessage(), exp);
						aTaskIds.forEach(e -> ret.put(e, false));
					}
				}
			}
		}
	}


	/**
	 * Orders tasks by createtime, oldest first; if reading or comparing the dates throws, the pair
	 * is logged and treated as equal.
	 */
	private static class SortByCreatetime implements Comparator<DynamicObject> {
		@Override
		public int compare(final DynamicObject o1, final DynamicObject o2) {
			try {
				Date a = o1.getDate("createtime");
				Date b = o2.getDate("createtime");
				return a.compareTo(b);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				return 0;
			}
		}
	}

}
