package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowTaskOutServiceImpl;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @Description : 流程引擎任务运行实例service
 */
public class FlowRuTaskEntityService extends OpmcEntityService {

    /**
     * Shared logger used by the post-change hook and by the evaluation skip check.
     */
    private static final Log log = LogFactory.getLog(FlowRuTaskEntityService.class);

    /**
     * One helper bound to the pbs_flowrutask entity, returned by getServiceHelper and used by the
     * inherited query, save and delete methods. The count calls below name the same entity string
     * directly.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutask");

    private static final String TASK_UPDATE_FIELDS = "id,"
            + "taskstatus, updatestatustime, modifier, modifytime, handler,handler.enable,handler.isactived, "
            + "flowruproc.procstatus, flowruproc.actevalobj, flowruproc.person,flowruproc.workflowtype, flowrunode,flownodedef, flowrurole.flowdefrole,"
            + " assessyear, assessperiod, activity, perforg,isreplace, iscrossevaluate, entryentity,"
            + "flowruproc,flowrunode.index,flowrurole.id,flowrurole.turnoversort,isrollbacked,iscotask,iscohandlerdeal,hosttask.id," +
            "batchno,isskipexpired";

    @Deprecated
    public static FlowRuTaskEntityService getInstance() {
        return ServiceFactory.getService(FlowRuTaskEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据任务id获取任务实例--全字段
     *
     * @param pk
     * @return
     */
    public DynamicObject queryTaskByPk(Long pk) {
        // Uses TASK_UPDATE_FIELDS, so the object already carries the process, node, role and
        // host-task fields that the save hook and the callers read.
        return this.queryOne(TASK_UPDATE_FIELDS, pk);
    }

    /**
     * 根据任务id获取任务实例--只有id,flowrunode.id
     * @param pk
     * @return
     */
    public DynamicObject queryNodeIdByPk(Long pk){
        return this.queryOriginalOne("id,flowrunode.id", pk);
    }

