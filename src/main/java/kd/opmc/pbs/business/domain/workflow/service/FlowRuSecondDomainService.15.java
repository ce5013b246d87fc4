/*
 * Rolls a batch of running workflow processes back by one step. The current node of each process
 * is marked returned, along with its roles and tasks, and the node at the previous index is
 * reopened as running with its tasks set to waiting. calibRollbackToLastNodeOrRole loads
 * processes, nodes, roles and tasks, groups them into maps held on the shared BatchFlowParamBo,
 * and then calls dealNodeRoleRollbackStatus4Calib for each process, which calls
 * dealPreNodeRollBackStatus4Calib. Changed entities only build up in the parameter object's
 * collections, so updateRollbackTasksStatus4Calib must run afterwards to save them.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);
    /**
     * Builds lookup maps from the rollback requests and fills the parameter object's collections
     * with the changed process, node, role, task and operation-record objects; nothing is saved
     * here.
     */
    private void calibRollbackToLastNodeOrRole(List<RollbackParamBo> calibRollbackTasks, BatchFlowParamBo flowParamBo) {
        // Null and zero ids are dropped and duplicates removed, so each process is loaded and
        // handled once even if several requests name it.
        List<Long> ruProcIds = calibRollbackTasks.stream().filter(bo -> null != bo.getRuProcId() && 0L != bo.getRuProcId()).map(RollbackParamBo::getRuProcId).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = calibRollbackTasks.stream().filter(bo -> null != bo.getRuNodeId() && 0L != bo.getRuNodeId()).map(RollbackParamBo::getRuNodeId).distinct().collect(Collectors.toList());

        DynamicObject[] ruProcs = new FlowRuProcEntityService().loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        List<DynamicObject> ruNodes = Arrays.stream(new FlowRuNodeEntityService().loadRuNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        // Groups every node of each process by its process id; the status pass later looks up
        // previous nodes in this map.
        Map<Long, List<DynamicObject>> keyProcValNodes = ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // Expects at most one current node per process, because toMap without a merge function
        // throws IllegalStateException on a duplicate key.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> preNodes = new ArrayList<>(10);

        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // Processes with no matching current node add no previous nodes here.
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // The previous node is any node whose index is exactly one lower, e.g. a current
                // index of 3 selects every node with index 2, which may be several or none.
                List<DynamicObject> preNodeList = nodes.stream().filter(node -> node.getInt("index") == (currentNode.getInt("index") - 1)).collect(Collectors.toList());
                preNodes.addAll(preNodeList);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);
        // Roles, and therefore tasks, are loaded only for current and previous nodes, so the role
        // and task maps cover just those nodes.
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] allRuRoles = new FlowRuRoleEntityService().loadRuRoleByNodeIds(allRuNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> ruTasks = Arrays.stream(new FlowRuTaskEntityService().loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        Map<Long, List<DynamicObject>> keyRoleValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // If no task was found for any of these roles, no status changes and no operation record
        // are produced; only the process list set above is kept.
        if (CollectionUtils.isNotEmpty(ruTasks)) {
            flowParamBo.setKeyProcValNode(keyProcValNodes);
            flowParamBo.setKeyNodeValRole(keyNodeValRoles);
            flowParamBo.setKeyRoleValTask(keyRoleValTasks);
            flowParamBo.setKeyNodeValTask(keyNodeValTasks);
            for (DynamicObject ruProc : ruProcs) {
                long ruProcId = ruProc.getLong("id");
                DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
                DynamicObject opRecord = new FlowRuOpEntityService().generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                // The rollback reason is taken from the task-and-reason map by process id, so a
                // process without an entry gets a null description.
                opRecord.set("description",flowParamBo.getTaskAndReason().get(ruProcId));
                flowParamBo.getOpRecordColl().add(opRecord);
                // 当前节点置为退回，前一节点重新置为运行中
                dealNodeRoleRollbackStatus4Calib(flowParamBo, currentNode, ruProc);
                flowParamBo.getRuProcColl().add(ruProc);
            }
        }
    }


    /**
     * Marks the current node returned, then its roles and their tasks. It queues all of them for
     * saving and then reopens the node one index earlier, if one exists.
     */
    private void dealNodeRoleRollbackStatus4Calib(BatchFlowParamBo flowParamBo, DynamicObject currentNode, DynamicObject ruProc) {
        long currentNodeId = currentNode.getLong("id");
        int currentNodeIndex = currentNode.getInt("index");
        WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
        List<DynamicObject> curNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        WorkflowUtils.updateRoleStatus(curNodeRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
        flowParamBo.getRuRoleColl().addAll(curNodeRoles);

        // Roles with no tasks in the map are still marked returned but add no tasks.
        for (DynamicObject preRole : curNodeRoles) {
            List<DynamicObject> curRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
            if (CollectionUtils.isNotEmpty(curRoleTasks)) {
                WorkflowUtils.updateTaskStatus(curRoleTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(curRoleTasks);
            }
        }
        flowParamBo.getRuNodeColl().add(currentNode);

        // Filters the full node list of the process again, not the preNodes list. A current node
        // with no lower index, e.g. the first node, leaves the process's current node unchanged.
        List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream().filter(node -> node.getInt("index") == (currentNodeIndex - 1)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(currentPreNodes)) {
            dealPreNodeRollBackStatus4Calib(flowParamBo, ruProc,currentPreNodes);
        }
    }

    /**
     * Reopens each previous node that has loaded roles: the node and its roles become running,
     * their tasks become waiting, and the process points to that node and its roles.
     */
    private void dealPreNodeRollBackStatus4Calib(BatchFlowParamBo flowParamBo, DynamicObject ruProc,List<DynamicObject> currentPreNodes) {
        for (DynamicObject preNode : currentPreNodes) {
            long preNodeId = preNode.getLong("id");
            List<DynamicObject> preNodeRoles = (List<DynamicObject>) flowParamBo.getKeyNodeValRole().get(preNodeId);
            // A previous node with no roles in the map is left as it is and not queued for saving.
            if (CollectionUtils.isNotEmpty(preNodeRoles)) {
                WorkflowUtils.updateStatus(preNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(preNode);

                WorkflowUtils.updateRoleStatus(preNodeRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(preNodeRoles);

                // Tasks are reset to waiting rather than running, so handlers must act on them
                // again.
                for (DynamicObject preRole : preNodeRoles) {
                    List<DynamicObject> preRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
                    if (CollectionUtils.isNotEmpty(preRoleTasks)) {
                        WorkflowUtils.updateTaskStatus(preRoleTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(preRoleTasks);
                    }
                }
                // When several nodes share the previous index, each overwrites the process's
                // current node, so the last one in the list ends up current.
                ruProc.set("currentnode", preNode);
                WorkflowUtils.setCurrentRunRole(ruProc, preNodeRoles);
            }
        }
    }


    /**
     * Saves the collected processes, nodes, roles, tasks and operation records in that order, and
     * skips empty collections. Returns null on success, or a localized error message when any save
     * throws.
     */
    private String updateRollbackTasksStatus4Calib(BatchFlowParamBo flowParamBo) {
        try {
            if (!flowParamBo.getRuProcColl().isEmpty()) {
                new FlowRuProcEntityService().save(flowParamBo.getRuProcColl());
            }
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                new FlowRuNodeEntityService().save(flowParamBo.getRuNodeColl());
            }
            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                new FlowRuRoleEntityService().save(flowParamBo.getRuRoleColl());
            }
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                new FlowRuTaskEntityService().save(flowParamBo.getRuTaskColl());
            }
            if (!flowParamBo.getOpRecordColl().isEmpty()) {
                new FlowRuOpEntityService().save(flowParamBo.getOpRecordColl());
            }
            return null;
        } catch (Exception exc) {
            // The full exception goes only to the log; callers receive just the generic retry
            // message.
            LOG.error("rollbackTasks-updateRollbackTasksStatus4Calib fail:", exc);
            return ResManager.loadKDString("退回数据更新失败，请稍后重试。", "FlowRuSecondDomainService_21", "opmc-pbs-business");
        }
    }
}
