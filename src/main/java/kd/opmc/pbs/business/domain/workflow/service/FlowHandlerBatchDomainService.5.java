/*
 * Recomputes statuses for a batch of workflow handler changes (adding, deleting or cross-node
 * deleting handlers) and collects a result record per checked task. assembleStatus groups the
 * handled tasks by role, loads the affected runtime nodes, their original roles, the owning
 * processes and all of their original nodes, then walks process, node, role and task in that
 * order. For deletions it first validates each task and records failures or successes in
 * errorInfos. It then updates each task and role through assembleRoleTaskStatus, then each node
 * and each process, so that child statuses are settled before the parent status is derived. The
 * shared DynamicObject instances are changed in place and handed back through the output lists.
 */
package kd.opmc.pbs.business.domain.workflow.service;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * Batch variant built on the inherited FlowHandlerDomainService helpers, including the manual-op
 * lookup, status sets, co-task check and node and process status assembly.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
	/**
	 * Drives the whole batch; handleNodes, handleProcs and errorInfos are output lists that this
	 * method appends to rather than replaces. roleIdAllTaskMap must hold every task of each role,
	 * not only the handled ones, because it is used to count the remaining effective handlers.
	 */
	private void assembleStatus(DynamicObject[] handlerTasks, Map<Long, List<DynamicObject>> roleIdAllTaskMap,
			DynamicObject[] roles, List<DynamicObject> handleNodes, List<DynamicObject> handleProcs,
			Map<Long, AssignHandlerParamDTO> handlerParamDTOMap, Map<Long, DynamicObject> roleActevalObjOp,
			Map<Long, String> roleDefOp, String operation, Map<Long, Map<String, String>> taskHandlerNames,
			Set<String> workflowType, List<AssignHandlerVO> errorInfos) {
		// Only the tasks handled in this call, keyed by role id; it is read for every role in
		// roles, so each role is expected to own at least one handled task.
		Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks)
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
		Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles)
				.collect(Collectors.groupingBy(r -> r.getLong("flowrunode_id"), Collectors.toList()));
		// One id per role, so a node with several handled roles appears more than once; this list
		// feeds both the node query and the original-role query.
		List<Long> nodeIds = Arrays.stream(roles).map(role -> role.getLong("flowrunode_id"))
				.collect(Collectors.toList());
		// 判断人员是否人工调度
		Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));
		FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
		FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
		// Runtime nodes of the handled roles; their process ids in turn drive the process and
		// all-nodes queries.
		DynamicObject[] nodes = flowRuNodeEntityService.queryByRuNodeIds(nodeIds);
		Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes)
				.collect(Collectors.groupingBy(r -> r.getLong("flowruproc_id"), Collectors.toList()));
		FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
		// All original roles of the same nodes, including untouched ones, so that node status can
		// be judged against every role and cross-node peers can be found.
		DynamicObject[] nodeRoles = flowRuRoleEntityService.queryOriginalRolesByNodeIds(nodeIds.stream().toArray(Long[]::new));
		Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles)
				.collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.toList()));
		// Process ids are taken from the loaded nodes, not from the roles, so a process with no
		// loaded node is never visited.
		List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id"))
				.collect(Collectors.toList());
		DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procIds);
		// Every original node of each affected process is loaded, so process status reflects the
		// nodes that were not handled as well.
		DynamicObject[] procNodes = flowRuNodeEntityService.queryOriginalAllNodeByProcIds(procIds.stream().toArray(Long[]::new));
		Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes)
				.collect(Collectors.groupingBy(k -> k.getLong("flowruproc.id"), Collectors.toList()));
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		// Processes are handled one at a time: tasks and roles are updated first, then each node,
		// then the process, because each level's status is derived from the level below.
		Arrays.stream(procs).forEach(proc -> {
			List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
			currProcHandleNodes.stream().forEach(node -> {
				List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
				for (DynamicObject currRole : currNodeHandleRoles) {
					// 当前角色本次处理的任务
					List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
					for (DynamicObject task : tasks) {
						// Only deletions are validated; for addHandler the loop falls straight
						// through to the status update.
						if (HRStringUtils.equals(operation,"delHandler")) {
							// The parameter DTO is looked up by task id, so every handled task
							// needs an entry in handlerParamDTOMap when deleting.
							AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
							String workFlowType = dto.getWorkFlowType();
							// Only hand type 2 gets the checks below; other hand types skip
							// validation and go directly to the status update.
							if ( dto.getHandType() == 2) {
								// 协同制定人检查
								if (task.getBoolean("iscotask") == true) {
									// Co-tasks are validated by checkCoTask, and the continue
									// means their status is never changed in this loop.
									Object[] args = getArgs(roleActevalObjOp, dto);
									checkCoTask(args, errorInfos, task, dto,null);
									continue;
								} else {
									// 普通制定人检查
									// 需要排除不生效的任务
									Set<Long> roleTaskIds = roleIdAllTaskMap.get(currRole.getLong("id")).stream()
											.filter(e -> !getUnNormalTaskStatus()
													.contains(e.getString("taskstatus")))
											.collect(Collectors.toSet()).stream().map(v -> v.getLong("id"))
											.collect(Collectors.toSet());
									// Removing the handled ids from the role's effective task ids
									// leaves the handlers that would survive. Example: a role with
									// effective tasks 1, 2 and 3 losing 2 and 3 keeps {1}, so the
									// delete passes; losing all three leaves an empty set and the
									// delete is refused.
									Set<Long> handleTaskIds = tasks.stream().map(t -> t.getLong("id"))
											.collect(Collectors.toSet());
									// 先比较同一个制定角色的所有任务,不能删除各自的唯一有效制定人
									roleTaskIds.removeAll(handleTaskIds);
									// 当前角色状态需在可删除的角色状态内,其他状态不允许删除
									if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
										// Checked before the task status, so a role whose status
										// is outside getCanRoleStatus reports the role error even
										// when the task status would also block deletion.
										AssignHandlerVO retVo = new AssignHandlerVO();
										DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
										Object[] args = new Object[] {
												actEvaObj != null ? actEvaObj.getString("person.name") : "",
												actEvaObj != null ? actEvaObj.getString("person.number") : "",
												roleDefOp.get(currRole.getLong("id")),
												FlowRuRoleStatusEnum
														.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))
														.getText() };
										// The default text goes through custom terminology;
										// workflow type "2" switches to evaluator wording and "3"
										// to handler wording, and these replacements are loaded
										// directly without the terminology step.
										String errMessage = customTerminologyDomainService.getCusTerminology(
												ResManager.loadKDString(
														"{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持删除制定人。",
														"FlowHandlerBatchDomainService_23", "opmc-pbs-business", args));
										// 判断是否是评估人和处理人流程,是：替换制定人错误信息
										if(HRStringUtils.equals(workFlowType, "2")){
											errMessage = ResManager.loadKDString(
													"{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，无法删除评估人。",
													"FlowHandlerBatchDomainService_24", "opmc-pbs-business", args);
										}else if(HRStringUtils.equals(workFlowType, "3")){
											errMessage = ResManager.loadKDString(
													"{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持删除处理人。",
													"FlowHandlerBatchDomainService_46", "opmc-pbs-business", args);
										}
										// A failure record carries the DTO id, task and role, and
										// the continue keeps this task's status unchanged.
										retVo.setId(dto.getId());
										retVo.setTaskId(task.getLong("id"));
										retVo.setRoleId(currRole.getLong("id"));
										retVo.setSucess(false);
										retVo.setErrorMessage(errMessage);
										errorInfos.add(retVo);
										continue;
									}
									// Tasks whose status is in getNotDeleteTaskStatus cannot be
									// deleted, whatever the role state.
									if (getNotDeleteTaskStatus().contains(task.getString("taskstatus"))) {
										AssignHandlerVO retVo = new AssignHandlerVO();
										// The handler name and number come from taskHandlerNames
										// by handler id and fall back to empty strings when the
										// handler is missing from that map.
										Object[] args = new Object[] {
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("name")
														: "",
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("number")
														: "",
												FlowRuTaskStatusEnum
														.getFlowRuTaskStatusByCode(task.getString("taskstatus"))
														.getText() };
										String errMessage = customTerminologyDomainService.getCusTerminology(
												ResManager.loadKDString("制定人{0}（{1}）：当前制定任务状态为“{2}”，不支持删除。",
														"FlowHandlerBatchDomainService_25",
														"opmc-pbs-business", args));
										// 判断是否是评估人和处理人流程,是：替换制定人错误信息
										if(HRStringUtils.equals(workFlowType, "2")){
											errMessage = ResManager.loadKDString(
													"评估人{0}（{1}）：其评估任务状态为“{2}”，不支持删除评估人。",
													"FlowHandlerBatchDomainService_26", "opmc-pbs-business", args);
										}else if(HRStringUtils.equals(workFlowType, "3")){
											errMessage = ResManager.loadKDString("处理人“{0}”（{1}）：当前面谈任务状态为“{2}”，不支持删除处理人。","FlowHandlerBatchDomainService_45", "opmc-pbs-business", args);
										}
										retVo.setId(dto.getId());
										retVo.setRoleId(currRole.getLong("id"));
										retVo.setHandlerId(task.getLong("handler_id"));
										retVo.setTaskId(task.getLong("id"));
										retVo.setSucess(false);
										retVo.setErrorMessage(errMessage);
										errorInfos.add(retVo);
										continue;
									}
									// 当前制定任务是否为同类型角色制定人的唯一有效制定人
									if (roleTaskIds.size() < 1) {
										// Raised when no other effective task would remain on this
										// role after the batch removes its handled tasks.
										AssignHandlerVO retVo = new AssignHandlerVO();
										DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
										Object[] args = new Object[] {
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("name")
														: "",
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("number")
														: "",
												actEvaObj != null ? actEvaObj.getString("person.name") : "" };
										String errMessage = customTerminologyDomainService.getCusTerminology(
												ResManager.loadKDString(
														"制定人{0}（{1}）：是制定对象“{2}”在当前角色上的唯一有效处理人，不支持删除。",
														"FlowHandlerBatchDomainService_28",
														"opmc-pbs-business", args));
										// 判断是否是评估人和处理人流程,是：替换制定人错误信息
										if(HRStringUtils.equals(workFlowType, "2")){
											errMessage = ResManager.loadKDString(
													"评估人{0}（{1}）：是当前角色对“{2}”进行评估的唯一有效处理人，不支持删除评估人。",
													"FlowHandlerBatchDomainService_29", "opmc-pbs-business", args);
										}else if(HRStringUtils.equals(workFlowType, "3")){
											errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”为当前面谈任务的唯一有效处理人，不支持删除。","FlowHandlerBatchDomainService_44", "opmc-pbs-business", args);
										}
										retVo.setId(dto.getId());
										retVo.setRoleId(currRole.getLong("id"));
										retVo.setHandlerId(task.getLong("handler_id"));
										retVo.setTaskId(task.getLong("id"));
										retVo.setSucess(false);
										retVo.setErrorMessage(errMessage);
										errorInfos.add(retVo);
										continue;
									} else {
										// A passing task is also added to errorInfos with sucess
										// true and an empty message, so callers must filter on the
										// flag. The role id here comes from the DTO, and the task
										// then goes on to expire below.
										AssignHandlerVO retVo = new AssignHandlerVO();
										retVo.setId(dto.getId());
										retVo.setTaskId(task.getLong("id"));
										retVo.setRoleId(dto.getRoleId());
										retVo.setSucess(true);
										retVo.setErrorMessage("");
										errorInfos.add(retVo);
									}
								}
							}
						}
						// On a cross node only roles sharing the current role's setno count as its
						// peers; otherwise every original role of the node does.
						if (node.getBoolean("iscrossnode")) {
							Map<String, List<DynamicObject>> setnoRoleMap = nodeRoleMap
									.get(node.getLong("id"))
									.stream().collect(Collectors.groupingBy(k -> k.getString("setno"),
											Collectors.toList()));
							// needExpriedTaskIdSet is passed as null, so this path relies on
							// operation not being delHandlerCross.
							assembleRoleTaskStatus(proc, currRole, setnoRoleMap.get(currRole.getString("setno")),
									node, task, tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
						} else {
							assembleRoleTaskStatus(proc, currRole, nodeRoleMap.get(node.getLong("id")), node, task,
									tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
						}
					}
				}
				// Node status is set only after all of its handled roles and tasks have been
				// updated.
				assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
			});
			// Process status is set from its handled nodes against all of its original nodes.
			assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
		});
		// 待返回的流程数据需要返回
		handleNodes.addAll(Arrays.asList(nodes));
		handleProcs.addAll(Arrays.asList(procs));
	}
	
	/**
	 * Sets one task's status and its role's status from the role's current status and the
	 * operation. needExpriedTaskIdSet is read only for delHandlerCross, because of the
	 * short-circuit and, so it may be null for the other operations.
	 */
	private void assembleRoleTaskStatus(DynamicObject proc, DynamicObject currRole, List<DynamicObject> currNodeRoles,
			DynamicObject node, DynamicObject task, List<DynamicObject> tasks,
			Map<Long, List<DynamicObject>> roleIdAllTaskMap, Set<Long> needExpriedTaskIdSet,
			Map<Long, Boolean> manualopMap, Set<String> workflowType, String operation) {

		// The switch reads the role status before anything is written, so the branch reflects the
		// state prior to this task's change.
		switch (FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))) {
		// The role is active. An added task waits, or starts as BE_WAITTING when manualopMap marks
		// the node as manually dispatched, and the role stays RUNNING.
		case RUNNING:
			if (HRStringUtils.equals(operation,"addHandler")) {
				if (isManualopNode(manualopMap, node)) {
					task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
				} else {
					task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
				}
				// 对于特殊流程的执行添加处理。非“跨节点”情况下，非“评估流程”下才可设置相关内容
				if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
					// Indicator-audit handling applies only outside cross nodes and only when no
					// workflow type is "2".
					assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
				}
			}
			if (HRStringUtils.equals(operation,"delHandler")) {
				// A plain delete always expires the task and flags it with isdeleteop.
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			// A cross-node delete expires only the task ids listed in the set and leaves the
			// others as they are.
			if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
			break;
		// The role is not started yet. Added tasks start NOT_ACTIVE so they cannot be acted on
		// early, and the role keeps its status.
		case NOT_ACTIVE:
			if (HRStringUtils.equals(operation,"addHandler")) {
				task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
				// 对于特殊流程的执行添加处理。非“跨节点”情况下，非“评估流程”下才可设置相关内容
				if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
					assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
				}
			}
			if (HRStringUtils.equals(operation,"delHandler")) {
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
			break;
		// PENDING is resolved against the remaining tasks. The first check uses true; a cross-node
		// delete of a task outside the expiry set repeats it with false.
		case PENDING:
			boolean isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, true);
			// 当前所处的角色判断
			if (isTurntoCurrentRole(currRole, proc)) {
				// The check is recomputed for a cross-node delete when this task is not being
				// expired.
				if (HRStringUtils.equals(operation,"delHandlerCross") && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
					isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, false);
				}
				// When the process has reached this role and its tasks are normal, the role
				// becomes RUNNING; otherwise it stays PENDING.
				if (isCurrentRoleStatusNormal) {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
				} else {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
				}
				// Added tasks here follow the same waiting or BE_WAITTING rule as in the RUNNING
				// case.
				if (HRStringUtils.equals(operation,"addHandler")) {
					if (isManualopNode(manualopMap, node)) {
						task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
					} else {
						task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
					}
					// 对于特殊流程的执行添加处理。非“跨节点”情况下,非“评估流程”下才可设置相关内容
					if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
						assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
					}
				}
				if (HRStringUtils.equals(operation,"delHandler")) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
				if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
			} else {
				// The process has not reached this role yet, so the same recomputation applies for
				// cross-node deletes.
				if (HRStringUtils.equals(operation,"delHandlerCross") && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
					isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, false);
				}
				// A normal role that the process has not reached yet becomes NOT_ACTIVE instead of
				// RUNNING; otherwise it stays PENDING.
				if (isCurrentRoleStatusNormal) {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
				} else {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
				}
				if (HRStringUtils.equals(operation,"addHandler")) {
					// Added tasks stay NOT_ACTIVE until the process reaches the role.
					task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
					// 对于特殊流程的执行添加处理。非“跨节点”情况下,非“评估流程”下才可设置相关内容
					if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
						assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
					}
				}
				if (HRStringUtils.equals(operation,"delHandler")) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
				if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
			}
			break;
		// Any other role status leaves both the role and the task unchanged.
		default:
			break;
		}
	}

}
