/*
 * Rolls running evaluation workflows back to chosen tasks by loading each task's process, nodes,
 * roles and sibling tasks, then rewriting their statuses in memory. The chosen tasks and their
 * co-tasks go back to WAITING. Their node and the roles they hold run again, and later roles and
 * later nodes are marked RETURNED. For each process it also writes a rollback operation record.
 * Every changed entity is added to a collection on the shared BatchFlowParamBo. A smaller helper
 * applies the same running/returned split to one role list, and resetProcs wraps a plain id list
 * for a map-based overload.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * Holds no fields, so each call builds its own entity services and keeps its working state in
 * local maps plus the BatchFlowParamBo it is given.
 */
public class FlowRuSecondDomainService {

    /**
     * taskMap keys are the tasks to roll back to, and each value lists the indicator ids that
     * decide which later cross-node roles are returned. The whole tree is loaded up front and
     * indexed by parent id, and the per-process loop only reads those maps. Each process must hold
     * at most one target node.
     */
    private void evaluatorRollbackToSpecifiedTask(Map<Long, List<Long>> taskMap, BatchFlowParamBo flowParamBo) {
        //查询所有taskId
        Set<Long> taskIdset = taskMap.keySet();

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Entities that this method changes are these loaded instances, so the status updates
        // below act on the same objects that later go into flowParamBo.
        List<DynamicObject> targetTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByIds(new ArrayList<>(taskIdset))).collect(Collectors.toList());
        // Target tasks grouped by node, used later to collect the indicator ids chosen for the
        // current node of a cross-node process.
        Map<Long, List<DynamicObject>> keyNodeValTasks = targetTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        // The mapping is handed to flowParamBo before any status changes, so later steps see which
        // indicators each target task chose.
        flowParamBo.setTaskAndIndicatorMap(taskMap);

        // Process, node and role ids are de-duplicated, so several target tasks in one process or
        // one role are loaded only once.
        List<Long> ruProcIds = targetTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = targetTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        List<Long> currentRoleIds = targetTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

