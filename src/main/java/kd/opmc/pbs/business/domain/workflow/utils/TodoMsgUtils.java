package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginFilter;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.extpoint.ITodoMsgSyncService;
import kd.opmc.pbs.business.domain.extpoint.impl.TodoMsgSyncService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 待办消息相关工具类
 */
public class TodoMsgUtils {
    /**
     * 确认完成
     */
    public static String CONFIRM_COMPLETE = "confirm_complete";
    /**
     * 办结
     */
    public static String COMPLETE = "complete";
    /**
     * 退回
     */
    public static String ROLLBACK = "rollback";

    /**
     * 不生成待办消息的催办消息模板
     */
    public static final HashSet<FlowRuMsgMergeEnum> urgeMsgs = new HashSet<>(Arrays.asList(
            FlowRuMsgMergeEnum.URG_EVALUATE_MUL,
            FlowRuMsgMergeEnum.URG_EVALUATE_SIN,
            FlowRuMsgMergeEnum.URG_INTERVIEW_MUL,
            FlowRuMsgMergeEnum.URG_INTERVIEW_SIN,
            FlowRuMsgMergeEnum.URG_FORMULATE_MUL,
            FlowRuMsgMergeEnum.URG_FORMULATE_SIN,
            FlowRuMsgMergeEnum.URG_CALIBRATION_SIN));

    /**
     * 需要抄送并发送退回意见的消息
     */
    public static final HashSet<FlowRuMsgMergeEnum> rollBackCopyMsgs = new HashSet<>(Arrays.asList(
            FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL,
            FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN,
            FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL,
            FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN,
            FlowRuMsgMergeEnum.RETURN_INTERVIEW_MUL,
            FlowRuMsgMergeEnum.RETURN_INTERVIEW_SIN,
            FlowRuMsgMergeEnum.RETURN_CALIBRATION_SIN));

    /**
     * The class is static-only; the constructor throws, so even a reflective instantiation fails.
     */
    private TodoMsgUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 构建默认待办消息数据
     * @param handler 待办人
     * @param todoMsg 待办消息数据实体
     */
    public static void buildTodoMsgMap(Long handler, Map<String, Object> todoMsg) {
        todoMsg.put("createTime", new Date());
        todoMsg.put("modifyTime", new Date());
        todoMsg.put("processor", handler);
        todoMsg.put("remark", "");
        todoMsg.put("taskStatus", "0");
        todoMsg.put("appName", "10");
        todoMsg.put("source", "1");
        // 第一次待办标记为0
        todoMsg.put("updateFlag", "0");
    }

    /**
     * 获取流程节点名称多语言json
     * @param ruNodeName 流程节点名称
     * @return 流程节点名称多语言json
     */
    public static Map<String, String> getNodeName(Object ruNodeName) {
        // Starting from an all-empty map over every enabled language fixes the key set. The merge
        // then fills each language, and a language the name lacks falls back to GLang, then zh_CN,
        // then any value.
        Map<String, String> nodeName = getEnabledLangMap("");
        mergeMultipleMaps(nodeName, getLocaleString(ruNodeName));
        return nodeName;
    }

