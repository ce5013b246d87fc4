/*
 * Rolls running workflow instances back in batch, along two paths. One returns work to earlier
 * processed tasks and their nodes. The other steps a node back to its previous approval round, or
 * steps an instance back to the preceding node. Both paths read and write one shared
 * BatchFlowParamBo: they change statuses on the loaded objects in memory, append the changed
 * instances, nodes, roles, tasks and operation records to its collections, and put tasks that
 * cannot be rolled back into its validation collections. rollbackToLastNodeOrRole sorts the
 * submitted tasks and hands finished roles with processed tasks to rollbackToTargetTask. Node
 * order comes from the "index" field, and round order inside a node comes from "turnoversort".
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
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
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
 * Holds no fields, and each method builds its own entity services, so all state between calls
 * travels through the BatchFlowParamBo argument.
 */
public class FlowRuSecondDomainService {

    /**
     * 回滚到目标任务
     */
    private void rollbackToTargetTask(BatchFlowParamBo flowParamBo ,List<DynamicObject> targetTasks,List<Long> ruProcIds,List<Long> targetNodeIds){
        // Every id in ruProcIds is looked up here in the loop below, and the new current node and
        // status are written onto these same instance objects.
        Map<Long, DynamicObject> keyIdValProc = flowParamBo.getKeyIdValProc();
        List<DynamicObject> ruProcs = new ArrayList<>(keyIdValProc.values());
        // Instances without a current node add nothing here, so their grouped list below holds
        // only target nodes.
        List<Long> currentNodeIds = ruProcs.stream().filter(x->ruProcIds.contains(x.getLong("id")))
                .filter(x -> !HRObjectUtils.isEmpty(x.getDynamicObject("currentnode")))
                .map(y -> y.getDynamicObject("currentnode").getLong("id")).collect(Collectors.toList());
        // 流程实例的所有节点数据
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // The grouping below treats this result as each instance's full node list when it picks
        // the nodes lying between the target and the current node.
        List<DynamicObject> allNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIdsAndIndexs(ruProcIds, new ArrayList<>())).collect(Collectors.toList());
        // 当前实例的当前+目标节点数据 Map
        Map<Long, List<DynamicObject>> keyProcValCurrentAndTargetNode = allNodes.stream().filter(x -> currentNodeIds.contains(x.getLong("id"))||targetNodeIds.contains(x.getLong("id"))).sorted(Comparator.comparing(x -> x.getInt("index"))).
                collect(Collectors.groupingBy(y -> y.getDynamicObject("flowruproc").getLong("id")));
        // 当前实例包含的所有节点数据 Map
        Map<Long, List<DynamicObject>> keyProcValNode = allNodes.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject("flowruproc").getLong("id")));
        // Node ids whose roles are loaded after the loop. It can hold repeats, because each normal
        // rollback copies the ids of the whole ruNodeColl.
        List<Long> needToRollBackNodeIds = new ArrayList<>();
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        for (Long ruProcId : ruProcIds) {
            DynamicObject ruProc = keyIdValProc.get(ruProcId);
            List<DynamicObject> ruNodes = keyProcValNode.get(ruProcId);
            // Each list is sorted by ascending index, so in a normal rollback the target node
            // comes first and the current node comes second.
            List<DynamicObject> currentAndTargetNode = keyProcValCurrentAndTargetNode.get(ruProcId);
            // 普通回滚
            if (currentAndTargetNode.size() > 1) {
                // The target is the node with the lower index, so the instance's current node
                // moves back to it and the target is set running again.
                DynamicObject targetNode = currentAndTargetNode.get(0);
                DynamicObject currentNode = currentAndTargetNode.get(1);
                // 设置流程实例当前节点
                ruProc.set("currentnode", targetNode.getLong("id"));
                // 设置目标节点为 运行
                WorkflowUtils.updateStatus(targetNode,"nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(targetNode);
                // 将目标节点 - 当前节点之间的节点 设置为退回状态
                List<DynamicObject> exceptTargetNodes = ruNodes.stream().filter(x -> x.getInt("index") > targetNode.getInt("index") && x.getInt("index") <= currentNode.getInt("index")).collect(Collectors.toList());
                // Example: target index 2 and current index 5 give nodes 3, 4 and 5 set to
                // RETURNED, while node 2 stays RUNNING.
                WorkflowUtils.updateNodeStatus(exceptTargetNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().addAll(exceptTargetNodes);
                // Ids come from the whole ruNodeColl, which may already hold nodes added for
                // earlier instances or by the caller, not only this instance's nodes.
                List<Long> ruNodeIds = flowParamBo.getRuNodeColl().stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                needToRollBackNodeIds.addAll(ruNodeIds);
            } else if (currentAndTargetNode.size() == 1) {
                // A single entry means the current node is the target itself, or the instance has
                // no current node, so that one node is only set running again.
                DynamicObject node = currentAndTargetNode.get(0);
                WorkflowUtils.updateStatus(node,"nodestatus",FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(node);
                needToRollBackNodeIds.add(node.getLong("id"));
            }
            // Every listed instance is set running and gets a ROLLBACK operation record carrying
            // the batch reason, whichever branch ran above.
            WorkflowUtils.updateStatus(ruProc,"procstatus",FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype",FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description",flowParamBo.getReason());
            flowParamBo.getOpRecordColl().add(opRecord);
        }
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Roles of every node touched above. The loop below removes the roles to keep, and
        // whatever is left is marked returned.
        List<DynamicObject> ruRoles = Arrays.stream(flowRuRoleEntityService.loadRuRoleByNodeIds(needToRollBackNodeIds)).collect(Collectors.toList());
        // 所有节点 - 所有角色
        Map<Long, List<DynamicObject>> keyNodeValRole = ruRoles.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject("flowrunode").getLong("id")));
        // The target roles are the roles that own the target tasks, so every target task must
        // reference a flowrurole.
        List<Long> targetRoleIds = targetTasks.stream().map(x -> x.getDynamicObject("flowrurole").getLong("id")).collect(Collectors.toList());
        // 所有节点 - 目标角色
        Map<Long, List<DynamicObject>> keyNodeValTargetRole = ruRoles.stream().filter(x -> targetRoleIds.contains(x.getLong("id")))
                .collect(Collectors.groupingBy(y -> y.getDynamicObject("flowrunode").getLong("id")));
        for(Long targetNodeId:targetNodeIds) {
            List<DynamicObject> targetNodeAllRoles = keyNodeValRole.get(targetNodeId);
            // targetRole is read with get(0) below, so each target node is expected to hold at
            // least one target role.
            List<DynamicObject> targetRole = keyNodeValTargetRole.get(targetNodeId);
            for (DynamicObject role : targetRole){
                // Target roles that are already running or pending keep their status, and any
                // other status is switched to running.
                if(!HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RUNNING.getCode())
                        && !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())){
                    WorkflowUtils.updateStatus(role,"rolestatus",FlowRuRoleStatusEnum.RUNNING.getCode());
                }
            }
            flowParamBo.getRuRoleColl().addAll(targetRole);
            // 目标角色所在流程实例
            List<DynamicObject> ruProcList = flowParamBo.getRuProcColl().stream()
                    .filter(x -> x.getLong("id") == targetRole.get(0).getDynamicObject("flowruproc").getLong("id")).collect(Collectors.toList());
            // The current running role is set only on an instance already collected in ruProcColl,
            // matched by the instance of the first target role.
            if(CollectionUtils.isNotEmpty(ruProcList))
                WorkflowUtils.setCurrentRunRole(ruProcList.get(0),targetRole);
            //排除轮次不大于目标角色的角色
            List<DynamicObject> noNeedToDealRoles = targetNodeAllRoles.stream().filter(x -> x.getInt("turnoversort") <= targetRole.get(0).getInt("turnoversort")).collect(Collectors.toList());
            // This drops the target node's roles whose round is not above the first target role's
            // round, which also drops the target roles themselves. Example: target round 2 on a
            // node with rounds 1, 2 and 3 leaves only round 3 to be returned.
            ruRoles.removeAll(noNeedToDealRoles);
        }
        // What remains is the roles on nodes after the target plus the later-round roles of the
        // target node, and all of them become RETURNED.
        WorkflowUtils.updateRoleStatus(ruRoles,FlowRuRoleStatusEnum.RETURNED.getCode());
        flowParamBo.getRuRoleColl().addAll(ruRoles);
        List<Long> ruRoleIds = ruRoles.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Tasks of the returned roles are loaded by role id before any task status is changed
        // below.
        List<DynamicObject> needRollbackTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        // Target tasks reopen as waiting, together with the co-tasks loaded by the target task
        // ids.
        WorkflowUtils.updateTaskStatus(targetTasks,FlowRuTaskStatusEnum.WAITING.getCode());
        List<DynamicObject> coTasks = Arrays.stream(flowRuTaskEntityService.loadCoTasksByIds(targetTasks.stream().map(x->x.getLong("id")).collect(Collectors.toList()))).collect(Collectors.toList());
        WorkflowUtils.updateTaskStatus(coTasks,FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(targetTasks);
        flowParamBo.getRuTaskColl().addAll(coTasks);
        // Tasks under the returned roles are marked returned last, after the target and co-task
        // statuses are set.
        WorkflowUtils.updateTaskStatus(needRollbackTasks,FlowRuTaskStatusEnum.RETURNED.getCode());
        flowParamBo.getRuTaskColl().addAll(needRollbackTasks);
    }

    /**
     * 退回到上个节点或者退回到上个角色
     */
    private void rollbackToLastNodeOrRole(BatchFlowParamBo flowParamBo,List<DynamicObject> canRollbackTasks,List<Long> ruProcIds,List<Long> ruNodeIds) {
        // 流程实例当前节点数据
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // These are the instances' current nodes. The list is later extended with predecessor
        // nodes and stored on flowParamBo.
        List<DynamicObject> currentNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
        List<Integer> nodeIndexs = currentNodes.stream().map(x -> x.getInt("index")).distinct().collect(Collectors.toList());
        // The predecessor index is index minus one, kept only when it is above zero. Example:
        // current indexes 3 and 1 give preIndexs [2], so a node at index 1 gets no predecessor.
        List<Integer> preIndexs = nodeIndexs.stream().map(x -> x - 1).filter(x -> x > 0).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(preIndexs)) {
            // Indexes are pooled across all instances, so each instance in ruProcIds can receive
            // nodes at any of these indexes.
            List<DynamicObject> preRuNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
            currentNodes.addAll(preRuNodes);
        }
        // 流程实例当前节点 和 上次一节点数据
        Map<Long, List<DynamicObject>> keyProcValNode = currentNodes.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject("flowruproc").getLong("id")));
        List<Long> allRuNodeIds = currentNodes.stream().map(x -> x.getLong("id")).distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Roles of both the current and the predecessor nodes are loaded, then grouped by node for
        // the per-node handling below.
        List<DynamicObject> ruRoles = Arrays.stream(flowRuRoleEntityService.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValRole = ruRoles.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject("flowrunode").getLong("id")));
        // 可以回滚的任务 / 可以回滚的角色
        List<Long> ruRoleIds = canRollbackTasks.stream().map(x -> x.getDynamicObject("flowrurole").getLong("id")).distinct()
                .collect(Collectors.toList());
        // Only roles found on the loaded nodes count, so a task whose role sits on another node
        // drops out of both paths here.
        List<DynamicObject> wantToRollbackRoles = ruRoles.stream().filter(x -> ruRoleIds.contains(x.getLong("id"))).collect(Collectors.toList());
        List<DynamicObject> runningRoles = wantToRollbackRoles.stream().filter(x -> HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), x.getString("rolestatus"))).collect(Collectors.toList());
        List<Long> runningRoleIds = runningRoles.stream().map(x -> x.getLong("id")).distinct().collect(Collectors.toList());
        // 找到正在处理的任务 / 未处理任务
        List<Long> rollbackToLastRoleIds = canRollbackTasks.stream().filter(x -> HRStringUtils.equals(x.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode()) || HRStringUtils.equals(x.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .filter(x -> runningRoleIds.contains(x.getDynamicObject("flowrurole").getLong("id")))
                .map(y -> y.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        // Running roles that still have a processing or waiting task among the submitted ones.
        // These roles step back a round or a node.
        List<DynamicObject> rollbackToLastRole = runningRoles.stream().filter(x -> rollbackToLastRoleIds.contains(x.getLong("id"))).collect(Collectors.toList());
        // What remains are roles that are not running or have no open task, and these take the
        // rollback-to-processed-task path.
        wantToRollbackRoles.removeAll(rollbackToLastRole);
        //  退回任务中有处理完成的任务，退回处理完成的任务
        if (!wantToRollbackRoles.isEmpty()) {
            List<Long> targetRoleIds = wantToRollbackRoles.stream().map(x -> x.getLong("id")).distinct().collect(Collectors.toList());
            List<Long> targetRoleNodeIds = wantToRollbackRoles.stream().map(x -> x.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
            List<DynamicObject> rollbackToTargetTasks = canRollbackTasks.stream().filter(x -> targetRoleIds.contains(x.getDynamicObject("flowrurole").getLong("id"))).collect(Collectors.toList());
            // canRollbackTasks and ruNodeIds belong to the caller and are changed in place, which
            // keeps these tasks and nodes out of the step-back path below.
            canRollbackTasks.removeAll(rollbackToTargetTasks);
            ruNodeIds.removeAll(targetRoleNodeIds);
            // Only processed tasks can be returned to. The other tasks of these roles are recorded
            // in validateTargetTaskColl as not rollbackable.
            List<DynamicObject> backToTargetTasks = rollbackToTargetTasks.stream().filter(x -> HRStringUtils.equals(x.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
            // 不可退回的任务
            rollbackToTargetTasks.removeAll(backToTargetTasks);
            flowParamBo.getValidateTargetTaskColl().addAll(rollbackToTargetTasks);
            if (!backToTargetTasks.isEmpty()) {
                List<Long> targetProcIds = backToTargetTasks.stream().map(x -> x.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
                List<Long> targetNodeIds = backToTargetTasks.stream().map(x -> x.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
                // Each processed task's own node becomes a target, so its instance's current node
                // moves back to that node.
                rollbackToTargetTask(flowParamBo, backToTargetTasks, targetProcIds, targetNodeIds);
            }
        }
        // Of the tasks left, processing and waiting ones step back. Every other task goes to
        // validateLastRoleTaskColl.
        List<DynamicObject> rollbackToLastRoleTasks = canRollbackTasks.stream().filter(x -> HRStringUtils.equals(x.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode()) || HRStringUtils.equals(x.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).collect(Collectors.toList());
        canRollbackTasks.removeAll(rollbackToLastRoleTasks);
        // 设置不可回退任务
        flowParamBo.getValidateLastRoleTaskColl().addAll(canRollbackTasks);
        if (CollectionUtils.isNotEmpty(rollbackToLastRoleTasks)) {
            // A role that also has a task neither processing nor waiting is kept out of the
            // returned roles, even if it has an open task too.
            Set<Long> notProcessingTaskRoleIds = canRollbackTasks.stream().map(x -> x.getDynamicObject("flowrurole").getLong("id")).collect(Collectors.toSet());
            rollbackToLastRole = rollbackToLastRole.stream().filter(x -> !notProcessingTaskRoleIds.contains(x.getLong("id"))).collect(Collectors.toList());
            // These returned roles are now in ruRoleColl, which is why the same-round searches
            // below skip them.
            WorkflowUtils.updateRoleStatus(rollbackToLastRole,FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.getRuRoleColl().addAll(rollbackToLastRole);
            // 轮次分组 true 表示轮次为 1 的角色
            Map<Boolean, List<DynamicObject>> sortRoles = rollbackToLastRole.stream().collect(Collectors.partitioningBy(x -> x.getInt("turnoversort") == 1));
            // toMap requires one entry per role id, and the loop reads each returned role's round
            // from it.
            Map<Long, Integer> keyRoleValSort = rollbackToLastRole.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getInt("turnoversort")));
            // Round-1 roles have no earlier round on their node, so their nodes go back to the
            // previous node, and later-round roles step back inside their node.
            List<Long> needBackPreNodeIds = sortRoles.get(true).stream().map(x -> x.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
            List<Long> currentNodeRoleIds = sortRoles.get(false).stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            // 节点 - 待退回任务
            Map<Long, List<DynamicObject>> keyNodeValTask = rollbackToLastRoleTasks.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject("flowrunode").getLong("id")));
            // The merged node list and the groupings are stored on flowParamBo, and the loop below
            // reads the nodes back through getCurrentNodes().
            flowParamBo.setCurrentNodes(currentNodes);
            flowParamBo.setKeyProcValNode(keyProcValNode);
            flowParamBo.setKeyNodeValRole(keyNodeValRole);
            flowParamBo.setKeyNodeValTask(keyNodeValTask);
            // 退回到当前节点内上一轮次角色的节点
            ruNodeIds.removeAll(needBackPreNodeIds);
            // Nodes of round-1 roles were just removed from ruNodeIds, so this loop only steps
            // back inside a node. A node with both kinds of role is handled only by dealPreNode.
            for (Long nodeId : ruNodeIds) {
                Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream().filter(x -> x.getLong("id") == nodeId).findFirst();
                if (nodeOptional.isPresent()) {
                    // The indicator ids are computed for this node alone from the tasks being
                    // stepped back.
                    Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(rollbackToLastRoleTasks,nodeId);
                    DynamicObject currentNode = nodeOptional.get();
                    List<DynamicObject> currentNodeRoles = keyNodeValRole.get(nodeId);
                    // 判断是否是串行会签
                    boolean isCrossNode = currentNode.getBoolean("iscrossnode");
                    // On a cross node, rounds are compared only inside each setno group. Other
                    // nodes compare rounds across the whole node.
                    if (isCrossNode) {
                        // Returned roles are sorted by descending round and then grouped by setno,
                        // so each set's list starts with its highest returned round.
                        Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream().filter(x -> currentNodeRoleIds.contains(x.getLong("id"))).sorted(Comparator.comparing(x->x.getInt("turnoversort"),Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.groupingBy(x -> x.getString("setno")));
                        // 循环处理不同的set
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            String setNo = entry.getKey();
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            // sortSet records the rounds already handled in this set, so only the
                            // first role of each round drives the step back.
                            Set<Integer> sortSet = new HashSet<>(16);
                            for (DynamicObject currentRole : rolesGroupBySetNo) {
                                int turnSort = currentRole.getInt("turnoversort");
                                if (sortSet.contains(turnSort)) {
                                    // 同轮次已处理过，角色设置为退回状态
                                    WorkflowUtils.updateStatus(currentRole,"rolestatus",FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().add(currentRole);
                                    continue;
                                }
                                sortSet.add(turnSort);
                                // The previous round is the highest round below the current one in
                                // the same set. Example: a set with rounds 1, 2 and 4 returning
                                // round 4 picks the round-2 role, and this is null when no lower
                                // round exists.
                                DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream().filter(r -> HRStringUtils.equals(setNo, r.getString("setno"))).filter(r -> r.getInt("turnoversort") < currentRole.getInt("turnoversort")).max(Comparator.comparing(x -> x.getInt("turnoversort"))).orElse(null);
                                // Same-round peers in the set that are not yet in ruRoleColl are
                                // also returned. The contains check works because the same role
                                // instances were added earlier.
                                List<DynamicObject> sameSortRoles = currentNodeRoles.stream().filter(r -> HRStringUtils.equals(setNo, r.getString("setno"))).filter(x -> !flowParamBo.getRuRoleColl().contains(x)).filter(y -> y.getInt("turnoversort") == currentRole.getInt("turnoversort")).collect(Collectors.toList());
                                if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                    WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                                }
                                // Runs once per distinct round in each set, with the
                                // previous-round role, which may be null.
                                dealCurrentRoleRollback(flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax,taskIndicatorIds);
                            }
                        }
                    } else {
                        // Only the first matching role's round is used below, through
                        // keyRoleValSort.
                        List<Long> curNodeRoleIds = currentNodeRoles.stream().map(x -> x.getLong("id")).filter(currentNodeRoleIds::contains).collect(Collectors.toList());
                        // Example: a node with rounds 1, 2 and 3 returning its round-3 role picks
                        // the round-2 role. With no returned role on the node, this is null.
                        DynamicObject lessThanCurrentRoleSortAndGetMax = curNodeRoleIds.size() == 0 ? null : currentNodeRoles.stream().filter(x -> x.getInt("turnoversort") < keyRoleValSort.get(curNodeRoleIds.get(0))).max(Comparator.comparing(x -> x.getInt("turnoversort"))).orElse(null);
                        List<DynamicObject> sameSortRoles = curNodeRoleIds.size() <= 0 ? null : currentNodeRoles.stream().filter(x -> !flowParamBo.getRuRoleColl().contains(x)).filter(y -> y.getInt("turnoversort") == keyRoleValSort.get(curNodeRoleIds.get(0))).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                            WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                        }
                        // Runs once per non-cross node, with the previous-round role or null,
                        // together with the same indicator ids.
                        dealCurrentRoleRollback(flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax,taskIndicatorIds);
                    }
                }
            }
            // 当前节点的上个节点
            for(Long nodeId : needBackPreNodeIds){
                Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(rollbackToLastRoleTasks,nodeId);
                // Each node whose returned role was round 1 is sent back to its predecessor, with
                // its own indicator ids.
                dealPreNode(flowParamBo,nodeId,taskIndicatorIds);
            }
            // Runs only when some tasks step back, after all node handling. It gets the merged
            // node list, every loaded role and the open tasks, and dealTaskStatus follows last.
            checkTaskIsFirst(flowParamBo,currentNodes,ruRoles,rollbackToLastRoleTasks);
            dealTaskStatus(flowParamBo);
        }
    }
}
