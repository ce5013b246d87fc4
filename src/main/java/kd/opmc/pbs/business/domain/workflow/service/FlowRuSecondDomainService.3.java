/*
 * Applies run-time workflow changes to process, node, role and task records: checking a task
 * selection before a rollback, passing a status change down from a node to its roles and tasks,
 * deleting whole process instances with their dependent data, and skipping selected tasks.
 * collectAllStatus and dealRoleAndTasks share one FlowParamBo. It carries the target statuses and
 * the rollback and current-node flags, and it gathers every node, role and task that was changed.
 * collectAllStatus rewrites those flags on the shared object before each dealRoleAndTasks call,
 * which reads them only from there. deleteRunProc and skipTask each work alone through their own
 * entity services.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.EvalObjProcInfoEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;

/**
 * Every method creates the entity and domain services it uses, so an instance keeps no state of
 * its own.
 */
public class FlowRuSecondDomainService {

	private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

	/**
	 * Returns null when the selection passes every check; otherwise it returns a result with code
	 * "-1" for the first check that fails, in this order: no ids given, no tasks loaded, some task
	 * expired or returned, tasks spread over more than one role.
	 */
	private FlowRollbackResultBo verificationTasks(List<Long> taskIds, DynamicObject[] tasks) {
		//空验证
		if (null == taskIds || taskIds.isEmpty()) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("入参任务ID不存在，请重新确认。",
					"FlowRuSecondDomainService_6", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(taskIds);
			return resultBo;
		}
		if (null == tasks || tasks.length == 0) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("当前无可回退的任务，请重新确认。",
					"FlowRuSecondDomainService_7", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(taskIds);
			return resultBo;
		}
		//任务过滤
		List<Long> failIds = Arrays.stream(tasks).filter(t -> {
			return HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
					|| HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus"));
		}).map(t -> t.getLong("id")).collect(Collectors.toList());
		// Only this check narrows the fail list to the offending task ids; the other checks report
		// the whole input list, which is null when null was passed in.
		if (!failIds.isEmpty()) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("存在“已失效”或“已退回”的任务。",
					"FlowRuSecondDomainService_8", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(failIds);
			return resultBo;
		}
		// Tasks with no role are left out here, so a mix of tasks in role 5 and role 7 fails,
		// while tasks in role 5 plus tasks with no role pass.
		List<Long> taskRoleIds = Arrays.stream(tasks)
				.filter(t -> !HRObjectUtils.isEmpty(t.getDynamicObject("flowrurole")))
				.map(t -> t.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
		if (!taskRoleIds.isEmpty() && taskRoleIds.size() > 1) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("请选择属于同一角色的任务退回。",
					"FlowRuSecondDomainService_9", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(taskIds);
			return resultBo;
		}
		return null;
	}

	/**
	 * Sets the current node's status and then updates its roles and tasks along one of three
	 * paths, chosen by the rollback flag, then the current-node flag, and otherwise a plain pass
	 * over every role.
	 */
	private void collectAllStatus(FlowParamBo flowParamBo) {
		FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
		FlowRuNodeBo ruNodeInstance = flowRunSupDomainService.getRuNodeInstance(flowParamBo.getCurrentNodeId());
		DynamicObject flowRuNode = ruNodeInstance.getFlowRuNode();
		WorkflowUtils.updateStatus(flowRuNode, "nodestatus", flowParamBo.getNodeStatus());
		// The node and every role and task changed below are added to the FlowParamBo collections,
		// so the caller gets them all back in one place.
		flowParamBo.getRuNodeColl().add(flowRuNode);
		List<FlowRuRoleBo> flowRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
		boolean isRollbackNode = flowParamBo.getRollbackNode();
		boolean istCurrentNode = flowParamBo.getCurrentNode();
		// In a rollback the role to return to is found by id; if no role on the node matches, the
		// node status is the only change made.
		if (isRollbackNode) {
			long ruRoleId = flowParamBo.getRuRoleId();
			Optional<FlowRuRoleBo> optional = flowRuRoleBoList.stream()
					.filter(x -> ruRoleId == x.getFlowRuRole().getLong("id")).findFirst();
			if (optional.isPresent()) {
				FlowRuRoleBo rollbackRole = optional.get();
				DynamicObject flowDefRole = rollbackRole.getFlowDefRole();
				// The rollback role's turnoversort is the cut-off, and roles with a lower value
				// are left untouched.
				int turnOverSort = flowDefRole.getInt("turnoversort");
				for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
					DynamicObject defRole = flowRuRoleBo.getFlowDefRole();
					int turnOverNo = defRole.getInt("turnoversort");
					// A role later in the order than the rollback role (say sort 3 against a
					// cut-off of 2) is marked returned. Because the rollback flag is cleared
					// first, dealRoleAndTasks also marks its active tasks returned.
					if (turnOverNo > turnOverSort) {
						flowParamBo.setRollbackNode(Boolean.FALSE);
						flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
						flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
						dealRoleAndTasks(flowParamBo, flowRuRoleBo);
					} else if (turnOverNo == turnOverSort) {
						// With the rollback flag set, dealRoleAndTasks changes only the role's
						// status. The tasks of this role are reset to waiting just below, and only
						// if they are among the selected ids and are not inactive, rejected or
						// expired.
						flowParamBo.setRollbackNode(Boolean.TRUE);
						flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RUNNING.getCode());
						flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.WAITING.getCode());
						dealRoleAndTasks(flowParamBo, flowRuRoleBo);
						// These set calls change the shared FlowParamBo, so after the loop it
						// keeps the flag and statuses from the last role it visited.
						List<Long> rollbackTaskIds = flowParamBo.getTaskIds();

						List<DynamicObject> taskList = flowRuRoleBo.getFlowRuTaskList()
								.stream().filter(v -> !HRStringUtils.equals(v.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
										&& !HRStringUtils.equals(v.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
										&& !HRStringUtils.equals(v.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
								.filter(task ->
									rollbackTaskIds.contains(task.getLong("id"))
					            ).collect(Collectors.toList());
						if (!taskList.isEmpty()) {
							WorkflowUtils.updateRollbackTaskStatus(taskList, flowParamBo.getTaskStatus());
							flowParamBo.getRuTaskColl().addAll(taskList);
						}
					}
				}
			}
		} else if (istCurrentNode) {
			List<FlowRuRoleBo> flowRuRoleBos = flowRuRoleBoList.stream().filter(x ->
				!HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), x.getFlowRuRole().getString("rolestatus"))
						|| !HRStringUtils.equals(FlowRuRoleStatusEnum.EXPIRED.getCode(), x.getFlowRuRole().getString("rolestatus"))
						|| !HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), x.getFlowRuRole().getString("rolestatus"))
			).collect(Collectors.toList());
			for (FlowRuRoleBo flowRuRoleBo  : flowRuRoleBos) {
				String roleStatus = flowRuRoleBo.getFlowRuRole().getString("rolestatus");
				// Before each role is handled, the current-node flag is set from that role's
				// status. Returned and waiting roles count as current, so dealRoleAndTasks also
				// leaves their processed tasks unchanged.
				if (HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), roleStatus)
						|| HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), roleStatus)) {
					flowParamBo.setCurrentNode(Boolean.TRUE);
				} else {
					flowParamBo.setCurrentNode(Boolean.FALSE);
				}
				dealRoleAndTasks(flowParamBo, flowRuRoleBo);
			}
			// The flag is cleared once the loop ends so the caller's FlowParamBo does not keep the
			// value from the last role.
			flowParamBo.setCurrentNode(Boolean.FALSE);
		} else {
			// Applies the role and task statuses already set on FlowParamBo to every role of the
			// node.
			for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
				dealRoleAndTasks(flowParamBo, flowRuRoleBo);
			}
		}
	}

	/**
	 * Sets the role and its tasks to the statuses carried in FlowParamBo. Roles that are not
	 * active are skipped completely, tasks included.
	 */
	private void dealRoleAndTasks(FlowParamBo flowParamBo, FlowRuRoleBo flowRuRoleBo) {
		DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
		String roleStatus = flowRuRole.getString("rolestatus");
		if (!HRStringUtils.equals(roleStatus, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode())) {
			WorkflowUtils.updateStatus(flowRuRole, "rolestatus", flowParamBo.getRoleStatus());
			flowParamBo.getRuRoleColl().add(flowRuRole);
			boolean isRollbackNode = flowParamBo.getRollbackNode();
			// When the rollback flag is set the tasks stay as they are, because collectAllStatus
			// updates only the selected tasks in that case.
			if (!isRollbackNode) {
				boolean istCurrentNode = flowParamBo.getCurrentNode();
				List<DynamicObject> tasks = flowRuRoleBo.getFlowRuTaskList();
				for (DynamicObject task : tasks) {
					// On a current node, processed tasks keep their status as well. Elsewhere a
					// processed task is overwritten with the new task status.
					if (istCurrentNode) {
						if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
								&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
								&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
								&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
							WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
							flowParamBo.getRuTaskColl().add(task);
						}
					} else if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
							&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
							&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
						WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
						flowParamBo.getRuTaskColl().add(task);
					}
				}
			}
		}
	}

	/**
	 * Deletes the given process instances and everything tied to them. Any exception in the delete
	 * steps is logged and swallowed, so the method returns true whether or not the deletes
	 * finished; a failure while loading the processes is not caught.
	 */
	public boolean deleteRunProc(List<Long> procList) {
		FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
		DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procList);
		// The evaluation-object ids are read before the processes are deleted, because they are
		// needed afterwards to clear the cross-score settings.
		List<Long> actEvalObjIds = Arrays.stream(procs).map(e->e.getLong("actevalobj")).collect(Collectors.toList());
		try {
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			QFilter taskFilter = new QFilter("flowruproc.id", "in", procList);
			// Task ids are collected before the tasks are deleted so the batch task mappings can
			// be removed by id later. If the processes have no tasks, an empty list is passed on.
			DynamicObject[] taskDyns = flowRuTaskEntityService.queryOriginalArray("id", new QFilter[]{taskFilter});
			List<Long> taskIdList = new ArrayList<>(10);
			if ( null != taskDyns && taskDyns.length>0) {
				taskIdList = Arrays.stream(taskDyns).map(task->task.getLong("id")).collect(Collectors.toList());
			}
			// Deletes the children before their parents: tasks, roles, nodes, then processes,
			// followed by the data keyed on evaluation objects, task ids and process ids.
			flowRuTaskEntityService.deleteAllTaskByProcInstId(procList);
			FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
			flowRuRoleEntityService.deleteAllRoleByProcInstId(procList);
			FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
			flowRuNodeEntityService.deleteAllNodeByProcInstId(procList);
			flowRuProcEntityService.deleteProcByPk(procList);
			CrossScoreDomainService crossScoreDomainService = new CrossScoreDomainService();
			crossScoreDomainService.deleteSetByActEvalObjs(actEvalObjIds);
			BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
			batchTaskmapEntityService.deleteByTaskIds(taskIdList);
			EvalObjProcInfoEntityService evalObjProcInfoEntityService = new EvalObjProcInfoEntityService();
			evalObjProcInfoEntityService.deleteByProcIdList(procList);
		} catch (Exception exc) {
			LOG.error("delete operation fail", exc);
		}
		return Boolean.TRUE;
	}

	/**
	 * Marks the selected tasks as skipped by setting them to expired, one role at a time, and
	 * always keeps at least one active handler per role. The result maps each task that was
	 * refused to a message.
	 */
	public FlowValidateResultBo skipTask(List<Long> taskIds) {
		FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
		DynamicObject[] tasks = flowRuTaskEntityService.queryTasksByIds(taskIds);
		//结果集合
		Map<Long, String> resultMap = new HashMap<>(16);
		// Tasks that are already expired or returned cannot be skipped; they are recorded as
		// failures and left out of the grouping below.
		List<Long> skipTasks = Arrays.stream(tasks)
				.filter(t ->   HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
				|| HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus")))
				.map(t->t.getLong("id"))
				.collect(Collectors.toList());
		for (long taskId : skipTasks) {
			String message = ResManager.loadKDString("处理失败，任务“已失效”或“已退回”。",
					"FlowRuSecondDomainService_27", "opmc-pbs-business");
			resultMap.put(taskId, message);
		}
		//分组
		Map<Long, List<DynamicObject>> skipTasksMap = Arrays.stream(tasks)
				.filter(t ->   !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
						&& !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus")))
				.collect(Collectors.groupingBy(t -> t.getDynamicObject("flowrurole").getLong("id")));
		DynamicObjectCollection needSkipTasks = new DynamicObjectCollection();
		//验证
		FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
		// Each role is reloaded so the check counts all of its tasks that are not expired or
		// returned, not only the selected ones.
		for (Map.Entry<Long, List<DynamicObject>> entry : skipTasksMap.entrySet()) {
			FlowRuRoleBo ruRoleInstance = flowRunSupDomainService.getRuRoleInstance(entry.getKey());
			List<DynamicObject> flowRuTaskList = ruRoleInstance.getFlowRuTaskList();
			List<DynamicObject> ruTasks = flowRuTaskList.stream()
					.filter(t ->   !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
							&& !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus")))
					.collect(Collectors.toList());
			// If the role has only one active task left, nothing is skipped and the failure is
			// recorded against that remaining task.
			if (ruTasks.size() == 1) {
				String message = ResManager.loadKDString("任务只剩一个处理人，不支持跳过。",
						"FlowRuSecondDomainService_11", "opmc-pbs-business");
				long taskId = ruTasks.get(0).getLong("id");
				resultMap.put(taskId, message);
			} else {
				String tabStr = ResManager.loadKDString("跳过",
						"FlowRuSecondDomainService_12", "opmc-pbs-business");
				List<DynamicObject> dynamicObjectList = entry.getValue();
				//集合相等，除最后一个处理人外全部跳过
				if (ruTasks.size() == dynamicObjectList.size()) {
					// When every active task of the role was selected, all but the last one in the
					// role's list are expired. For example, with three selected tasks out of three
					// active ones, the first two are skipped and the third stays.
					for (int i = 0; i < ruTasks.size() - 1; i++) {
						DynamicObject task = ruTasks.get(i);
						WorkflowUtils.updateStatus(task, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
						task.set("description", tabStr);
						needSkipTasks.add(task);
					}
				} else {
					// When only some of the active tasks were selected, every selected task that
					// matches an active one is expired, and the unselected tasks keep the role
					// running.
					for (DynamicObject shipTask : dynamicObjectList) {
						for (DynamicObject ruTask : ruTasks) {
							if (HRObjectUtils.equals(shipTask, ruTask)) {
								WorkflowUtils.updateStatus(ruTask, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
								ruTask.set("description", tabStr);
								needSkipTasks.add(ruTask);
							}
						}
					}
				}
			}
		}

		//保存
		if (! needSkipTasks.isEmpty()) {
			flowRuTaskEntityService.save(needSkipTasks);
		}
		FlowValidateResultBo resultBo = new FlowValidateResultBo();
		// The code is "-1" if any task received a message and "1" otherwise; tasks that were
		// skipped are saved even when others failed.
		resultBo.setCode(resultMap.size()>0?"-1":"1");
		resultBo.setValidateMap(resultMap);
		return resultBo;
	}

}
