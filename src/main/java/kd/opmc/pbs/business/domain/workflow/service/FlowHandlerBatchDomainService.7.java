/*
 * Validates batch requests to change or add the handlers of workflow role tasks, and collects the
 * task objects to save. Each task or role is checked in a fixed order: co-task first, then role
 * status against getCanRoleStatus(), then task status. Each failure adds an AssignHandlerVO with
 * success false to the shared errorInfos list. Requests that pass go to the inherited helpers for
 * existing tasks, and handlers that have no task yet get new tasks from FlowRuTaskEntityService.
 * The cross-task path groups requests by role and tags each new task with the indicators that
 * asked for its handler.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

	/**
	 * Each task id must map to a DTO in handlerParamDTOMap, and that DTO's role id must be in
	 * roleIdMap, because both are dereferenced without null checks. Blocked DTOs are taken out of
	 * modifyHandlerDtos, so the caller's list ends up holding only the requests that passed.
	 */
	private List<DynamicObject> getModifyHandlerTasks(Map<Long, AssignHandlerParamDTO> handlerParamDTOMap,
			List<AssignHandlerParamDTO> modifyHandlerDtos, DynamicObject[] handleTasks,
			Map<Long, DynamicObject> roleIdMap, Map<Long, List<DynamicObject>> roleIdAllTaskMap,
			Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp,
			Map<Long, Map<String, String>> handlerNames, Map<Long, Map<String, String>> taskHandlerNames,
			List<AssignHandlerVO> errorInfos) {
		List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>();
		// Failing DTOs are gathered here and removed only after the loop, so
		// modifyHandlerExistTasks still receives the full modifyHandlerDtos list on every
		// iteration.
		List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<AssignHandlerParamDTO>();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		for (DynamicObject task : handleTasks) {
			AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
			String workFlowType = dto.getWorkFlowType();
			// Copying into a set merges repeated handler ids and gives cheap membership tests for
			// the new-task filter below.
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			DynamicObject role = roleIdMap.get(dto.getRoleId());

			// The co-task check comes before the role check, so a co-task on a blocked role
			// reports only the co-task message. Its handler name is looked up by "handler_id".
			if (task.getBoolean("iscotask")) { // 协办任务不可操作
				Object[] args = {
						taskHandlerNames.get(task.getLong("handler_id")).get("name"),
						taskHandlerNames.get(task.getLong("handler_id")).get("number"),
						FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"))
								.getText() };
				// 只给出错误信息
				checkCoTask(args, errorInfos, task, dto, delTaskDtos);
			} else {
				// The role check comes before the task-status check, so a blocked role hides any
				// task-status problem on the same row.
				if (!getCanRoleStatus().contains(role.getString("rolestatus"))) { // 角色是非正常状态，无法操作
					AssignHandlerVO retVo = new AssignHandlerVO();
					DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
					// When no evaluated object is found, the name and number fall back to empty
					// strings, so message building still completes.
					Object[] args = { actEvaObj != null ? actEvaObj.getString("person.name") : "",
							actEvaObj != null ? actEvaObj.getString("person.number") : "",
							roleDefOp.get(role.getLong("id")),
							FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(role.getString("rolestatus"))
									.getText() };

					// Only the default message is passed through custom terminology. The types "2"
					// and "3" overwrite it with strings loaded directly, and those skip that
					// conversion.
					String errMessage = customTerminologyDomainService.getCusTerminology(ResManager
							.loadKDString("{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持调整制定人。",
									"FlowHandlerBatchDomainService_30", "opmc-pbs-business", args));
					if (HRStringUtils.equals(workFlowType, "2")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持修改评估人。",
								"FlowHandlerBatchDomainService_31", "opmc-pbs-business", args);
					}
					if (HRStringUtils.equals(workFlowType, "3")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持调整处理人。",
								"FlowHandlerBatchDomainService_32", "opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					retVo.setTaskId(dto.getTaskId());
					errorInfos.add(retVo);
					delTaskDtos.add(dto);
				} else if (getNotModifyTaskStatus().contains(task.getString("taskstatus"))) { // 行记录任务是非正常状态，无法操作
					// Task statuses in getNotModifyTaskStatus() block the change. The rejected
					// status gets its own message, which names the handler; every other blocked
					// status prints its status text instead.
					AssignHandlerVO retVo = new AssignHandlerVO();
					String errMessage = "";

					if (HRStringUtils.equals(FlowRuTaskStatusEnum.REJECTED.getCode(),
							task.getString("taskstatus"))) {// 已拒绝
						DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
						Object[] args = {
								actEvaObj != null ? actEvaObj.getString("person.name") : "",
								actEvaObj != null ? actEvaObj.getString("person.number") : "",
								taskHandlerNames.get(task.getLong("handler.id")).get("name") };
						errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
								"{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整评估人。", "FlowHandlerBatchDomainService_33",
								"opmc-pbs-business", args));
						if (HRStringUtils.equals(workFlowType, "2")) {
							errMessage = ResManager.loadKDString(
									"{0}（{1}）：制定人“{2}”的任务状态为“已拒绝”，无法调整制定人。",
									"FlowHandlerBatchDomainService_34", "opmc-pbs-business", args);

						}
						if (HRStringUtils.equals(workFlowType, "3")) {
							errMessage = ResManager.loadKDString(
									"{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整处理人。",
									"FlowHandlerBatchDomainService_35", "opmc-pbs-business", args);
						}

					} else {// 其他非正常
						Object[] args = {
								taskHandlerNames.get(task.getLong("handler.id")).get("name"),
								taskHandlerNames.get(task.getLong("handler.id")).get("number"),
								FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"))
										.getText() };
						errMessage = customTerminologyDomainService.getCusTerminology(ResManager
								.loadKDString("制定人{0}（{1}）：当前制定任务状态为“{2}”，不支持调整。",
										"FlowHandlerBatchDomainService_36", "opmc-pbs-business", args));
						if (HRStringUtils.equals(workFlowType, "2")) { // 评估
							errMessage = ResManager.loadKDString(
									"{0}（{1}）：当前评估任务状态为“{2}”，不支持调整评估人。",
									"FlowHandlerBatchDomainService_37", "opmc-pbs-business", args);
						}
						if (HRStringUtils.equals(workFlowType, "3")) { // 面谈
							errMessage = ResManager.loadKDString(
									"处理人{0}（{1}）：当前面谈任务状态为“{2}”，不支持修改处理人。",
									"FlowHandlerBatchDomainService_38", "opmc-pbs-business", args);
						}
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					// Unlike the role-status error, this record carries the handler id, because
					// the failure belongs to a single task.
					retVo.setHandlerId(task.getLong("handler.id"));
					retVo.setTaskId(dto.getTaskId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					errorInfos.add(retVo);
					delTaskDtos.add(dto);
				} else { // 角色和行记录都是可以操作的
					// All tasks of the role are passed in, not just this one, so the requested
					// handler set is compared against every handler already on the role.
					List<DynamicObject> aTasks = roleIdAllTaskMap.get(role.getLong("id"));
					retHandlerTask.addAll(modifyHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp,
							dto, modifyHandlerDtos, role, handlerNames, errorInfos));
					// 存量只有A、B，调入C，需要新增一个C的任务，在此处理
					Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id"))
							.collect(Collectors.toSet());
					// Example: the role has tasks for A and B, and the request asks for {B, C}.
					// The existing tasks go through modifyHandlerExistTasks, and this filter
					// yields [C], so exactly one new task is created, for C.
					List<Long> noTaskHanders = handlerIdSet.stream()
							.filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
					FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
					List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role,
							noTaskHanders, false);
					retHandlerTask.addAll(tasks);
				}
			}
		}
		if (!CollectionUtils.isEmpty(delTaskDtos)) {
			modifyHandlerDtos.removeAll(delTaskDtos);
		}
		return retHandlerTask;
	}

	/**
	 * Builds a single failure record for a co-task. When delTaskDtos is null, as in the cross-task
	 * path, only the message is produced and the DTO stays in its list.
	 */
	private void checkCoTask(Object[] args, List<AssignHandlerVO> errorInfos, DynamicObject task,
			AssignHandlerParamDTO dto, List<AssignHandlerParamDTO> delTaskDtos) {
		AssignHandlerVO retVo = new AssignHandlerVO();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
				"评估人“{0}”（{1}）处理的任务为协办任务，请使用“设置协办人”调整。", "FlowHandlerBatchDomainService_17",
				"opmc-pbs-business", args));

		retVo.setId(dto.getId());
		retVo.setRoleId(dto.getRoleId());
		retVo.setHandlerId(task.getLong("handler_id"));
		retVo.setTaskId(dto.getTaskId());
		retVo.setSucess(Boolean.FALSE);
		retVo.setErrorMessage(errMessage);
		errorInfos.add(retVo);
		if (delTaskDtos != null) {
			delTaskDtos.add(dto);
		}
	}

	/**
	 * DTOs are keyed by role id here, so each role carries one request. The add flow has no type
	 * "3" variant, so that type keeps the default message.
	 */
	private List<DynamicObject> getAddHandlerTasks(Map<Long, AssignHandlerParamDTO> handlerParamDTOMap,
			DynamicObject[] roles, Map<Long, List<DynamicObject>> roleIdTaskMap,
			Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp,
			Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		for (DynamicObject role : roles) {
			AssignHandlerParamDTO dto = handlerParamDTOMap.get(role.getLong("id"));
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			if (!getCanRoleStatus().contains(role.getString("rolestatus"))) { // 角色是非正常状态，无法操作
				AssignHandlerVO retVo = new AssignHandlerVO();
				DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
				Object[] args = { actEvaObj != null ? actEvaObj.getString("person_name") : "",
						actEvaObj != null ? actEvaObj.getString("person_number") : "",
						roleDefOp.get(role.getLong("id")),
						FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(role.getString("rolestatus"))
								.getText() };

				String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
						"评估人“{0}”（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。",
						"FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
				if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持添加评估人。",
							"FlowHandlerBatchDomainService_40", "opmc-pbs-business", args);
				}
				// The record has no task id or handler id, because adding works per role rather
				// than per task.
				retVo.setRoleId(dto.getRoleId());
				retVo.setId(dto.getId());
				retVo.setSucess(Boolean.FALSE);
				retVo.setErrorMessage(errMessage);
				errorInfos.add(retVo);
			} else { // 角色和行记录都是可以操作的
				List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));
				FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
				// When a role has no tasks, every requested handler gets a new task, taken
				// straight from the DTO's list.
				if (CollectionUtils.isEmpty(aTasks)) { // 该角色没有任务，全部都是新增
					List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role, dto.getHandlerIds(),
							false);
					retHandlerTask.addAll(tasks);
				} else {
					retHandlerTask.addAll(addHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp, dto,
							role, handlerNames, errorInfos));
					// 存量只有A、B，调入C，需要新增一个C的任务，在此处理
					Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id"))
							.collect(Collectors.toSet());
					// As in the modify path, handlers already holding a task on this role go to
					// addHandlerExistTasks, and only the remaining handlers get new tasks.
					List<Long> noTaskHanders = handlerIdSet.stream()
							.filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
					List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role,
							noTaskHanders, false);
					retHandlerTask.addAll(tasks);
				}
			}
		}
		return retHandlerTask;
	}

	/**
	 * Each roleDtoMap entry holds the indicator-level DTOs for one role, and its key also selects
	 * that role's tasks from roleIdTaskMap. Handlers from all passing DTOs are merged, so each
	 * missing handler gets one cross task per role rather than one per indicator.
	 */
	private List<CrossTaskHandleVo> getAddHandlerCrossTasks(Map<Long, List<AssignHandlerParamDTO>> roleDtoMap,
			Map<Long, List<DynamicObject>> roleIdTaskMap, Map<Long, List<DynamicObject>> indIdTasksMap,
			Map<Long, DynamicObject> roleIdMap, Map<Long, DynamicObject> roleActevalObjOp,
			Map<Long, String> roleDefOp, List<AssignHandlerVO> errorInfos) {
		List<CrossTaskHandleVo> retHandlerTask = new ArrayList<>(10);
		for (Map.Entry<Long, List<AssignHandlerParamDTO>> entry : roleDtoMap.entrySet()) {
			// currRole is reassigned for every DTO, and after the loop it holds the last DTO's
			// role. That role is then used for the new tasks, so the DTOs in one entry are
			// expected to share a role.
			DynamicObject currRole = null;
			List<DynamicObject> handleTasks = roleIdTaskMap.get(entry.getKey());
			Map<Long, Set<Long>> indTaskIdSetMap = new HashMap<>(16);
			Set<Long> unionHandlerSet = new HashSet<>(16);
			CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
			for (AssignHandlerParamDTO dto : entry.getValue()) {
				currRole = roleIdMap.get(dto.getRoleId());
				// A task id that is not found among the role's tasks yields null, and that DTO
				// continues to the role-status check.
				if (null != dto.getTaskId()) {
					DynamicObject task = (DynamicObject) handleTasks.stream()
							.filter(htask -> htask.getLong("id") == dto.getTaskId().longValue())
							.findFirst()
							.orElse(null);
					if (null != task && task.getBoolean("iscotask")) { // 如果是协办任务，则不允许调整
						Object[] args = getArgs(roleActevalObjOp, dto);
						// 只是获取提示信息不删除dto
						checkCoTask(args, errorInfos, task, dto, null);
						// A skipped co-task DTO adds no handlers and no indicator entry, but it
						// stays in entry.getValue(), which is handed on to the calls below.
						continue;
					}
				}
				// This record also carries the indicator id, so the caller can tell which
				// indicator of the role failed.
				if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) { // 角色是非正常状态，无法操作
					AssignHandlerVO retVo = new AssignHandlerVO();
					DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
					Object[] args = { actEvaObj != null ? actEvaObj.getString("person_name") : "",
							actEvaObj != null ? actEvaObj.getString("person_number") : "",
							roleDefOp.get(currRole.getLong("id")),
							FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))
									.getText() };

					String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
							"评估人“{0}”（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。",
							"FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
					if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持添加评估人。",
								"FlowHandlerBatchDomainService_40", "opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					retVo.setIndicatorId(dto.getIndicatorId());
					errorInfos.add(retVo);
				} else { // 角色和行记录都是可以操作的
					// Maps the indicator to the rutask_id values of its current tasks, which lets
					// addHandlerCrossExistTasks see which role tasks already link to that
					// indicator.
					List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
					indTaskIdSetMap.put(dto.getIndicatorId(), indTasks.stream()
							.map(e -> e.getLong("rutask_id")).collect(Collectors.toSet()));
					unionHandlerSet.addAll(dto.getHandlerIds());
				}
			}

			// If every DTO failed, unionHandlerSet stays empty and no new tasks are built.
			// Existing tasks are still passed to addHandlerCrossExistTasks with the full DTO list.
			retHandlerTask.addAll(addHandlerCrossExistTasks(handleTasks, entry.getValue(), currRole, indTaskIdSetMap,
					errorInfos));
			// 存量只有A、B，调入C，需要新增一个C的任务，在此处理
			Set<Long> hasTaskHandlers = handleTasks.stream().map(e -> e.getLong("handler_id"))
					.collect(Collectors.toSet());
			// Example: the role has a task for A, DTO 1 asks for {A, B} on indicator 1, and DTO 2
			// asks for {B, C} on indicator 2. The union is {A, B, C}, and new tasks are created
			// for B and C only.
			List<Long> noTaskHanders = unionHandlerSet.stream().filter(e -> !hasTaskHandlers.contains(e))
					.collect(Collectors.toList());

			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			List<DynamicObject> newTasks = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, noTaskHanders,
					false);
			retHandlerTask.addAll(assembleNewCrossTaskHandleVos(entry.getValue(), newTasks));
		}
		return retHandlerTask;
	}

	/**
	 * For each new task, collects the indicators of every DTO whose handler list contains the
	 * task's "handler". Continuing the example, B gets {1, 2} and C gets {2}.
	 */
	private List<CrossTaskHandleVo> assembleNewCrossTaskHandleVos(List<AssignHandlerParamDTO> dtos,
			List<DynamicObject> newTasks) {
		List<CrossTaskHandleVo> retHandleCrossTaskHandleVos = new ArrayList<>();
		newTasks.stream().forEach(task -> {
			Set<Long> taskNeedAddIndSet = new HashSet<>(16);
			dtos.stream().forEach(dto -> {
				if (dto.getHandlerIds().contains(task.getLong("handler"))) {
					taskNeedAddIndSet.add(dto.getIndicatorId());
				}
			});
			// Every VO takes the first DTO's evaluated object, so the group is expected to share
			// one. dtos.get(0) is read only when there is at least one new task.
			retHandleCrossTaskHandleVos
					.add(CrossTaskHandleVo.newInstance(task, taskNeedAddIndSet, dtos.get(0).getActevaObj()));
		});
		return retHandleCrossTaskHandleVos;
	}

}
