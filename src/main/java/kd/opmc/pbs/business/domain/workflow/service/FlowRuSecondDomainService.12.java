/*
 * Rolls selected running workflow tasks back so that work resumes at each task's own node, for
 * request types "1", "3" and "2". For indicator and interview requests, the helper shown here
 * reloads the tasks and their process instances, nodes, roles and related tasks. It marks the
 * task's node and role as running again, marks later nodes, roles and tasks as returned, and
 * writes one rollback operation record per instance. Changed objects from each type are gathered
 * in their own BatchFlowParamBo, merged into one, and then passed through status update, messaging
 * and indicator edit-status steps in that order.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * Stateless service: each call builds its own entity services and parameter bos, so instances
 * share no data between calls.
 */
public class FlowRuSecondDomainService {

    /**
     * Entry point for a batch rollback, with requests of any mix of types; returns code "1" on
     * success and "-1" with a message on failure.
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> rollbackParamBos) {
        // Accumulator for all three types; each type fills its own bo, which integrateBos folds
        // into this one.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // 按照类型分类
        Map<String, List<RollbackParamBo>> boByType = rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        // 指标
        List<RollbackParamBo> indicatorRollbackTasks = boByType.get("1");
        // A type that has no requests in the batch is skipped, because groupingBy creates no key
        // for it and get returns null.
        if (CollectionUtils.isNotEmpty(indicatorRollbackTasks)) {
            BatchFlowParamBo indicatorFlowParamBo = new BatchFlowParamBo();
            // Requests with a null or 0 task id are dropped; if every request of a type is
            // dropped, the whole call ends right away with the "no task can be rolled back"
            // message, before the pending-task search and the status update run.
            List<Long> taskIds = indicatorRollbackTasks.stream()
                    .filter(bo -> (null != bo.getRuTaskId()) && (0 != bo.getRuTaskId()))
                    .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"),
                        "FlowRuSecondDomainService_7");
            }
            // The reason map is keyed by process id at first, because the helper looks up each
            // instance's operation-record description by process id.
            Map<Long, String> keyProcValReason = getReasonMap(indicatorRollbackTasks, "procId");
            indicatorFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, indicatorFlowParamBo);
            // Once records are built, the map is replaced by one keyed by task id, so the bo
            // handed to integrateBos carries reasons per task.
            Map<Long, String> taskAndReason = getReasonMap(indicatorRollbackTasks, "taskId");
            indicatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, indicatorFlowParamBo);
        }
        // 面试
        List<RollbackParamBo> interviewRollbackTasks = boByType.get("3");
        // Same sequence as the indicator branch, for requests of type "3".
        if (CollectionUtils.isNotEmpty(interviewRollbackTasks)) {
            BatchFlowParamBo interviewFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = interviewRollbackTasks.stream()
                    .filter(bo -> (null != bo.getRuTaskId()) && (0 != bo.getRuTaskId()))
                    .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"),
                        "FlowRuSecondDomainService_7");
            }
            Map<Long, String> keyProcValReason = getReasonMap(interviewRollbackTasks, "procId");
            interviewFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, interviewFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(interviewRollbackTasks, "taskId");
            interviewFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, interviewFlowParamBo);
        }
        // 评估
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        // Requests of type "2" go to a different helper that also needs each task's indicator ids.
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = evaluatorRollbackTasks.stream()
                    .filter(bo -> (null != bo.getRuTaskId()) && (0 != bo.getRuTaskId()))
                    .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"),
                        "FlowRuSecondDomainService_7");
            }
            // Maps each task id to its indicator ids, with an empty list standing in for null or
            // empty, so the map never holds a null list. Because toMap has no merge function here,
            // two requests with the same task id throw IllegalStateException.
            Map<Long, List<Long>> taskMap = evaluatorRollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuTaskId, bo -> {
                        List<Long> indicatorIds = bo.getIndicatorIds();
                        if (CollectionUtils.isEmpty(indicatorIds)) {
                            indicatorIds = new ArrayList<>(10);
                        }
                        return indicatorIds;
                    }));
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            evaluatorRollbackToSpecifiedTask(taskMap, evaluatorFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(evaluatorRollbackTasks, "taskId");
            evaluatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, evaluatorFlowParamBo);
        }

        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<Long, String>(16);
        // The order matters: pending tasks are found before the status update, and messages and
        // edit-status changes happen only after the update reports no error.
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        // A non-empty string from the update means it failed. The text is returned both as the
        // message and as the single entry in the validate map, under key 1.
        if (HRStringUtils.isNotEmpty(updateResult)){
            Map<Long, String> errortMap = new HashMap<Long, String>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Runs only on success: first the merged message with argument "2", then pending-task
        // messages, then the evaluator indicator edit status.
        sendMessageMerge(flowParamBo, "2");
        sendPendingMessage(flowParamBo);
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Builds a reason map keyed by task id for "taskId", by process id for "procId", and by node
     * id for any other value. Each reason is passed through WorkflowUtils.getReason. For duplicate
     * keys the later request wins: two requests on process 7 with reasons A then B give 7 → B.
     */
    private Map<Long, String> getReasonMap(List<RollbackParamBo> rollbackTasks, String type) {
        Map<Long, String> reasonMap = new HashMap<>(16);
        if (HRStringUtils.equals("taskId", type)) {
            reasonMap = rollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuTaskId,
                            bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else if (HRStringUtils.equals("procId", type)){
            reasonMap = rollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuProcId,
                            bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else {
            reasonMap = rollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuNodeId,
                            bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        }

        return reasonMap;
    }

    /**
     * Builds a failure result with code "-1". The description is run through
     * ResManager.loadKDString under the given resource id before it is stored as the message.
     */
    private FlowValidateResultBo getFlowValidateResultBo(String description, String resourceID) {
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode("-1");
        String message = ResManager.loadKDString(description,
                resourceID, "opmc-pbs-business");
        resultBo.setMessage(message);
        return resultBo;
    }

    /**
     * Core rollback for indicator and interview tasks. It only changes loaded DynamicObjects in
     * memory and records each one in a collection on flowParamBo; none of them is saved here.
     */
    private void interviewOrIndicatorRollbackToSpecifiedTask(List<Long> taskIds, BatchFlowParamBo flowParamBo) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<DynamicObject> ruTasks = Arrays.stream(flowRuTaskEntityService.queryRuTasksByIds(taskIds)).collect(Collectors.toList());
        // Distinct ids, so a process, node or role shared by several selected tasks is queried and
        // handled once.
        List<Long> ruProcIds = ruTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = ruTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        List<Long> currentRoleIds = ruTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());

        // 查询关联的流程实例
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.queryRuProcByIds(ruProcIds);
        // All instances are recorded here, including those that may later be left out of the
        // running-process collection.
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

        // 查询相关的节点，最新+当前
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryRuNodeByProcIds(ruProcIds);
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // One current node per process instance. If selected tasks of one instance sit on
        // different nodes, toMap throws IllegalStateException.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(
                nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> lastNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);

