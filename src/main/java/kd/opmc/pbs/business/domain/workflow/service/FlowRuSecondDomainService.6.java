/*
 * Finishes a batch rollback of runtime workflow tasks by working on one shared BatchFlowParamBo
 * that holds the process, node, role, task and operation-record collections plus the validation
 * task lists. One part builds, for each task, the first reason a rollback is refused. Another
 * marks the processes and nodes reached by pending roles or tasks as PENDING. The collections are
 * then saved, and merged return notifications are built and grouped by workflow type. integrateBos
 * folds a second BatchFlowParamBo into the first, so several batches can be checked, saved and
 * notified together. Status changes must be made on the collections before they are saved, because
 * only what they hold at that moment is written, and the notice step reads task statuses from that
 * same task collection.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

/**
 * Holds no state apart from the logger; each method creates the entity or external services it
 * needs, so one instance can serve many calls.
 */
public class FlowRuSecondDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    /**
     * 将给定角色或任务所属的流程和环节状态更新为 PENDING
     */
    private void dealPendingProcAndNodeStatus(final BatchFlowParamBo flowParamBo, final List<DynamicObject> pendingRoleOrTasks) {
        // Every role or task must have a flowruproc reference, or this throws; distinct() lets
        // many roles of one process cause a single update.
        final List<Long> procIds = pendingRoleOrTasks.stream().map(roleOrTask -> roleOrTask.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        // Only processes already in getRuProcColl are changed; a pending role whose process is not
        // loaded there is skipped without notice.
        final List<DynamicObject> pendingProcs = (List<DynamicObject>) flowParamBo.getRuProcColl().stream().filter(proc -> procIds.contains(proc.getLong("id"))).collect(Collectors.toList());
        // The matching instances come out of the collection, get their status, and are appended
        // again, so the collection keeps the same objects but they move to its end.
        flowParamBo.getRuProcColl().removeAll(pendingProcs);
        WorkflowUtils.updateProcStatus(pendingProcs, FlowRuProcStatusEnum.PENDING.getCode());
        flowParamBo.getRuProcColl().addAll(pendingProcs);
        // Nodes follow the same remove, update and re-add steps as processes, keyed by each role
        // or task's flowrunode id.
        final List<Long> nodeIds = pendingRoleOrTasks.stream().map(roleOrTask -> roleOrTask.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
        final List<DynamicObject> pendingNodes = (List<DynamicObject>)flowParamBo.getRuNodeColl().stream().filter(node -> nodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        flowParamBo.getRuNodeColl().removeAll(pendingNodes);
        WorkflowUtils.updateNodeStatus(pendingNodes, FlowRuNodeStatusEnum.PENDING.getCode());
        flowParamBo.getRuNodeColl().addAll(pendingNodes);
    }

    /**
     * 验证退回的目标任务以及当前角色对应的任务
     */
    private Map<Long, String> buildValidateMap(final List<DynamicObject> ruProcs, final Map<Long, List<DynamicObject>> keyProcIdValCanNotRollbackTask, final BatchFlowParamBo flowParamBo) {
        // Maps task id to the first refusal message for that task; an empty result means nothing
        // blocks the rollback.
        final Map<Long, String> resultMap = new HashMap<>(16);
        // Evaluation-object ids of the processes passed in; every one of these processes is
        // reported as being in a status that cannot be rolled back.
        final List<Long> procActObjIds = ruProcs.stream().map(proc -> proc.getLong("actevalobj")).distinct().collect(Collectors.toList());
        final DynamicObjectCollection validateCollect = new DynamicObjectCollection();
        validateCollect.addAll(flowParamBo.getValidateTargetTaskColl());
        validateCollect.addAll(flowParamBo.getValidateLastRoleTaskColl());
        validateCollect.addAll(flowParamBo.getValidateFirstTaskColl());
        // Process ids taken from the three validation lists: target tasks not yet finished,
        // last-role tasks not in progress, and first tasks.
        final List<Long> procIds = (List<Long>)validateCollect.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        // Keyed by actevalobj, so two of these processes sharing one evaluation object make toMap
        // throw IllegalStateException; only processes in getAllRuProcs are looked at.
        final Map<Long, Long> keyEvalIdValProcId = (Map<Long, Long>) flowParamBo.getAllRuProcs().stream().filter(proc -> procIds.contains(proc.getLong("id"))).collect(Collectors.toMap(proc -> proc.getLong("actevalobj"), val -> val.getLong("id")));
        final List<Long> allActObjIds = new ArrayList<>(10);
        allActObjIds.addAll(procActObjIds);
        // The union of both id sets can hold the same id twice when an evaluation object appears
        // in both sources.
        allActObjIds.addAll(keyEvalIdValProcId.keySet());
        // With no ids there is nothing to look up, and the empty map is returned.
        if (!allActObjIds.isEmpty()) {
            final IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
            final DynamicObject[] actEvalObjArray = iepaActevalobjService.getActevalobjArrayById(allActObjIds);
            // Also keyed by actevalobj, so ruProcs must not hold two processes for one evaluation
            // object.
            final Map<Long, DynamicObject> keyEvalIdValProc = ruProcs.stream().collect(Collectors.toMap(key -> key.getLong("actevalobj"), value -> value));
            // The three groupings by process id let each evaluation object find its blocking tasks
            // through keyEvalIdValProcId.
            final Map<Long, List<DynamicObject>> keyProcIdValNotProcessedTask = (Map<Long, List<DynamicObject>>)flowParamBo.getValidateTargetTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            final Map<Long, List<DynamicObject>> keyProcIdValNotProcessingTask = (Map<Long, List<DynamicObject>>) flowParamBo.getValidateLastRoleTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            final Map<Long, List<DynamicObject>> keyProcIdValFirstTask = (Map<Long, List<DynamicObject>>) flowParamBo.getValidateFirstTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // Messages name the evaluated person by name and number, as read from the loaded
            // evaluation object.
            for (final DynamicObject evaluationObj : actEvalObjArray) {
                final long actObjId = evaluationObj.getLong("id");
                final DynamicObject person = evaluationObj.getDynamicObject("person");
                final String name = person.getString("name");
                final String number = person.getString("number");
                final DynamicObject proc = keyEvalIdValProc.get(actObjId);
                // A hit means the evaluation object belongs to one of ruProcs; the caller's map
                // must hold a task list for every such process id, because that list is iterated
                // without a null check.
                if (!HRObjectUtils.isEmpty(proc)) {
                    final String procStatus =  proc.getString("procstatus");
                    final String procStatusText = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText();
                    final String message = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：当前评估对象的流程状态为“{2}”，不支持退回。", "FlowRuSecondDomainService_29",
                            "opmc-pbs-business", new Object[0]), new Object[] { name, number, procStatusText });
                    final List<DynamicObject> tasks = keyProcIdValCanNotRollbackTask.get(proc.getLong("id"));
                    for (final DynamicObject task : tasks) {
                        // putIfAbsent keeps the first message per task. The order is process
                        // status, then unfinished target task, then first task, then last-role
                        // status. For example, a task in both the target list and the first-task
                        // list keeps the target-task message.
                        resultMap.putIfAbsent(task.getLong("id"), message);
                    }
                }
                // A null or zero id means the evaluation object has no process among the
                // validation lists, so the task checks are skipped.
                final Long procId = keyEvalIdValProcId.get(actObjId);
                if (procId != null && procId != 0L) {
                    final List<DynamicObject> notProcessedTasks = keyProcIdValNotProcessedTask.get(procId);
                    if (CollectionUtils.isNotEmpty(notProcessedTasks)) {
                        for (final DynamicObject notProcessedTask : notProcessedTasks) {
                            final DynamicObject handler = notProcessedTask.getDynamicObject("handler");
                            final String handlerName = handler.getString("name");
                            final String handlerNumber = handler.getString("number");
                            // The text of the status the target task is expected to reach, shown
                            // beside the handler's name and number.
                            final String taskStatusText = FlowRuntimeConstants.getFlowRuProcFinishedText();
                            final String message = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：评估人“{2}”（工号：{3}）的任务状态不是“{4}”，不支持退回。", "FlowRuSecondDomainService_30",
                                    "opmc-pbs-business", new Object[0]), new Object[] { name, number, handlerName, handlerNumber, taskStatusText });
                            resultMap.putIfAbsent(notProcessedTask.getLong("id"), message);
                        }
                    }
                    final List<DynamicObject> firstTasks = keyProcIdValFirstTask.get(procId);
                    if (CollectionUtils.isNotEmpty(firstTasks)) {
                        for (final DynamicObject firstTask : firstTasks) {
                            // This message has no placeholders, so it needs no MessageFormat.
                            final String message = ResManager.loadKDString("您是流程的首位任务处理人，不支持退回。", "FlowRuSecondDomainService_31",
                                    "opmc-pbs-business", new Object[0]);
                            resultMap.putIfAbsent(firstTask.getLong("id"), message);
                        }
                    }
                    final List<DynamicObject> notProcessingTasks = keyProcIdValNotProcessingTask.get(procId);
                    if (CollectionUtils.isNotEmpty(notProcessingTasks)) {
                        for (final DynamicObject notProcessingTask : notProcessingTasks) {
                            final String taskStatus =  notProcessingTask.getString("taskstatus");
                            // The text shown is the task's actual status, found from its
                            // taskstatus code.
                            final String taskStatusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                            final String message = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：当前处理状态为“{2}”，不支持“退回”操作。", "FlowRuSecondDomainService_32",
                                    "opmc-pbs-business", new Object[0]), new Object[] { name, number, taskStatusText });
                            resultMap.putIfAbsent(notProcessingTask.getLong("id"), message);
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 保存流程、环节、角色、任务以及操作记录
     */
    private String updateRollbackTasksStatus(final BatchFlowParamBo flowParamBo) {
        // Returns null on success, or a localized failure text that the caller shows instead of
        // throwing.
        try {
            if (!flowParamBo.getRuProcColl().isEmpty()) {
                // The current run roles are merged into flowParamBo before the process collection
                // is saved.
                WorkflowUtils.mergeCurrentRunRole(flowParamBo);
                final FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
                flowRuProcEntityService.save(flowParamBo.getRuProcColl());
            }
            // Each collection is saved only when it is not empty; an exception at any step stops
            // the later saves.
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                final FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
                flowRuNodeEntityService.save(flowParamBo.getRuNodeColl());
            }
            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                final FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                flowRuRoleEntityService.save(flowParamBo.getRuRoleColl());
            }
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                // WAITING and PENDING tasks are the ones the rollback hands back, so they are
                // flagged with isrollbacked = 1.
                flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                        task.getString("taskstatus")) || HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), task.getString("taskstatus")))
                        .collect(Collectors.toList()).forEach(backTask -> backTask.set("isrollbacked", 1));
                flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                        task.getString("taskstatus")) || HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), task.getString("taskstatus")))
                        .collect(Collectors.toList()).forEach(backTask -> {
                    backTask.set("isrollbacked", 1);
                    backTask.set("iscohandlerdeal", 0);
                });
                // The copy is iterated, and every saved task ends with iscohandlerdeal = 0
                // whatever its status.
                new ArrayList<>(flowParamBo.getRuTaskColl()).forEach(backTask -> backTask.set("iscohandlerdeal", 0));
                final FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                flowRuTaskEntityService.save(flowParamBo.getRuTaskColl());
            }
            if (!flowParamBo.getOpRecordColl().isEmpty()) {
                final FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
                flowRuOpEntityService.save(flowParamBo.getOpRecordColl());
            }
            // null is the success signal; any non-null return is an error text.
            return null;
        }
        catch (Exception exc) {
            // The full exception goes only to the log; the caller gets the generic retry message,
            // and saves that already went through are not undone here.
            FlowRuSecondDomainService.LOG.error("rollbackTasks-updateRollbackTasksStatus fail:", (Throwable)exc);
            return ResManager.loadKDString("任务退回失败，请稍后重试。", "FlowRuSecondDomainService_33",
                    "opmc-pbs-business", new Object[0]);
        }
    }

    /**
     * 消息合并发送
     */
    private void sendMessageMerge(final BatchFlowParamBo flowParamBo, final String rollbackType) {
        // Without processes, no notice is built.
        if (CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())) {
            final List<SendMessageDTO> rollbackMsgs = new ArrayList<>(10);
            // The recipients are the WAITING tasks left in getRuTaskColl after the status updates,
            // grouped by their process id.
            final Map<Long, List<DynamicObject>> keyProcIdValTask = (Map<Long, List<DynamicObject>>)flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // Only processes with at least one waiting task are kept, grouped by workflowtype
            // code.
            final Map<String, List<DynamicObject>> keyTypeValProc = (Map<String, List<DynamicObject>>)flowParamBo.getAllRuProcs().stream().filter(proc -> keyProcIdValTask.containsKey(proc.getLong("id"))).collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
            final Map<Long, String> taskAndReason = flowParamBo.getTaskAndReason();
            FlowRuSecondDomainService.LOG.info("message send task size：" + keyProcIdValTask.size());
            for (final Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
                final String flowType = entry.getKey();
                final List<DynamicObject> tasks = new ArrayList<>(10);
                final List<DynamicObject> procs = entry.getValue();
                // get never returns null here, because the processes were filtered by containsKey
                // on this same map.
                procs.forEach(proc -> tasks.addAll(keyProcIdValTask.get(proc.getLong("id"))));
                final FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO();
                // The workflow type code picks the single and multiple message templates; a code
                // outside 1 to 4 leaves both unset in the BO.
                if (HRStringUtils.equals("1", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL);
                }
                else if (HRStringUtils.equals("2", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL);
                }
                else if (HRStringUtils.equals("3", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_INTERVIEW_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_INTERVIEW_MUL);
                }
                else if (HRStringUtils.equals("4", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_CALIBRATION_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_CALIBRATION_SIN);
                }
                // rollbackType sets the grain of the messages. For 3 waiting tasks on 2 nodes, "0"
                // builds one DTO with 3 ids, "1" builds two DTOs, one per node, and "2" builds
                // three DTOs, one per task.
                if (HRStringUtils.equals("0", rollbackType)) {
                    final List<Long> taskIds = tasks.stream().map(task -> task.getLong("id")).distinct().collect(Collectors.toList());
                    final SendMessageDTO sendMessageDTO = new SendMessageDTO(taskIds, flowMsgMergeEnumBO);
                    sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);
                    // With type "0", every task of this workflow type shares the single batch
                    // reason.
                    sendMessageDTO.setReason(flowParamBo.getReason());
                    rollbackMsgs.add(sendMessageDTO);
                }
                else if (HRStringUtils.equals("1", rollbackType)) {
                    // With type "1", taskAndReason is read with the node id as its key, so the
                    // reasons must have been stored per node.
                    final Map<Long, List<DynamicObject>> keyNodeValTask = tasks.stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrunode").getLong("id")));
                    for (final Map.Entry<Long, List<DynamicObject>> taskEntry : keyNodeValTask.entrySet()) {
                        final Long nodeId = taskEntry.getKey();
                        final List<DynamicObject> nodeTasks = taskEntry.getValue();
                        final List<Long> nodeTaskIds = nodeTasks.stream().map(task -> task.getLong("id")).distinct().collect(Collectors.toList());
                        final SendMessageDTO sendMessageDTO = new SendMessageDTO(nodeTaskIds, flowMsgMergeEnumBO);
                        sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);
                        sendMessageDTO.setReason(taskAndReason.get(nodeId));
                        rollbackMsgs.add(sendMessageDTO);
                    }
                }
                else if (HRStringUtils.equals("2", rollbackType)) {
                    tasks.forEach(task -> {
                        final SendMessageDTO sendMessageDTO2 = new SendMessageDTO(Collections.singletonList(task.getLong("id")), flowMsgMergeEnumBO);
                        sendMessageDTO2.setCotaskSendMsg(Boolean.TRUE);
                        // a co-task takes the reason of its host task
                        if (task.getBoolean("iscotask")) {
                            sendMessageDTO2.setReason(taskAndReason.get(task.getLong("hosttask.id")));
                        }
                        else {
                            // With type "2", a task that is not a co-task looks up its reason by
                            // its own id.
                            sendMessageDTO2.setReason(taskAndReason.get(task.getLong("id")));
                        }
                        rollbackMsgs.add(sendMessageDTO2);
                    });
                }
            }
            // Any other rollbackType value builds no DTOs, so nothing is sent.
            if (!rollbackMsgs.isEmpty()) {
                final FlowHandlerBatchDomainService flowHandlerBatchDomainService = new FlowHandlerBatchDomainService();
                flowHandlerBatchDomainService.sendMessageMerge(rollbackMsgs);
            }
        }
    }

    /**
     * 合并实体数据项
     */
    private void integrateBos(final BatchFlowParamBo flowParamBo, final BatchFlowParamBo newParamBo) {
        // Lists are appended without removing duplicates, so merging the same process twice into
        // getAllRuProcs can make the actevalobj toMap in buildValidateMap throw.
        flowParamBo.getRuProcColl().addAll(newParamBo.getRuProcColl());
        flowParamBo.getRuNodeColl().addAll(newParamBo.getRuNodeColl());
        flowParamBo.getRuRoleColl().addAll(newParamBo.getRuRoleColl());
        flowParamBo.getRuTaskColl().addAll(newParamBo.getRuTaskColl());
        flowParamBo.getOpRecordColl().addAll(newParamBo.getOpRecordColl());
        flowParamBo.getValidateTargetTaskColl().addAll(newParamBo.getValidateTargetTaskColl());
        flowParamBo.getValidateLastRoleTaskColl().addAll(newParamBo.getValidateLastRoleTaskColl());
        flowParamBo.getValidateFirstTaskColl().addAll(newParamBo.getValidateFirstTaskColl());
        // putAll lets entries from newParamBo replace existing ones with the same task or node
        // key.
        flowParamBo.getTaskAndIndicatorMap().putAll(newParamBo.getTaskAndIndicatorMap());
        flowParamBo.getTaskAndReason().putAll(newParamBo.getTaskAndReason());
        flowParamBo.getAllRuProcs().addAll(newParamBo.getAllRuProcs());
    }
}
