/*
 * Sends workflow task notifications for interview objects and calibration groups, and advances
 * runtime processes once tasks have been handled, building on the inherited flow-handler logic.
 * Each send method takes one task at a time. It looks up the task's process from its evaluation
 * object, builds URL parameters, and lets the values in FlowMsgMergeEnumBO override the enum's
 * template and tag. It skips handlers who are not enabled, then chooses the rollback sender or the
 * merge sender. Results go into the caller's ret map keyed by task id. Helpers group tasks by role
 * and handler for merging, choose a message form id, and run the runnable roles of runnable nodes
 * and processes.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * Draws on inherited members such as rollBackCopyMsgs, evalMsgs, formulateMsgs,
 * batchQueryUserIsEnable and the status lists, and adds the per-task batch variants.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

    public void sendInterviewMessageLogic(List<DynamicObject> taskList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret) {
        // Holds the ids of every task in the list, not just the current one, because each send
        // result below is written for all of them.
        List<Long> aTaskIds = taskList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // A single batched lookup for all distinct evaluation objects, keyed by object id; a
        // missing entry becomes an empty string in the branches below.
        Map<Long, Map<String, String>> interviewObjPerffileNames =
                iepaActevalobjService.queryInterViewObjPerffilePersonInfo(
                        taskList.stream().map(e -> e.getLong("flowruproc.actevalobj"))
                                .distinct().collect(Collectors.toList())
                );

        for (DynamicObject task : taskList) {
            long interobjId = task.getLong("flowruproc.actevalobj");
            List<Long> interobjIds = new ArrayList<>();
            interobjIds.add(interobjId);
            // Queried once per task; its first element is the record the rollback sender receives.
            DynamicObject[] proc = new FlowRuProcEntityService().queryProcByEvaObjIds(interobjIds);
            // The interview object fetched through the local service call is the record the merge
            // sender receives.
            DynamicObject interObj = (DynamicObject) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa",
                    "IEPAActevalobjService", "getInterViewobjById", interobjId);

            FlowRuMsgMergeEnum msgEnum = msgEnumBO.getSingle();

            Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
            urlParams.put("formId", "epa_intertaskprocess");
            urlParams.put("taskId", String.valueOf(task.getLong("id")));
            urlParams.put("pkId", String.valueOf(interobjId));
            // Custom parameters are applied after formId, taskId and pkId, so a custom key such as
            // formId replaces the default, and keys added inside the try block replace custom ones
            // in turn.
            if (null != msgEnumBO.getCusUrlParam() && !msgEnumBO.getCusUrlParam().isEmpty()) {
                msgEnumBO.getCusUrlParam().forEach((k, v) -> {
                    urlParams.put(k, v);
                });
            }

            Long templateId = msgEnum.getTemplateId();
            // A custom template id replaces the enum's only when it is positive; null, 0 or a
            // negative value keeps the enum's id.
            if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0) {
                templateId = msgEnumBO.getCusTemplateId();
            }

            String msgTag = msgEnum.getTag();
            // A custom tag is used only when it is non-empty; otherwise the enum's tag stays.
            if (!HRStringUtils.isEmpty(msgEnumBO.getCusMsgTag())) {
                msgTag = msgEnumBO.getCusMsgTag();
            }

            int cusMsgType = msgEnumBO.getCusMsgType();

            // 加入是否已经禁用 将不用发送信息
            List<Long> userIds = Collections.singletonList(task.getLong("handler.id"));
            // A handler missing from the result, or mapped to false, is skipped, and ret gets no
            // entry from that iteration.
            Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
            if (userEnableMap.get(task.getLong("handler.id")) == null
                    || !userEnableMap.get(task.getLong("handler.id"))) {
                continue;
            }
            try {
                // 回写消息不需要合并发送
                Map<String, String> interObjInfo = interviewObjPerffileNames.get(interobjId);
                // Rollback notifications, or any message with a custom type of 2, go out singly
                // with the object name, bill number, reason and the current user's name as
                // modifier; all other messages go through the merge sender.
                if (rollBackCopyMsgs.contains(msgEnum) || 2 == cusMsgType) {
                    urlParams.put("actevalobj",
                            interObjInfo != null ? interObjInfo.get("name") : "");
                    urlParams.put("billno",
                            interObjInfo != null ? interObjInfo.get("billno") : "");
                    urlParams.put("reason", dto.getReason());
                    urlParams.put("modifyer",
                            UserServiceHelper.getCurrentUser("name").getString("name"));
                    RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
                    rollbackMsgSendService.sendMessageWithUrl(templateId, userIds, proc[0], urlParams, msgTag);
                } else {
                    urlParams.put("actevalobj",
                            interObjInfo != null ? interObjInfo.get("name") : "");
                    MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
                    mergeMsgSendService.sendMessageWithUrl(templateId, userIds, interObj, urlParams, msgTag);
                }
                // Every id in the list is set here, so the last task to reach this point decides
                // all entries; for example, if task 1 sends and task 2 throws, both ids end up
                // false.
                aTaskIds.forEach(e -> ret.put(e, true));
            } catch (Exception exp) {
                // The exception is logged and swallowed, so the loop goes on with the next task.
                LOG.error(exp.getMessage(), exp);
                aTaskIds.forEach(e -> ret.put(e, false));
            }
        }
    }

    // 同一个待办人同一种角色的任务才能合并处理的逻辑
    private void getHandlerMergeTasks(DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList) {
        // Adds one map per group to handlerBatchTasksList, each mapping a handler id to its tasks;
        // null or empty input adds nothing.
        if (null == tasks || tasks.length < 1) {
            return;
        }
        // The activity of the first task's process is used for the whole array, so the array is
        // treated as belonging to one process.
        Long flowRuProcId = tasks[0].getLong("flowruproc.id");
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(flowRuProcId);
        Long activityId = ruProc.getLong("activity");

        // Maps task id to node definition id for the plugin call; Collectors.toMap throws
        // IllegalStateException on a duplicate task id.
        Map<Long,Long> taskDefNodeMap = Arrays.stream(tasks).collect(Collectors.toMap(tk->tk.getLong("id"),
                tk->tk.getLong("flowrunode.flownodedef.id")));
        IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
        // Wraps the default service so that an extension registered under this isMergeTask key can
        // supply the merge decision instead.
        HRPluginProxy<IWorkflowCommonService> workflowCommonPluginProxy = HRPlugInProxyFactory.<IWorkflowCommonService>create(
                iWorkflowCommonService, IWorkflowCommonService.class,"kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#isMergeTask" , (PluginFilter)null);
        List<Boolean> extResult = workflowCommonPluginProxy.callReplaceIfPresent(service -> service.isMergeTask(tasks,taskDefNodeMap,activityId));
        // Merging happens when no plugin result is returned or when the first result is true; any
        // later results are ignored.
        if (ObjectUtils.isEmpty(extResult) || extResult.get(0)) {
            long optimizationStart = System.currentTimeMillis();
            // Groups tasks first by role definition and then by handler_id; for example,
            // T1(R1,H1), T2(R1,H1) and T3(R2,H1) give two maps, {H1:[T1,T2]} and {H1:[T3]}.
            Map<Long, List<DynamicObject>> roleTaskMap = Arrays.stream(tasks).collect(
                    Collectors.groupingBy(e -> e.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));
            roleTaskMap.forEach((roleDefId, roleTaskList) -> {
                handlerBatchTasksList.add(roleTaskList.stream().collect(
                        Collectors.groupingBy(e -> e.getLong("handler_id"), Collectors.toList())));
            });
            long optimizationEnd = System.currentTimeMillis();
            long optimizationTakeTime = optimizationEnd - optimizationStart;
            LOG.info("FlowHandlerBatchDomainService.getHandlerMergeTasks takes time {} ms,task size={}", optimizationTakeTime,tasks.length);
        }else{
            // Without merging, each task gets its own single-entry map keyed by handler.id, one
            // list element per task.
            for (DynamicObject ruTask : tasks) {
                Map<Long, List<DynamicObject>> handlerTaskMap = new HashMap<>(1);
                handlerTaskMap.put(ruTask.getLong("handler.id"), Collections.singletonList(ruTask));
                handlerBatchTasksList.add(handlerTaskMap);
            }
        }


    }

    /**
     * Defaults to epa_actevalobj_evalmsg. Evaluation messages choose a form by node type, and
     * formulation messages are checked last, so they win when a type is in both sets. For example,
     * an evaluation message with BATCH_ADJUSTSUMSCORE gives epa_evaladjustment.
     */
    protected String getMessageFormId(FlowRuMsgMergeEnum msgType, List<DynamicObject> abatchTasks, Long nodeType) {
        String formId = "epa_actevalobj_evalmsg";
        if (evalMsgs.contains(msgType)) {
            if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)) {
                formId = "epa_evaloverall";
            } else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                formId = "epa_evaladjustment";
            } else {
                formId = "epa_actevalobj_evalmsg";
            }
        }
        if (formulateMsgs.contains(msgType)) {
            formId = "epa_indicatormsg";
        }
        return formId;
    }

    /**
     * For each process in a runnable status, calls runProcess for every node not in a blocked
     * status and every role in a runnable status; when runProcess returns true, all tasks of that
     * role receive a submit message.
     */
    private void runProcessAfterHandler(List<DynamicObject> handleProcs, List<DynamicObject> handleNodes,
                                        List<DynamicObject> handRoles) {

        // Groups nodes by process id after dropping those whose status blocks running.
        Map<Long, List<DynamicObject>> handleProcNodesMap = handleNodes.stream()
                .filter(e -> !getCanNotRunNodeStatus().contains(e.getString("nodestatus")))
                .collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));

        // Groups roles by node id, keeping only those in a runnable status.
        Map<Long, List<DynamicObject>> handleNodeRolesMap = handRoles.stream()
                .filter(e -> getCanRunRoleStatus().contains(e.getString("rolestatus")))
                .collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();

        handleProcs.stream()
                .filter(e -> getCanRunProcStatus().contains(e.getString("procstatus")))
                .collect(Collectors.toList())
                .stream().forEach(proc -> {
                    // A process or node with no remaining entries gets an empty list, so nothing
                    // runs for it.
                    List<DynamicObject> nodes = handleProcNodesMap.get(proc.getLong("id")) != null
                            ? handleProcNodesMap.get(proc.getLong("id")) : new ArrayList<>();

                    for (DynamicObject node : nodes) {
                        List<DynamicObject> roles = handleNodeRolesMap.get(node.getLong("id")) != null
                                ? handleNodeRolesMap.get(node.getLong("id")) : new ArrayList<>();
                        for (DynamicObject role : roles) {
                            boolean isRunNext = flowRuProcDomainService.runProcess(
                                    role.getLong("id"), node.getLong("id"),
                                    proc.getLong("id"), proc.getLong("actevalobj"));
                            if (isRunNext) {
                                // Only messaging failures are caught here, so one role's send
                                // error does not stop the rest; an exception from runProcess
                                // itself is not caught.
                                try {
                                    DynamicObject[] tasks = flowRuTaskEntityService.queryAllTaskByRoleId(role.getLong("id"));
                                    flowRuProcDomainService.submitTaskMessage(Arrays.stream(tasks).collect(Collectors.toList()));
                                } catch (Exception exp) {
                                    LOG.error("runProcessAfterHandler SendMessage Error:" + exp.getMessage(), exp);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Follows the interview variant for calibration groups, using formId epa_calibration and the
     * process record in both branches; a null list is treated as empty, which leaves ret
     * unchanged.
     */
    public void sendCalibrationMessageLogic(List<DynamicObject> taskList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret) {
        if (taskList == null) {
            taskList = new ArrayList<>(10);
        }
        List<Long> aTaskIds = taskList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

        for (DynamicObject task : taskList) {
            long calibrationGroupId = task.getLong("flowruproc.actevalobj");
            List<Long> calibrationGroupIds = new ArrayList<>();
            calibrationGroupIds.add(calibrationGroupId);
            DynamicObject[] proc = new FlowRuProcEntityService().queryProcByEvaObjIds(calibrationGroupIds);
            FlowRuMsgMergeEnum msgEnum = msgEnumBO.getSingle();

            Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
            urlParams.put("formId", "epa_calibration");
            urlParams.put("taskId", String.valueOf(task.getLong("id")));
            urlParams.put("pkId", String.valueOf(calibrationGroupId));

            List<Long> userIds = Collections.singletonList(task.getLong("handler.id"));

            // 加入是否已经禁用 将不用发送信息
            Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
            // The enabled check comes before custom parameters are merged; a skipped handler
            // writes nothing to ret.
            if (userEnableMap.get(task.getLong("handler.id")) == null
                    || !userEnableMap.get(task.getLong("handler.id"))) {
                continue;
            }

            if (null != msgEnumBO.getCusUrlParam() && !msgEnumBO.getCusUrlParam().isEmpty()) {
                msgEnumBO.getCusUrlParam().forEach((k, v) -> {
                    urlParams.put(k, v);
                });
            }

            Long templateId = msgEnum.getTemplateId();
            if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0) {
                templateId = msgEnumBO.getCusTemplateId();
            }

            String msgTag = msgEnum.getTag();
            if (!HRStringUtils.isEmpty(msgEnumBO.getCusMsgTag())) {
                msgTag = msgEnumBO.getCusMsgTag();
            }
            int cusMsgType = msgEnumBO.getCusMsgType();
            try {
                // 回写消息不需要合并发送
                if (rollBackCopyMsgs.contains(msgEnum) || 2 == cusMsgType) {
                    // Rollback messages here carry a reason and modifier but no object name.
                    urlParams.put("reason", dto.getReason());
                    urlParams.put("modifyer",
                            UserServiceHelper.getCurrentUser("name").getString("name"));
                    // When no process is found nothing is sent, yet the ids are still marked true
                    // below.
                    if (proc != null && proc.length > 0) {
                        RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
                        rollbackMsgSendService.sendMessageWithUrl(templateId, userIds, proc[0], urlParams, msgTag);
                    }
                } else {
                    // The object name comes from the process record, or an empty string when no
                    // process is found.
                    urlParams.put("actevalobj",
                            proc != null && proc.length > 0 ? proc[0].getString("name") : "");
                    if (proc != null && proc.length > 0) {
                        MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
                        mergeMsgSendService.sendMessageWithUrl(templateId, userIds, proc[0], urlParams, msgTag);
                    }
                }
                aTaskIds.forEach(e -> ret.put(e, true));
            } catch (Exception exp) {
                OpmcLogUtils.error("sendCalibrationMessageLogic", exp);
                aTaskIds.forEach(e -> ret.put(e, false));
            }
        }
    }

    /**
     * Orders tasks by createtime, oldest first; if reading or comparing fails, for example on a
     * null date, the error is logged and the pair counts as equal.
     */
    private static class SortByCreatetime implements Comparator<DynamicObject> {

        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            try {
                Date a = o1.getDate("createtime");
                Date b = o2.getDate("createtime");
                return a.compareTo(b);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            return 0;
        }
    }
}