            // An instance with no matching current node adds nothing to the list of later nodes.
            if (HRObjectUtils.isEmpty(currentNode)) {
                continue;
            }

            // Later nodes are those with a larger index. For example, with the current node at
            // index 2 in a process with nodes 1 to 4, nodes 3 and 4 are collected.
            List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());

            lastNodes.addAll(nextNodes);

        }
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        for (DynamicObject followNode : lastNodes) {
            // Nodes that are already returned are neither changed nor added again, so the node
            // collection holds only real changes.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))) {
                WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().add(followNode);
            }
        }

        // 更新所有指定任务及关联人员的任务状态
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        // The selected tasks go back to waiting, so they can be worked again on the reopened node.
        flowParamBo.getRuTaskColl().addAll(ruTasks);
        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);

        // 所有角色
        List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryRuRoleByNodeIds(ruNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role1 -> role1.getLong("flowrunode.id")));
        // Only roles that the selected tasks belong to count as current, grouped by node; other
        // roles on the same node are left untouched by this step.
        Map<Long, List<DynamicObject>> keyNodeValCurrentRoles = Arrays.stream(ruRoles).filter(role1 -> currentRoleIds.contains(role1.getLong("id"))).collect(Collectors.groupingBy(role1 -> role1.getLong("flowrunode.id")));
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role1 -> role1.getLong("id")).collect(Collectors.toList());

        // 查询所有角色下的的任务
        DynamicObject[] allRuTasks = flowRuTaskEntityService.queryTasksByRoleIds(ruRoleIds);

        // 以指定任务为主任务的共同任务
        List<DynamicObject> coTasks = Arrays.stream(allRuTasks).filter(cotask -> taskIds.contains(cotask.getLong("hosttask.id"))).collect(Collectors.toList());
        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(coTasks);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(allRuTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        for (DynamicObject ruProc : ruProcs) {
            long ruProcId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);

            // 生成操作记录
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            // Looks up the reason by process id; when none is found, it falls back to the entry
            // under the null key, which comes from requests without a process id.
            String reason = flowParamBo.getTaskAndReason().get(ruProcId);
            if (HRStringUtils.isEmpty(reason)) {
                reason = flowParamBo.getTaskAndReason().get(null);
            }
            opRecord.set("description", reason);

            flowParamBo.getOpRecordColl().add(opRecord);

            // 更新实例流转指针
            ruProc.set("currentnode", currentNode);
            // 更新回退节点的角色状态为进行中
            // 更新后续审批角色、任务状态为等待
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> currentRoles = keyNodeValCurrentRoles.get(curNodeId);
            // Role, instance pointer and instance status are updated, and the instance is added to
            // the process collection, only when at least one role of a selected task lies on the
            // current node.
            if (!CollectionUtils.isEmpty(currentRoles)) {
                WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(currentRoles);
                WorkflowUtils.setCurrentRunRole(ruProc, currentRoles);

                for (DynamicObject currentRole : currentRoles) {
                    // For each current role, the roles on the same node with a larger turnoversort
                    // are the ones that come after it. For example, a current role with sort 1
                    // passes the roles with sort 2 and 3 to dealRoleAndTaskStatus.
                    List<DynamicObject> sortRoles = roles.stream().filter(role1 -> role1.getInt("turnoversort") > currentRole.getInt("turnoversort")).collect(Collectors.toList());
                    dealRoleAndTaskStatus(flowParamBo, currentRole, keyRoleValTasks, sortRoles);
                }
                WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                flowParamBo.getRuProcColl().add(ruProc);
            }

        }
        // 移除的节点
        if (CollectionUtils.isNotEmpty(lastNodes)) {
            // Every role on a later node, and every task under those roles, is marked returned.
            // Nodes with no roles and roles with no tasks are skipped.
            for (DynamicObject lastNode : lastNodes) {
                long lastNodeId = lastNode.getLong("id");
                List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                if (CollectionUtils.isEmpty(lastRoles)) {
                    continue;
                }
                WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(lastRoles);
                for (DynamicObject role : lastRoles) {
                    long roleId = role.getLong("id");
                    List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                    if (CollectionUtils.isEmpty(tasks)) {
                        continue;
                    }
                    WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(tasks);
                }

            }

        }

    }

}
