/*
 * Restores expired workflow tasks and rolls back batches of tasks by changing the status of
 * runtime process, node, role and task records. restoreTask groups expired tasks by their role and
 * asks FlowRunSupDomainService for the roles at the next turnover order. It then either reopens
 * the finished process, node and role, or deactivates the successor roles and expires their tasks.
 * Every changed record is collected in a FlowParamBo and saved once after the loop.
 * batchRollbackTasks splits the tasks by process status and by whether they sit on their process's
 * current node, builds one BatchFlowParamBo per route and merges them before updating statuses and
 * sending messages. Both methods return a FlowValidateResultBo whose code is "-1" when any
 * per-task message exists and "1" otherwise.
 */
package kd.opmc.pbs.business.domain.workflow.service;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 *  ru对象服务领域服务二
 */
public class FlowRuSecondDomainService {

    /**
     * 恢复已过期的任务
     * @param taskIds 任务ids
     * @return 恢复结果
     */
    public FlowValidateResultBo restoreTask(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Only tasks whose status is EXPIRED are acted on below; other loaded tasks get no change
        // and no message.
        DynamicObject[] tasks = flowRuTaskEntityService.queryTasksByIds(taskIds);
        DynamicObjectCollection needRestoreProc = new DynamicObjectCollection();
        DynamicObjectCollection opRecordColl = new DynamicObjectCollection();
        FlowParamBo flowParamBo = new FlowParamBo();
        // Holds one failure message per blocked task id; a non-empty map turns the result code to
        // "-1".
        Map<Long, String> resultMap = new HashMap<>(16);
        //按角色分组的过期任务
        Map<Long, List<DynamicObject>> restoreTasksMap = Arrays.stream(tasks).filter(task1 -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task1.getString("taskstatus")))
                .collect(Collectors.groupingBy(task1 -> task1.getDynamicObject("flowrurole").getLong("id")));
        // The same expired tasks as the grouped map, flattened so process ids and nodes can be
        // gathered across all roles.
        List<DynamicObject> restoreTaskList = Arrays.stream(tasks).filter(task1 -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task1.getString("taskstatus"))).collect(Collectors.toList());
        List<Long> ruProcIds = restoreTaskList.stream().map(task1 -> task1.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> nodes = restoreTaskList.stream().map(task1 -> task1.getDynamicObject("flowrunode")).distinct().collect(Collectors.toList());
        List<Integer> nodeIndexs = nodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        //下一节点的序号
        List<Integer> nextIndexs = nodeIndexs.stream().map(index -> index.intValue() + 1).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(nextIndexs)) {
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            List<DynamicObject> nextRuNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIdsAndIndexs(ruProcIds, nextIndexs)).collect(Collectors.toList());
            nodes.addAll(nextRuNodes);
        }
        List<Long> nodeIds = nodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] dynamicObjects = flowRuRoleEntityService.loadRuRoleByNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        // Each entry is one role with its expired tasks. Changes are only added to collections
        // here, so a role rejected with a message contributes no partial updates.
        for (Map.Entry<Long, List<DynamicObject>> entry : restoreTasksMap.entrySet()) {
            long ruRoleId = entry.getKey().longValue();
            // The role is reloaded by id, so the status checks below use its stored state rather
            // than the copy referenced by the task.
            DynamicObject ruRole = flowRuRoleEntityService.loadSingle(Long.valueOf(ruRoleId));
            // A role without a node is skipped entirely: its tasks stay expired and no message is
            // recorded for them.
            if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowrunode"))) {
                long ruNodeId = ruRole.getDynamicObject("flowrunode").getLong("id");
                //查询下一轮转顺序的角色
                FlowRuNodeBo flowRuNodeBo = flowRunSupDomainService.querySpecifyRoles(ruNodeId, ruRole.getInt("turnoversort") + 1);
                List<FlowRuRoleBo> specifyRoles = flowRuNodeBo.getFlowRuRoleBoList();
                // No successor role means the restored role was the last one, so finished records
                // are reopened instead of deactivating successors.
                if (specifyRoles.isEmpty()) {
                    //没有后续角色，已完成的流程、节点、角色重新置为进行中
                    if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowruproc"))) {
                        long ruProcId = ruRole.getDynamicObject("flowruproc").getLong("id");
                        DynamicObject ruProc = flowRuProcEntityService.loadSingle(Long.valueOf(ruProcId));
                        // Only a FINISHED process is reopened; its current node is pointed back at
                        // the restored task's node and an operation record of type RESTORE is
                        // written.
                        if (HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(), ruProc.getString("procstatus"))) {
                            ruProc.set("currentnode", ruNodeId);
                            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                            needRestoreProc.add(ruProc);
                            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                            opRecord.set("optype", FLowOpEnum.RESTORE.getValue());
                            String message = ResManager.loadKDString("恢复服务", "FlowRuSecondDomainService_13", "opmc-pbs-business", new Object[0]);
                            opRecord.set("description", message);
                            opRecordColl.add(opRecord);
                        }
                    }
                    // The node returned with the empty role list goes back to RUNNING only if it
                    // is FINISHED. Other statuses are left unchanged.
                    DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
                    if (HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(), flowRuNode.getString("nodestatus"))) {
                        WorkflowUtils.updateStatus(flowRuNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuNodeColl().add(flowRuNode);
                    }
                    if (HRStringUtils.equals(FlowRuRoleStatusEnum.FINISHED.getCode(), ruRole.getString("rolestatus"))) {
                        WorkflowUtils.updateStatus(ruRole, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuRoleColl().add(ruRole);
                    }
                    // The expired tasks become WAITING. The continue skips the cross-node handling
                    // below, which only applies when successor roles exist.
                    List<DynamicObject> restoreTasks = entry.getValue();
                    WorkflowUtils.updateTaskStatus(restoreTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                    flowParamBo.getRuTaskColl().addAll(restoreTasks);
                    continue;
                }
                // A successor role counts as not yet started when it is not active, waiting or
                // returned.
                List<FlowRuRoleBo> waitingRoles = specifyRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getFlowRuRole().getString("rolestatus"))
                        || HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), role.getFlowRuRole().getString("rolestatus"))
                        || HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getFlowRuRole().getString("rolestatus"))).collect(Collectors.toList());
                // All successors are untouched, so the restore goes ahead at once and every
                // successor role is deactivated.
                if (waitingRoles.size() == specifyRoles.size()) {
                    updateNextRoleAndTasksStatus(flowParamBo, waitingRoles, entry.getValue());
                } else {
                    // After removeAll only started successor roles remain; the filter on the next
                    // line repeats the opposite condition, so allTasks holds the tasks of those
                    // roles.
                    specifyRoles.removeAll(waitingRoles);
                    List<DynamicObject> allTasks = specifyRoles.stream().filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getFlowRuRole().getString("rolestatus"))
                            && !HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), role.getFlowRuRole().getString("rolestatus"))
                            && !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getFlowRuRole().getString("rolestatus"))).map(FlowRuRoleBo::getFlowRuTaskList)
                            .flatMap(Collection::stream).collect(Collectors.toList());
                    // A task is treated as already handled when its status is none of not active,
                    // waiting, be-waiting, returned or pending. One such task blocks the whole
                    // role: every expired task of the role gets the same message and nothing for
                    // it is changed.
                    List<DynamicObject> notWaitingTasks = allTasks.stream().filter(task1 -> !HRStringUtils.equals(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), task1.getString("taskstatus"))
                            && !HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), task1.getString("taskstatus"))
                            && !HRStringUtils.equals(FlowRuTaskStatusEnum.BE_WAITTING.getCode(), task1.getString("taskstatus"))
                            && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task1.getString("taskstatus"))
                            && !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), task1.getString("taskstatus"))).collect(Collectors.toList());
                    //下一角色已有任务不是待处理状态，不支持恢复
                    if (!notWaitingTasks.isEmpty()) {
                        List<DynamicObject> restoreTasks = entry.getValue();
                        for (DynamicObject task : restoreTasks) {
                            String message = ResManager.loadKDString("下一节点角色或节点处理人不是“待处理”状态，不支持恢复任务。", "FlowRuSecondDomainService_28", "opmc-pbs-business", new Object[0]);
                            long taskId = task.getLong("id");
                            resultMap.put(taskId, message);
                        }
                        continue;
                    }
                    // Only the started successor roles are passed, so successors still waiting
                    // keep their status and tasks.
                    updateNextRoleAndTasksStatus(flowParamBo, specifyRoles, entry.getValue());
                }
                DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
                //后续角色在下一节点时，当前节点改回到恢复任务所在节点
                if (flowRuNode.getLong("id") != ruNodeId) {
                    if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowruproc"))) {
                        long ruProcId = ruRole.getDynamicObject("flowruproc").getLong("id");
                        DynamicObject ruProc = flowRuProcEntityService.loadSingle(Long.valueOf(ruProcId));
                        ruProc.set("currentnode", ruNodeId);
                        needRestoreProc.add(ruProc);
                        DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                        opRecord.set("optype", FLowOpEnum.RESTORE.getValue());
                        String message = ResManager.loadKDString("恢复服务", "FlowRuSecondDomainService_13", "opmc-pbs-business", new Object[0]);
                        opRecord.set("description", message);
                        opRecordColl.add(opRecord);
                    }
                    WorkflowUtils.updateStatus(flowRuNode, "nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                    flowParamBo.getRuNodeColl().add(flowRuNode);
                    // The restored node is reloaded by id, because the node list built before the
                    // loop is not used to look it up.
                    FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
                    DynamicObject ruNode = flowRuNodeEntityService.loadSingle(Long.valueOf(ruNodeId));
                    WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuNodeColl().add(ruNode);
                    WorkflowUtils.updateStatus(ruRole, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().add(ruRole);
                }
            }
        }
        // Saves run once after the loop in a fixed order: processes, nodes, roles, tasks, then
        // operation records. Each collection is saved only when it is non-empty.
        if (!needRestoreProc.isEmpty()) {
            flowRuProcEntityService.save(needRestoreProc);
        }
        if (!flowParamBo.getRuNodeColl().isEmpty()) {
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            flowRuNodeEntityService.save(flowParamBo.getRuNodeColl());
        }
        if (!flowParamBo.getRuRoleColl().isEmpty()) {
            flowRuRoleEntityService.save(flowParamBo.getRuRoleColl());
        }
        if (!flowParamBo.getRuTaskColl().isEmpty()) {
            flowRuTaskEntityService.save(flowParamBo.getRuTaskColl());
        }
        if (!opRecordColl.isEmpty()) {
            flowRuOpEntityService.save(opRecordColl);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        // The code is "-1" as soon as one role was blocked, even though the changes for the other
        // roles have already been saved.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 恢复任务置为待处理，后续角色置为未激活，其任务置为过期
     */
    private void updateNextRoleAndTasksStatus(FlowParamBo flowParamBo, List<FlowRuRoleBo> specifyRoles, List<DynamicObject> restoreTasks) {
        // The restored tasks become WAITING. Each given role is set NOT_ACTIVE and all its tasks
        // are set EXPIRED, including tasks already expired. Records are only queued in
        // flowParamBo; the caller saves them.
        WorkflowUtils.updateTaskStatus(restoreTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(restoreTasks);
        for (FlowRuRoleBo roleBo : specifyRoles) {
            DynamicObject flowRuRole = roleBo.getFlowRuRole();
            WorkflowUtils.updateStatus(flowRuRole, "rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            flowParamBo.getRuRoleColl().add(flowRuRole);
            List<DynamicObject> flowRuTaskList = roleBo.getFlowRuTaskList();
            WorkflowUtils.updateTaskStatus(flowRuTaskList, FlowRuTaskStatusEnum.EXPIRED.getCode());
            flowParamBo.getRuTaskColl().addAll(flowRuTaskList);
        }
    }

    /**
     * 批量撤销任务
     * @param taskIds 任务ids
     * @return 撤销后的描述
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {

        // A null or empty id list returns at once with message key FlowRuSecondDomainService_7 and
        // loads nothing.
        if (CollectionUtils.isEmpty(taskIds)) {
            return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", ""
                    + "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]),
                    "FlowRuSecondDomainService_7");
        }

        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // The whole-batch parameter object gets the reason after it passes through
        // WorkflowUtils.getReason.
        flowParamBo.setReason(WorkflowUtils.getReason(reason));
        //得到想回退的任务
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<DynamicObject> wantToRollbackTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByIds(taskIds)).collect(Collectors.toList());

        List<Long> procIds = wantToRollbackTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());

        //查询任务对应的proc的状态，过滤进行中和待启动的流程
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        List<DynamicObject> ruProcs = Arrays.stream(flowRuProcEntityService.loadRuProcByIds(procIds)).collect(Collectors.toList());
        // Processes that are neither RUNNING nor PENDING block every requested task that belongs
        // to them.
        List<DynamicObject> canNotRollbackRuprocs = ruProcs.stream().filter(proc -> !HRStringUtils.equals(proc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())
                && !HRStringUtils.equals(proc.getString("procstatus"), FlowRuProcStatusEnum.PENDING.getCode())).collect(Collectors.toList());
        List<Long> canNotRollbackRuprocIds = canNotRollbackRuprocs.stream().map(proc->proc.getLong("id")).distinct().collect(Collectors.toList());
        //排除当前procs中想撤销的任务
        List<DynamicObject> canRollbackTasks = wantToRollbackTasks.stream().filter(task-> !canNotRollbackRuprocIds.contains(task.getDynamicObject("flowruproc").getLong("id"))).collect(Collectors.toList());

        // After removeAll the list keeps only the blocked tasks. For example, tasks A and B in
        // running process P1 and C in finished process P2 give canRollbackTasks [A, B] and a
        // message map of {P2: [C]}.
        wantToRollbackTasks.removeAll(canRollbackTasks);
        //对不可回退任务根据procs分组，数据校验返回用
        Map<Long, List<DynamicObject>> keyProcIdValCanNotRollbackTask = wantToRollbackTasks.stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
        // From here ruProcs holds only running or pending processes; it is stored as the batch's
        // process list and later used to build the id map.
        ruProcs.removeAll(canNotRollbackRuprocs);

        //记录所有的ruprocs
        flowParamBo.setAllRuProcs(ruProcs);

        List<Long> ruNodeIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());

        //退回到上一节点或退回到上一角色
        List<Long> currentNodeIds = ruProcs.stream().filter(proc-> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode"))).map(proc->proc.getDynamicObject("currentnode").getLong("id")).distinct().collect(Collectors.toList());
        //求想撤销的任务的所在的nodeid和当前节点id的交集
        currentNodeIds.retainAll(ruNodeIds);
        if (!canRollbackTasks.isEmpty()) {

            //当前任务包含当前节点之后需要退回到上一节点或角色
            //退回到上一节点或角色的任务
            List<DynamicObject> backToLastTasks = canRollbackTasks.stream().filter(task -> currentNodeIds.contains(task.getDynamicObject("flowrunode").getLong("id"))).collect(Collectors.toList());
            // Process lookup by id, shared by every sub parameter object built below.
            Map<Long, DynamicObject> keyIdValProc = ruProcs.stream().collect(Collectors.toMap(key -> key.getLong("id"), value -> value));
            if (!currentNodeIds.isEmpty()) {

                BatchFlowParamBo backToLastParamBo = new BatchFlowParamBo();
                backToLastParamBo.setKeyIdValProc(keyIdValProc);
                backToLastParamBo.setReason(reason);
                if (!backToLastTasks.isEmpty()) {
                    List<Long> backToLastProcIds = backToLastTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(backToLastProcIds)) {
                        rollbackToLastNodeOrRole(backToLastParamBo, backToLastTasks, backToLastProcIds, currentNodeIds);
                    }
                    // Each route fills its own BatchFlowParamBo, and the results are merged into
                    // the batch object.
                    integrateBos(flowParamBo, backToLastParamBo);
                }
            }

            // The remaining node ids are nodes behind the current node. In the example above, [N1,
            // N2] minus [N2] leaves [N1].
            ruNodeIds.removeAll(currentNodeIds);
            //退回到目标任务
            if (!ruNodeIds.isEmpty()) {

                //剩余任务退回到目标任务
                canRollbackTasks.removeAll(backToLastTasks);
                //退回到目标任务
                BatchFlowParamBo backToTargetParamBo = new BatchFlowParamBo();
                backToTargetParamBo.setKeyIdValProc(keyIdValProc);
                backToTargetParamBo.setReason(reason);
                //过滤已处理、跳过开关打开的任务
                List<DynamicObject> backToTargetTasks = canRollbackTasks.stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
                        || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) && task.getBoolean("isskipexpired")).collect(Collectors.toList());

                canRollbackTasks.removeAll(backToTargetTasks);
                backToTargetParamBo.getValidateTargetTaskColl().addAll(canRollbackTasks);

                if (!backToTargetTasks.isEmpty()) {

                    List<Long> backToTargetProcIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());

                    rollbackToTargetTask(backToTargetParamBo, backToTargetTasks, backToTargetProcIds, ruNodeIds);
                    integrateBos(flowParamBo, backToTargetParamBo);
                    // Clearing the list means the cross-node step below sees tasks only when no
                    // target task qualified or when no node behind the current one was requested.
                    // In the latter case it can still include tasks on current nodes.
                    canRollbackTasks.clear();
                }
            }
            // Leftover tasks whose node is a cross node in RETURNED status get their own handling.
            List<DynamicObject> crossNodeLeftTasks = canRollbackTasks.stream().filter(task -> task.getDynamicObject("flowrunode").getBoolean("iscrossnode")
                    && HRStringUtils.equals(task.getDynamicObject("flowrunode").getString("nodestatus"), FlowRuNodeStatusEnum.RETURNED.getCode())).collect(Collectors.toList());
            //处理跨节点流程剩余任务
            if (CollectionUtils.isNotEmpty(crossNodeLeftTasks)) {
                BatchFlowParamBo crossNodeLeftParamBo = new BatchFlowParamBo();
                crossNodeLeftParamBo.setKeyIdValProc(keyIdValProc);
                dealCrossNodeLeftSetNoTask(crossNodeLeftTasks, crossNodeLeftParamBo);
                integrateBos(flowParamBo, crossNodeLeftParamBo);
            }
        }


        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        // The validation map is built from the blocked processes and the merged parameters before
        // any status is written.
        Map<Long, String> resultMap = buildValidateMap(canNotRollbackRuprocs, keyProcIdValCanNotRollbackTask, flowParamBo);

        //查询待处理任务
        findPendingTasks(flowParamBo);

        // A non-empty result from the status update stops the method. It returns code "-1" with
        // that text as the message and as the only map entry, under key 1, and sends no
        // notifications.
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Notifications go out only after the status update succeeded, merged messages first and
        // pending reminders second.
        sendMessageMerge(flowParamBo,"0");
        //发送待处理提醒
        sendPendingMessage(flowParamBo);

        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);

        // The code depends only on the validation map, so it can be "-1" even when some tasks were
        // rolled back.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }
}
