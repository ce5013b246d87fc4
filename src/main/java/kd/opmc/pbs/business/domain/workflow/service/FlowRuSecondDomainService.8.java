/*
 * Rolls back batched workflow runtime data by one step. It resets task, role, node and process
 * statuses and collects every changed entity into the shared BatchFlowParamBo, whose collections
 * (ruTaskColl, ruRoleColl, ruNodeColl, ruProcColl, opRecordColl, backRoleIds) act as the
 * accumulated change set. dealCurrentRoleRollback either reopens an earlier turnover sort within
 * the current node or hands off to dealPreNode, which returns the current node's roles and reopens
 * roles of the node whose index is one lower. dealTaskStatus reads ruRoleColl and backRoleIds, so
 * it only has effect after role handling has filled them. checkTaskIsFirst withdraws queued
 * changes for tasks sitting on the lowest-sort role of a node with index 1 and records those tasks
 * separately.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

// Private helpers that handle rolling back workflow tasks, roles, nodes and process records,
// and that resolve which earlier nodes and roles should become active again.
public class FlowRuSecondDomainService {

    /**
     * Collects the distinct indicator ids from the entryentity rows of only those tasks whose
     * flowrunode id equals nodeId; tasks of other nodes are ignored, and an empty set comes back
     * when none match. nodeId is unboxed in the comparison, so it has to be non-null.
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> rollbackToLastRoleTasks, Long nodeId) {
        Set<Long> indicatorIdSet = new HashSet<>(16);
        List<DynamicObject> toLastRoleTasks = rollbackToLastRoleTasks.stream()
                .filter(task -> nodeId == task.getDynamicObject("flowrunode").getLong("id"))
                .collect(Collectors.toList());
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            // A task may list the same indicator more than once, and the set union across tasks
            // removes duplicates.
            Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }

    /**
     * @description 获取指定任务的指标集合
     * @params [toLastRoleTasks]
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> toLastRoleTasks) {
        // Unlike the overload above, no node filter is applied: every task in the list contributes
        // its indicator ids to one union.
        Set<Long> indicatorIdSet = new HashSet<>(16);
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }


    /**
     *  处理任务状态
     * @param flowParamBo 流程参数对象
     */
    private void dealTaskStatus(BatchFlowParamBo flowParamBo) {
        // Role ids gathered so far in ruRoleColl decide which tasks are loaded; this list holds
        // both roles that were returned and roles that were reopened as RUNNING.
        List<Long> needRollbackRoleIds = flowParamBo.getRuRoleColl().stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Turned into a list so that the reopened tasks can be taken out of it further down.
        List<DynamicObject> needRollbackTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(needRollbackRoleIds)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(needRollbackTasks)) {
            // Groups loaded tasks by their flowrurole id so each id in backRoleIds can be looked
            // up directly; an id with no task has no key and is skipped by the null check below.
            Map<Long, List<DynamicObject>> keyRoleValTask = needRollbackTasks.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrurole").getLong("id")));
            // Tasks of reopened roles (backRoleIds) go back to WAITING, except expired ones, which
            // keep their status and are not collected. Example: backRoleIds {7}, with role 7
            // owning a non-expired task A and an expired task B, gives backTasks [A].
            List<DynamicObject> backTasks = flowParamBo.getBackRoleIds().stream().filter(id -> null != keyRoleValTask.get(id))
                    .flatMap(id -> keyRoleValTask.get(id).stream())
                    .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                    .collect(Collectors.toList());
            WorkflowUtils.updateTaskStatus(backTasks, FlowRuTaskStatusEnum.WAITING.getCode());
            flowParamBo.getRuTaskColl().addAll(backTasks);

            // Removing backTasks first leaves only tasks of roles that were returned rather than
            // reopened, so a reopened task is never also marked RETURNED; expired tasks are again
            // left untouched.
            needRollbackTasks.removeAll(backTasks);
            List<DynamicObject> currentTasks = needRollbackTasks.stream()
                    .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                    .collect(Collectors.toList());
            WorkflowUtils.updateTaskStatus(currentTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
            flowParamBo.getRuTaskColl().addAll(currentTasks);
        }
    }

    /**
     * @description 退回当前节点的角色
     * @params [flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax, taskIndicatorIds]
     * @return void
     */
    private void dealCurrentRoleRollback(BatchFlowParamBo flowParamBo, List<Long> currentNodeRoleIds,
                                         DynamicObject currentNode, List<DynamicObject> currentNodeRoles,
                                         DynamicObject lessThanCurrentRoleSortAndGetMax, Set<Long> taskIndicatorIds) {
        // With no lessThanCurrentRoleSortAndGetMax role and a non-empty currentNodeRoleIds, the
        // rollback moves to the previous node; when both are empty the method changes nothing.
        if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)
                && CollectionUtils.isNotEmpty(currentNodeRoleIds)) {
            // 退回到上一个节点
            dealPreNode(flowParamBo, currentNode.getLong("id"), taskIndicatorIds);
        } else if (!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)){
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            // Every current-node role sharing the target's turnoversort is reopened together.
            // Example: roles at sorts [1,1,2] and a target at sort 1 reopen both sort-1 roles.
            List<DynamicObject> needRollbackRole = currentNodeRoles.stream()
                    .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                    .collect(Collectors.toList());
            // On a cross node the match is further narrowed to roles in the target's setno, so
            // same-sort roles in other sets stay as they are.
            if (isCrossNode) {
                // 角色交叉时,找到相同集的角色
                needRollbackRole = currentNodeRoles.stream()
                        .filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno")))
                        .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                        .collect(Collectors.toList());
            }
            // If no role matches, the rollback falls back to the previous node just like the first
            // branch.
            if (needRollbackRole.isEmpty()) {
                dealPreNode(flowParamBo, currentNode.getLong("id"), taskIndicatorIds);
            } else {
                if (!HRObjectUtils.isEmpty(currentNode)) {
                    // The node goes back to RUNNING and is collected so it is saved together with
                    // its reopened roles.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    // 收集节点
                    flowParamBo.getRuNodeColl().add(currentNode);
                }

                // 更新角色状态为运行中
                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // Reopened role ids join backRoleIds so that dealTaskStatus later puts their tasks
                // back to WAITING.
                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                // Only the first reopened role's flowruproc is read; that process must be present
                // in keyIdValProc, since its status is read without a null check.
                if (!HRObjectUtils.isEmpty(needRollbackRole.get(0).getDynamicObject("flowruproc"))) {
                    DynamicObject currentRole = needRollbackRole.get(0);
                    DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(currentRole.getDynamicObject("flowruproc").getLong("id"));
                    // A process already RUNNING is left as is; any other status is switched to
                    // RUNNING.
                    if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                        WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                    }
                    // The process's current run roles are reset to the node's roles whose
                    // rolestatus equals the RUNNING code; this is read after the role status
                    // update above, so the order of these steps matters.
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream()
                            .filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode()))
                            .collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    flowParamBo.getRuProcColl().add(ruProc);
                    FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
                    // A ROLLBACK operation record carrying the request reason is queued;
                    // checkTaskIsFirst may later drop it by process id.
                    DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                    opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                    opRecord.set("description", flowParamBo.getReason());
                    flowParamBo.getOpRecordColl().add(opRecord);
                }
            }
        }
    }

    /**
     * @description 校验任务是否为第一个任务
     * @params [flowParamBo, currentNodes, ruRoles, rollbackToLastRoleTasks]
     * @return void
     */
    private void checkTaskIsFirst(BatchFlowParamBo flowParamBo, List<DynamicObject> currentNodes, List<DynamicObject> ruRoles, List<DynamicObject> rollbackToLastRoleTasks) {
        // Nodes are grouped by process and roles by node so each task can find its process's nodes
        // and its node's roles; every task's process is expected to appear in currentNodes, and a
        // qualifying node must have roles in ruRoles.
        Map<Long, List<DynamicObject>> keyProcIdValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        Map<Long, List<DynamicObject>> keyNodeIdValRole = ruRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        for (DynamicObject task : rollbackToLastRoleTasks) {
            long procId = task.getDynamicObject("flowruproc").getLong("id");
            long nodeId = task.getDynamicObject("flowrunode").getLong("id");
            long roleId = task.getDynamicObject("flowrurole").getLong("id");
            List<DynamicObject> nodes = keyProcIdValNode.get(procId);
            // The task counts as first only when its own node is in the list and has index 1.
            List<DynamicObject> firstNode = nodes.stream()
                    .filter(node -> nodeId == node.getLong("id") && 1 == node.getInt("index"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(firstNode)) {
                List<DynamicObject> firstNodeRoles = keyNodeIdValRole.get(nodeId);
                // Lowest turnoversort among the first node's roles; the task's role must be at
                // that sort. Example: roles at sorts 1 and 2, a task on the sort-1 role qualifies,
                // a task on the sort-2 role does not.
                DynamicObject minRoleSort = firstNodeRoles.stream().min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                if (!HRObjectUtils.isEmpty(minRoleSort)) {
                    List<DynamicObject> minRole = firstNodeRoles.stream()
                            .filter(role -> role.getLong("id") == roleId && role.getInt("turnoversort") == minRoleSort.getInt("turnoversort"))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(minRole)) {
                        // For a qualifying task the node, the role, its back-role id and every
                        // queued operation record of the same process are withdrawn from the
                        // change set, and the task is kept in validateFirstTaskColl instead.
                        flowParamBo.getRuNodeColl().removeAll(firstNode);
                        flowParamBo.getRuRoleColl().removeAll(minRole);
                        flowParamBo.getBackRoleIds().remove(roleId);
                        List<DynamicObject> opRecord = flowParamBo.getOpRecordColl().stream().filter(op -> op.getLong("flowruproc") == procId).collect(Collectors.toList());
                        flowParamBo.getOpRecordColl().removeAll(opRecord);
                        flowParamBo.getValidateFirstTaskColl().add(task);
                    }
                }
            }
        }
    }

    /**
     * @description 退回到上一节点
     * @params [flowParamBo, nodeId, taskIndicatorIds]
     * @return void
     */
    private void dealPreNode(BatchFlowParamBo flowParamBo, Long nodeId, Set<Long> taskIndicatorIds) {
        // The node is looked up in currentNodes; when it is not there nothing is changed.
        Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream()
                .filter(node -> node.getLong("id") == nodeId)
                .findFirst();
        if (nodeOptional.isPresent()) {
            DynamicObject currentNode = nodeOptional.get();
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            boolean needToUpdateCurrentRole = true;
            // The first time a node is returned it is marked RETURNED and collected; if it was
            // already RETURNED, needToUpdateCurrentRole turns false and the cross-to-cross branch
            // below leaves the process's current run roles alone.
            if (!HRStringUtils.equals(currentNode.getString("nodestatus"), FlowRuNodeStatusEnum.RETURNED.getCode())) {
                WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                // 收集节点
                flowParamBo.getRuNodeColl().add(currentNode);
            } else {
                needToUpdateCurrentRole = false;
            }
            // 获取当前节点的角色，按照集进行分组
            if (isCrossNode) {
                // On a cross node only roles that own a task on this node are considered, sorted
                // by turnoversort from highest to lowest and grouped by setno; each group keeps
                // that order.
                List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
                List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(nodeId);
                List<Long> currentNodeRoleIds = currentNodeTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
                Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
                        .filter(role -> currentNodeRoleIds.contains(role.getLong("id")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                // Within a set the first role seen at a sort pulls in every not-yet-collected role
                // of that set and sort, drawn from all of the node's roles, and marks them
                // RETURNED; a later role at an already seen sort is marked and added on its own.
                // Example: set A at sorts [3,3,2] handles both sort-3 roles on the first hit, the
                // second sort-3 role again alone, then the sort-2 roles.
                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    String setNo = entry.getKey();
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    Set<Integer> sortSet = new HashSet<>(16);
                    for (DynamicObject currentRole : rolesGroupBySetNo) {
                        int turnSort = currentRole.getInt("turnoversort");
                        if (sortSet.contains(turnSort)) {
                            // 此序数已存在
                            WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().add(currentRole);
                        } else {
                            sortSet.add(turnSort);
                            List<DynamicObject> sameSortRoles = currentNodeRoles.stream()
                                    .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                    // 剔除已存在流程运行角色的角色
                                    .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                    .filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                            }
                        }
                    }
                }
            } else {
                // On a plain node every role not already collected and not already RETURNED is
                // marked RETURNED.
                List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
                // 剔除已存在流程运行角色的角色
                List<DynamicObject> currentRoles = currentNodeRoles.stream()
                        .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                        .filter(role -> !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RETURNED.getCode()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(currentRoles)) {
                    WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoles);
                }
            }

            // 退回节点
            int preNodeIndex = currentNode.getInt("index") - 1;
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) { // 该数据只有存在流程运行实例时才会存在
                long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
                // keyProcValNode must hold this process's nodes; the list is read without a null
                // check.
                List<DynamicObject> nodes = flowParamBo.getKeyProcValNode().get(procId);
                List<DynamicObject> preNodes = nodes.stream()
                        .filter(whichNode -> whichNode.getInt("index") == preNodeIndex)
                        .collect(Collectors.toList());
                for (DynamicObject preNode : preNodes) {
                    if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                        // Each matched previous node becomes its process's current node, the
                        // process is set to RUNNING, and a ROLLBACK operation record with the
                        // request reason is queued.
                        DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(preNode.getDynamicObject("flowruproc").getLong("id"));
                        ruProc.set("currentnode", preNode.getLong("id"));
                        WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                        DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                        opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                        opRecord.set("description", flowParamBo.getReason());
                        flowParamBo.getRuProcColl().add(ruProc);
                        flowParamBo.getOpRecordColl().add(opRecord);
                        WorkflowUtils.updateStatus(preNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuNodeColl().add(preNode);
                        List<DynamicObject> roles = flowParamBo.getKeyNodeValRole().get(preNode.getLong("id"));
                        boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
                        // Which of the previous node's roles reopen depends on whether both nodes
                        // are cross nodes, only the previous one is, or neither.
                        if (isCrossNode && isCrossPreNode) {
                            // 按照集分组，查询所有集中序数最大的角色
                            Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                            List<DynamicObject> allLastRole = new ArrayList<>(10);
                            List<Long> needRollbackRoleIds = new ArrayList<>(10);
                            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                DynamicObject maxSortRole = rolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                if (!HRObjectUtils.isEmpty(maxSortRole)) {
                                    List<DynamicObject> needRollbackRole = rolesGroupBySetNo.stream()
                                            .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                            .collect(Collectors.toList());
                                    allLastRole.addAll(needRollbackRole);
                                }
                            }
                            List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
                            List<DynamicObject> allLastRoleTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(allLastRoleIds))
                                    .collect(Collectors.toList());
                            for (DynamicObject task : allLastRoleTasks) {
                                DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                for (Long indicId : indicIds) {
                                    if (taskIndicatorIds.contains(indicId)) {
                                        needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                        // One shared indicator is enough, so the scan of that
                                        // task's ids stops; a role with several matching tasks may
                                        // appear more than once in needRollbackRoleIds, which only
                                        // feeds a contains check.
                                        break;
                                    }
                                }
                            }
                            List<DynamicObject> needRollbackRole = allLastRole.stream().filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                            WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                            flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                            // Current run roles are replaced only when this call is the one that
                            // returned the current node.
                            if (needToUpdateCurrentRole) {
                                WorkflowUtils.setCurrentRunRole(ruProc, needRollbackRole);
                            }
                            Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                            flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                        } else if (isCrossPreNode) {
                            List<DynamicObject> curRoles = new ArrayList<>(10);
                            Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                dealMaxSortRolesStatus(flowParamBo, rolesGroupBySetNo, curRoles);
                            }
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                            Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                            flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                        } else {
                            // Neither node is a cross node: the highest sort is taken over all the
                            // previous node's roles at once, and every role at that sort is
                            // reopened.
                            List<DynamicObject> curRoles = new ArrayList<>(10);
                            dealMaxSortRolesStatus(flowParamBo, roles, curRoles);
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                            Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                            flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                        }
                    }
                }
            }
        }
    }

    /**
     * @description 序数最大只改变角色状态
     * @params [flowParamBo, roles, curRoles]
     * @return void
     */
    private void dealMaxSortRolesStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> roles, List<DynamicObject> curRoles) {
        // Finds the highest turnoversort in roles, marks every role at that sort RUNNING, and adds
        // them both to ruRoleColl and to the caller's curRoles, which the caller uses as current
        // run roles and back-role ids. An empty roles list leaves both untouched. Example: sorts
        // [1,2,2] reopen the two sort-2 roles.
        DynamicObject maxSortRole = roles.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        if (!HRObjectUtils.isEmpty(maxSortRole)) {
            List<DynamicObject> needRollbackRole = roles.stream()
                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
            WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
            flowParamBo.getRuRoleColl().addAll(needRollbackRole);
            curRoles.addAll(needRollbackRole);
        }
    }
}
