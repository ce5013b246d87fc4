/*
 * Applies batch workflow status changes to one shared BatchFlowParamBo. Its task, role and process
 * collections serve as input and also collect every entity these methods modify. One path builds
 * per-task indicator parameters for processes of workflow type "2" and sends them to the EPA
 * record service in a single call. Another handles tasks left behind by a cross-node submission:
 * it returns their roles, reopens the nearest lower role step or the last steps of the previous
 * node, and adds the reopened role ids to backRoleIds. The remaining paths promote waiting tasks
 * to pending and notify pending processes, and sendPendingMessage only sees tasks already marked
 * pending in ruTaskColl.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl;

public class FlowRuSecondDomainService {

	/**
	 * 更新人员评估任务指标的编辑状态
	 * 
	 * @param flowParamBo 入参
	 */
	private void updateEvaluatorFlowIndicatorEditStatus(BatchFlowParamBo flowParamBo) {
		// Nothing is computed or sent when the batch holds no running processes.
		if (CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())) {
			// 保存 等待中、待处理的任务-流程
			Map<Long, Long> keyTaskValProc = flowParamBo.getRuTaskColl().stream()
					.filter(task -> HRStringUtils.equals(task.getString("taskstatus"),
							FlowRuTaskStatusEnum.WAITING.getCode())
							|| HRStringUtils.equals(task.getString("taskstatus"),
									FlowRuTaskStatusEnum.PENDING.getCode()))
					.collect(Collectors.toMap(x -> x.getLong("id"),
							y -> y.getDynamicObject("flowruproc").getLong("id")));
			// 分组保存 流程-任务
			Map<Long, List<DynamicObject>> keyProcIdValBackTask = flowParamBo.getRuTaskColl().stream()
					.collect(Collectors.groupingBy(
							task -> task.getDynamicObject("flowruproc").getLong("id")));
			// 分组保存 流程类型-流程实例（只保留有任务的流程实例）
			Map<String, List<DynamicObject>> keyTypeValProc = flowParamBo.getAllRuProcs() .stream()
					.filter(proc -> keyProcIdValBackTask.containsKey(proc.getLong("id")))
					.collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
			// paramList gets one map per task, with keys taskId, type and indicatorIds; it stays
			// empty, and the EPA call is skipped, unless some process with tasks has workflow type
			// "2".
			List<Map<String, Object>> paramList = new ArrayList<>(10);
			// Maps a task id to the indicator ids chosen for it; the loop below regroups them by
			// process through keyTaskValProc, which holds only waiting and pending tasks.
			Map<Long, List<Long>> taskAndIndicatorMap = flowParamBo.getTaskAndIndicatorMap();
			Map<Long, List<Long>> procAndIndicatorMap = new HashMap<>(16);
			// With no task-level choice, each process owning a waiting or pending task gets an
			// empty list, so later every task falls back to the indicators in its own entry rows.
			if (taskAndIndicatorMap == null || taskAndIndicatorMap.entrySet().isEmpty()) {
				for (Long procId : keyTaskValProc.values()) {
					procAndIndicatorMap.put(procId, new ArrayList<>(10));
				}
			} else {
				// Merging by process: tasks T1 -> [10,11] and T2 -> [12] in process P give P ->
				// [10,11,12].
				for (Map.Entry<Long, List<Long>> taskAndIndicator : taskAndIndicatorMap.entrySet()) {
					Long taskId = taskAndIndicator.getKey();
					Long procId = keyTaskValProc.get(taskId);
					List<Long> indicatorIds = taskAndIndicator.getValue();
					if (procAndIndicatorMap.containsKey(procId)) {
						List<Long> indIds = procAndIndicatorMap.get(procId);
						indIds.addAll(indicatorIds);
						procAndIndicatorMap.put(procId, indIds);
					} else {
						// The first task's list is stored as is, so later addAll calls append into
						// the same list object held by taskAndIndicatorMap.
						procAndIndicatorMap.put(procId, indicatorIds);
					}
				}
			}
			for (Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
				String flowType = entry.getKey();
				// Only processes of workflow type "2" produce parameters; groups of every other
				// type are skipped.
				if (HRStringUtils.equals("2", flowType)) {
					List<DynamicObject> procs = entry.getValue();
					List<Long> procIds = procs.stream().map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
					for (Long procId : procIds) {
						List<DynamicObject> tasks = keyProcIdValBackTask.get(procId);
						List<Long> indicIds = procAndIndicatorMap.get(procId);
						for (DynamicObject task : tasks) {
							Map<String, Object> paramMap = new HashMap<>(16);
							Long taskId = task.getLong("id");
							// The node's iscrossnode flag sets the type value: "2" for a
							// cross-node task, "1" otherwise.
							boolean isCrossNode = task.getDynamicObject("flowrunode")
									.getBoolean("iscrossnode");
							paramMap.put("taskId", taskId);
							paramMap.put("type", isCrossNode ? "2" : "1");
							List<Long> indicIdsByTask = getIndicIds(task);
							// Choosing indicators: process ids [10,11] with task entries [11,12]
							// leave [11] after retainAll. A task with no entries takes the process
							// ids, and a process with no ids passes the task's own entries.
							if (CollectionUtils.isNotEmpty(indicIds)) {
								if (CollectionUtils.isNotEmpty(indicIdsByTask)) {
									indicIdsByTask.retainAll(indicIds);
									paramMap.put("indicatorIds", indicIdsByTask);
								}else {
									paramMap.put("indicatorIds", indicIds);
								}
							}else {
								paramMap.put("indicatorIds", indicIdsByTask);
							}
							paramList.add(paramMap);
						}
					}
					// For rollback type "1", the tasks that keyProcValTask holds for the same
					// processes are also sent, each with all indicators from its own entries and
					// no intersection.
					String rollbackType = flowParamBo.getRollbackType();
					Map<Long, List<DynamicObject>> keyProcValTask = flowParamBo.getKeyProcValTask();
					if (HRStringUtils.equals(rollbackType, "1") && !keyProcValTask.isEmpty()) {
						for (Long procId : procIds) {
							List<DynamicObject> tasks = keyProcValTask.get(procId);
							for (DynamicObject task : tasks) {
								Map<String, Object> paramMap = new HashMap<>(16);
								Long taskId = task.getLong("id");
								boolean isCrossNode = task.getDynamicObject("flowrunode")
										.getBoolean("iscrossnode");
								paramMap.put("taskId", taskId);
								paramMap.put("type", isCrossNode ? "2" : "1");
								List<Long> indicIdsByTask = getIndicIds(task);
								paramMap.put("indicatorIds", indicIdsByTask);
								paramList.add(paramMap);
							}
						}
					}
				}
			}
			if (CollectionUtils.isNotEmpty(paramList)) {
				// 传递接口参数，修改指标是否可编辑
				IEPAActEvalRecordService iepaActEvalRecordService = new EPAActEvalRecordServiceImpl();
				// One call covers the whole batch of task maps.
				iepaActEvalRecordService.updateGenAreaIndicatorCanEdit(paramList);
			}
		}
	}

	/**
	 * Collects the indicatorid of each entryentity row into a new list, in row order and keeping
	 * duplicates; the caller above narrows this list in place with retainAll.
	 */
	private List<Long> getIndicIds(DynamicObject task) {
		// 得到该任务上的所有指标列表
		DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
		return indicatorColl.stream()
				.map(dym -> dym.getLong("indicatorid"))
				.collect(Collectors.toList());
	}

	/**
	 * 处理跨环节提交时剩余任务所在角色及上一节点角色的回退状态
	 * @param crossNodeLeftTasks 跨环节提交时，剩余的任务
	 */
	private void dealCrossNodeLeftSetNoTask(List<DynamicObject> crossNodeLeftTasks, BatchFlowParamBo flowParamBo) {
		// Process and node ids of the leftover tasks, with duplicates removed, key every later
		// lookup.
		List<Long> ruProcIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
		List<Long> ruNodeIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
		FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
		List<DynamicObject> currentNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
		List<Integer> nodeIndexs = currentNodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
		// Previous indexes are index minus one, dropping values of 0 or less: node indexes [3,1]
		// give [2], so a node at index 1 has no previous node.
		List<Integer> preIndexs = nodeIndexs.stream().map(index -> index-1).filter(index -> index>0).distinct().collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(preIndexs)) {
			List<DynamicObject> preRuNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
			// Previous nodes are appended here, so the process grouping, allRuNodeIds and the role
			// load below cover the current nodes and the nodes just before them.
			currentNodes.addAll(preRuNodes);
		}
		/// 分组保存 流程实例-流程节点集合
		Map<Long, List<DynamicObject>> keyProcValNode = currentNodes
				.stream().collect(Collectors.groupingBy(
						node -> node.getDynamicObject("flowruproc").getLong("id")));
		List<Long> allRuNodeIds = currentNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
		FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
		List<DynamicObject> allRuRoles = Arrays.stream(flowRuRoleEntityService.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> keyNodeValRole = allRuRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
		List<Long> ruRoleIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
		// Only roles sharing a setno with some leftover task are considered, and among those only
		// roles that hold a leftover task are returned.
		List<String> setNos = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getString("setno")).distinct().collect(Collectors.toList());
		// Only the leftover tasks' own nodes are looped; the appended previous nodes are reached
		// later through keyProcValNode.
		for (Long nodeId : ruNodeIds) {
			// nodeId is a Long, so the == comparison unboxes it and compares values.
			Optional<DynamicObject> nodeOptional = currentNodes.stream().filter(node -> node.getLong("id") == nodeId).findFirst();
			if (nodeOptional.isPresent()) {
				// 当前节点
				DynamicObject currentNode = nodeOptional.get();
				// 当前节点上的所有角色
				List<DynamicObject> ruRoles = keyNodeValRole.get(nodeId).stream().filter(role -> setNos.contains(role.getString("setno"))).collect(Collectors.toList());
				// 当前节点所有角色中需要打回的角色
				List<DynamicObject> currentRoles = ruRoles.stream().filter(role -> ruRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
				// 设置该节点上的指定环节的角色为回退状态
				WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
				// ruRoleColl collects each role whose status changes; the contains checks below
				// rely on it to skip roles already handled.
				flowParamBo.getRuRoleColl().addAll(currentRoles);
				// Sorting by turnoversort descending before grouping keeps that order inside each
				// setno group, so the highest step in a group is processed first.
				Map<String, List<DynamicObject>> keySetNoValRole = currentRoles.stream().sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.groupingBy(role -> role.getString("setno")));
				for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
					// 当前组下的角色
					List<DynamicObject> rolesGroupBySetNo = entry.getValue();
					// Holds the step numbers already handled in this setno group, so with repeated
					// numbers only the first role triggers the lookups below.
					Set<Integer> sortSet = new HashSet<>(16);
					String setNo = entry.getKey();
					for (DynamicObject currentRole : rolesGroupBySetNo) {
						int turnSort = currentRole.getInt("turnoversort");
						// A later role with a step number already seen is only marked returned
						// again and added to ruRoleColl.
						if (sortSet.contains(turnSort)) {
							// 排除存在环节次序相同时打回后重复执行角色
							WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
							flowParamBo.getRuRoleColl().add(currentRole);
							continue;
						}
						sortSet.add(turnSort);
						// 寻找同环节下的其他同环节次序的角色步骤
						List<DynamicObject> sameSortRoles = ruRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno"))).filter(role -> !flowParamBo.getRuRoleColl().contains(role)).filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort")).collect(Collectors.toList());
						// Other roles with the same setno and step number that are not yet in
						// ruRoleColl are returned together with the current role.
						if (CollectionUtils.isNotEmpty(sameSortRoles)) {
							WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
							flowParamBo.getRuRoleColl().addAll(sameSortRoles);
						}
						// Finds the nearest lower step among all considered roles of the node,
						// whatever their setno. With steps 1, 2 and 3 and the current role at 3, a
						// role at step 2 is picked, and every role sharing its setno and step is
						// set running and listed in backRoleIds.
						DynamicObject lessThanCurrentRoleSortAndGetMax = ruRoles.stream().filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
								.max(Comparator.comparing(role -> role.getInt("turnoversort")))
								.orElse(null);
						if (null != lessThanCurrentRoleSortAndGetMax) {
							// 小于当前角色环节次序的角色中环节次序最大的角色列表
							List<DynamicObject> needRollbackRole = ruRoles.stream().filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno"))).filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort")).collect(Collectors.toList());
							if (!needRollbackRole.isEmpty()) {
								WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
								flowParamBo.getRuRoleColl().addAll(needRollbackRole);
								Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
								flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
							}

						} else {
							// 获取当前节点上剩余任务的回退指标
							List<DynamicObject> needGetIndicatorTasks = crossNodeLeftTasks.stream().filter(task -> nodeId == task.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
							// With no lower step on this node, rollback moves to the previous
							// node, and these rollback indicator ids decide which of its roles
							// reopen.
							Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(needGetIndicatorTasks, nodeId);
							// 不存在环节次序小于当前执行角色的
							int preNodeIndex = currentNode.getInt("index") - 1;
							// A node without a process reference cannot locate a previous node, so
							// nothing is reopened for it.
							if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
								long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
								List<DynamicObject> nodes = keyProcValNode.get(procId);
								// Previous nodes share the process and have an index one lower;
								// they and their roles were loaded earlier together with the
								// current nodes.
								List<DynamicObject> preNodes = nodes.stream().filter(whichNode -> whichNode.getInt("index") == preNodeIndex).collect(Collectors.toList());
								FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
								for (DynamicObject preNode : preNodes) {
									// 当跨环节时只能看上个节点的最大环节角色
									if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
										List<DynamicObject> preNodeRoles = keyNodeValRole.get(preNode.getLong("id"));
										boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
										// Only a cross-node previous node reopens roles; in any
										// other previous node nothing changes here.
										if (isCrossPreNode) {
											Map<String, List<DynamicObject>> preNodeKeySetNoValRole = preNodeRoles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
											// 保存所有不同环节下的最后打回的角色
											List<DynamicObject> allLastRole = new ArrayList<>(10);
											List<Long> needRollbackRoleIds = new ArrayList<>(10);
											for (Map.Entry<String, List<DynamicObject>> preNodeEntry : preNodeKeySetNoValRole.entrySet()) {
												List<DynamicObject> preNodeRolesGroupBySetNo = preNodeEntry.getValue();
												// 每组中的环节次序最大的角色
												DynamicObject maxSortRole = preNodeRolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
												if (!HRObjectUtils.isEmpty(maxSortRole)) {
													// In each setno group, every role tied at the
													// highest step is a candidate: steps [1,3,3] give
													// both roles at step 3.
													List<DynamicObject> needRollbackRole = preNodeRolesGroupBySetNo.stream().filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort")).collect(Collectors.toList());
													allLastRole.addAll(needRollbackRole);
												}
											}
											List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
											// The candidates' tasks are loaded so that the
											// indicators their handlers chose can be matched.
											List<DynamicObject> allLastRoleTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(allLastRoleIds)).collect(Collectors.toList());
											for (DynamicObject task : allLastRoleTasks) {
												// 获取所有的不同环节的最后一个角色人员所选的指标
												DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
												Set<Long> indicIds = indicatorColl.stream()
														.map(dym -> dym.getLong("indicatorid"))
														.collect(Collectors.toSet());
												// A role qualifies when any of its tasks chose at
												// least one of the leftover tasks' rollback
												// indicators; break moves on to the next task after
												// the first match.
												for (Long indicId : indicIds) {
													if (taskIndicatorIds.contains(indicId)) {
														needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
														break;
													}
												}
											}
											// Candidates already in the returned status stay as
											// they are; the rest become running and go into
											// ruRoleColl and backRoleIds.
											List<DynamicObject> needRollbackRole  = allLastRole.stream().filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
													.filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
											WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
											flowParamBo.getRuRoleColl().addAll(needRollbackRole);
											// When the previous node is itself running, its roles
											// whose rolestatus equals the running code become the
											// process's current run role, and the process is
											// queued in ruProcColl.
											if (HRStringUtils.equals(preNode.getString("nodestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())) {
												List<DynamicObject> setCurrentRoleEntry = preNodeRoles.stream().filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())).collect(Collectors.toList());
												DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(procId);
												WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
												flowParamBo.getRuProcColl().add(ruProc);
											}
											Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
											flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
										}
									}
								}
							}
						}
					}
				}
			}

		}
		// Task statuses are handled after all role changes, including when no node had a previous
		// index.
		dealTaskStatus(flowParamBo);
	}
	

	/**
	 * 当存在待处理任务时发送消息通知
	 * @param flowParamBo 入参
	 */
	private void sendPendingMessage(BatchFlowParamBo flowParamBo) {
		// Process ids come from the flowruproc.id of tasks already pending in ruTaskColl, so tasks
		// promoted by findPendingTasks are seen only if it ran before this method.
		List<Long> pendingTaskProcIds = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))
				.map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
		FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
		if (CollectionUtils.isNotEmpty(pendingTaskProcIds)) {
			// A message goes only to processes in ruProcColl whose own procstatus is pending;
			// pending tasks of processes absent from that collection produce no message.
			List<DynamicObject> pendingProcs = flowParamBo.getRuProcColl().stream().filter(proc -> pendingTaskProcIds.contains(proc.getLong("id")))
					.filter(proc -> HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), proc.getString("procstatus"))).collect(Collectors.toList());
			for (DynamicObject pendingProc : pendingProcs) {
				// 发送待处理流程的消息通知
				flowRunSupDomainService.sendPendingMsg(pendingProc);
			}

		}
	}

	/**
	 * 查找待处理任务，并更新任务、角色、流程及节点的待处理状态
	 * @param flowParamBo 入参
	 */
	private void findPendingTasks(BatchFlowParamBo flowParamBo) {
		FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
		// 所有等待中的任务
		List<DynamicObject> waitingTasks = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).collect(Collectors.toList());
		// Only waiting tasks are checked, and every task returned is promoted to pending.
		List<DynamicObject> pendingTasks = FLOW_HANDLER_DOMAIN_SERVICE.checkInvalidUsers(waitingTasks);
		if (CollectionUtils.isNotEmpty(pendingTasks)) {
			// 将待处理任务去掉
			flowParamBo.getRuTaskColl().removeAll(pendingTasks);
			WorkflowUtils.updateTaskStatus(pendingTasks, FlowRuTaskStatusEnum.PENDING.getCode());
			// 再次加入待处理的任务集合
			flowParamBo.getRuTaskColl().addAll(pendingTasks);
			// 处理流程及节点的待处理状态
			dealPendingProcAndNodeStatus(flowParamBo, pendingTasks);
			List<Long> roleIds = pendingTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
			// 待处理任务所在的角色也标记为待处理
			List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream().filter(role -> roleIds.contains(role.getLong("id"))).collect(Collectors.toList());
			// Only roles already in ruRoleColl are promoted; roles of pending tasks that are not
			// in the collection stay unchanged.
			flowParamBo.getRuRoleColl().removeAll(pendingRoles);
			WorkflowUtils.updateRoleStatus(pendingRoles, FlowRuRoleStatusEnum.PENDING.getCode());
			flowParamBo.getRuRoleColl().addAll(pendingRoles);
		} else {
			// When no task was promoted, roles already pending in ruRoleColl still drive the
			// process and node update, passing roles rather than tasks.
			List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream().filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())).collect(Collectors.toList());
			  if (CollectionUtils.isNotEmpty(pendingRoles)) {
				  dealPendingProcAndNodeStatus(flowParamBo, pendingRoles);
			  }
		}

	}

}
