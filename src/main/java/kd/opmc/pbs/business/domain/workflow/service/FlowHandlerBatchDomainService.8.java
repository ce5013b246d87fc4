/*
 * Decides, per runtime flow role, which handlers' cross tasks are reused and which handlers get a
 * new cross task when handler assignments change in a batch. getModifyHandlerCrossTasks groups
 * parameters by task and rejects co-tasks and roles whose status forbids changes. It then builds
 * an indicator-to-task-id map, passes handlers that already hold tasks to
 * modifyHandlerCrossExistTasks, and generates tasks for the rest. Every method shares two mutable
 * lists owned by the caller. errorInfos collects both failure and success results. The parameter
 * list loses settled or rejected entries so later steps skip them.
 */
package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;

/**
 * getCanRoleStatus, getValidTaskStatus, checkCoTask and assembleNewCrossTaskHandleVos are
 * inherited; only the batch paths are defined here.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

	/**
	 * Each taskDtoMap key is a task id whose task must be in taskIdMap and whose role must be in
	 * roleIdMap. roleIdTaskMap must list that role's tasks, or the lookups below throw. dtos is
	 * changed in place.
	 */
	private List<CrossTaskHandleVo> getModifyHandlerCrossTasks(List<AssignHandlerParamDTO> dtos, Map<Long, List<AssignHandlerParamDTO>> taskDtoMap, Map<Long, List<DynamicObject>> roleIdTaskMap,
															   Map<Long, DynamicObject> taskIdMap, Map<Long, List<DynamicObject>> indIdTasksMap,
															   Map<Long, DynamicObject> roleIdMap, Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, List<AssignHandlerVO> errorInfos) {
		List<CrossTaskHandleVo> retHandlerTask = new ArrayList<>(10);
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		for (Map.Entry<Long, List<AssignHandlerParamDTO>> entry : taskDtoMap.entrySet()) {
			// The role comes from the key's task, so every parameter in the entry is judged
			// against the same role.
			DynamicObject currRole = roleIdMap.get(taskIdMap.get(entry.getKey()).getLong("flowrurole.id"));

			// Maps each indicator to the ids of its tasks, which modifyHandlerCrossExistTasks uses
			// to test whether a handler's task already covers an indicator.
			Map<Long, Set<Long>> indTaskIdSetMap = new HashMap<>(16);
			// Gathers every requested handler across the entry, so each handler gets at most one
			// new task rather than one per parameter.
			Set<Long> unionHandlerSet = new HashSet<>(16);
			List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
			for (AssignHandlerParamDTO dto : entry.getValue()) {
				DynamicObject task = taskIdMap.get(dto.getTaskId());
				// The branch is empty on purpose: only parameters whose task exists and is not a
				// co-task fall through. Co-task parameters go to checkCoTask with the person's
				// name and number and are skipped, but they stay in dtos.
				if (HRObjectUtils.isEmpty(task) || !task.getBoolean("iscotask")) {
				} else {
					Object[] args = this.getArgs(roleActevalObjOp, dto);
					this.checkCoTask(args, errorInfos, task, dto, null);
					continue;
				}
				//角色状态不允许调整处理人时记录错误
				if (!this.getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
					// currRole is shared by the whole entry, so this rejection hits every
					// non-co-task parameter of the entry or none of them.
					AssignHandlerVO retVo = new AssignHandlerVO();
					Object[] args = new Object[]{roleActevalObjOp.get(dto.getActevaObj()) != null ? roleActevalObjOp.get(dto.getActevaObj()).getString("person_name") : "",
							roleActevalObjOp.get(dto.getActevaObj()) != null ? roleActevalObjOp.get(dto.getActevaObj()).getString("person_number") : "", roleDefOp.get(currRole.getLong("id")
					), FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
					// The default message passes through custom terminology; workflow type "2"
					// replaces it with an evaluator wording that does not.
					String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持调整制定人。", "FlowHandlerBatchDomainService_30", "opmc-pbs-business", args));
					if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持修改评估人。", "FlowHandlerBatchDomainService_31",
								"opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					retVo.setIndicatorId(dto.getIndicatorId());
					errorInfos.add(retVo);
					// Rejected parameters are removed from dtos after the loop so later stages do
					// not process them.
					delTaskDtos.add(dto);
					continue;
				}
				// indIdTasksMap must contain the indicator. Its tasks are reduced to their
				// rutask_id values.
				List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
				indTaskIdSetMap.put(dto.getIndicatorId(), indTasks.stream().map(e -> e.getLong("rutask_id")).collect(Collectors.toSet()));
				unionHandlerSet.addAll(dto.getHandlerIds());
			}
			if (!CollectionUtils.isEmpty(delTaskDtos)) {
				dtos.removeAll(delTaskDtos);
			}
			List<DynamicObject> handleTasks = roleIdTaskMap.get(currRole.getLong("id"));
			// Handlers that already hold a task in this role are settled there: reported as
			// already set, reused, or queued for a new task.
			retHandlerTask.addAll(this.modifyHandlerCrossExistTasks(handleTasks, entry.getValue(), indTaskIdSetMap, currRole, dtos, errorInfos));
			Set<Long> hasTaskHandlers = handleTasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());

			//还没有任务的处理人生成新的跨任务
			List<Long> noTaskHanders = unionHandlerSet.stream().filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			// Example: requested handlers {H1, H2, H3}, role tasks held only by H1. H2 and H3 each
			// get a new cross task here.
			List<DynamicObject> newTasks = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, noTaskHanders, false);
			retHandlerTask.addAll(this.assembleNewCrossTaskHandleVos(entry.getValue(), newTasks));
		}
		return retHandlerTask;
	}

	/**
	 * Returns the evaluation object's person name and number as message arguments, or two empty
	 * strings when the object is not in the map.
	 */
	private Object[] getArgs(Map<Long, DynamicObject> roleActevalObjOp, AssignHandlerParamDTO dto) {
		Object[] args = new Object[]{roleActevalObjOp.get(dto.getActevaObj()) != null ? roleActevalObjOp.get(dto.getActevaObj()).getString("person.name") : "", roleActevalObjOp.get(dto.getActevaObj()) != null ?
				roleActevalObjOp.get(dto.getActevaObj()).getString("person.number") : ""};
		return args;
	}

	/**
	 * 修改处理人时筛选现有任务
	 * 处理人已有已失效或待处理任务的，复用该任务；处理人已有有效任务的，记录重复设置错误
	 *
	 * @param tasks             现有任务
	 * @param handlerIdSet      本次设置的处理人
	 * @param roleActevalObjOp  评估对象映射
	 * @param roleDefOp         角色名称映射
	 * @param dto               处理人修改参数
	 * @param modifyHandlerDtos 剔除错误的待修改的处理人
	 * @param currRole          当前角色
	 * @param handlerNames      处理人Map
	 * @param errorInfos        错误信息集合
	 * @return 可复用的任务
	 */
	private List<DynamicObject> modifyHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
														Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, AssignHandlerParamDTO dto,
														List<AssignHandlerParamDTO> modifyHandlerDtos, DynamicObject currRole,
														Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		// Each task maps to itself when kept or to null when dropped, and nulls are filtered out.
		// delDtos can receive the same parameter more than once. removeAll removes every
		// occurrence from modifyHandlerDtos.
		List<AssignHandlerParamDTO> delDtos = new ArrayList<>();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		List<DynamicObject> retHandlerTask = tasks.stream().map(task -> {
			// This check runs first, so a requested handler's expired or pending task is reused
			// before the duplicate check can reject it.
			if (handlerIdSet.contains(task.getLong("handler_id")) && (HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())
					|| HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))) {
				// When the reused task is the parameter's own, nothing is left to change, so the
				// parameter leaves the pending list.
				if (dto.getTaskId().longValue() == task.getLong("id")) {
					delDtos.add(dto);
				}
				// Clears the delete marker so the reused task survives the later save.
				task.set("isdeleteop", 0);
				return task;
			}
			// A requested handler whose task already has a status from getValidTaskStatus counts
			// as set twice. handlerNames must hold that handler's "name" entry, or the lookup
			// throws.
			if (handlerIdSet.contains(task.getLong("handler_id")) && getValidTaskStatus().contains(task.getString("taskstatus"))) {
				AssignHandlerVO retVo = new AssignHandlerVO();
				DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
				Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "",
						actEvaObj != null ? actEvaObj.getString("person.number") : "",
						handlerNames.get(task.getLong("handler_id")).get("name"), roleDefOp.get(currRole.getLong("id"))};
				String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。",
						"FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
				// Workflow types "2" and "3" replace the default text with evaluator and handler
				// wordings. Only the default text passes through custom terminology.
				if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。",
							"FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
				}
				if (HRStringUtils.equals(dto.getWorkFlowType(), "3")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”已是角色“{3}”的处理人，不支持重复设置。",
							"FlowHandlerBatchDomainService_43", "opmc-pbs-business", args);
				}
				retVo.setRoleId(dto.getRoleId());
				retVo.setHandlerId(task.getLong("handler_id"));
				retVo.setTaskId(dto.getTaskId());
				retVo.setSucess(Boolean.FALSE);
				retVo.setErrorMessage(errMessage);
				errorInfos.add(retVo);
				delDtos.add(dto);
				return null;
			}
			// A pending task that is the parameter's own but whose handler was not requested is
			// still kept; every other task is dropped.
			if (dto.getTaskId().longValue() == task.getLong("id") && HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())) {
				return task;
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		if (delDtos.size() > 0) {
			modifyHandlerDtos.removeAll(delDtos);
		}
		return retHandlerTask;
	}

	/**
	 * 更新跨任务处理人编辑
	 * @param tasks 当前角色下的所有任务
	 * @param taskDtos 处理人修改参数
	 * @param indTaskIdSetMap 指标ID 任务Id 映射
	 * @param currRole 当前角色
	 * @param modifyHandlerDtos 剔除错误的待修改的处理人
	 * @param errorInfos 错误集合
	 * @return 跨任务处理人封装
	 */
	private List<CrossTaskHandleVo> modifyHandlerCrossExistTasks(List<DynamicObject> tasks, List<AssignHandlerParamDTO> taskDtos, Map<Long, Set<Long>> indTaskIdSetMap,
			DynamicObject currRole, List<AssignHandlerParamDTO> modifyHandlerDtos,
			List<AssignHandlerVO> errorInfos) {
		List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
		// Groups tasks by handler id so each requested handler's tasks are reached directly.
		Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream().collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));
		//当前角色已有任务的处理人
		Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
		// "Valid" here only means not expired, a wider test than getValidTaskStatus below.
		// validTaskHandlerSet holds handlers with at least one non-expired task.
		List<DynamicObject> validTasks = tasks.stream().filter(e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus"))).collect(Collectors.toList());
		Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id")).collect(Collectors.toSet());
		Set<Long> needAddTaskHandlerSet = new HashSet<>(16);
		// This one set is shared by all queued handlers. Every task generated at the end receives
		// the same indicator set, not one per handler.
		Set<Long> taskNeedAddIndSet = new HashSet<>(16);
		for (AssignHandlerParamDTO dto : taskDtos) {
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			// Task ids of this parameter's indicator. The caller must have mapped the indicator,
			// or the contains checks below fail on null.
			Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
			List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
			// Handlers without any task in the role are ignored here; the caller generates their
			// tasks.
			handlerIdSet.stream().forEach(handler -> {
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					hasTasks.stream().forEach(hasTask -> {
						if (indTaskIdSet.contains(hasTask.getLong("id"))) {
							if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
								//任务Id与本次参数不同时记录已有任务，相同时从待修改参数中剔除
								if (dto.getTaskId().longValue() != hasTask.getLong("id")) {
									// Another task already covers this handler and indicator. It
									// is recorded as a success pointing at that task, and the
									// parameter stays in the list.
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setRoleId(dto.getRoleId());
									retVo.setHandlerId(hasTask.getLong("handler_id"));
									retVo.setTaskId(hasTask.getLong("id"));
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setErrorMessage("");
									errorInfos.add(retVo);
								} else {
									// The parameter's own task is already active, so it is
									// recorded as a success and the parameter is removed because
									// nothing needs changing.
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setErrorMessage("");
									retVo.setTaskId(dto.getTaskId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setRoleId(dto.getRoleId());
									errorInfos.add(retVo);
									delTaskDtos.add(dto);
								}
							} else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), hasTask.getString("taskstatus"))) {
								// A pending task that covers the indicator is returned for update,
								// tagged with the evaluation object of the entry's first
								// parameter.
								retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask, new HashSet<>(Collections.singleton(dto.getIndicatorId())), taskDtos.get(0).getActevaObj()));
								//本次参数对应的待处理任务置为成功
								if (dto.getTaskId().longValue() == hasTask.getLong("id")) {
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setErrorMessage("");
									retVo.setTaskId(dto.getTaskId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setRoleId(dto.getRoleId());
									errorInfos.add(retVo);
									delTaskDtos.add(dto);
								}
							}
						} else {
							//任务存在 指标不在有效范围内
							boolean hasValidTaskIndFlag = Boolean.FALSE;
							//检验处理人的任务是否有当前参数的指标
							for (DynamicObject task : hasTasks) {
								// Scans all of the handler's tasks, not just the current one, to
								// see whether any covers the indicator.
								if (indTaskIdSet.contains(task.getLong("id"))) {
									hasValidTaskIndFlag = Boolean.TRUE;
								}
							}
							//处理人无有效任务或无此指标时，需新增跨任务
							if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
								// Example: handler H holds only T1, which covers indicator A. A
								// parameter for indicator B with task ids {T5} finds none of H's
								// tasks, so H and B are queued. A parameter for A finds T1, so H
								// is queued only if none of H's tasks is non-expired.
								needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
								taskNeedAddIndSet.add(dto.getIndicatorId());
							}
						}
					});
				}
			});
			// Settled parameters are removed once all their handlers are processed.
			if (!CollectionUtils.isEmpty(delTaskDtos)) {
				modifyHandlerDtos.removeAll(delTaskDtos);
			}
		}
		//为需要新增的处理人生成跨任务
		needAddTaskHandlerSet.stream().forEach(handler -> {
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			// Generates one task per queued handler and takes the first element of the returned
			// list.
			DynamicObject newTask = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
			retHandleTasks.add(CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, taskDtos.get(0).getActevaObj()));
		});

		return retHandleTasks;
	}

	/**
	 * 处理集合中跨任务新增编辑的处理人
	 *
	 * @param tasks           当前角色下任务集合
	 * @param roleDtos        当前角色的处理人
	 * @param currRole        当前角色
	 * @param indTaskIdSetMap 当前角色的指标任务映射
	 * @param errorInfos      校验信息
	 * @return 可更新的跨任务处理人
	 */
	private List<CrossTaskHandleVo> addHandlerCrossExistTasks(List<DynamicObject> tasks, List<AssignHandlerParamDTO> roleDtos,
															  DynamicObject currRole, Map<Long, Set<Long>> indTaskIdSetMap, List<AssignHandlerVO> errorInfos) {
		// Uses the same classification as modifyHandlerCrossExistTasks, but for adding handlers.
		// Nothing is removed from the parameter list, and each new task gets its own indicator
		// set.
		List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
		Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream().collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));

		//当前角色已有任务的处理人
		Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
		List<DynamicObject> validTasks = tasks.stream().filter(e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus"))).collect(Collectors.toList());
		Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id")).collect(Collectors.toSet());
		//未失效的任务Id
		Set<Long> validTaskIdSet = validTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

		Set<Long> needAddTaskHandlerSet = new HashSet<>(16);


		for (AssignHandlerParamDTO dto : roleDtos) {
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
			handlerIdSet.stream().forEach(handler -> {
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					hasTasks.stream().forEach(hasTask -> {
						if (indTaskIdSet.contains(hasTask.getLong("id"))) {
							//已存在有效任务时记录已有任务
							if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
								// An active task that already covers the indicator is reported as
								// a success with that task's id, so no second task is made for it.
								AssignHandlerVO retVo = new AssignHandlerVO();
								retVo.setId(dto.getId());
								retVo.setRoleId(dto.getRoleId());
								retVo.setHandlerId(hasTask.getLong("handler_id"));
								retVo.setTaskId(hasTask.getLong("id"));
								retVo.setIndicatorId(dto.getIndicatorId());
								retVo.setSucess(Boolean.TRUE);
								retVo.setErrorMessage("");
								errorInfos.add(retVo);
							} else {
								if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), hasTask.getString("taskstatus"))) {
									// Tasks in a status that is neither valid nor pending produce
									// nothing on this path.
									retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask, new HashSet<>(Collections.singleton(dto.getIndicatorId())), roleDtos.get(0).getActevaObj()));
								}
							}
						} else {
							//任务存在 指标不在有效范围内
							boolean hasValidTaskIndFlag = Boolean.FALSE;
							//检验处理人的任务是否有当前参数的指标
							for (DynamicObject task : hasTasks) {
								if (indTaskIdSet.contains(task.getLong("id"))) {
									hasValidTaskIndFlag = Boolean.TRUE;
								}
							}
							//处理人无有效任务或无此指标时，需新增跨任务
							if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
								// Queued when the handler has no non-expired task, or none of its
								// tasks covers the indicator. The set keeps one entry per handler.
								needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
							}
						}
					});
				}
			});
		}

		//为需要新增的处理人生成跨任务，并绑定其缺少的指标
		needAddTaskHandlerSet.stream().forEach(handler -> {
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			DynamicObject newTask = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
			Set<Long> taskNeedAddIndSet = new HashSet<>(16);
			// Rebuilds, for this handler alone, the indicators its parameters request but its
			// tasks lack. Every queued handler came from hasTaskHandlers, so the check below holds
			// for them.
			roleDtos.stream().forEach(dto -> {
				Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					//检验处理人的任务是否有当前参数的指标
					boolean hasValidTaskIndFlag = Boolean.FALSE;
					for (DynamicObject task : hasTasks) {
						if (indTaskIdSet.contains(task.getLong("id"))) {
							hasValidTaskIndFlag = Boolean.TRUE;
						}
					}
					// Matches parameters by the new task's "handler" value. Example: H is
					// requested for indicators A and B and its tasks cover only A, so the set
					// becomes {B}.
					if (dto.getHandlerIds().contains(newTask.getLong("handler")) && !hasValidTaskIndFlag) {
						taskNeedAddIndSet.add(dto.getIndicatorId());
					}
				}
			});
			// A queued handler that matches no parameter still gets a task, with an empty
			// indicator set.
			retHandleTasks.add(CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, roleDtos.get(0).getActevaObj()));
		});

		return retHandleTasks;
	}

}