        //查询并处理node
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
        // All nodes of each process, used both to find the nodes after the current one and again
        // inside the per-process loop.
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException on a duplicate key, so target tasks spread
        // over two nodes of one process stop the rollback here.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> followNodes = new ArrayList<>(10);
        // Follow nodes are those whose index is greater than the current node's; with current
        // index 2 and nodes at indexes 1, 2, 3 and 4, the nodes at 3 and 4 qualify.
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            if (!HRObjectUtils.isEmpty(currentNode)) {
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
                followNodes.addAll(nextNodes);
            }
        }
        // Roles are loaded only for the current and following nodes, since earlier nodes are left
        // untouched by a rollback.
        newNodes.addAll(currentNodes);
        newNodes.addAll(followNodes);

        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] allRuRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(allRuNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        //查询并获取所有task、CoTask
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        // Tasks of every loaded role, including co-tasks, grouped by role so each returned role
        // can reset its own tasks.
        DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));


        //更新currentNodes and followNodes
        for (DynamicObject currentNode : currentNodes) {
            // A current node already RETURNED keeps that status; this later stops the process from
            // pointing its currentnode at it.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), currentNode.getString("nodestatus"))){
                WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            }
        }
        // All current nodes are collected, whether or not their status changed.
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        for (DynamicObject followNode : followNodes) {
            // Only follow nodes whose status actually changes are added to the node collection.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))){
                WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().add(followNode);
            }
        }

        //更新任务、CoTask状态
        WorkflowUtils.updateTaskStatus(targetTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        // Co-tasks are found through hosttask.id matching a target task id, and they are reopened
        // together with their host.
        flowParamBo.getRuTaskColl().addAll(targetTasks);
        List<DynamicObject> coTasks = Arrays.stream(ruTasks).filter(cotask -> taskIdset.contains(cotask.getLong("hosttask.id"))).collect(Collectors.toList());
        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(coTasks);


        // Per-process pass: write the op record, reset roles and tasks at and after the current
        // node, then set the process back to running.
        for (DynamicObject ruProc : ruProcs) {

            // 设置审核意见
            long procId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProc.getLong("id"));

            // The reason map is looked up by process id despite its name. An empty or missing
            // entry falls back to the value stored under the null key, which acts as a shared
            // default reason.
            String reason = HRStringUtils.isEmpty(flowParamBo.getTaskAndReason().get(procId)) ?
                    flowParamBo.getTaskAndReason().get(null) :
                    flowParamBo.getTaskAndReason().get(procId);
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            // The op record is added before the role check below, so a process whose current node
            // has no roles still gets a rollback record.
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", reason);
            flowParamBo.getOpRecordColl().add(opRecord);

            // Cross-node handling limits returns by role set and by indicator; the other branch
            // returns every later role on the node and every role on later nodes.
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            //更新当前role状态为running，followRole状态更新为returned
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> currentNodeRoles = keyNodeValRoles.get(curNodeId);
            // Skipping here also skips setting currentnode and procstatus, so this process is not
            // added to the process collection.
            if (CollectionUtils.isEmpty(currentNodeRoles)) {
                continue;
            }
            if (isCrossNode) {
                // Only roles that held a target task are used, sorted by turnoversort descending
                // and grouped by setno. Each group keeps that order.
                Map<String, List<DynamicObject>> ketSetNoValRoles =  currentNodeRoles.stream().filter(role -> currentRoleIds.contains(role.getLong("id")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                for (Map.Entry<String, List<DynamicObject>> entry : ketSetNoValRoles.entrySet()) {
                    String setNo = entry.getKey();
                    List<DynamicObject> currentRoleList = entry.getValue();
                    WorkflowUtils.updateRoleStatus(currentRoleList, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoleList);

                    // For each current role, later roles in the same set are returned. With
                    // current roles at sorts 3 and 1, the pass for sort 1 also returns the role at
                    // 3, so only the lowest sort in a set ends RUNNING.
                    for (DynamicObject currentRole : currentRoleList) {
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream()
                                .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                .filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            for (DynamicObject lastRole : currentLastRoles) {
                                long lastRoleId = lastRole.getLong("id");
                                WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().add(lastRole);


                                // A returned role's tasks are returned too; a role with no tasks
                                // just changes status.
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }


                }

                //查询index大于当前node的所有node，并将其role、task重置为returned
                List<DynamicObject> nodes = keyProcValNodes.get(procId);
                // Later nodes are split by their own iscrossnode flag, because cross nodes are
                // only returned where indicators overlap.
                if (CollectionUtils.isNotEmpty(nodes)) {
                    Map<Boolean, List<DynamicObject>> keyCrossValNodes = nodes.stream()
                            .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                            .collect(Collectors.groupingBy(node -> node.getBoolean("iscrossnode")));

                    //通过任务id拿出指标id
                    List<DynamicObject> needGetIndicatorTasks = keyNodeValTasks.get(curNodeId);
                    // Union of the indicators chosen by all target tasks on this node.
                    Set<Long> taskIndicatorIds = new HashSet<>(16);
                    for (DynamicObject needGetIndicatorTask : needGetIndicatorTasks) {
                        // Each target task id must map to a non-null list, because addAll throws
                        // on null; an empty list is allowed.
                        List<Long> indicatorIds = taskMap.get(needGetIndicatorTask.getLong("id"));
                        taskIndicatorIds.addAll(indicatorIds);
                    }
                    // An empty union means no indicator was chosen, so the ids come from
                    // getRollbackTaskIndicatorIds for the current node instead.
                    if (CollectionUtils.isEmpty(taskIndicatorIds)) {
                        // 未指定指标时按当前节点获取退回指标
                        taskIndicatorIds = this.getRollbackTaskIndicatorIds(needGetIndicatorTasks, curNodeId);
                    }
                    // Each entry holds later nodes sharing one iscrossnode value; in both cases,
                    // roles without tasks are left unchanged here.
                    for (Map.Entry<Boolean, List<DynamicObject>> entry : keyCrossValNodes.entrySet()) {
                        Boolean isfollowCrossNode = entry.getKey();
                        List<DynamicObject> lastNodes = entry.getValue();
                        if (CollectionUtils.isEmpty(lastNodes)) {
                            continue;
                        }
                        for (DynamicObject lastNode : lastNodes) {
                            long lastNodeId = lastNode.getLong("id");
                            List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                            if (CollectionUtils.isNotEmpty(lastRoles)) {
                                for (DynamicObject lastRole : lastRoles) {
                                    boolean needUpdateStatus = false;
                                    long lastRoleId = lastRole.getLong("id");
                                    List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                    if (CollectionUtils.isNotEmpty(lastTasks)) {
                                        // For a later cross node, a role is returned only if any
                                        // of its tasks has an entryentity row whose indicatorid is
                                        // in the chosen set.
                                        if (Boolean.TRUE.equals(isfollowCrossNode)) {
                                            for (DynamicObject task : lastTasks) {
                                                DynamicObjectCollection indicatorColl =
                                                        task.getDynamicObjectCollection("entryentity");
                                                // 指标id
                                                Set<Long> indicIds = indicatorColl.stream().map(
                                                        dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                                // The break only leaves this task's indicator loop,
                                                // but once the flag is true it stays true for the
                                                // role.
                                                for (Long indicId : indicIds) {
                                                    if (taskIndicatorIds.contains(indicId)) {
                                                        needUpdateStatus = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // All tasks of a matching role are returned, not just
                                            // the task that matched. With chosen {101}, tasks
                                            // holding {100} and {101, 102} both become RETURNED.
                                            if (needUpdateStatus) {
                                                WorkflowUtils.updateStatus(lastRole, "rolestatus",
                                                        FlowRuRoleStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuRoleColl().add(lastRole);
                                                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuTaskColl().addAll(lastTasks);
                                            }
                                        } else {
                                            // A later non-cross node is always returned, with no
                                            // indicator check.
                                            WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                            flowParamBo.getRuRoleColl().add(lastRole);
                                            WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                            flowParamBo.getRuTaskColl().addAll(lastTasks);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-cross current node: roles holding a target task run again, and roles of this
                // node with a higher turnoversort are returned regardless of setno.
                List<DynamicObject> currentRoles = currentNodeRoles.stream().filter(
                        role -> currentRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(currentRoles)) {
                    WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoles);

                    for (DynamicObject currentRole : currentRoles) {
                        // The filter does not leave out the other current roles, so a current role
                        // with a higher sort than another current role ends RETURNED.
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream().filter(
                                role -> (role.getInt("turnoversort") > currentRole.getInt("turnoversort"))).collect(
                                Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            WorkflowUtils.updateRoleStatus(currentLastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(currentLastRoles);

                            for (DynamicObject lastRole : currentLastRoles) {
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }


                        }
                    }
                }
                // Every role on every later node is returned, including roles with no tasks,
                // unlike the cross-node branch.
                List<DynamicObject> lastNodes = keyProcValNodes.get(procId).stream()
                        .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(lastNodes)) {
                    for (DynamicObject lastNode : lastNodes) {
                        List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNode.getLong("id"));
                        if (CollectionUtils.isNotEmpty(lastRoles)) {
                            WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(lastRoles);
                            for (DynamicObject lastRole : lastRoles) {
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }
                }
            }

            // Reads the status after the earlier update, so it is RUNNING unless the node was
            // already RETURNED.
            String nodeStatus = currentNode.getString("nodestatus");
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                ruProc.set("currentnode", currentNode);
                if (CollectionUtils.isNotEmpty(currentNodeRoles)) {
                    // Run roles are chosen after all role updates above, so returned roles are
                    // excluded and only PENDING or RUNNING roles of the current node are set on
                    // the process.
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream().filter(
                                    role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus")) ||
                                            HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus")))
                            .collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                }

            }
            // The process is set to RUNNING and collected even when its current node stayed
            // RETURNED and currentnode was left unchanged.
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
        }
    }

    /**
     * 处理角色及人员状态
     */
    private void dealRoleAndTaskStatus(BatchFlowParamBo flowParamBo, DynamicObject ruRole,
                                       Map<Long, List<DynamicObject>> keyRoleValTasks, List<DynamicObject> roles) {
        // Every role in the list except the one whose id equals ruRole's id is returned; the
        // matching role becomes RUNNING and its tasks keep their status.
        for (DynamicObject role : roles) {
            long roleId = role.getLong("id");
            if (roleId == ruRole.getLong("id")) {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().add(role);
            } else {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().add(role);

                // Only returned roles have their tasks looked up in keyRoleValTasks; a role
                // missing from the map just changes its own status.
                List<DynamicObject> lastTasks = keyRoleValTasks.get(roleId);
                if (CollectionUtils.isNotEmpty(lastTasks)) {
                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                }
            }
        }
    }

    /**
     * 按评估对象id重置流程
     */
    public FlowValidateResultBo resetProcs(List<Long> actEvalObjIds, String workflowType) {
        Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
        // All ids are put under key true and passed to the map-based resetProcs overload.
        actEvalObjIdMap.put(true, actEvalObjIds);
        return resetProcs(actEvalObjIdMap, workflowType);
    }

}
