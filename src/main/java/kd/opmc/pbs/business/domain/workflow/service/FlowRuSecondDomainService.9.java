/*
 * Rolls running workflow instances back to an earlier node by resetting status on instances,
 * nodes, roles and tasks, and gathers every changed record into one BatchFlowParamBo. There are
 * two entry points. One finds the instances from an activity id, evaluation object ids, a workflow
 * type and a node definition id passed in a map. The other takes an explicit instance id and node
 * id from each RollbackParamBo. Both load instances, then nodes, then the roles of the target and
 * later nodes, then those roles' tasks, grouping each level by parent id for the per-instance
 * loop; the batch then passes through pending-task lookup, task update, messaging and indicator
 * update in that order.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
 * Its only field is the static logger; each call builds its own batch and entity services, so
 * calls share no state.
 */
public class FlowRuSecondDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    /**
     * Only the roles with the smallest turnoversort run; ties run together. Example: sorts 1, 1, 2
     * make both sort-1 roles running and added to curRoles, and the sort-2 role returned. A null
     * or empty list changes nothing. The list passed in is changed: its running roles are removed
     * from it.
     */
    private void dealMinSortRolesStatus(DynamicObject ruProc, BatchFlowParamBo flowParamBo, List<DynamicObject> roles,
        List<DynamicObject> curRoles) {
        if (CollectionUtils.isNotEmpty(roles)) {
            DynamicObject minSortRole = roles.stream()
                .min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
            // 获取该角色sort排序最小
            if (!HRObjectUtils.isEmpty(minSortRole)) {
                // 找出该排序小的所有角色
                List<DynamicObject> needRollbackRole = roles.stream()
                    .filter(role -> role.getInt("turnoversort") == minSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
                // 最小sort 角色 运行中
                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                // Running roles go into the save batch and into curRoles, which the caller uses to
                // set the current run role and to reset their tasks to waiting.
                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                curRoles.addAll(needRollbackRole);
                // 大于该sort的角色 已退回
                roles.removeAll(needRollbackRole);
                WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(roles);
            }
        }
    }

    /**
     * 退回到指定节点
     */
    @Deprecated
    public FlowValidateResultBo rollbackToSpecifiedNode(Map<String, Object> rollbackMap) {
        // Map variant: reads nodeDefId and activityId as Long, actevalobj as List<Long>, and
        // workflowType and reason as String; a value of another type fails its cast with
        // ClassCastException.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Long nodeDefId = (Long)rollbackMap.get("nodeDefId");
        Long activityId = (Long)rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>)rollbackMap.get("actevalobj");
        String workflowType = (String)rollbackMap.get("workflowType");
        String reason = (String)rollbackMap.get("reason");
        // A missing id list or type, or a null or zero id, returns a localized failure result
        // before anything is loaded.
        if (CollectionUtils.isEmpty(actevalobjIds) || HRStringUtils.isEmpty(workflowType) || nodeDefId == null
            || nodeDefId == 0 || activityId == null || activityId == 0) {
            return getFlowValidateResultBo(ResManager.loadKDString("退回到指定节点缺少必填参数，请联系管理员确认。",
                "FlowRuSecondDomainService_20", "opmc-pbs-business", new Object[0]),
                "FlowRuSecondDomainService_20");
        } else {
            // The batch gets the reason after WorkflowUtils.getReason, while each operation record
            // below stores the raw reason string.
            flowParamBo.setReason(WorkflowUtils.getReason(reason));
            LOG.info("rollbackToSpecifiedNode load loadRuProcByActEvalObjIds :" + rollbackMap.size());
            // 获取流程实例
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // Instances are matched by activity, evaluation objects and workflow type, and their
            // ids drive the node load.
            DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByActEvalObjIds(activityId, actevalobjIds,
                workflowType);
            List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());

            LOG.info("rollbackToSpecifiedNode load loadRuNodeByProcIds :" + ruProcIds.size());
            // 节点实例
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
            // Target nodes are matched by node definition id, so every instance that has that node
            // contributes one.
            List<DynamicObject> currentNodes = Arrays.stream(ruNodes)
                .filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id")))
                .collect(Collectors.toList());
            // 如果流程实例没有目标节点，则不处理
            if (CollectionUtils.isNotEmpty(currentNodes)) {
                List<DynamicObject> newNodes = new ArrayList<>(10);
                DynamicObject currentNode = currentNodes.get(0);
                // The first target node's index is the cutoff for all loaded nodes. Example: a
                // target index of 2 makes nodes 3 and 4 returned, while node 1 is left as it is.
                int nodeIndex = currentNode.getInt("index");
                List<DynamicObject> lastNodes = Arrays.stream(ruNodes)
                    .filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());

                newNodes.addAll(currentNodes);
                newNodes.addAll(lastNodes);

                // Target nodes are grouped by owning instance so each instance finds its own
                // target in the loop.
                Map<Long, List<DynamicObject>> keyProcValCurnodes = currentNodes.stream()
                    .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

                // Roles are loaded only for target and later nodes, so earlier nodes keep their
                // roles and tasks unchanged.
                List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id"))
                    .collect(Collectors.toList());

                LOG.info("rollbackToSpecifiedNode load loadRuRoleByNodeIds :" + ruNodeIds.size());
                // 角色实例
                FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                DynamicObject[] ruRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(ruNodeIds);
                Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles)
                    .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
                List<Long> ruRoleIds = Arrays.stream(ruRoles)
                    .map(role -> role.getLong("id")).collect(Collectors.toList());
                // 任务实例
                LOG.info("rollbackToSpecifiedNode load loadTasksByRoleIds :" + ruNodeIds.size());
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                // This variant loads tasks with loadTasksByRoleIds; the list variant uses
                // loadTasksContainSkipsByRoleIds.
                DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds);
                Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks)
                    .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
                // 修改流程实例状态=运行中
                WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
                flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
                // getRuProcColl holds records to save; setAllRuProcs keeps the full list of
                // instances in this rollback.
                flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
                // 目标节点=运行中
                WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().addAll(currentNodes);
                // 其它节点=已退回
                WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().addAll(lastNodes);

                // 生成当前流程实例的操作记录
                FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
                // 对实例
                for (DynamicObject ruProc : ruProcs) {
                    // Each instance gets one rollback operation record, created before its nodes
                    // are processed.
                    DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                    opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                    opRecord.set("description", reason);
                    flowParamBo.getOpRecordColl().add(opRecord);
                    long procId = ruProc.getLong("id");
                    List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                    // 更新
                    for (DynamicObject curNode : curNodes) {
                        // If an instance has several matched nodes, the last one processed stays
                        // as currentnode.
                        ruProc.set("currentnode", curNode);
                        long curNodeId = curNode.getLong("id");
                        // 更新当前节点角色
                        List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                        List<DynamicObject> curRoles = new ArrayList<>(10);
                        // For a cross node the roles are split by setno and each set runs its own
                        // lowest-sort roles. Example: set A with sorts 1 and 2 and set B with
                        // sorts 3 and 4 run the sort-1 and sort-3 roles at once.
                        boolean isCrossNode = curNode.getBoolean("iscrossnode");
                        //判断交叉方式
                        if(isCrossNode) {
                            Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().
                                    collect(Collectors.groupingBy(role -> role.getString("setno")));
                            for(Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                            }
                            // curRoles collects the running roles of every set before they are
                            // stored as the instance's current run roles.
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                        } else {
                            dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                        }

                        // Tasks of running roles go back to waiting so they appear as pending
                        // again.
                        for (DynamicObject curRole : curRoles) {
                            // 更新角色任务状态：当前运行角色=等待处理
                            long curRoleId = curRole.getLong("id");
                            List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                            WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                            flowParamBo.getRuTaskColl().addAll(curTasks);
                        }
                        // In the cross case only the per-setno groups had their running roles
                        // removed, so roles still holds them; this removal leaves only returned
                        // roles, whose tasks become returned.
                        roles.removeAll(curRoles);
                        for (DynamicObject role : roles) {
                            long roleId = role.getLong("id");
                            List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                            WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuTaskColl().addAll(tasks);
                        }
                    }
                    // lastNodes spans all loaded instances, not only ruProc, so this loop runs
                    // again for each instance.
                    for (DynamicObject lastNode : lastNodes) {
                        long lastNodeId = lastNode.getLong("id");
                        List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                        // Later nodes with no roles are skipped.
                        if (CollectionUtils.isEmpty(roles)) {
                            continue;
                        }
                        WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuRoleColl().addAll(roles);

                        for (DynamicObject role : roles) {
                            long roleId = role.getLong("id");
                            List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                            WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuTaskColl().addAll(tasks);
                        }
                    }
                }
            }
            // From here the steps must run in order: pending tasks are found before the task
            // statuses are written, and messages follow only a successful update.
            FlowValidateResultBo resultBo = new FlowValidateResultBo();
            Map<Long, String> resultMap = new HashMap<>(16);
            LOG.info("rollbackToSpecifiedNode findPendingTasks ");
            findPendingTasks(flowParamBo);
            LOG.info("rollbackToSpecifiedNode updateRollbackTasksStatus ");
            // A non-empty string from the update means failure, and it returns at once, skipping
            // messages and the indicator update.
            String updateResult = updateRollbackTasksStatus(flowParamBo);
            if (HRStringUtils.isNotEmpty(updateResult)) {
                Map<Long, String> errortMap = new HashMap<>(16);
                // The failure text is set both as the message and in the validate map under key 1.
                resultBo.setCode("-1");
                errortMap.put(1L, updateResult);
                resultBo.setValidateMap(errortMap);
                resultBo.setMessage(updateResult);
                return resultBo;
            }
            LOG.info("rollbackToSpecifiedNode sendMessageMerge ");
            // This variant passes "0" to sendMessageMerge; the list variant passes "1".
            sendMessageMerge(flowParamBo, "0");
            LOG.info("rollbackToSpecifiedNode sendPendingMessage ");
            sendPendingMessage(flowParamBo);
            LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus ");
            // 根据流程实例修改指标状态
            updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
            LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus end");
            // resultMap gets no entries in this method, so this path always sets code "1".
            resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
            resultBo.setValidateMap(resultMap);
            return resultBo;
        }
    }

    /**
     * 退回到指定节点
     */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> rollbackParamBos) {
        // List variant: each RollbackParamBo names an instance id and the node id to return to.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // Reasons are gathered twice: keyed by "procId" for operation record descriptions, and
        // keyed by "nodeId" as the batch's taskAndReason.
        Map<Long, String> keyProcValReason = getReasonMap(rollbackParamBos, "procId");
        Map<Long, String> taskAndReason = getReasonMap(rollbackParamBos, "nodeId");
        flowParamBo.setTaskAndReason(taskAndReason);

        // 流程实例id
        List<Long> ruProcIds = rollbackParamBos.stream().map(RollbackParamBo::getRuProcId)
            .collect(Collectors.toList());
        // 当前节点Id
        List<Long> ruNodeIds = rollbackParamBos.stream().map(RollbackParamBo::getRuNodeId)
            .collect(Collectors.toList());

        // 获取流程实例
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Instances are loaded directly by the requested ids.
        List<DynamicObject> ruProcs = Arrays.stream(flowRuProcEntityService.loadRuProcByIds(ruProcIds))
            .collect(Collectors.toList());

        // 节点实例
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
        // 当前节点
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes)
            .filter(node -> ruNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // Grouping nodes per instance keeps the later-node search within that request's own
        // instance.
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes)
            .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> lastNodes = new ArrayList<>(10);

        // For each request, nodes in the same instance with a higher index than the target become
        // lastNodes. Example: nodes with index 1 to 4 and a target at index 2 mark nodes 3 and 4
        // returned. A request whose node is not found adds nothing.
        for (RollbackParamBo paramBo : rollbackParamBos) {
            List<DynamicObject> nodes = keyProcValNodes.get(paramBo.getRuProcId());
            Optional<DynamicObject> first = nodes.stream()
                .filter(node -> paramBo.getRuNodeId() == node.getLong("id")).findFirst();
            if (first.isPresent()) {
                DynamicObject currentNode = first.get();
                List<DynamicObject> nextNodes = nodes.stream()
                    .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                    .collect(Collectors.toList());
                lastNodes.addAll(nextNodes);
            }
        }

        // toMap throws IllegalStateException if two target nodes share an instance, so each
        // instance may be given only one target node.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream()
            .collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        Map<Long, List<DynamicObject>> keyProcValLastNodes = lastNodes.stream()
            .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // 修改流程实例状态=运行中
        WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
        // Instances go into getRuProcColl only at the end of each loop pass, after their children
        // are updated.
        flowParamBo.setAllRuProcs(ruProcs);
        // 目标节点=运行中
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        // 其它节点=已退回
        WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
        flowParamBo.getRuNodeColl().addAll(lastNodes);

        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);

        List<Long> allNodeIds = newNodes.stream().map(node -> node.getLong("id"))
            .collect(Collectors.toList());

        // 角色实例 // 任务实例
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(allNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles)
            .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id"))
            .collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Tasks come from loadTasksContainSkipsByRoleIds; roles with no task list are skipped
        // below.
        DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksContainSkipsByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks)
            .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

        // 生成当前流程实例的操作记录
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        // 对每一个实例 执行退回操作
        for (DynamicObject ruProc : ruProcs) {
            long procId = ruProc.getLong("id");
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            // The description is the reason given for this instance in keyProcValReason.
            opRecord.set("description", keyProcValReason.get(procId));
            flowParamBo.getOpRecordColl().add(opRecord);
            // 目标节点
            DynamicObject curNode = keyProcValCurrentNode.get(procId);
            // The target found for this instance becomes its current node.
            ruProc.set("currentnode", curNode);

            long curNodeId = curNode.getLong("id");

            // 当前节点转运
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> curRoles = new ArrayList<>(10);
            boolean isCrossNode = curNode.getBoolean("iscrossnode");
            // Same split as the map variant: a cross node runs the lowest-sort roles of each setno
            // group, otherwise the lowest sort across all roles runs.
            if(isCrossNode) {
                Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().
                        collect(Collectors.groupingBy(role -> role.getString("setno")));
                for(Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                }
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            } else {
                dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            }

            // 当前运行角色 处理当前节点任务状态  等待处理
            for (DynamicObject curRole : curRoles) {
                // 更新角色任务状态：当前运行角色=等待处理
                long curRoleId = curRole.getLong("id");
                // Running roles' tasks are reset to waiting.
                List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                flowParamBo.getRuTaskColl().addAll(curTasks);
            }

            // 剩余角色 任务更改为已退回
            roles.removeAll(curRoles);
            for (DynamicObject role : roles) {
                long roleId = role.getLong("id");
                List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                // Roles with no tasks are skipped rather than passed to the update.
                if (CollectionUtils.isEmpty(tasks)) {
                    continue;
                }
                WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(tasks);
            }

            // 其它节点的角色任务  已退回
            List<DynamicObject> nextNodes = keyProcValLastNodes.get(procId);

            if (CollectionUtils.isNotEmpty(nextNodes)) {
                for (DynamicObject lastNode : nextNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> lastNodeRoles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(lastNodeRoles)) {
                        continue;
                    }
                    // Roles on later nodes are all set returned, and their tasks are set returned
                    // below.
                    WorkflowUtils.updateRoleStatus(lastNodeRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(lastNodeRoles);

                    for (DynamicObject role : lastNodeRoles) {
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
            // The instance is queued for saving after its node, roles and tasks are set.
            flowParamBo.getRuProcColl().add(ruProc);
        }


        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Same post-processing order as the map variant: find pending tasks, update task statuses,
        // then send messages.
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        // A failed update returns code "-1" with its message, and no messages are sent.
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // "1" here distinguishes this variant's message merge from the map variant's "0".
        sendMessageMerge(flowParamBo, "1");
        sendPendingMessage(flowParamBo);
        // 根据流程实例修改指标状态
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        // resultMap gets no entries here, so a successful run always returns code "1".
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

}
