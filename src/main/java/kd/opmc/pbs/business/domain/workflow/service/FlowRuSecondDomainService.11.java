/*
 * Rolls a workflow run back one step after tasks on its current node are returned. Roles holding
 * those tasks are marked returned, and the roles with the next lower turnoversort are reopened.
 * When no lower role exists, the current node is marked returned and the node with the previous
 * index is reopened. On that node, the roles to reopen depend on the cross-node flags and on
 * matching indicator ids. Normal tasks and merge tasks enter through separate methods that share
 * the same helpers. Every change is made in place and collected into the BatchFlowParamBo's node,
 * role and task collections, whose lookup maps must already be filled.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;

/**
 * Holds no fields; all shared state travels in the BatchFlowParamBo argument, whose keyed maps are
 * read and whose ru collections are appended to by every method.
 */
public class FlowRuSecondDomainService {
    
    /**
     * 普通任务的节点角色退回操作
     * @param flowParamBo 流程参数bo
     * @param ruProc 流程ru
     * @param currentNode 当前节点ru
     * @param normalTasksBos 任务bo集
     */
    private void dealNormalTaskPreNodeOrRole(BatchFlowParamBo flowParamBo, DynamicObject ruProc,
                                             DynamicObject currentNode, List<RollbackParamBo> normalTasksBos) {
        
        // 普通任务id集合
        List<Long> normalTaskIds = normalTasksBos.stream()
                .filter(bo -> null != bo.getRuTaskId() && 0 != bo.getRuTaskId())
                .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        // The id keys the node-to-tasks and node-to-roles maps; the streams below run directly on
        // the looked-up lists, so both maps must hold an entry for this node. Task ids were
        // gathered only from BOs with a non-null, non-zero ruTaskId.
        long currentNodeId = currentNode.getLong("id");
        // 当前节点下的所有任务
        List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(currentNodeId);
        // 当前节点下的所有角色
        List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        // 当前节点下处于普通任务状态的角色id集合
        List<Long> currentTaskRoleIds = currentNodeTasks.stream()
                .filter(task -> normalTaskIds.contains(task.getLong("id")))
                .map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // 找到处于普通任务状态的任务
        List<DynamicObject> normalTasks = currentNodeTasks.stream()
                .filter(task -> normalTaskIds.contains(task.getLong("id")))
                .collect(Collectors.toList());
        // These ids are later compared with the indicatorid entries of predecessor-node tasks, but
        // only when both the current and the predecessor node are cross nodes.
        Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(normalTasks);
        // 当前节点是否是交叉节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // On a cross node each setno forms its own chain of turnover sorts, so rollback runs per
        // setno group; otherwise the whole node's roles form one chain.
        if (isCrossNode) {
            // 根据流水号分组
            Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
                    .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
                    .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.groupingBy(role -> role.getString("setno")));
            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                String setNo = entry.getKey();
                // This list holds every role of the node with the same setno, not just those with
                // returned tasks, because the search for the next lower turnover sort must see the
                // whole group.
                List<DynamicObject> sameSetNoCurrentNodeRoles = currentNodeRoles.stream()
                        .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                        .collect(Collectors.toList());
                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                // 按照流水转办排序由大到小遍历相同流水号的角色
                for (DynamicObject currentRole : rolesGroupBySetNo) {
                    // Each affected role in the group is handled in turn with its own sort; the
                    // handler skips roles already in ruRoleColl, so a role touched by an earlier
                    // iteration is not returned again.
                    int turnSort = currentRole.getInt("turnoversort");
                    dealCurrentNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds,
                            sameSetNoCurrentNodeRoles, turnSort);
                }
            }
        } else {
            // 找到当前环节下处于普通任务状态的角色
            List<DynamicObject> currentTaskRoles = currentNodeRoles.stream()
                    .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
                    .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.toList());
            // 按照转办排序由大到小遍历角色
            for (DynamicObject currentTaskRole : currentTaskRoles) {
                // Non-cross node: the full role list of the node is the search space, so setno
                // plays no part in finding the next lower sort.
                int turnSort = currentTaskRole.getInt("turnoversort");
                dealCurrentNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds,
                        currentNodeRoles, turnSort);
            }
        }
    }
    
    /**
     * 当前环节角色退回操作
     * 1、将相同流水号下与当前转办顺序相同的角色及其未退回的任务更新为已退回
     * 2、找到比当前任务转办顺序小并且是最大的一个角色更新为运行中，如果找不到就退回前置环节
     * @param flowParamBo
     * @param currentNode
     * @param ruProc
     * @param taskIndicatorIds
     * @param sameSetNoCurrentNodeRoles
     * @param turnSort
     */
    private void dealCurrentNodeRoleRollback(BatchFlowParamBo flowParamBo, DynamicObject currentNode,
                                             DynamicObject ruProc, Set<Long> taskIndicatorIds,
                                             List<DynamicObject> sameSetNoCurrentNodeRoles, int turnSort) {
        // Status is read before any change made in this call and decides below whether RUNNING may
        // overwrite it.
        String nodeStatus = currentNode.getString("nodestatus");
        // 找到相同流水号下转办处理顺序与当前转办顺序相同的角色
        List<DynamicObject> sameSortRoles = sameSetNoCurrentNodeRoles.stream()
                // 排除已经在保存集合里的角色
                .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                .filter(role -> role.getInt("turnoversort") == turnSort)
                .collect(Collectors.toList());
        // 将相同流水号下转办顺序相同的角色，状态更新为已退回,并收集角色
        if (CollectionUtils.isNotEmpty(sameSortRoles)) {
            // 将角色更新为已退回
            WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
            // Adding the roles to ruRoleColl both records the change and excludes them from the
            // sameSortRoles filter in later calls for the same batch.
            flowParamBo.getRuRoleColl().addAll(sameSortRoles);
            for (DynamicObject sameSortRole : sameSortRoles) {
                // 找到当前角色下的任务
                List<DynamicObject> sameSortRoleTasks = flowParamBo.getKeyRoleValTask().get(sameSortRole.getLong("id"));
                // 将角色下不是已退回的任务更新为已退回
                if (CollectionUtils.isNotEmpty(sameSortRoleTasks)) {
                    // Tasks already RETURNED are left out, so only tasks whose status actually
                    // changes are written and collected.
                    List<DynamicObject> processingTasks = sameSortRoleTasks.stream()
                            .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),
                                    task.getString("taskstatus")))
                            .collect(Collectors.toList());
                    WorkflowUtils.updateTaskStatus(processingTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(processingTasks);
                }
            }
        }
        // 寻找比当前转办顺序小并且是最大的一个角色，如果找不到就是前置环节
        DynamicObject lessThanCurrentRoleSortAndGetMax = sameSetNoCurrentNodeRoles.stream()
                .filter(role -> role.getInt("turnoversort") < turnSort)
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        // No role with a lower sort means the chain has been walked back to its start (e.g.
        // turnSort 1 with nothing below), so the rollback passes to the previous node.
        if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
            dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
        } else {
            // 根据最大转办顺序获取需要退回的角色
            List<DynamicObject> needRollbackRoles = sameSetNoCurrentNodeRoles.stream()
                    .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                    .collect(Collectors.toList());
            // All roles sharing the next lower sort are reopened together, e.g. group sorts
            // {3,2,2,1} with turnSort 3 reopen both sort-2 roles.
            if (CollectionUtils.isEmpty(needRollbackRoles)) {
                dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
            } else {
                // 设置当前节点为运行中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus) &&
                        !HRStringUtils.equals(FlowRuNodeStatusEnum.PENDING.getCode(), nodeStatus)) {
                    // A node already RETURNED or PENDING keeps that status; any other status
                    // becomes RUNNING. The node is collected either way.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // The node is collected even when its status did not change, so it is saved along
                // with the reopened roles.
                flowParamBo.getRuNodeColl().add(currentNode);
                // 将上一个角色更新为运行中
                WorkflowUtils.updateRoleStatus(needRollbackRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                // Reopened roles join ruRoleColl, which also keeps them out of the returned set in
                // any later call for this batch.
                flowParamBo.getRuRoleColl().addAll(needRollbackRoles);
                // 将對應角色下的全部任務更新為待處理狀態
                dealRollbackTaskStatus(flowParamBo, needRollbackRoles);
            }
        }
    }
    
    /**
     * 前置环节角色回退
     * @param flowParamBo
     * @param currentNode
     * @param ruProc
     * @param taskIndicatorIds
     */
    private void dealPreNodeRoleRollback(BatchFlowParamBo flowParamBo, DynamicObject currentNode,
                                         DynamicObject ruProc, Set<Long> taskIndicatorIds) {
        // Read before the update so a node already RETURNED is not written again.
        String nodeStatus = currentNode.getString("nodestatus");
        // 获取当前节点的顺序
        int currentNodeIndex = currentNode.getInt("index");
        // 获取当前节点是否是交叉节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // 当前节点设置为已退回
        if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
            WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
        }
        // Collected even when already RETURNED so it is saved with the rest of the rollback.
        flowParamBo.getRuNodeColl().add(currentNode);
        // 获取当前流程前一个环节List
        List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
                .filter(node -> node.getInt("index") == (currentNodeIndex - 1))
                .collect(Collectors.toList());
        // The predecessor is any node of the same process whose index is one less, e.g. current
        // index 3 selects all nodes with index 2; if none exist the rollback ends with only the
        // current node returned.
        if (CollectionUtils.isNotEmpty(currentPreNodes)) {
            // isCrossNode is the flag of the node being left; with the predecessor's own flag it
            // picks one of three role-selection rules.
            actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
        }
    }
    
    /**
     * 真正处理前置环节逻辑
     * @param flowParamBo
     * @param ruProc
     * @param taskIndicatorIds
     * @param isCrossNode
     * @param currentPreNodes
     */
    private void actualDealPreNodeLogic(BatchFlowParamBo flowParamBo, DynamicObject ruProc, Set<Long> taskIndicatorIds,
                                        boolean isCrossNode, List<DynamicObject> currentPreNodes) {
        // 循环处理环节
        for (DynamicObject currentPreNode : currentPreNodes) {
            // 找到该环节下的所有角色
            long preNodeId = currentPreNode.getLong("id");
            // A predecessor without roles is skipped entirely: its status is not changed, it is
            // not collected, and currentnode is not moved to it.
            List<DynamicObject> preNodeRoles = flowParamBo.getKeyNodeValRole().get(preNodeId);
            // 校验前置环节下是否存在角色
            if (CollectionUtils.isNotEmpty(preNodeRoles)) {
                // 设置前置环节为运行中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(),
                        currentPreNode.getString("nodestatus"))) {
                    // A predecessor already RETURNED keeps that status; any other status becomes
                    // RUNNING.
                    WorkflowUtils.updateStatus(currentPreNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // With several predecessors sharing an index, currentnode ends up pointing at the
                // last one in the loop that has roles.
                flowParamBo.getRuNodeColl().add(currentPreNode);
                // 设置当前环节为前置环节
                ruProc.set("currentnode", currentPreNode);
                // 判断前置环节是否是交叉节点
                boolean isCrossPreNode = currentPreNode.getBoolean("iscrossnode");
                // Both nodes cross: reopen per setno by indicator match. Only the predecessor
                // cross: reopen the top-sort roles of the whole node. Predecessor not cross: the
                // helper reopens the top-sort roles of all its roles.
                if (isCrossNode && isCrossPreNode) {
                    // 根据流水编号分组
                    Map<String, List<DynamicObject>> keySetNoValRole = preNodeRoles.stream()
                            .collect(Collectors.groupingBy(role -> role.getString("setno")));
                    // 收集每个组中转办处理顺序最大的角色
                    List<DynamicObject> allLastRole = new ArrayList<>(10);
                    // Gets one role id per matching task, so duplicates may occur; the list is
                    // only used for contains checks.
                    List<Long> needRollbackRoleIds = new ArrayList<>(10);
                    // For each setno group the roles tied at that group's highest sort are kept,
                    // e.g. group A with sorts {1,2,2} gives both sort-2 roles and group B with {1}
                    // gives its one role.
                    for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                        // 根据转办处理顺序获取所有的当前组的最大转办处理顺序(需要考虑转办处理顺序相同的情况)
                        List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                        DynamicObject maxSortRole = rolesGroupBySetNo.stream()
                                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                        if (!HRObjectUtils.isEmpty(maxSortRole)) {
                            List<DynamicObject> needRollbackRole = rolesGroupBySetNo.stream()
                                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                            allLastRole.addAll(needRollbackRole);
                        }
                    }
                    // 收集每个组中转办处理顺序最大的角色所有任务indicatorId是否有匹配的指标
                    List<Long> allLastRoleIds = allLastRole.stream()
                            .map(role -> role.getLong("id")).collect(Collectors.toList());
                    // Tasks of all kept roles are pooled via the role-to-tasks map before
                    // indicator matching.
                    List<DynamicObject> allLastRoleTasks = new ArrayList<>(10);
                    allLastRoleIds.forEach(preRoleId ->
                            allLastRoleTasks.addAll(flowParamBo.getKeyRoleValTask().get(preRoleId)));
                    // A task matches when any indicatorid in its entryentity rows is among the
                    // returned tasks' indicator ids; the first hit records the task's role and
                    // break ends the scan for that task.
                    for (DynamicObject task : allLastRoleTasks) {
                        // 获取任务下的指标值
                        DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                        // 去重，避免重复判断
                        Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid"))
                                .collect(Collectors.toSet());
                        for (Long indicId : indicIds) {
                            if (taskIndicatorIds.contains(indicId)) {
                                // 存在任务的indicatorId和退回的任务匹配
                                needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                break;
                            }
                        }
                    }
                    // 找到指标匹配的最大转办顺序的角色
                    DynamicObject needRollbackMaxRole = allLastRole.stream()
                            .filter(role -> needRollbackRoleIds.contains(role.getLong("id")))
                            .max(Comparator.comparing(role -> role.getInt("turnoversort")))
                            .orElse(null);
                    // Among matched roles only those at the single highest sort across all groups
                    // are reopened, e.g. matches at sort 2 in set A and sort 1 in set B reopen
                    // only set A's sort-2 role; with no match no role is reopened.
                    if (!HRObjectUtils.isEmpty(needRollbackMaxRole)) {
                        // 将同流水，同转办处理顺序的角色更新为运行中
                        List<DynamicObject> needRollbackRoles = allLastRole.stream()
                                .filter(role -> needRollbackRoleIds.contains(role.getLong("id")))
                                .filter(role -> role.getInt("turnoversort") ==
                                        needRollbackMaxRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        // 统一处理
                        dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
                    }
                } else if (isCrossPreNode) {
                    // 当前环节是普通环节，前置环节是交叉节点，那么需要找到最大的转办处理顺序的角色
                    DynamicObject needRollbackMaxRole = preNodeRoles.stream()
                            .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                    // Setno and indicators are ignored here; every role tied at the node-wide
                    // highest sort is reopened.
                    if (!HRObjectUtils.isEmpty(needRollbackMaxRole)) {
                        // 收集角色转办处理顺序相同的角色
                        List<DynamicObject> needRollbackRoles = preNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") ==
                                        needRollbackMaxRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        // 统一处理
                        dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
                    }
                } else {
                    // 统一处理前置环节逻辑
                    dealPreMaxSortRoleStatus(flowParamBo, preNodeRoles);
                }
            }
        }
    }
    
    /**
     * 统一处理前置环节最大转办顺序的角色，包含角色状态和任务状态的更新操作
     * @param flowParamBo
     * @param preNodeRoles
     */
    private void dealPreMaxSortRoleStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> preNodeRoles) {
        // The max is recomputed, so a list already filtered to one sort is kept whole, while a
        // full role list is cut to its tied highest-sort roles.
        DynamicObject maxSortRole = preNodeRoles.stream()
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        // 防止出现空的情况
        if (!HRObjectUtils.isEmpty(maxSortRole)) {
            // 将同流水，同转办处理顺序的角色更新为运行中
            List<DynamicObject> needRollbackRoles = preNodeRoles.stream()
                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(needRollbackRoles)) {
                // 角色更新为运行中
                WorkflowUtils.updateRoleStatus(needRollbackRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                // The roles are recorded for saving; their tasks are then reset by
                // dealRollbackTaskStatus.
                flowParamBo.getRuRoleColl().addAll(needRollbackRoles);
                // 处理任务状态
                dealRollbackTaskStatus(flowParamBo, needRollbackRoles);
            }
        }
    }
    
    /**
     * 对应角色下的全部非待处理、处理中的任务更新为待处理状态
     * @param flowParamBo
     * @param needRollbackRoles
     */
    private void dealRollbackTaskStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> needRollbackRoles) {
        // Roles without tasks in the role-to-tasks map are skipped.
        for (DynamicObject preRole : needRollbackRoles) {
            // 找到当前角色下的任务
            List<DynamicObject> preRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
            // 找到非待处理、处理中的任务
            if (CollectionUtils.isNotEmpty(preRoleTasks)) {
                // Only tasks neither WAITING nor PROCESSING are changed to WAITING and collected;
                // tasks already pending or in progress are left as they are.
                List<DynamicObject> processedTasks = preRoleTasks.stream()
                        .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                                task.getString("taskstatus")) &&
                                !HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),
                                        task.getString("taskstatus")))
                        .collect(Collectors.toList());
                // 将这部分任务更新为待处理
                WorkflowUtils.updateTaskStatus(processedTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                // Only the tasks actually changed are collected, so unchanged ones are not saved
                // again.
                flowParamBo.getRuTaskColl().addAll(processedTasks);
            }
        }
    }
    
    /**
     * 合并任务的节点角色退回操作
     * @param flowParamBo 流程参数bo
     * @param ruProc 流程ru
     * @param currentNode 当前节点ru
     * @param mergeTasksBos 合并任务bo集合
     */
    private void dealMergeTaskPreNodeOrRole(BatchFlowParamBo flowParamBo, DynamicObject ruProc,
                                            DynamicObject currentNode, List<RollbackParamBo> mergeTasksBos) {
        // 合并任务集合
        List<Long> mergeTaskIds = mergeTasksBos.stream()
                .filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds()))
                .flatMap(bo -> bo.getMergeTaskIds().stream())
                .collect(Collectors.toList());
        // Merge BOs carry lists of task ids; BOs with empty lists add nothing, and the lists are
        // flattened into one.
        long currentNodeId = currentNode.getLong("id");
        // 获取当前节点的顺序
        int currentNodeIndex = currentNode.getInt("index");
        // Read before any update; it decides below whether the node status is overwritten.
        String nodeStatus = currentNode.getString("nodestatus");
        // 当前节点下的所有任务
        List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(currentNodeId);
        // 当前节点下的所有角色
        List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        // 找到合并任务
        List<DynamicObject> mergeTasks = currentNodeTasks.stream()
                .filter(task -> mergeTaskIds.contains(task.getLong("id")))
                .collect(Collectors.toList());
        // These ids are used only if the rollback reaches a predecessor node whose roles must be
        // matched by indicator.
        Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(mergeTasks);
        // 当前节点是否是交叉节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // 当前节点的合并任务对应的角色key合集
        List<Long> mergeTaskRoleIds = currentNodeTasks.stream()
                .filter(task -> mergeTaskIds.contains(task.getLong("id")))
                .map(task -> task.getLong("flowrurole.id"))
                .collect(Collectors.toList());
        // 找到合并任务对应的角色
        List<DynamicObject> mergeTaskRoles = currentNodeRoles.stream()
                .filter(role -> mergeTaskRoleIds.contains(role.getLong("id")))
                .collect(Collectors.toList());
        // Setnos of every role owning a merge task, possibly repeated; unlike the normal path, all
        // these setnos are rolled back together in one pass rather than group by group.
        List<String> mergeTaskRoleSetNos = mergeTaskRoles.stream()
                .map(role -> role.getString("setno")).collect(Collectors.toList());
        // 找到最大的转办顺序
        DynamicObject maxRole = mergeTaskRoles.stream()
                .max(Comparator.comparing(role -> role.getInt("turnoversort")))
                .orElse(null);
        // If no role owns a merge task, maxRole is null and no status is changed at all.
        if (!HRObjectUtils.isEmpty(maxRole)) {
            // Only the single highest sort is returned, e.g. merge roles at sort 3 in set A and
            // sort 2 in set B return every role in A or B with sort 3.
            int maxTurnoverSort = maxRole.getInt("turnoversort");
            // 在同一个转办处理顺序下，找到与在合并任务流水号相同的角色
            List<DynamicObject> sameMaxSortRoles = currentNodeRoles.stream()
                    .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                    .filter(role -> role.getInt("turnoversort") == maxTurnoverSort)
                    .collect(Collectors.toList());
            // 该角色统一更新为已退回，角色状态更新为已退回，角色的任务状态更新为已退回
            WorkflowUtils.updateRoleStatus(sameMaxSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
            // These roles are collected before their tasks so both are saved as returned.
            flowParamBo.getRuRoleColl().addAll(sameMaxSortRoles);
            for (DynamicObject sameMaxSortRole : sameMaxSortRoles) {
                List<DynamicObject> sameMaxSortRoleTasks = flowParamBo.getKeyRoleValTask()
                        .get(sameMaxSortRole.getLong("id"));
                // Every task of each returned role is set RETURNED and collected, including ones
                // already RETURNED; the normal path filters those out.
                WorkflowUtils.updateTaskStatus(sameMaxSortRoleTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(sameMaxSortRoleTasks);
            }
            // 在与在合并任务流水号相同的角色下，转办顺序小于最大转办处理顺序的最大转办处理顺序，找到角色
            DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream()
                    .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                    .filter(role -> role.getInt("turnoversort") < maxTurnoverSort)
                    .max(Comparator.comparing(role -> role.getInt("turnoversort")))
                    .orElse(null);
            // 找不到则退回前置环节
            if (!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
                // 当前节点状态设置为运行中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    // Only RETURNED is protected here; a PENDING node becomes RUNNING, unlike in
                    // the normal path.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // The node is collected whether or not its status changed.
                flowParamBo.getRuNodeColl().add(currentNode);
                // 将该角色更新为运行中，角色的任务状态更新该角色下的任务为待处理
                int lessThanMaxSort = lessThanCurrentRoleSortAndGetMax.getInt("turnoversort");
                // 找到在同一个转办处理顺序下，找到与在合并任务流水号相同的角色
                List<DynamicObject> preRoles = currentNodeRoles.stream()
                        .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                        .filter(role -> role.getInt("turnoversort") == lessThanMaxSort)
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(preRoles)) {
                    // All roles in the merge setnos at the next lower sort are reopened, e.g.
                    // sorts {3,2,2} in those sets reopen both sort-2 roles; their non-pending
                    // tasks become WAITING.
                    WorkflowUtils.updateRoleStatus(preRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(preRoles);
                    // 处理角色下的任务为待处理
                    dealRollbackTaskStatus(flowParamBo, preRoles);
                }
            } else {
                // 当前节点设置为已退回
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    // No lower sort remains in the merge setnos, so the current node is returned
                    // and the rollback moves to the previous index.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                }
                // Collected even when already RETURNED, as in the normal-task path.
                flowParamBo.getRuNodeColl().add(currentNode);
                // 获取当前流程前一个环节
                List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
                        .filter(node -> node.getInt("index") == (currentNodeIndex - 1))
                        .collect(Collectors.toList());
                // Nodes at index minus one are handled as in dealPreNodeRoleRollback; if there is
                // none, the rollback ends here.
                if (CollectionUtils.isNotEmpty(currentPreNodes)) {
                    // Predecessor handling is shared with the normal-task path and uses the merge
                    // tasks' indicator ids and the current node's cross flag.
                    actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
                }
            }
        }
    }
}