    /**
     * webapi接口过期或将过期的消息
     * @param evalObjs      已过期的平台数据
     * @param taskStatus    状态
     */
    public static void expiredTodoMsgToPSS(DynamicObject[] evalObjs, String taskStatus) {
        List<Map<String, Object>> todoMsgs = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            Map<String, Object> todoMsg = new HashMap<>(16);
            todoMsg.put("taskStatus", taskStatus);
            todoMsg.put("relateId", String.valueOf(evalObj.getLong("id")));
            todoMsg.put("modifyTime", evalObj.getDate("modifytime"));
            // 流程更新
            todoMsg.put("updateFlag", "1");
            todoMsgs.add(todoMsg);
        }
        syncTodoMsgToPSS(todoMsgs);
    }

    /**
     * 确认完成通知webapi
     * @param evalObj           平台数据
     * @param taskStatus        状态
     */
    public static void syncTodoMsgToPSS(DynamicObject evalObj, String taskStatus) {
        // Has the same shape as the expired update, but is flagged CONFIRM_COMPLETE and carries
        // the current user as processor. sendTodoMsg calls it with status "1" when an employee
        // disagrees.
        Map<String, Object> todoMsg = new HashMap<>(16);
        todoMsg.put("taskStatus", taskStatus);
        todoMsg.put("relateId", String.valueOf(evalObj.getLong("id")));
        todoMsg.put("modifyTime", evalObj.getDate("modifytime"));
        // 确认完成
        todoMsg.put("updateFlag", CONFIRM_COMPLETE);
        todoMsg.put("processor", UserServiceHelper.getCurrentUserId());
        syncTodoMsgToPSS(Collections.singletonList(todoMsg));
    }

    /**
     * 确认完成通知webapi-终止
     * @param evalObj           平台数据
     * @param taskStatus        状态
     */
    public static void syncTodoMsgToPSSForConfirmTerminal(DynamicObject evalObj, String taskStatus) {
        // Differs from the two-argument syncTodoMsgToPSS only by the isConfirmProcTerminal entry,
        // sent as the string "true". sendTodoMsg uses it with status "2" for CONFIRM_TERMINATE.
        Map<String, Object> todoMsg = new HashMap<>(16);
        todoMsg.put("taskStatus", taskStatus);
        todoMsg.put("relateId", String.valueOf(evalObj.getLong("id")));
        todoMsg.put("modifyTime", evalObj.getDate("modifytime"));
        // 确认完成
        todoMsg.put("updateFlag", CONFIRM_COMPLETE);
        todoMsg.put("processor", UserServiceHelper.getCurrentUserId());
        todoMsg.put("isConfirmProcTerminal", "true");
        syncTodoMsgToPSS(Collections.singletonList(todoMsg));
    }

    /**
     * 构建待办消息主体
     * @param interObj      平台数据
     * @param mutil         是否多人任务
     * @param type          类型
     * @param nodeName      流程节点名称
     * @return 待办消息主体
     */
    public static Map<String, String> buildTaskName(DynamicObject interObj, boolean mutil, String type, LocaleString nodeName) {
        // Every piece below is appended per language key of this map, so its key set (the enabled
        // languages plus GLang) is the key set of the result.
        Map<String, String> enabledLangMap = getEnabledLangMap("");
        // Type "3" titles by interact.name, "4" by calibactivity.name, and any other type by
        // activity.name. These are the workType codes that buildTodoMsgList passes in.
        if (HRStringUtils.equals("3", type)) {
            LocaleString interactName = getLocaleString(interObj.get("interact.name"));
            mergeMultipleMaps(enabledLangMap, interactName);
        } else if (HRStringUtils.equals("4", type)) {
            LocaleString calibActivityName = getLocaleString(interObj.get("calibactivity.name"));
            mergeMultipleMaps(enabledLangMap, calibActivityName);
        } else {
            LocaleString activityName = getLocaleString(interObj.get("activity.name"));
            mergeMultipleMaps(enabledLangMap, activityName);
        }
        // Example for a type "2" object in one language: activity "A", org "O", person "P",
        // several objects and node "N" give "A（O P）等人的绩效任务-N".
        Map<String, String> leftParenthesis = getEnabledLangMap("（");
        mergeMultipleMaps(enabledLangMap, leftParenthesis);
        // Calibration titles show the calibration group in the brackets and never get the
        // multi-person suffix. All other types, interview included, show the admin org and the
        // person.
        if (HRStringUtils.equals("4", type)) {
            LocaleString calibgroupName = getLocaleString(interObj.get("calibgroup.name"));
            Map<String, String> rightParenthesis = getEnabledLangMap("）");
            mergeMultipleMaps(enabledLangMap, calibgroupName, rightParenthesis);
        } else {
            LocaleString adminOrgName = getLocaleString(interObj.get("affiliateadminorg.name"));
            Map<String, String> bankMap = getEnabledLangMap(" ");
            LocaleString personName = getLocaleString(interObj.get("person.name"));
            Map<String, String> rightParenthesis = getEnabledLangMap("）");
            mergeMultipleMaps(enabledLangMap,
                adminOrgName,
                bankMap,
                personName,
                rightParenthesis);
            // sendTodoMsg sets mutil only when a batch task spans more than one distinct
            // evaluation object.
            if (mutil) {
                LocaleString etcTips = ResManager.getLocaleString("等人的绩效任务", "TodoMsgUtils_0",
                    "opmc-pbs-business");
                mergeMultipleMaps(enabledLangMap, etcTips);
            }
        }
        // The node name follows a hyphen. A nodeName with no value for any language still adds a
        // single space per language through getNoNullValue.
        Map<String, String> hyphen = getEnabledLangMap("-");
        mergeMultipleMaps(enabledLangMap, hyphen, nodeName);
        return enabledLangMap;
    }

    /**
     * Appends each map's text onto mergedMap key by key, in argument order. Only keys already in
     * mergedMap are visited, so a language present only in an added map is dropped. A key the
     * added map lacks, or holds as empty, gets that map's fallback from getNoNullValue. Example:
     * {GLang:"", zh_CN:"", en_US:""} merged with {zh_CN:"考核"} holds "考核" under all three keys,
     * since GLang is absent and zh_CN is the next fallback.
     */
    @SafeVarargs
    public static void mergeMultipleMaps(Map<String, String> mergedMap, Map<String, String>... maps) {
        for (Map<String, String> map : maps) {
            for (Map.Entry<String, String> entry : mergedMap.entrySet()) {
                String key = entry.getKey();
                // 若对应key为空时则取值为global的value
                String value = map.get(key);
                if (HRStringUtils.isEmpty(value)) {
                    value = getNoNullValue(map);
                }
                // 检查合并后的 Map 中是否已存在相同的 key
                if (!mergedMap.containsKey(key)) {
                    // 如果不存在，则直接添加键值对
                    mergedMap.put(key, value);
                } else {
                    // 如果已存在，则将 value 进行拼接
                    String value1 = mergedMap.get(key);
                    // The value is appended, never replaced, so merging the same piece twice
                    // repeats its text.
                    mergedMap.put(key, value1 + value);
                }
            }
        }
    }

    /**
     * Supplies the fallback text for a language a map lacks: GLang first, then zh_CN, then the
     * first non-null value. An empty result becomes a single space, so the concatenation in
     * mergeMultipleMaps never writes the text "null".
     */
    private static String getNoNullValue(Map<String, String> map) {
        String value = map.get("GLang");
        if (HRStringUtils.isEmpty(value)) {
            value = map.get(Lang.zh_CN.toString());
            if (HRStringUtils.isEmpty(value)) {
                // The iteration order depends on the map implementation, so when several languages
                // remain, this code does not fix which one is picked.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getValue() != null) {
                        value = entry.getValue();
                        break;
                    }
                }
            }
        }
        // 避免GLang取到null的情况
        return HRStringUtils.isEmpty(value) ? " " : value;
    }

    /**
     * 获取多语言对象
     * @param value 输入对象
     * @return 多语言对象
     */
    public static LocaleString getLocaleString(Object value) {
        // Every locale entry of an ORM value is copied into a fresh map, which is then wrapped, so
        // the result is keyed by the same locale ids.
        if (value instanceof OrmLocaleValue) {
            Map<String, String> map = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue)value).keySet()) {
                map.put(loId, ((OrmLocaleValue)value).get(loId));
            }
            return LocaleString.fromMap(map);
        } else if (value instanceof String) {
            // A plain string is also stored under GLang, so getNoNullValue finds it first for
            // every language the string lacks.
            LocaleString localeString = new LocaleString((String) value);
            localeString.setItem("GLang", (String) value);
            return localeString;
        } else if (value instanceof LocaleString) {
            return (LocaleString)value;
        } else {
            // Any other input, null included, becomes an empty LocaleString, which merges as a
            // single space per language.
            return new LocaleString();
        }
    }

    /**
     * 获取系统所激活的全部语言并设置具体的值
     * @param val 给每个语言设置的值
     * @return 多语言Map
     */
    public static Map<String, String> getEnabledLangMap(String val) {
        // Keys are the EnabledLang numbers. Collectors.toMap throws IllegalStateException if two
        // enabled languages share a number.
        List<EnabledLang> multiLangEnabledLang = InteServiceHelper.getMultiLangEnabledLang();
        Map<String, String> enableLangMap = multiLangEnabledLang.stream().collect(Collectors.toMap(EnabledLang::getNumber, value->val));
        // 默认应用语言
        enableLangMap.put("GLang", val);
        return enableLangMap;
    }

    /**
     * 获取待办消息TASK_TYPE类型
     * @param workflowType 流程类型
     * @param nodeType     节点类型
     * @return              TASK_TYPE类型
     */
    public static String getTaskType(String workflowType, Long nodeType) {
        // An unknown workflow type yields an empty string, which matches no case of the sender
        // switch in buildTodoMsgList. A null workflowType throws NullPointerException at the
        // switch.
        String taskType = "";
        switch (workflowType) {
            case "1" :
                // Only workflow type "1" depends on the node. Indicator audit and indicator
                // confirm nodes get their own codes; every other node, a null nodeType included,
                // gets "1001".
                if (NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)) {
                    taskType = "1002";
                } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType)) {
                    taskType = "1003";
                } else {
                    taskType = "1001";
                }
                break;
            case "2" :
                taskType = "1004";
                break;
            case "4" :
                taskType = "1006";
                break;
            case "3" :
                taskType = "1007";
                break;
            case "8" :
                taskType = "1008";
                break;
            default:
                break;
        }
        return taskType;
    }


    /**
     * 构建待办链接信息
     *
     * @param urlParams 待办链接参数
     * @return 待办链接信息
     */
    public static String buildURL(Map<String, String> urlParams) {
        // 移除非表单元数据属性
        urlParams.remove("actevalobj");
        // The removal changes the caller's map, so these keys are gone for every later use of
        // urlParams. Repeated calls on the same map therefore build the link from the same
        // remaining keys.
        urlParams.remove("procname");
        urlParams.remove("billno");
        urlParams.remove("reason");
        urlParams.remove("modifyer");
        return new MergeMsgSendService().buildURL(urlParams);
    }

    /**
     * 流程改完成中或者完成
     *
     * @param tasks 待办消息集合
     */
    public static void updateTodoMsgStatus(List<DynamicObject> tasks) {
        // When any task is RETURNED, only the returned tasks become updates; the other tasks in
        // the list are not used in that call.
        List<Map<String, Object>> paramMap = new ArrayList<>(10);
        // 存在退回的消息
        List<DynamicObject> rollbackTasks = tasks.stream()
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.RETURNED.getCode()))
                .collect(Collectors.toList());
        // 退回需要重新发送待办给第一个
        if (CollectionUtils.isNotEmpty(rollbackTasks)) {
            // 查询完成状态的任务对应的角色，并且查询出这些角色未完成的任务
            paramMap = buildTaskInfos(rollbackTasks);
            // Each returned-task update gains createtime equal to its modifyTime, the ROLLBACK
            // flag and the current user as processor. createtime is stored under a lowercase key,
            // which is separate from the createTime key set by buildTodoMsgMap.
            paramMap.forEach(map -> {
                // 新增待办数据
                map.put("createtime", map.get("modifyTime"));
                map.put("updateFlag", ROLLBACK);
                map.put("processor", UserServiceHelper.getCurrentUserId());
            });
        } else {
            // 查询完成状态的任务对应的角色，并且查询出这些角色未完成的任务
            paramMap = buildTaskInfos(tasks);
        }
        // The list is passed on even when it is empty.
        syncTodoMsgToPSS(paramMap);
    }

    /**
     * 根据任务，构建同步待办消息的参数
     *
     * @param tasks 任务集，包含既包含处理人任务，又包含抄送任务
     * @return 同步待办消息的参数
     */
    private static List<Map<String, Object>> buildTaskInfos(List<DynamicObject> tasks) {
        // Empty input returns an empty list before any query runs.
        List<Map<String, Object>> paramMap = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(tasks)) {
            return paramMap;
        }
        // 查看任务对应的这些角色没有正在处理的任务
        // 处理人任务角色
        Set<Long> roleIds = tasks.stream().map(task -> task.getLong("flowrurole.id")).collect(Collectors.toSet());
        // The input tasks are widened to all original tasks of their roles, so a task missing from
        // the input can still produce an update.
        FlowRuTaskEntityService taskEntityService = new FlowRuTaskEntityService();
        // 原始任务
        List<Long> taskIds = Arrays.stream(taskEntityService.queryOriginalTasksByRoleIds(roleIds, false))
            .map(task -> task.getLong("id"))
            .distinct()
            .collect(Collectors.toList());
        // 根据原始域任务id集合查询出映射关系
        DynamicObject[] batchTaskArr = new BatchTaskmapEntityService().queryBatchTaskByTaskIds(taskIds);
        // Two lookups are made: task ids to their batch-task ids, then batch-task ids back to
        // every mapping row of those batches. A batch is therefore judged on all its member tasks,
        // not just the ones found by role.
        List<Long> batchtaskIds = Arrays.stream(batchTaskArr).map(batchTask -> batchTask.getLong("batchtask")).collect(Collectors.toList());
        DynamicObject[] batchTasks = new BatchTaskmapEntityService().queryTaskByBatchTaskIds(batchtaskIds);
        // Rows are grouped by batch-task id, and each group yields at most one update whose
        // relateId is the batch-task id.
        Map<Long, List<DynamicObject>> batchtaskMap = Arrays.stream(batchTasks)
            .collect(Collectors.groupingBy(batchTask -> batchTask.getLong("batchtask")));
        for (Map.Entry<Long, List<DynamicObject>> batchTask : batchtaskMap.entrySet()) {
            Long batchTaskId = batchTask.getKey();
            List<DynamicObject> relateTasks = batchTask.getValue();
            // 检查任务状态
            List<DynamicObject> processedTask = checkTaskStatus(relateTasks, "rutask.taskstatus");
            // null means some member is still waiting or processing, so no update is sent for that
            // batch.
            if (processedTask == null) {
                continue;
            }
            // 已结束
            Map<String, Object> todoMsg = new HashMap<>(16);
            // The status is "1" when at least one member is PROCESSED and "2" otherwise. For
            // example, members PROCESSED and RETURNED give "1", while members that are all
            // RETURNED give "2".
            todoMsg.put("taskStatus", CollectionUtils.isNotEmpty(processedTask) ? "1" : "2");
            // 映射id
            todoMsg.put("relateId", String.valueOf(batchTaskId));
            todoMsg.put("modifyTime", new Date());
            // 流程更新
            todoMsg.put("updateFlag", "1");
            paramMap.add(todoMsg);
        }
        // 处理单独的任务
        List<Long> relateTaskIds = Arrays.stream(batchTasks).map(batchTask1 -> batchTask1.getLong("rutask.id"))
                .collect(Collectors.toList());
        // 将批任务关联的原始任务进行剔除
        taskIds.removeAll(relateTaskIds);
        // Tasks outside every batch are handled one by one: the role task ids minus all batched
        // task ids, kept only if they are also in the input list.
        List<DynamicObject> singleTasks = tasks.stream()
                .filter(task -> taskIds.contains(task.getLong("id")))
                .collect(Collectors.toList());
        // 生成待办数据
        if (CollectionUtils.isNotEmpty(singleTasks)) {
            // The per-task updates are appended to the same list as the batch updates.
            buildUpdateTodoMsgMap(paramMap, singleTasks);
        }
        return paramMap;
    }

    /**
     * Returns null if any task is WAITING or PROCESSING; otherwise returns the PROCESSED tasks,
     * which may be an empty list. field names the status path, so mapping rows can be checked
     * through their joined task status.
     */
    private static List<DynamicObject> checkTaskStatus(List<DynamicObject> relateTasks, String field) {
        // 排除等待的节点
        List<DynamicObject> dealingTask = relateTasks.stream()
                .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), task.getString(field))
                        || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), task.getString(field)))
                .collect(Collectors.toList());
        // 存在正在处理中或者等待的任务，则忽略
        if (CollectionUtils.isNotEmpty(dealingTask)) {
            return null;
        }
        return relateTasks.stream()
                .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), task.getString(field)))
                .collect(Collectors.toList());
    }

    /**
     * Emits one update for each task of the given roles, queried again, rather than one per input
     * task, so other tasks sharing a role are updated too. relateId is the task id, and the status
     * is "1" for PROCESSED, "2" otherwise. Grouping by role only affects the order of the list.
     */
    private static void buildUpdateTodoMsgMap(List<Map<String, Object>> paramMap, List<DynamicObject> tasks) {
        Set<Long> roleIds = tasks.stream().map(task -> task.getLong("flowrurole.id")).collect(Collectors.toSet());
        FlowRuTaskEntityService taskEntityService = new FlowRuTaskEntityService();
        Map<Long, List<DynamicObject>> batchtaskMap = Arrays.stream(taskEntityService.queryOriginalTasksByRoleIds(roleIds, true))
                .collect(Collectors.groupingBy(batchTask -> batchTask.getLong("flowrurole.id")));
        for (Map.Entry<Long, List<DynamicObject>> batchTask : batchtaskMap.entrySet()) {
            List<DynamicObject> relateTasks = batchTask.getValue();
            for (DynamicObject relateTask : relateTasks) {
                // 已结束
                Map<String, Object> todoMsg = new HashMap<>(16);
                todoMsg.put("taskStatus",
                        HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), relateTask.getString("taskstatus")) ? "1" : "2");
                // 映射id
                todoMsg.put("relateId", String.valueOf(relateTask.getLong("id")));
                todoMsg.put("modifyTime", new Date());
                // 流程更新
                todoMsg.put("updateFlag", "1");
                paramMap.add(todoMsg);
            }
        }
    }

    /**
     * 通知PSS
     *
     * @param paramMap 待办消息参数
     */
    public static void syncTodoMsgToPSS(List<Map<String, Object>> paramMap) {
        ITodoMsgSyncService todoMsgSyncService = new TodoMsgSyncService();
        HRPluginProxy<ITodoMsgSyncService> proxy = new HRPluginProxy<>(todoMsgSyncService, ITodoMsgSyncService.class,
                "kd.opmc.pbs.business.domain.extpoint.ITodoMsgSyncService#syncTodoMsg", (PluginFilter) null);
        proxy.callReplaceIfPresent(service -> {
            service.syncTodoMsg(paramMap);
            // The lambda returns null because the result of this call is not used.
            return null;
        });
    }

    /**
     * 流程终止时的待办消息状态调整
     *
     * @param ruProc 终止的流程实例
     */
    public static void expiredMsgStatus(DynamicObject ruProc) {
        // Every task of the terminated process goes through buildTaskInfos. Batches still waiting
        // or processing are skipped, and the finished ones get status updates.
        FlowRuTaskEntityService taskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = taskEntityService.queryAllTaskByProcId(ruProc.getLong("id"));

        // 得到参数map
        List<Map<String, Object>> paramMap = buildTaskInfos(Arrays.asList(tasks));

        // COMPLETE overwrites the "1" flag that buildTaskInfos and buildUpdateTodoMsgMap put on
        // each update.
        paramMap.forEach(map -> {
            // 修改流程终止的标志位
            map.put("updateFlag", COMPLETE);
        });
        syncTodoMsgToPSS(paramMap);
    }

    /**
     * 发送待办消息
     *
     * @param userIds        待办消息接受人
     * @param businessObject 业务数据
     * @param urlParams      待办链接参数
     * @param msgTemplate    消息模板
     */
    public static void sendTodoMsg(List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams,
                                   DynamicObject msgTemplate) {
        List<Map<String, Object>> paramMap = new ArrayList<>(10);
        long templateId = msgTemplate.getLong("id");
        // 判断是否需要生成待办
        if (urgeMsgs.contains(FlowRuMsgMergeEnum.getEnumByCode(templateId))) {
            // 不生成待办消息
            return;
        }
        // A template with no work type is handled as "2", the evaluation path.
        String workType = FlowRuMsgMergeEnum.getWorkType(templateId);
        if (HRStringUtils.isEmpty(workType)) {
            workType = "2";
        }
        switch (workType) {
            case "1" :
            case "2" :
                // 绩效方案、考核
                String batchTaskId = urlParams.get("batchTaskId");
                // Cases "1" and "2" read the batch task id and, under the key mask, the evaluation
                // object id from the link parameters. Long.valueOf throws NumberFormatException if
                // either value is missing.
                String actevalobjId = urlParams.get("mask");
                // 查询任务
                DynamicObject[] batchTaskArr = new BatchTaskmapEntityService()
                        .queryTaskByBatchTaskIds(Collections.singletonList(Long.valueOf(batchTaskId)));
                // key：主任务id  val：关联任务集合
                Map<Long, List<DynamicObject>> batchtaskMap = Arrays.stream(batchTaskArr)
                        .collect(Collectors.groupingBy(batchTask -> batchTask.getLong("batchtask")));
                // 查询考核对象
                DynamicObject actEvaObj = (DynamicObject) LocalServiceInvokeHelper
                        .getServiceInstanceMethod("opmc", "epa",
                                "IEPAActevalobjService", "getActevalobjById",
                                Long.valueOf(actevalobjId));
                // Only one batch id was queried, so this loop runs at most once, and the first
                // member row supplies the task for the node lookup. mutil is set when the batch
                // covers more than one distinct evaluation object; for example, rows for objects
                // 5, 5 and 7 give a set of size 2.
                for (Map.Entry<Long, List<DynamicObject>> batchtaskEntry : batchtaskMap.entrySet()) {
                    Long batchtaskId = batchtaskEntry.getKey();
                    List<DynamicObject> batchTasks = batchtaskEntry.getValue();
                    DynamicObject batchTask = batchTasks.get(0);
                    // 取批量任务下的第一个任务id
                    long taskId = batchTask.getLong("rutask.id");
                    // 获取批量任务中包含多少个主考核对象
                    Set<Long> actObjIdSet = batchTasks.stream()
                            .map(e -> e.getLong("actevaobj.id")).collect(Collectors.toSet());
                    // 构建待办消息列表
                    List<Map<String, Object>> mapList = buildTodoMsgList(userIds, urlParams, taskId, batchtaskId, workType,
                            actEvaObj, templateId, actObjIdSet.size() > 1);
                    paramMap.addAll(mapList);
                }
                break;
            case "3" :
                // 面谈
                String taskId = urlParams.get("taskId");
                // For interviews the task id is both the node lookup key and the relateId, and
                // mutil is always false.
                String interobjId = urlParams.get("pkId");
                // 查询面谈对象
                DynamicObject interObj = (DynamicObject) LocalServiceInvokeHelper
                        .getServiceInstanceMethod("opmc", "epa",
                                "IEPAActevalobjService", "getInterViewobjById",
                                Long.valueOf(interobjId));
                // 构建待办消息列表
                List<Map<String, Object>> mapList = buildTodoMsgList(userIds, urlParams, Long.parseLong(taskId), Long.parseLong(taskId),
                        workType, interObj, templateId, false);
                paramMap.addAll(mapList);
                break;
            case "4" :
                // 校准
                String calibTaskId = urlParams.get("taskId");
                String calibrationGroupId = urlParams.get("pkId");
                Set<Long> groupIdSet = new HashSet<>(16);
                groupIdSet.add(Long.valueOf(calibrationGroupId));
                // Maps each calibration group id to its launcher id. A null array or null group
                // entries are skipped.
                Map<Long, Long> groupSenderMap = new HashMap<>(16);
                // 查询校准组织并获取校准组织id和校准组织发起人的映射关系
                DynamicObject[] groups = (DynamicObject[]) LocalServiceInvokeHelper
                    .getServiceInstanceMethod("opmc", "epa",
                        "IEPAActevalobjService", "getCalibGroupByIds",
                        groupIdSet);
                if (groups != null) {
                    for (DynamicObject group : groups) {
                        if (group != null) {
                            // 校准组织id
                            long id = group.getLong("id");
                            // 校准组织发起人
                            long launcherId = group.getLong("launcher.id");
                            groupSenderMap.put(id, launcherId);
                        }
                    }
                }
                // 查询校准组织所属的校准活动
                DynamicObject[] calibGroup = (DynamicObject[])LocalServiceInvokeHelper
                    .getServiceInstanceMethod("opmc", "epa",
                        "IEPAActevalobjService", "getCalibActByGroupId",
                        Long.valueOf(calibrationGroupId));
                // Only the first calibration activity returned is used.
                if (null != calibGroup && calibGroup.length > 0) {
                    DynamicObject calibDym = calibGroup[0];
                    // 获取对应的校准组织发起人id
                    calibDym.set("id", groupSenderMap.get(Long.parseLong(calibrationGroupId)));
                    List<Map<String, Object>> calibMapList = buildTodoMsgList(userIds, urlParams, Long.parseLong(calibTaskId),
                        Long.parseLong(calibTaskId), workType, calibDym, templateId, false);
                    paramMap.addAll(calibMapList);
                }
                break;
            case "8" :
                // 员工结果确认
                List<Map<String, Object>> confirmMapList;
                // Confirmation messages branch on the template and each branch runs its own sync,
                // so the return below skips the final sync of the method.
                FlowRuMsgMergeEnum msgMergeEnum = FlowRuMsgMergeEnum.getEnumByCode(templateId);
                switch (msgMergeEnum) {
                    // Task id 0 is passed because for work type "8" a fixed confirmation label
                    // replaces the node name. The task type "1008" does not depend on the node
                    // type, and relateId is the business object's id.
                    case CONFIRM_START:
                        // 走消息合并流程CONFIRM_START
                        // 构建待办消息列表
                        confirmMapList = buildTodoMsgList(userIds, urlParams, 0L, businessObject.getLong("id"), workType,
                                businessObject, templateId, false);
                        paramMap.addAll(confirmMapList);
                        syncTodoMsgToPSS(paramMap);
                        break;
                    // Terminate and disagree each send a single status update for the business
                    // object and then sync the list, which is still empty at that point.
                    case CONFIRM_TERMINATE:
                        // 确认流程完成
                        syncTodoMsgToPSSForConfirmTerminal(businessObject, "2");
                        syncTodoMsgToPSS(paramMap);
                        break;
                    case CONFIRM_DISAGREE:
                        // 有员工不同意,流程中止
                        syncTodoMsgToPSS(businessObject, "1");
                        syncTodoMsgToPSS(paramMap);
                        break;
                    // Other confirmation templates only sync the empty list.
                    default :
                        syncTodoMsgToPSS(paramMap);
                }
                return;
            default :
                break;
        }
        // Cases "1" to "4" and unknown work types end here, with one sync of all collected
        // messages, possibly none.
        syncTodoMsgToPSS(paramMap);
    }

    /**
     * 构建消息列表
     *
     * @param userIds 待办消息接受人
     * @param urlParams 待办链接参数
     * @param taskId 任务id
     * @param batchtaskId 批量任务id
     * @param workType 任务类型
     * @param actEvaObj 主任务对象
     * @param templateId 模板id
     * @param mutil 是否多个主考核对象
     * @return 消息列表
     */
    public static List<Map<String, Object>> buildTodoMsgList(List<Long> userIds, Map<String, String> urlParams,
                                                             long taskId, Long batchtaskId, String workType, DynamicObject actEvaObj, long templateId, boolean mutil) {
        List<Map<String, Object>> paramMap = new ArrayList<>(10);
        // The node name and node type are looked up once for the task, and all receivers share the
        // result.
        Map<String, Object> nameAndDefNode = new FlowRuNodeEntityService().queryNameAndDefNodeByTaskId(taskId);
        // 拿到退回原因并移除（后面构建URL中也会移除），每个接收人共用
        String reason = urlParams.remove("reason");
        // The reason was removed from urlParams before this loop, so every receiver's remark gets
        // the same text and buildURL never sees it.
        for (Long user : userIds) {
            Map<String, Object> todoMsg = new HashMap<>(16);
            buildTodoMsgMap(user, todoMsg);
            // As passed by sendTodoMsg, relateId is the batch task id for evaluation, the task id
            // for interview and calibration, and the business id for confirmation.
            todoMsg.put("relateId", String.valueOf(batchtaskId));
            // 设置流程节点名称
            if (HRStringUtils.equals("8", workType)) {
                // For work type "8" the fixed label is also written into nameAndDefNode, so the
                // task name built below uses it. Later receivers read the label from the same
                // shared map.
                LocaleString nodeNameLocaleString = ResManager.getLocaleString("员工结果确认", "TodoMsgUtils_1", "opmc-pbs-business");
                todoMsg.put("nodeName", getNodeName(nodeNameLocaleString));
                nameAndDefNode.put("name", nodeNameLocaleString);
            } else {
                todoMsg.put("nodeName", getNodeName(nameAndDefNode.get("name")));
            }

            todoMsg.put("taskName",
                    buildTaskName(actEvaObj, mutil, workType, getLocaleString(nameAndDefNode.get("name"))));
            todoMsg.put("taskType", getTaskType(workType, (Long) nameAndDefNode.get("nodeType")));
            // The sender depends on the task type: indicator tasks use indlauncher, evaluation
            // uses evallauncher and calibration uses the object id, which sendTodoMsg has set to
            // the launcher. Interview uses launcher, and confirmation uses reslauncher.
            String taskType = (String) todoMsg.get("taskType");
            // 消息发送人
            switch (taskType) {
                case "1001" :
                case "1002" :
                case "1003" :
                    if (actEvaObj != null) {
                        todoMsg.put("sender", actEvaObj.getLong("indlauncher.id"));
                    }
                    break;
                case "1004" :
                    if (actEvaObj != null) {
                        todoMsg.put("sender", actEvaObj.getLong("evallauncher.id"));
                    }
                    break;
                case "1006" :
                    if (actEvaObj != null) {
                        todoMsg.put("sender", actEvaObj.getLong("id"));
                    }
                    break;
                case "1007" :
                    if (actEvaObj != null) {
                        todoMsg.put("sender", actEvaObj.getLong("launcher.id"));
                    }
                    break;
                case "1008" :
                    // reslauncher is read raw because it may hold either a bare Long or a
                    // referenced DynamicObject. Any other value leaves sender unset.
                    Object reslauncher = actEvaObj.get("reslauncher");
                    if (reslauncher instanceof Long) {
                        todoMsg.put("sender", reslauncher);
                    }
                    else if (reslauncher instanceof DynamicObject) {
                        todoMsg.put("sender", actEvaObj.getLong("reslauncher.id"));
                    }
                    break;
                default:
                    break;
            }

            // 需要抄送并发送退回意见的消息
            if (rollBackCopyMsgs.contains(FlowRuMsgMergeEnum.getEnumByCode(templateId))) {
                // Return templates replace the empty default remark with the localized prefix
                // followed by the shared reason.
                String rollbackReason = ResManager.loadKDString("退回原因：", "TodoMsgUtils_2",
                        "opmc-pbs-business");
                todoMsg.put("remark", rollbackReason + reason);
            }
            // 构建路径信息
            todoMsg.put("pcUrl", buildURL(urlParams));
            // 消息参数修改插件
            IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
            // A plugin call for each receiver may rewrite the message. pcUrl is already set at
            // this point, so the plugin receives the complete message.
            HRPluginProxy<IWorkflowCommonService> workflowCommonServicePluginProxy = HRPlugInProxyFactory
                .create(iWorkflowCommonService,
                    IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService"
                        + "#modifyToMsgParams", null);
            Map<String, Object> finalTodoMsg = todoMsg;
            List<Map<String, Object>> modifyToMsgParamsResult = workflowCommonServicePluginProxy.callReplaceIfPresent(
                service -> service.modifyToMsgParams(finalTodoMsg, taskId, actEvaObj, templateId));
            // Only the first map of a non-empty result is used, and it replaces the built message
            // entirely. A null or empty result, or a null or empty first map, keeps the message
            // built above.
            if (!CollectionUtils.isEmpty(modifyToMsgParamsResult)
                && null != modifyToMsgParamsResult.get(0)
                && modifyToMsgParamsResult.get(0).size() > 0) {
                todoMsg = modifyToMsgParamsResult.get(0);
            }
            paramMap.add(todoMsg);
        }
        return paramMap;
    }

}