    /**
     * 根据任务id获取活动实例
     *
     * @param pks
     * @return
     */
    public DynamicObject[] queryTaskByPks(List<Long> pks) {
        // A null list is replaced by an empty one so the in-filter can still be built. The result
        // is then whatever the in-condition yields for no ids.
        if (pks == null) {
            pks = new ArrayList<>(10);
        }
        QFilter filter = new QFilter("id", QCP.in, pks);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{filter});
    }

    /**
     * 根据任务id获取任务实例
     */
    public DynamicObject queryOriginalTaskByPk(Long pk) {
        return this.queryOriginalOne("flowrunode,flowrurole, flowrunode.index, flowruproc,flowruproc.defproc", pk);
    }

    /**
     * 根据流程运行实例id获取任务实例
     *
     * @return
     */
    public DynamicObject[] queryTasksByProcId(Long ruProcId) {
        // Keeps only tasks whose status code is "20" or "30". The same literal pair selects
        // actionable work in several other queries in this class.
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("taskstatus", "in", Arrays.asList("20", "30"));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 获取等待中的任务
     *
     * @param ruProcId
     * @return
     */
    public DynamicObject[] queryWaittingTasksByProcId(Long ruProcId) {
        // Same process filter as queryTasksByProcId, but narrowed to the single WAITING status.
        QFilter qFilter = new QFilter("flowruproc", QCP.equals, ruProcId)
            .and("taskstatus", QCP.equals, FlowRuTaskStatusEnum.WAITING.getCode());
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 以流程id集合获取待办任务
     * @param ruProcIds
     * @return
     */
    public DynamicObject[] queryWaittingTasksByProcIds(Set<Long> ruProcIds){
        // Set form of queryWaittingTasksByProcId, so one query covers many processes.
        QFilter qFilter = new QFilter("flowruproc", QCP.in, ruProcIds)
            .and("taskstatus", QCP.equals, FlowRuTaskStatusEnum.WAITING.getCode());
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 查询流程实例下所有的流程任务历史数据
     *
     * @param ruProcId
     * @return
     */
    public DynamicObject[] queryAllTasksByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId);
        // No status filter, so tasks in every status come back, with only a narrow field list.
        return this.query("id, taskstatus, updatestatustime, flowrurole, handler,batchno", new QFilter[]{qFilter});
    }

    /**
     * 查询待办任务信息
     * @param batchNo
     * @return
     */
    public DynamicObject[] queryTasksByBatchNo(String batchNo){
        String selectFields = "id, taskstatus, "
            + "flowruproc.id, flowruproc.workflowtype,"
            + " flowrunode.id,flowrunode.flownodedef.id,flowrunode.index,flowrunode.name,"
            + "flowrurole.id,handler.id,updatestatustime,modifier,createtime,modifytime";
        // The batch number groups tasks sent out together. The "20"/"30" status pair and the
        // iscotask condition below limit the result to primary tasks that can still be acted on.
        QFilter qFilter = new QFilter("batchno", QCP.equals, batchNo).and("taskstatus", "in", Arrays.asList("20", "30"));
        //副任务不进行处理和展示
        qFilter.and("iscotask","!=","1");
        return this.query(selectFields, new QFilter[]{qFilter});

    }

    /**
     * 查询待办任务和办理人信息
     *
     * @return
     */
    public DynamicObject[] queryTaskHandlersByNodeIds(List<Long> ruNodeIds) {
        // Only flowruproc and handler are selected, which is enough to map each open task of the
        // given nodes to the person holding it.
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds).and("taskstatus", "in", Arrays.asList("20", "30"));
        return this.query("flowruproc, handler", new QFilter[]{qFilter});
    }

    /**
     * 查询流程节点下最后一个运行任务
     *
     * @param ruNodeId
     * @return
     */
    public DynamicObject queryLastTaskByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId).and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // The descending order on updatestatustime is what makes the single returned row the most
        // recently processed task of the node.
        return this.queryOriginalOne("id", new QFilter[]{qFilter}, "updatestatustime desc");
    }

    /**
     * 查询角色关联的任务
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] querySpecifyTaskByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", QCP.in, ruRoleIds);
        // Collaboration tasks are filtered out, so only the roles' primary tasks in any status are
        // returned.
        qFilter.and("iscotask", QCP.equals, Boolean.FALSE);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 查询角色关联的任务——普通字段
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryOriginalSpecifyTaskByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", QCP.in, ruRoleIds);
        // Unlike querySpecifyTaskByRoleIds, this keeps collaboration tasks and all statuses, and
        // reads plain fields through queryOriginalArray.
        return this.queryOriginalArray("id,taskstatus,flowrurole.id", new QFilter[]{qFilter});
    }

    /**
     * 查询最后一个处理的任务
     *
     * @param ruRoleId
     * @return
     */
    public DynamicObject queryLastTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Same newest-first ordering as queryLastTaskByNodeId, applied to one run role.
        return this.queryOriginalOne("id", new QFilter[]{qFilter}, "updatestatustime desc");
    }

    /**
     * 查询最后一个处理的任务
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryLastTaskByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", QCP.in, ruRoleIds);
        qFilter.and("taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        // The array is not grouped by role. For each role its newest processed task comes before
        // its older ones, so a caller picking one per role takes the first it meets.
        return this.queryOriginalArray("id", new QFilter[]{qFilter}, "updatestatustime desc");
    }

    /**
     * 根据角色获取已处理的任务实例
     *
     * @param ruRoleId
     * @return
     */
    public DynamicObject[] queryTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return this.queryOriginalArray("id", new QFilter[]{qFilter});
    }

    /**
     * 查询角色有效的任务
     *
     * @param ruRoleId 角色运行id
     * @return
     */
    public DynamicObject[] queryValidTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        // The valid set is these six statuses. Any other status, such as EXPIRED or NOT_ACTIVE, is
        // left out.
        qFilter.and("taskstatus", "in", Arrays.asList(
            FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode(),FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 统计运行角色下有效的运行任务记录数量
     */
    public int countValidTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        // Counts a narrower set than queryValidTaskByRoleId returns: BE_WAITTING and PENDING tasks
        // are not counted here.
        qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode()));
        return this.count("pbs_flowrutask", new QFilter[]{qFilter});
    }

    /**
     * 查询角色待办的任务
     *
     * @param ruRoleId 角色运行id
     * @return
     */
    public DynamicObject[] queryUnhandTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        // Uses the literal "20"/"30" pair with the full update field list.
        qFilter.and("taskstatus", "in", Arrays.asList("20", "30"));
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 统计运行角色下待办状态的运行任务
     */
    public int countUnhandTaskByRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        // Counts five enum statuses, including NOT_ACTIVE, BE_WAITTING and PENDING. This is a
        // different condition from the literal pair in queryUnhandTaskByRoleId.
        qFilter.and(
            "taskstatus",
            "in",
            Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.count("pbs_flowrutask", new QFilter[]{qFilter});
    }

    /**
     * 根据角色运行实例生成任务信息
     *
     * @param ruNode     当前流程节点信息
     * @param ruRole     当前流程角色信息
     * @param handlerIds 办理人id集合
     * @param isReplace  是否替办
     * @return
     */
    public List<DynamicObject> generateTaskByRuRole(DynamicObject ruNode, DynamicObject ruRole, List<Long> handlerIds,
                                                    boolean isReplace) {
        // Delegates the building to the three-argument overload, which leaves every task
        // NOT_ACTIVE. The loop then downgrades only the tasks without a handler.
        List<DynamicObject> tasks = this.generateTaskByRuRole(ruRole, handlerIds, isReplace);
        // 运行任务没有办理人时，将任务状态置为PENDING
        for (DynamicObject task : tasks) {
            // getLong reads 0 when the handler id is 0. For example, handlerIds [1001, 0] gives
            // two tasks, and only the second is set to PENDING.
            if (task.getLong("handler") == 0) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
            }
        }
        return tasks;
    }

    /**
     * Stamps updatestatustime, modifier and modifytime in memory only. Nothing is written until
     * the caller saves the tasks.
     */
    public void setTaskModifyStatus(DynamicObject[] tasks) {
        // One Date instance is shared, so every task in the array gets exactly the same timestamp.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject task : tasks) {
            task.set("updatestatustime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
        }
    }

    /**
     * 根据角色运行实例生成任务信息
     *
     * @param ruRole     当前流程角色信息
     * @param handlerIds 办理人id
     * @return
     */
    public List<DynamicObject> generateTaskByRuRole(DynamicObject ruRole, List<Long> handlerIds, boolean isReplace) {
        // The list is sized to the handler count. An empty handler list gives an empty result, and
        // duplicate ids give duplicate tasks.
        List<DynamicObject> tasks = new ArrayList<>(handlerIds.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // One new, unsaved task per handler id. The creator, modifier and all three timestamps
        // come from the current user and from one shared Date.
        for (Long handlerId : handlerIds) {
            DynamicObject task = this.generateEmptyDynamicObject();
            task.set("creator", userId);
            task.set("createtime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
            task.set("updatestatustime", date);
            // Process and node references are copied from the run role. The role object itself
            // becomes flowrurole, and the assessment year, period, activity and org are copied
            // from it so the task can be filtered without joins.
            task.set("flowruproc", ruRole.get("flowruproc"));
            task.set("flowrunode", ruRole.get("flowrunode"));
            task.set("flowrurole", ruRole);
            task.set("handler", handlerId);
            task.set("assessyear", ruRole.get("assessyear"));
            task.set("assessperiod", ruRole.get("assessperiod"));
            task.set("activity", ruRole.get("activity"));
            task.set("perforg", ruRole.get("perforg"));
            task.set("isreplace", isReplace);
            // Every generated task starts NOT_ACTIVE. The four-argument overload may lower it to
            // PENDING, and moving it to a working status is left to other code.
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * 根据角色运行实例生成任务信息
     *
     * @param ruRole     当前流程角色信息
     * @param handlerIds 办理人id
     * @return
     */
    public List<DynamicObject> generateCrossTaskByRuRole(DynamicObject ruRole, List<Long> handlerIds, boolean isReplace) {
        // Builds the same tasks as generateTaskByRuRole, with one difference: iscrossevaluate is
        // set to true.
        List<DynamicObject> tasks = new ArrayList<>(handlerIds.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (Long handlerId : handlerIds) {
            DynamicObject task = this.generateEmptyDynamicObject();
            task.set("creator", userId);
            task.set("createtime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
            task.set("updatestatustime", date);
            task.set("flowruproc", ruRole.get("flowruproc"));
            task.set("flowrunode", ruRole.get("flowrunode"));
            task.set("flowrurole", ruRole);
            task.set("handler", handlerId);
            task.set("assessyear", ruRole.get("assessyear"));
            task.set("assessperiod", ruRole.get("assessperiod"));
            task.set("activity", ruRole.get("activity"));
            task.set("perforg", ruRole.get("perforg"));
            task.set("isreplace", isReplace);

            // This flag makes queryHasSameHandlerCompleteTaskForEvalWorkflow ignore these tasks
            // when it looks for earlier finished work.
            task.set("iscrossevaluate", Boolean.TRUE);
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * 根据已有的运行任务生成新的任务信息
     */
    public DynamicObject generateTaskByOldTask(DynamicObject oldTask, Date date, long userId, Long newHandlerId) {
        // Unlike the role-based builders, the new task starts directly in WAITING and isreplace is
        // forced to false. The date and user come from the caller, so a batch can share one stamp.
        // Cross-evaluation, collaboration and batch fields are not copied from the old task.
        DynamicObject newTask = this.generateEmptyDynamicObject();
        newTask.set("creator", userId);
        newTask.set("createtime", date);
        newTask.set("modifier", userId);
        newTask.set("modifytime", date);
        newTask.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        newTask.set("updatestatustime", date);
        newTask.set("flowruproc", oldTask.get("flowruproc"));
        newTask.set("flowrunode", oldTask.get("flowrunode"));
        newTask.set("flowrurole", oldTask.get("flowrurole"));
        newTask.set("handler", newHandlerId);
        newTask.set("assessyear", oldTask.get("assessyear"));
        newTask.set("assessperiod", oldTask.get("assessperiod"));
        newTask.set("activity", oldTask.get("activity"));
        newTask.set("perforg", oldTask.get("perforg"));
        newTask.set("isreplace", Boolean.FALSE);
        return newTask;
    }

    /**
     * 根据流程实例获取任务信息
     *
     * @param procId 流程实例id
     * @return
     */
    public DynamicObject[] queryAllTaskByProcId(Long procId) {
        String selectFields = "id, taskstatus, updatestatustime, flowrurole, handler,batchno,iscotask";
        QFilter filter = new QFilter("flowruproc", QCP.equals, procId);
        // Plain rows ordered by updatestatustime ascending, so the process history reads oldest
        // first. The iscotask field lets callers separate collaboration tasks.
        return this.queryOriginalArray(selectFields, new QFilter[]{filter}, "updatestatustime");
    }

    /**
     * 根据流程节点获取任务信息
     *
     * @param nodeIds
     * @return
     */
    public DynamicObject[] queryTaskByNodeIds(List<Long> nodeIds) {
        // No status filter. Handler number and name and the role type name are selected for
        // display beside each task.
        String selectFields = "id, taskstatus, flowrunode, updatestatustime, flowrurole.id, flowrurole.roletype.name, handler.id,handler.number, handler.name,iscotask";
        QFilter filter = new QFilter("flowrunode", QCP.in, nodeIds);
        return this.queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    /**
     * 查询处理完成状态的运行任务
     *
     * @param nodeIds
     * @return
     */
    public DynamicObject[] queryTaskWithoutExpiredByNodeIds(List<Long> nodeIds) {
        // Only PROCESSED tasks are kept, so expired ones drop out, and the oldest come first.
        String selectFields = "id, flowrunode.id, updatestatustime, flowrurole.id,flowrurole.name, handler.name,iscotask";
        QFilter filter = new QFilter("flowrunode", QCP.in, nodeIds);
        filter.and("taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        return this.queryOriginalArray(selectFields, new QFilter[]{filter},"updatestatustime ASC");
    }

    /**
     * 查询可以后续可以设置办理人的
     *
     * @param nodeIds
     * @return
     */
    public DynamicObject[] queryCanSetHandlerTaskByNodeIds(List<Long> nodeIds) {
        String selectFields = "id, taskstatus, flowrunode, updatestatustime, flowrurole.id, flowrurole.roletype.name, handler.number, handler.name";
        QFilter filter = new QFilter("flowrunode", QCP.in, nodeIds);
        // Everything except PROCESSED, EXPIRED and RETURNED is treated as still able to receive a
        // handler.
        filter.and("taskstatus", "not in", Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        return this.queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    /**
     * 根据角色运行id获取任务信息
     *
     * @param ruRoleId
     * @return
     */
    public DynamicObject[] queryTasksByRunRoleId(Long ruRoleId) {
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 根据角色运行id获取任务信息
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryTasksByRunRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", QCP.in, ruRoleIds);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 根据任务对象id获取任务信息
     *
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryTasksByIds(List<Long> taskIds) {
        // Selects the host task and the isdeleteop, iscotask and iscohandlerdeal flags, which
        // collaboration handling reads alongside status.
        String selectFields = "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode, flowruproc.id," +
            "flowrunode.id,flowrunode.index,flowrurole.id,handler.id,isdeleteop,iscotask,iscohandlerdeal,hosttask.id";
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        return this.query(selectFields, new QFilter[]{qFilter});
    }

    /**
     * 啦取更新字段
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryOriginalTasksByIds(List<Long> taskIds) {
        // Same ids filter as queryTasksByIds, read through queryOriginalArray and without
        // iscohandlerdeal or host task.
        String selectFields = "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode, flowruproc.id,flowrunode.id,flowrunode.index,flowrurole.id,handler.id,isdeleteop,iscotask";
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        return this.queryOriginalArray(selectFields, new QFilter[]{qFilter});
    }

    /**
     * 根据任务对象id获取任务信息-合并提醒字段
     *
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryMergerMsgTasksByIds(List<Long> taskIds) {
        String selectFields = "id, taskstatus,flowrunode, "
            + "flowruproc.id, flowruproc.workflowtype,"
            + " flowrunode.id,flowrunode.flownodedef.id,flowrunode.index,flowrunode.name,"
            + "flowrurole.id,handler.id,updatestatustime,modifier,createtime,modifytime";
        // Tasks outside the "20"/"30" pair are dropped, so the result can be shorter than taskIds.
        QFilter qFilter = new QFilter("id", QCP.in, taskIds).and("taskstatus", QCP.in, Arrays.asList("20", "30"));
        return this.query(selectFields, new QFilter[]{qFilter});
    }

    /**
     * 根据任务ids获取任务状态map（id：状态）
     *
     * @param taskIds
     * @return
     */
    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        String selectFields = "id, taskstatus";
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        DynamicObject[] dynamicObjects = this.query(selectFields, new QFilter[]{qFilter});
        // Map from task id to status code. Ids that match no row are simply absent from the map.
        return Arrays.stream(dynamicObjects).collect(
            Collectors.toMap(taskId -> taskId.getLong("id"), taskStatus -> taskStatus.getString("taskstatus")));
    }

    /**
     * 根据任务对象id获取任务信息(所有字段)
     *
     * @param taskIds
     * @return
     */
    public DynamicObject[] loadTasksByIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        // Loads complete task objects instead of a selected field list.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据任务对象id获取任务信息
     *
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryRuTasksByIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        return this.query(
            "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode.id, flowruproc.id,flowrurole.id,handler.id,entryentity.indicatorid,isrollbacked,iscotask,iscohandlerdeal,hosttask.id",
            new QFilter[]{qFilter});
    }

    /**
     * 依据主任务id获取协作任务
     * @param hostTaskIds
     * @return
     */
    public DynamicObject[] queryCoTasksByIds(List<Long> hostTaskIds) {
        // Returns the collaboration tasks attached to the given host tasks, skipping EXPIRED ones.
        QFilter qFilter = new QFilter("hosttask.id", QCP.in, hostTaskIds);
        qFilter.and("taskstatus",QCP.not_equals,FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.query("id, taskstatus, updatestatustime, modifier, modifytime,hosttask.id", new QFilter[]{qFilter});
    }

    /**
     * 依据主任务id获取协作任务
     * @param hostTaskIds
     * @return
     */
    public DynamicObject[] loadCoTasksByIds(List<Long> hostTaskIds) {
        QFilter qFilter = new QFilter("hosttask.id", QCP.in, hostTaskIds);
        qFilter.and("taskstatus",QCP.not_equals,FlowRuTaskStatusEnum.EXPIRED.getCode());
        // Same condition as queryCoTasksByIds, but loads complete objects.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 依据主任务Id和协作任务Ids获取任务
     * @param hostTaskIds
     * @return
     */
    public DynamicObject[] queryHostTaskAndCoTaskByIds(List<Long> hostTaskIds){
        QFilter qFilter = new QFilter("hosttask.id", QCP.in, hostTaskIds);
        qFilter.and("hosttask.id",QCP.not_equals,0L);
        qFilter.or("id",QCP.in, hostTaskIds);

        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据角色ids获取运行任务
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] loadTasksByRoleIds(List<Long> ruRoleIds) {
        // Full objects of the roles' tasks, with expired ones removed.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        //去除过期的
        qFilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     *  根据角色ids获取运行任务(包括被跳过的任务)
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] loadTasksContainSkipsByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        //去除过期的
        qFilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        //包括被跳过的任务信息
        QFilter qFilter2 = new QFilter("flowrurole", "in", ruRoleIds);
        // The second branch repeats the role condition, so the OR below only adds back expired
        // rows of the same roles whose isskipexpired flag is set.
        qFilter2.and("taskstatus", "=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        qFilter2.and("isskipexpired", "=", "1");

        // The result is (role match and not EXPIRED) or (role match and EXPIRED and skipped).
        qFilter.or(qFilter2);

        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据角色ids获取运行任务
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryTasksByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        //去除过期的
        qFilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        return this.query("id, taskstatus, updatestatustime, modifier, modifytime, flowrunode.id, flowruproc.id,flowrurole.id,handler.id,entryentity.indicatorid,isrollbacked,iscotask,iscohandlerdeal,hosttask.id", new QFilter[]{qFilter});
    }

    /**
     * 根据roleid 获取不包括协作任务的运行任务清单
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryTasksWithoutCotaskByRoleIds(List<Long> ruRoleIds) {
        // Same as queryTasksByRoleIds, with collaboration tasks also removed.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        //去除过期的
        qFilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        //去除协作
        qFilter.and("iscotask", "=", Boolean.FALSE);
        return this.query("id, taskstatus, updatestatustime, modifier, modifytime, flowrunode.id, flowruproc.id,flowrurole.id,handler.id,entryentity.indicatorid,isrollbacked,iscotask,iscohandlerdeal,hosttask.id", new QFilter[]{qFilter});
    }

    /**
     * 根据角色ids获取运行任务
     * 更新字段
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryOriginalTasksByRoleIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        //去除过期的
        qFilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        // Returns the entry rows with their indicator ids, along with the timestamps the caller
        // may update.
        return this.queryOriginalArray("id, updatestatustime, modifytime,flowrurole.id,entryentity,entryentity.indicatorid", new QFilter[]{qFilter});
    }

    /**
     * 根据角色ids获取运行任务--普通字段
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryOriginalTasksByRoleIds(Set<Long> ruRoleIds, boolean needFilter) {
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        // When needFilter is false, tasks in every status are returned. When true, only PROCESSED,
        // EXPIRED and RETURNED tasks are returned.
        if (needFilter) {
            qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        }
        return this.queryOriginalArray("id, taskstatus,flowrurole.id", new QFilter[]{qFilter});
    }

    /**
     * 根据流程实例
     * 更新字段,不包括被跳过的任务节点
     *
     * @param ruProcIds
     * @return
     */
    public DynamicObject[] loadTasksByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        //去除过期的
        qFilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode());
        // Expired tasks, including skipped ones, are excluded. loadTasksByRowProcIds below keeps
        // them.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据流程实例
     * 更新字段,包括被跳过的任务节点
     *
     * @param ruProcIds
     * @return
     */
    public DynamicObject[] loadTasksByRowProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        // No status filter at all, so expired and skipped tasks are included.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 获取该流程角色的所有任务
     * @param ruRoleId
     * @return
     */
    public DynamicObject[] queryAllTaskByRoleId(Long ruRoleId){
        QFilter qFilter = new QFilter("flowrurole", "=", ruRoleId);
        // Loads full objects in every status for one role.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 获取该流程角色下状态为NOT_ACTIVE、BE_WAITTING、PENDING的任务
     * @param ruRoleIds
     * @return
     */
    public DynamicObject[] queryAllTaskByRoleIds(List<Long> ruRoleIds){
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        qFilter.and("taskstatus", QCP.in,
                Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                        FlowRuTaskStatusEnum.PENDING.getCode()));
        // Only ids of the role and node are read, enough to locate tasks that were never started
        // or are parked.
        return this.query("id,flowrurole.id,flowrunode.id", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryEffectTasksByRoleIds(Set<Long> ruRoleIds){
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIds);
        // Seven listed statuses count as effective. Any status not listed, such as EXPIRED, is
        // left out.
        qFilter.and("taskstatus", QCP.in,
            Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),FlowRuTaskStatusEnum.WAITING.getCode(),FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.BE_WAITTING.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode(),FlowRuTaskStatusEnum.PENDING.getCode()));

        // flowrurole_id reads the stored role id column directly.
        return this.query("id, flowrurole_id", new QFilter[]{qFilter});
    }

    /**
     * 删除全部的任务数据
     *
     * @param procIds
     * @return
     */
    public boolean deleteAllTaskByProcInstId(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        // Calls the overridden deleteByFilter, so deleted tasks also pass through the post-change
        // hook. Returns true only when at least one row was removed.
        return this.deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     *
     * 根据过滤条件获取运行任务
     *
     * @param cusFilter
     * @return
     */
    public DynamicObject[] loadTasksByCusFilter(QFilter cusFilter) {
        // The caller's filter is used alone; nothing restricts status or process.
        return this.loadDynamicObjectArray(new QFilter[]{cusFilter});
    }

    /**
     * 查询状态不为20、30的任务
     * @param ids
     * @return
     */
    public DynamicObject[] queryNoOperateTasksById(List<Long> ids){
        //不能处理的任务状态
        QFilter qFilter  = new QFilter("id",QCP.in, ids).and("taskstatus",QCP.not_in, Arrays.asList("20", "30"));
        // Returns tasks whose status is outside the "20"/"30" pair, i.e. the ones the caller
        // cannot act on.
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryToImportScoreTasks(List<Long> procIds){
        QFilter filter = new QFilter("flowruproc",QCP.in,procIds);
        // Five statuses qualify. Only task id and node id come back for the score import.
        filter.and("taskstatus",QCP.in, Arrays.asList(FlowRuTaskStatusEnum.PROCESSING.getCode(),FlowRuTaskStatusEnum.PROCESSED.getCode(),FlowRuTaskStatusEnum.WAITING.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode(),FlowRuTaskStatusEnum.PENDING.getCode()));
        return this.query("id,flowrunode.id",new QFilter[]{filter});
    }

    public Map<Long,String> queryRoleStatusByIds(List<Long> taskIds){
        String selectFields = "id, taskstatus,flowrurole.id,flowrurole.rolestatus";
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        DynamicObject[] tasks = this.query(selectFields, new QFilter[]{qFilter});
        // Maps each task id to the status of its run role, not of the task.
        return Arrays.stream(tasks).collect(Collectors.toMap(x -> x.getLong("id"),y -> y.getString("flowrurole.rolestatus")));
    }

    /**
     * 根据考核对象和流程类型查询任务信息
     * @param actevalobj
     * @param workflowType
     * @return
     */
    public DynamicObject[] queryActeavlObjWorkflowTypeTasks(Long actevalobj,String workflowType){
        // Open tasks ("20"/"30") of one assessment object within one workflow type.
        QFilter qFilter = new QFilter("taskstatus", "in", Arrays.asList("20","30"))
            .and("flowruproc.actevalobj","=",actevalobj).and("flowruproc.workflowtype","=",workflowType);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    /**
     *  查询办理人提交的流程运行信息中是否存在相同办理人办理的同角色的节点的指标审核/评估项节点
     * @param ruNode
     * @param handlerId
     * @return
     */
    public boolean queryHasSameHandlerCompleteTask(DynamicObject ruNode,Long handlerId){
        //1.查询同办理人的已完成的流程任务信息
        String selectFields = "id,flowrunode.flownodedef.id";
        // ruNode must carry flowruproc.id and index. The filter collects this handler's processed
        // tasks at earlier node indexes of the same process whose run role has finished.
        QFilter qFilter = new QFilter("handler.id","=",handlerId);
        qFilter.and("flowruproc.id","=",ruNode.get("flowruproc.id"));
        // 小于当前流程节点的
        qFilter.and("flowrunode.index","<",ruNode.get("index"));
        qFilter.and("taskstatus","=",FlowRuTaskStatusEnum.PROCESSED.getCode());
        // 角色状态为已完成
        qFilter.and("flowrurole.rolestatus","=",FlowRuRoleStatusEnum.FINISHED.getCode());
        DynamicObject[] tasks = this.queryOriginalArray(selectFields,new QFilter[]{qFilter});

        //2.提取已完成的任务对应的流程节点信息
        List<Long> nodeDefIdList = Arrays.stream(tasks).map(e -> e.getLong("flowrunode.flownodedef.id")).distinct().collect(Collectors.toList());
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        // The distinct node definition ids of those tasks are turned into node definitions, so
        // their node types can be checked.
        DynamicObject[] nodeDefDyns = flowDefNodeEntityService.getFlowDefNode(nodeDefIdList);

        //3.判断节点在已完成的节点中是否存在相同的节点信息
        boolean hasAuditNode = Boolean.FALSE;
        for(DynamicObject nodeDef : nodeDefDyns){
            // Only one INDICATOR_AUDIT node among the finished ones is needed; the loop stops at
            // the first match.
            if(NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDef.getLong("nodetype.id"))){
                hasAuditNode = Boolean.TRUE;
                break;
            }
        }
        //4.判断前一节点是否已完成
        DynamicObject preRuNodeDyn = new FlowRuNodeEntityService().queryRuNodeByIndex(ruNode.getLong("flowruproc.id"), ruNode.getInt("index")-1);
        boolean isPreRuNodeFinished = Boolean.TRUE;
        if(null != preRuNodeDyn && !preRuNodeDyn.getString("nodestatus").equals(FlowRuNodeStatusEnum.FINISHED.getCode())){
            isPreRuNodeFinished = Boolean.FALSE;
        }

        //5.根据结果判断是否需要跳过当前节点
        if(tasks.length > 0 && hasAuditNode && isPreRuNodeFinished){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Decides whether runTask can be skipped because its handler already finished an
     * evaluation-type node at or before this node. When it returns true, soureOfJumpTaskMap,
     * supplied by the caller, has gained the entry runTask id to the source task id.
     */
    public boolean queryHasSameHandlerCompleteTaskForEvalWorkflow(DynamicObject ruNode, DynamicObject runTask,Map<Long, Long> soureOfJumpTaskMap ) {
        Long handlerId = runTask.getLong("handler.id");
        //1.查询同办理人的已完成的流程任务信息

        String selectFields = "id,flowrunode.flownodedef.id,flowrurole.turnoversort,flowrunode.id,updatestatustime";

        // Unlike the audit check, the current node index itself is included, and cross-evaluation
        // tasks are excluded.
        QFilter qFilter = new QFilter("handler.id","=",handlerId);
        qFilter.and("flowruproc.id","=",ruNode.get("flowruproc.id"));
        // 不大于当前流程节点的
        qFilter.and("flowrunode.index","<=",ruNode.get("index"));
        qFilter.and("taskstatus","=",FlowRuTaskStatusEnum.PROCESSED.getCode());
        // 交叉考核关联的任务不判断
        qFilter.and("iscrossevaluate","=",Boolean.FALSE);
        // 角色状态为已完成
        log.info("【OPMC】-queryHasSameHandlerCompleteTaskForEvalWorkflow before add filter : flowrurole.rolestatus");
        qFilter.and("flowrurole.rolestatus","=",FlowRuRoleStatusEnum.FINISHED.getCode());
        log.info("【OPMC】-queryHasSameHandlerCompleteTaskForEvalWorkflow after  filter : flowrurole.rolestatus");
        // Tasks are grouped by node definition id. Each group keeps the query order, and is
        // re-sorted by time further down.
        DynamicObject[] tasks = this.queryOriginalArray(selectFields,new QFilter[]{qFilter},"flowrunode.index,updatestatustime DESC");
        Map<Long,List<DynamicObject>> nodeTaskMap = Arrays.stream(tasks).collect(
            Collectors.groupingBy(e -> e.getLong("flowrunode.flownodedef.id"),
                Collectors.mapping(ts -> ts,Collectors.toList())));

        //2.提取已完成的任务对应的流程节点信息，按节点顺序倒序排列
        List<Long> nodeDefIdList = Arrays.stream(tasks).map(e -> e.getLong("flowrunode.flownodedef.id")).distinct().collect(Collectors.toList());
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        // Node definitions are fetched for every distinct definition met in the finished tasks.
        DynamicObject[] nodeDefDyns = flowDefNodeEntityService.getFlowDefNode(nodeDefIdList);

        List<DynamicObject> nodeDefDynsList = Arrays.stream(nodeDefDyns).collect(Collectors.toList());
        // Sorting entryseq in descending order checks the latest node definitions first, so the
        // nearest earlier evaluation node supplies the jump source.
        nodeDefDynsList.sort((o1, o2) -> {
            Integer seq1 = o1.getInt("entryseq");
            Integer seq2 = o2.getInt("entryseq");
            return seq2.compareTo(seq1);
        });

        //3.判断节点在已完成的节点中是否存在相同的节点信息
        Boolean hasSameHandlerNode = Boolean.FALSE;
        for(DynamicObject nodeDef : nodeDefDynsList){
            // Only EVALUATE_SCORE and BATCH_EVALUSUMSCORE node types can serve as a source.
            if( NodeTypeConstants.EVALUATE_SCORE.equals(nodeDef.getLong("nodetype.id"))
                        || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeDef.getLong("nodetype.id")) ){
                // The map key is flowrunode.flownodedef.id, which equals the definition's id here,
                // so each qualifying definition finds its own task group.
                List<DynamicObject> nodeTasks = nodeTaskMap.get(nodeDef.getLong("id"));

                // 按状态更新时间倒序
                        nodeTasks.sort((o1,o2) ->{
                            // Newest first, so the most recently finished task of that definition
                            // is preferred as the source.
                            Date d1 = o1.getDate("updatestatustime");
                            Date d2 = o2.getDate("updatestatustime");
                            return d2.compareTo(d1);
                        });

                // A task on the same run node and in the same turnover round as runTask is the
                // task's own earlier round and is skipped. Example: ruNode id 5 and round 2. A
                // task on node 5 in round 2 is passed over, while a task on node 3 in round 2
                // becomes the source.
                for (DynamicObject task : nodeTasks) {
                    // 不同节点或不同轮次的已完成任务，记录跳转来源
                    if (ruNode.getLong("id") != task.getLong("flowrunode.id")
                            || runTask.getLong("flowrurole.turnoversort") != task.getLong("flowrurole.turnoversort")) {
                        // Records the chosen source. A previous entry for the same runTask id is
                        // replaced.
                        soureOfJumpTaskMap.put(runTask.getLong("id"), task.getLong("id"));
                        hasSameHandlerNode = Boolean.TRUE;
                        break;
                    }
                }
                // Stops after the first definition that yields a source, so at most one entry is
                // written per call.
                if (hasSameHandlerNode) {
                    break;
                }
            }
        }
        //4.根据结果判断是否需要跳过当前节点
        if(tasks.length > 0 &&  hasSameHandlerNode){
            // When a source exists, tasks is necessarily non-empty, so the flag alone decides the
            // result.
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public int countAuditNodeHandlerProceedOrRollBackTasks(Long procId, Long handler) {
        // Counts this handler's tasks with status code "40" on INDICATOR_AUDIT nodes of one
        // process.
        QFilter qFilter = new QFilter("flowruproc.id", "=", procId).and("flowrunode.flownodedef.nodetype", "=",
            NodeTypeConstants.INDICATOR_AUDIT).and("handler.id", "=", handler)
            .and("taskstatus", QCP.in, Collections.singletonList("40"));
        return this.count("pbs_flowrutask", new QFilter[]{qFilter});
    }

    /**
     * Builds a map from task id to status. For WAITING tasks that already have a process log row,
     * the status is reported as PROCESSED.
     */
    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        Map<Long, String> taskStatusMap = new HashMap<>(16);
        String selectFields = "id, taskstatus";
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);
        DynamicObject[] taskDyns = this.queryOriginalArray(selectFields, new QFilter[]{qFilter});

        List<Long> needQueryTaskProcLogIdList = new ArrayList<>(10);
        for (DynamicObject task : taskDyns) {
            // Only WAITING tasks need the extra log lookup. Every task is first put into the map
            // with its stored status.
            if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode())) {
                needQueryTaskProcLogIdList.add(task.getLong("id"));
            }
            taskStatusMap.put(task.getLong("id"), task.getString("taskstatus"));
        }

        FlowRuTaskProcLogEntityService flowRuTaskProcLogEntityService = new FlowRuTaskProcLogEntityService();
        // An empty id list is passed on as-is when no task is WAITING.
        DynamicObject[] rutaskProcLogDyns = flowRuTaskProcLogEntityService.queryRuTaskProcLogByTaskIds(
            needQueryTaskProcLogIdList);
        for (DynamicObject rutaskProcLog : rutaskProcLogDyns) {
            // Overwrites the stored status. Example: task 7 is stored WAITING and has a log row,
            // so the map returns PROCESSED for 7. A WAITING task without a log row keeps WAITING.
            taskStatusMap.put(rutaskProcLog.getLong("flowrutask"), FlowRuTaskStatusEnum.PROCESSED.getCode());
        }

        return taskStatusMap;
    }


    /**
     * 根据流程实例和任务状态获取运行任务
     * @param ruProcIds
     * @param taskStatusCodes
     * @param currentNodeId
     * @return
     */
    public DynamicObject[] loadTasksByProcIdsAndStatus(List<Long> ruProcIds,List<String> taskStatusCodes,List<Long> currentNodeId){
        QFilter qFilter = new QFilter("flowruproc","in",ruProcIds);
        // All three conditions apply together: process, status set and node must all match.
        qFilter.and("taskstatus","in",taskStatusCodes).and("flowrunode","in",currentNodeId);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**

     根据考核对象和流程类型查询任务信息
     @param actevalObjs
     @param workflowType
     @return
     */
    public DynamicObject[] queryBeWattingTaskByActevalObj(List<Long> actevalObjs,String workflowType) {
        QFilter qFilter = new QFilter("flowruproc.actevalobj","in",actevalObjs);
        // Selects tasks with status code "70" for the given assessment objects and workflow type.
        qFilter.and("flowruproc.workflowtype","=",workflowType).and("taskstatus","=","70");
        return this.queryOriginalArray("id,flowruproc.actevalobj,taskstatus",new QFilter[]{qFilter});
    }

    /**
     * Runs after every save and every non-empty delete. oldTaskList is the stored state before the
     * write, and newTaskList holds the written objects; it is empty for deletes.
     */
    protected void postProcessAfterTaskChange(DynamicObject[] oldTaskList, DynamicObject[] newTaskList) {
        FlowRuTaskEntityService.log.info("taskStatusMonitor start,oldTaskList:{},newTaskList:{}", Arrays.asList(oldTaskList), Arrays.asList(newTaskList));
        this.taskStatusMonitor(oldTaskList, newTaskList);
        /* 处理待办消息状态 */
        try {
            final ArrayList<DynamicObject> tasks =
                new ArrayList<>(Arrays.asList((newTaskList.length > 0) ? newTaskList : oldTaskList));
            TodoMsgUtils.updateTodoMsgStatus(tasks);
        } catch (Exception e) {
            FlowRuTaskEntityService.log.error("TodoMsgUtils.updateTodoMsgStatus error :" + e);
        }
        FlowRuTaskEntityService.log.info("taskStatusMonitor end");
    }

    protected List<Map<Object, Object>> taskStatusMonitor(DynamicObject[] oldTaskList, DynamicObject[] newTaskList) {
        IWorkFlowTaskOutService iWorkFlowTaskOutService = new WorkFlowTaskOutServiceImpl();
        // Wraps the default WorkFlowTaskOutServiceImpl in HRPluginProxy under the extension key
        // given as the string. The value returned is whatever callReplaceIfPresent produces.
        HRPluginProxy<IWorkFlowTaskOutService> proxy = new HRPluginProxy<>(iWorkFlowTaskOutService,
            IWorkFlowTaskOutService.class,
            "kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService#taskStatusMonitor",
            (PluginFilter) null);
        return proxy.callReplaceIfPresent(service -> service.taskStatusMonitor(oldTaskList, newTaskList));
    }

    /**
     * 复写保存后的回调方法,加入消息的处理逻辑
     */
    @Override
    public Object[] save(DynamicObject[] tasks) {
        /* 从任务数组中取出任务id部分，拼接成一个集合 */
        List<Long> taskIds = new ArrayList<>(10);
        // Collects the ids of all incoming tasks. Tasks not yet stored match no row, so they have
        // no old image.
        for (DynamicObject task : tasks) {
            taskIds.add(task.getLong("id"));
        }
        /* 使用任务的id集合查询出任务对应的未保存之前的状态--需要与保存后的状态进行比较 */
        DynamicObject[] oldTasks = new DynamicObject[0];
        // The old image must be read before super.save. Read afterwards, it would already equal
        // the new state, and the monitor would see no status change.
        if (CollectionUtils.isNotEmpty(taskIds)) {
            oldTasks = this.queryTaskByPks(taskIds);
        }
        /* 调用保存任务信息接口 */
        Object[] result = super.save(tasks);
        /* 在任务信息保存成功之后,根据任务状态是否变化进行相应的处理 */
        this.postProcessAfterTaskChange(oldTasks, tasks);
        // Returns the inherited save result; post-processing does not change it.
        return result;
    }

    @Override
    public Object saveOne(DynamicObject task) {
        // Routed through save(DynamicObject[]) so a single-object save also triggers the
        // post-change hook.
        return this.save(new DynamicObject[]{task});
    }

    @Override
    public Object[] save(DynamicObjectCollection taskCollection) {
        // The collection is copied into an array and handled like any other batch save.
        return this.save(taskCollection.toArray(new DynamicObject[0]));
    }

    @Override
    public int deleteByFilter(QFilter[] filters) {
        // Reads the rows the filters match before deleting them, so the hook can report what was
        // removed.
        DynamicObject[] oldTasks = this.query(filters);
        // When nothing matches, the method returns 0 without calling the inherited delete or the
        // hook.
        if (oldTasks == null || oldTasks.length == 0) {
            return 0;
        }
        final int i = super.deleteByFilter(filters);
        // Passing an empty new array tells the hook these tasks are gone.
        this.postProcessAfterTaskChange(oldTasks, new DynamicObject[0]);
        return i;
    }

    @Override
    public void delete(Object[] pks) {
        // Deleting by primary keys becomes an id in-filter so it goes through the same hooked
        // path.
        final QFilter filter = new QFilter("id", QCP.in, Arrays.asList(pks));
        this.deleteByFilter(new QFilter[]{filter});
    }

    @Override
    public void deleteOne(Object pk) {
        // Same redirection as delete, for a single key.
        final QFilter filter = new QFilter("id", QCP.equals, pk);
        this.deleteByFilter(new QFilter[]{filter});
    }

    @Override
    public Object[] update(DynamicObject[] dobjs) {
        return this.save(dobjs);
    }

    @Override
    public Object updateOne(DynamicObject dobj) {
        return this.save(new DynamicObject[]{dobj});
    }

    @Override
    public void updateDataOne(DynamicObject dobj) {
        this.save(new DynamicObject[]{dobj});
    }

    @Override
    public void updateDatas(DynamicObject[] dobjs) {
        this.save(dobjs);
    }

    /**
     * 判断用户在指定节点是否存在有效任务
     *
     * @param ruNodeId
     * @param userId
     * @return
     */
    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        // True when the user holds a WAITING or PROCESSING task on this run node. isExists avoids
        // loading the rows.
        final QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId)
            .and(new QFilter("handler", QCP.equals, userId)).and(new QFilter("taskstatus", QCP.in,
                Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode())));
        return this.isExists(qFilter);
    }

    public DynamicObject[] loadCoopTasksByMainTaskIds(List<Long> mainTaskIds) {
        // No status filter, so expired collaboration tasks are loaded as well, unlike
        // loadCoTasksByIds.
        QFilter qFilter = new QFilter("hosttask.id", "in", mainTaskIds);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryCoopTasksByMainTaskIds(List<Long> mainTaskIds) {
        // Same condition as loadCoopTasksByMainTaskIds, read with TASK_UPDATE_FIELDS.
        QFilter qFilter = new QFilter("hosttask.id", "in", mainTaskIds);
        return this.query(TASK_UPDATE_FIELDS, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryMainTasks(List<Long> handlerList, Long activityId, String workflowType) {
        // No status or collaboration filter: every task of these handlers in the activity and
        // workflow type is returned.
        QFilter qFilter = new QFilter("handler.id", "in", handlerList);
        qFilter.and("activity", "=", activityId);
        qFilter.and("flowruproc.workflowtype", "=", workflowType);
        return this.queryOriginalArray("id,handler.id", new QFilter[]{qFilter});
    }

    /**
     * 根据流程实例id查询所有的任务
     * @param ruProcIdList
     * @return
     */
    public DynamicObject[] queryAllTasksByProcIdList(List<Long> ruProcIdList) {
        QFilter qFilter = new QFilter("flowruproc","in",ruProcIdList);
        // All statuses, with the assessment object of each task's process added.
        return this.query("id, taskstatus, updatestatustime, flowrurole, handler,batchno,flowruproc,flowruproc.actevalobj",new QFilter[]{qFilter});
    }

    /**
     * 根据流程节点定义id查询运行任务
     * @param nodeDefId
     * @return
     */
    public DynamicObject getTaskId(Long nodeDefId){
        QFilter qFilter = new QFilter("flowrunode.flownodedef.id", "=", nodeDefId).and("taskstatus", "=", FlowRuTaskStatusEnum.WAITING.getCode());
        // Returns one WAITING task under any run node built from the definition; which one is not
        // fixed when several match.
        DynamicObject taskDynamicObject = queryOriginalOne("id", new QFilter[]{qFilter});
        return taskDynamicObject;
    }

    /**
     * 判断流程角色是否有协作未处理完成，即处于待上报状态
     * @param ruroleIdList
     * @return
     */
    public  Map<Long,List<Long>> judgeHasHandUpCoopTask(List<Long> ruroleIdList){

        // Collaboration tasks of the given roles that are in PENDING status.
        QFilter qFilter = new QFilter("flowrurole.id",QCP.in,  ruroleIdList);
        qFilter.and("iscotask",QCP.equals,"1");
        //判断待提交
        qFilter.and("taskstatus", QCP.equals, FlowRuTaskStatusEnum.PENDING.getCode());

        DynamicObject[] pendingCoopTaskDyns = this.queryOriginalArray("id,flowrurole.id", new QFilter[]{qFilter});
        Map<Long ,List<Long>> pendingRoleMap = new HashMap<>(16);

        // With no pending rows, the empty HashMap created above is returned instead of null.
        if(null != pendingCoopTaskDyns && pendingCoopTaskDyns.length > 0){
            //提取角色下是否存在待上报的协作任务
            pendingRoleMap = Arrays.stream(pendingCoopTaskDyns).collect(
                Collectors.groupingBy(e -> e.getLong("flowrurole.id"),
                    Collectors.mapping(e ->e.getLong("id"), Collectors.toList())));
        }
        // Maps each run role id to the ids of its pending collaboration tasks. Roles without any
        // are absent from the map.
        return pendingRoleMap;
    }

}
