/*
 * Rolls back running workflow instances, which are held as proc, node, role and task records. One
 * path returns a proc to a chosen node definition. The other moves evaluator tasks back to the
 * previous node or role. Both load records through the entity services and change their status in
 * memory with WorkflowUtils, collecting every changed record in a BatchFlowParamBo. Both then
 * share one tail: find pending tasks, persist the task statuses, and only on success send the
 * merged and pending messages. A non-empty error string from the update step ends the call early
 * with code "-1".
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

@SuppressWarnings("unchecked")
public class FlowRuSecondDomainService {

    /**
     * Reads the node definition, activity, evaluated-object ids, workflow type and reason from the
     * map, so a value of another type fails the cast. Nodes of every loaded proc that match
     * nodeDefId go back to RUNNING. Nodes with a higher index go to RETURNED, along with their
     * roles and tasks. If no node matches, statuses are left as they are, but the pending-task
     * lookup, the update and the messages still run on the empty batch.
     */
    public FlowValidateResultBo rollbackToSpecifiedRole(Map<String, Object> rollbackMap) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Long nodeDefId = (Long) rollbackMap.get("nodeDefId");
        Long activityId = (Long) rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>) rollbackMap.get("actevalobj");
        String workflowType = (String) rollbackMap.get("workflowType");
        String reason = (String) rollbackMap.get("reason");
        flowParamBo.setReason(reason);
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByActEvalObjIds(activityId, actevalobjIds, workflowType);
        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
        // Matching is by node definition across all loaded procs, so this can hold one current
        // node per proc; these nodes are grouped by proc further down.
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(currentNodes)) {
            List<DynamicObject> newNodes = new ArrayList<>(10);
            DynamicObject currentNode = currentNodes.get(0);
            // The index comes from the first match only, so every proc is assumed to keep this
            // node definition at the same position. For example, with index 2, the nodes at index
            // 3 and 4 become the later nodes.
            int nodeIndex = currentNode.getInt("index");
            // Later nodes are selected from the nodes of all procs by index alone, not per proc.
            List<DynamicObject> lastNodes = Arrays.stream(ruNodes).filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());
            newNodes.addAll(currentNodes);
            newNodes.addAll(lastNodes);
            // Lets each proc find its own current nodes inside the loop below.
            Map<Long, List<DynamicObject>> keyProcValCurnodes = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
            List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] ruRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
            List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds);
            Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

            // Every loaded proc is set RUNNING again, whatever its earlier status was.
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));

            WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
            flowParamBo.getRuNodeColl().addAll(currentNodes);

            WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().addAll(lastNodes);

            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            // Each proc gets one ROLLBACK operation record that carries the shared reason.
            for (DynamicObject ruProc : ruProcs) {
                DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", reason);
                flowParamBo.getOpRecordColl().add(opRecord);

                long procId = ruProc.getLong("id");
                List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                // If a proc has several current nodes, each one is written to currentnode in turn,
                // and the last one stays.
                for (DynamicObject curNode : curNodes) {
                    ruProc.set("currentnode",curNode);
                    long curNodeId = curNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                    List<DynamicObject> curRoles = new ArrayList<>(10);
                    boolean isCrossNode = curNode.getBoolean("iscrossnode");
                    // For a cross node, roles are split by setno and each set is handled on its
                    // own, so every set can get its own active roles back.
                    if (isCrossNode) {
                        Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            // Expected to add the roles that become active to curRoles; the task
                            // loops below depend on that list being filled.
                            dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                        }
                    } else {
                        dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                    }
                    // Tasks of the reactivated roles become WAITING.
                    for (DynamicObject curRole : curRoles) {
                        long curRoleId = curRole.getLong("id");
                        List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                        WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(curTasks);
                    }
                    // This removeAll changes the list held in keyNodeValRoles, so the remaining
                    // roles are the ones not reactivated; their tasks become RETURNED while their
                    // role status is left unchanged here.
                    roles.removeAll(curRoles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
                // Roles and tasks of every later node are marked RETURNED and added to the batch.
                for (DynamicObject lastNode : lastNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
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
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Pending tasks are looked up before the task statuses are persisted.
        findPendingTasks(flowParamBo);
        // A non-empty string means the update failed; the early return means no message is sent
        // for a rollback that was not stored.
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Messages go out only after a successful update, with merged messages first and pending
        // messages second.
        sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // The code is "-1" only if resultMap has entries, and this method adds none to it.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Requests are grouped by rollback type, and only type "2" (evaluator) requests are processed.
     * A batch without them still runs the shared tail on an empty BatchFlowParamBo and returns
     * "1". If no task id can be found, a localized error result is returned before anything is
     * loaded.
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Map<String, List<RollbackParamBo>> boByType = rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = getTaskIds(evaluatorRollbackTasks);
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"), "FlowRuSecondDomainService_7");
            }
            // Reasons are keyed by proc id, so each proc's operation record can carry its own
            // description.
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            evaluatorRollbackToLastNodeOrRole(evaluatorRollbackTasks, evaluatorFlowParamBo);
            if (CollectionUtils.isNotEmpty(keyProcValReason.values())) {
                // The batch-level reason is the first value the map yields, and the fallback from
                // WorkflowUtils.getReason("") is used only if there is none.
                String reason = keyProcValReason.values().stream().findFirst().orElseGet(() -> WorkflowUtils.getReason(""));
                flowParamBo.setReason(reason);
            }
            // The evaluator results are merged into the outer batch, which is then marked with
            // rollback type "1" and keeps the already-returned tasks grouped by proc.
            integrateBos(flowParamBo, evaluatorFlowParamBo);
            flowParamBo.setRollbackType("1");
            flowParamBo.setKeyProcValTask(evaluatorFlowParamBo.getKeyProcValTask());
        }

        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // Indicator edit status is updated last, after the messages are sent.
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);

        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Collects each request's own task id, skipping null and 0, plus all of its merge task ids.
     * Duplicates are kept. For example, a request with task 5 and merge ids [6, 7] gives [5, 6,
     * 7].
     */
    private List<Long> getTaskIds(List<RollbackParamBo> evaluatorRollbackTasks) {
        List<Long> taskIds = evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuTaskId() && 0 != bo.getRuTaskId()).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        taskIds.addAll(evaluatorRollbackTasks.stream().filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds()))
                .flatMap(bo -> bo.getMergeTaskIds().stream()).collect(Collectors.toList()));
        return taskIds;
    }

    /**
     * For each proc, takes the node named by the request and the node just before it. It loads the
     * roles and tasks for the range from that previous node onward, splits off the tasks that are
     * already returned, and stores the lookup maps in flowParamBo. Each proc then gets an op
     * record, is set RUNNING, and is passed to the merge-task or normal-task handler.
     */
    private void evaluatorRollbackToLastNodeOrRole(List<RollbackParamBo> evaluatorRollbackTasks, BatchFlowParamBo flowParamBo) {
        List<Long> ruProcIds = evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuProcId() && 0 != bo.getRuProcId()).map(RollbackParamBo::getRuProcId).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuNodeId() && 0 != bo.getRuNodeId()).map(RollbackParamBo::getRuNodeId).distinct().collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        List<DynamicObject> ruNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValNodes = ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // toMap throws IllegalStateException if two requested nodes belong to the same proc, so
        // each proc must name exactly one current node.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        List<DynamicObject> newNodes = new ArrayList<>(10);

        List<DynamicObject> preNodes = new ArrayList<>(10);
        List<DynamicObject> preNodeToLastActiveNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // Procs whose requested node was not found add no nodes to the range.
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // The previous node is the one with index one lower: for a current index of 3, it
                // is the node at index 2. The range then covers index 2 and every node after it.
                List<DynamicObject> preNodeList = nodes.stream().filter(node -> node.getInt("index") == currentNode.getInt("index") - 1).collect(Collectors.toList());
                preNodes.addAll(preNodeList);
                List<DynamicObject> preNodeToLastActiveNodeList = nodes.stream().filter(node -> node.getInt("index") >= currentNode.getInt("index") - 1).collect(Collectors.toList());
                preNodeToLastActiveNodes.addAll(preNodeToLastActiveNodeList);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);
        List<Long> preNodeToLastActiveNodeIds = preNodeToLastActiveNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Roles are loaded for the whole range, but the map below keeps only roles of current and
        // previous nodes, so later nodes add only their tasks.
        DynamicObject[] allRuRoles = flowRuRoleEntityService.queryRuRolesByNodeIds(preNodeToLastActiveNodeIds);
        //已退回的角色不处理
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles)
                .filter(role -> allRuNodeIds.contains(role.getLong("flowrunode.id")))
                .filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
                .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // Task ids come from all loaded roles, including returned ones; the task query also
        // includes skipped tasks.
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<DynamicObject> ruTasks = Arrays.stream(flowRuTaskEntityService.loadTasksContainSkipsByRoleIds(ruRoleIds)).collect(Collectors.toList());
        //已退回的任务按流程分组，其余任务继续处理
        List<DynamicObject> rollbackedTasks = ruTasks.stream().filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValTasks = rollbackedTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowruproc.id")));
        flowParamBo.setKeyProcValTask(keyProcValTasks);
        // From here on, only tasks that have not been returned are used for the node and role
        // maps.
        ruTasks.removeAll(rollbackedTasks);
        Map<Long, List<DynamicObject>> keyNodeValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        Map<Long, List<DynamicObject>> keyRoleValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // If every task is already returned, nothing is changed for any proc: no op record is made
        // and the lookup maps are not stored.
        if (CollectionUtils.isNotEmpty(ruTasks)) {
            flowParamBo.setKeyProcValNode(keyProcValNodes);
            flowParamBo.setKeyNodeValRole(keyNodeValRoles);
            flowParamBo.setKeyRoleValTask(keyRoleValTasks);
            flowParamBo.setKeyNodeValTask(keyNodeValTasks);
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            for (DynamicObject ruProc : ruProcs) {
                long ruProcId = ruProc.getLong("id");
                DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
                String nodeStatus = currentNode.getString("nodestatus");
                DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", flowParamBo.getTaskAndReason().get(ruProcId));
                flowParamBo.getOpRecordColl().add(opRecord);
                // A returned node is not made current again, so currentnode keeps its earlier
                // value in that case.
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    ruProc.set("currentnode", currentNode);
                }
                // The proc is switched to RUNNING only when it is not already RUNNING, which
                // avoids rewriting an unchanged status.
                if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                    WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                }
                long currentNodeId = currentNode.getLong("id");
                // Each proc uses only the requests aimed at its own current node.
                List<RollbackParamBo> paramBos = evaluatorRollbackTasks.stream().filter(bo -> bo.getRuNodeId() == currentNodeId).collect(Collectors.toList());
                // Grouping on getMergeTask splits merge requests from normal ones. When both kinds
                // exist, the merge path is taken and the normal requests are not used.
                Map<Boolean, List<RollbackParamBo>> groupTasks = paramBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getMergeTask));
                List<RollbackParamBo> mergeTasksBos = groupTasks.get(Boolean.TRUE);
                List<RollbackParamBo> normalTasksBos = groupTasks.get(Boolean.FALSE);
                if (CollectionUtils.isNotEmpty(mergeTasksBos)) {
                    dealMergeTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, mergeTasksBos);
                } else if (CollectionUtils.isNotEmpty(normalTasksBos)) {
                    dealNormalTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, normalTasksBos);
                }
                // currentnode is read again because the handlers above may have moved it to
                // another node.
                DynamicObject realCurrentNode = ruProc.getDynamicObject("currentnode");
                if (!HRObjectUtils.isEmpty(realCurrentNode) && !HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), realCurrentNode.getString("nodestatus"))) {
                    List<DynamicObject> realCurrentNodeRoles = keyNodeValRoles.get(realCurrentNode.getLong("id"));
                    if (CollectionUtils.isNotEmpty(realCurrentNodeRoles)) {
                        // Only PENDING or RUNNING roles of the live current node are recorded as
                        // the proc's current running roles.
                        List<DynamicObject> setCurrentRoleEntry = realCurrentNodeRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus"))
                                || HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus"))).collect(Collectors.toList());
                        WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    }
                }
                // The proc is added to the batch only after all of its fields are set.
                flowParamBo.getRuProcColl().add(ruProc);
            }
        }
    }

}
