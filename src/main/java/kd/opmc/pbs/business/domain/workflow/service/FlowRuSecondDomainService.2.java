/*
 * Reads, groups and rolls back run-time evaluation workflow tasks. getBatchTaskDetails turns a
 * task or batch task id into one map per related task, each carrying a "taskUnicode" merge key;
 * getBatchTaskMergeDetails groups those maps by that key. The task rows come from a plugin
 * extension when one returns data, otherwise from a default sibling-task query.
 * getAllBatchTaskDetails and generateBatchTaskDetails read and create batch-to-task mapping rows.
 * rollbackTask validates a task set and moves its process back to the tasks' node. It has
 * dealEachNodes fill a FlowParamBo with node, role and task changes, saves them in one transaction
 * and, for workflow type "2", messages each handler through notifyHandler.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IFlowRuTaskOutService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.FlowRuTaskOutServiceImpl;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {
    /**
     * Shared logger, assigned in the static block at the end of the class; it records rollback
     * save failures and tasks that have no handler.
     */
    private static final Log LOG;

    /**
     * 根据任务id获取流程实例任务的合并明细。
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long taskId, QFilter cusFilter) {
        // Returned still empty when the resolved task does not exist or is expired, so callers get
        // an empty list rather than null.
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // 1、查同批任务明细
        BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
        // When taskId is a batch task id, the first effective mapping row supplies the real
        // run-time task id; otherwise the given id is used unchanged. Only the first row is read,
        // even if the batch maps several tasks.
        DynamicObject[] batchTaskDyns = batchTaskmapEntityService.queryEffectTaskByBatchTaskIds(Collections.singletonList(taskId), null);
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        DynamicObject[] taskDyns = null;
        //获取任务与任务标识的集合map
        Map<Long, String> taskUnicodeMap = new HashMap<>(16);
        IFlowRuTaskOutService iFlowRuTaskOutService = new FlowRuTaskOutServiceImpl();
        // The proxy wraps the default FlowRuTaskOutServiceImpl under the named extension point.
        // Its first result is used only when it is a non-empty array; otherwise the default query
        // below runs. The callback may also fill taskUnicodeMap.
        HRPluginProxy<IFlowRuTaskOutService> proxy = new HRPluginProxy<>(iFlowRuTaskOutService,
                IFlowRuTaskOutService.class, "kd.opmc.pbs.business.domain.workflow.outService.IFlowRuTaskOutService.getBatchTaskDtailsExt", (PluginFilter) null);
        // The lambda needs an effectively final copy because taskId may have been reassigned to
        // the mapped run-time task above.
        Long finalTaskId = taskId;
        List<DynamicObject[]> results = proxy.callReplaceIfPresent(outService ->
                _lambda$getBatchTaskDetails$7(finalTaskId, cusFilter, taskUnicodeMap, (IFlowRuTaskOutService) outService));
        if (!CollectionUtils.isEmpty(results) && null != results.get(0) && results.get(0).length > 0) {
            taskDyns = results.get(0);
        } else {
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject taskDyo = flowRuTaskEntityService.queryTaskByPk(taskId);
            if (null == taskDyo) {
                return taskListMap;
            } else if (taskDyo.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())){
                return taskListMap;
            }
            // Siblings are tasks with the same handler and activity. Co-tasks also need the same
            // host-task handler, and cross-evaluation tasks also need the same node definition.
            // Both branches filter on the role definition. The queried task matches its own
            // filter, so it is in the result unless cusFilter excludes it.
            QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
            taskFilter.and("activity", "=", taskDyo.getLong("activity"));
            if (taskDyo.getBoolean("iscotask")){
                // The co-task flag is compared as the strings "1" and "0".
                taskFilter.and("iscotask", "=", "1");
                taskFilter.and("hosttask.handler.id", "=", taskDyo.getLong("hosttask.handler.id"));
            } else {
                taskFilter.and("iscotask", "=", "0");
            }
            if (taskDyo.getBoolean("iscrossevaluate")){
                taskFilter.and("flowrunode.flownodedef.id", "=", taskDyo.getLong("flowrunode.flownodedef.id"));
                taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
            } else {
                taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
            }
            // cusFilter is added only on this default path; on the extension path it is passed to
            // the callback instead.
            if (null != cusFilter) {
                taskFilter.and(cusFilter);
            }
            taskDyns = flowRuTaskEntityService.loadTasksByCusFilter(taskFilter);
        }
        // 组装明细返回
        // 获取任务对应的标识
        if(taskUnicodeMap.isEmpty()){
            //同一被评对象的任务共用一个任务标识
            Map<Long, Set<Long>> sameHandleTaskMap = Arrays.stream(taskDyns).collect(Collectors.groupingBy(
                    e -> e.getLong("flowruproc.actevalobj"), Collectors.mapping(e->e.getLong("id"),Collectors.toSet())));
            for (Map.Entry<Long, Set<Long>> entry : sameHandleTaskMap.entrySet()) {
                // A fresh id is generated on every call, so these keys differ between calls for
                // the same tasks and cannot be stored as stable identifiers.
                String unicode = "T" + ORM.create().genLongId("pbs_flowrutask");
                for (Long task: entry.getValue()) {
                    taskUnicodeMap.put(task, unicode);
                }
            }
        }
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            // Tasks with no process, or whose process is deprecated, are dropped. The map already
            // created for them is discarded.
            if (null == task.get("flowruproc")
                    || FlowRuProcStatusEnum.DEPRECATED.getCode().equals(task.getString("flowruproc.procstatus"))) {
                continue;
            }
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskMap.put("isrollbacked", task.getBoolean("isrollbacked"));
            taskMap.put("iscotask", task.getBoolean("iscotask"));
            taskMap.put("iscohandlerdeal", task.getBoolean("iscohandlerdeal"));
            taskMap.put("hosttask", task.getLong("hosttask.id"));
            // Cross-evaluation tasks take the shared per-object key, so they merge by evaluated
            // object. Other tasks get "T" plus their own id, so each stays in its own group. If
            // the extension filled the map without this task's id, the key here is null.
            if(task.getBoolean("iscrossevaluate")){
                taskMap.put("taskUnicode",taskUnicodeMap.get(task.getLong("id")));
            }else{
                taskMap.put("taskUnicode", "T" + task.getLong("id"));
            }
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    /**
     * 根据任务id获取流程实例任务的合并明细，按任务标识分组
     *
     * @param taskId
     * @param cusFilter
     * @return
     */
    public Map<String, List<Map<String, Object>>> getBatchTaskMergeDetails(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = getBatchTaskDetails(taskId, cusFilter);
        // groupingBy rejects null keys, so a null taskUnicode is grouped under "". Example: tasks
        // 1 and 2 keyed "T100" and task 3 keyed "T3" give two entries, one holding two maps and
        // one holding a single map.
        Map<String, List<Map<String, Object>>> mergeTaskMap = taskListMap.stream().collect(
                Collectors.groupingBy(e -> e.get("taskUnicode") == null ? "" : e.get("taskUnicode").toString(),
                                Collectors.mapping(e -> e, Collectors.toList())));
        return mergeTaskMap;
    }

    /**
     * 根据同批任务id集合批量获取流程实例任务的合并明细
     *
     * @param batchTaskIdList
     * @return
     */
    public Map<Long, List<Map<String, Object>>> getAllBatchTaskDetails(List<Long> batchTaskIdList) {
        // Keyed by batch task id; batch ids that have no mapping rows do not appear in the result.
        Map<Long, List<Map<String, Object>>> taskListMap = new HashMap<>(16);
        BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
        DynamicObject[] batchTaskDyns = batchTaskmapEntityService.queryTaskByBatchTaskIds(batchTaskIdList);
        for (DynamicObject batchTask : batchTaskDyns) {
            // Both branches build the same three-field map. The first appends to a batch's
            // existing list, and the second starts the list for the first row seen of that batch.
            if (null != taskListMap.get(batchTask.getLong("batchtask")) && !taskListMap.get(batchTask.getLong("batchtask")).isEmpty()) {
                Map<String, Object> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("taskStatus", batchTask.getString("rutask.taskstatus"));
                taskMap.put("actEvaObjId",batchTask.getLong("actevaobj.id"));
                taskListMap.get(batchTask.getLong("batchtask")).add(taskMap);
            } else {
                Map<String, Object> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("taskStatus", batchTask.getString("rutask.taskstatus"));
                taskMap.put("actEvaObjId",batchTask.getLong("actevaobj.id"));
                List<Map<String, Object>> taskList = new ArrayList<>(10);
                taskList.add(taskMap);
                taskListMap.put(batchTask.getLong("batchtask"), taskList);
            }
        }
        return taskListMap;
    }

    /**
     * 同批任务创建
     *
     * @param batchTaskId
     * @param taskIdList
     * @param taskEvaObjMap 源任务id与被评对象id的映射关系
     * @return
     */
    public List<DynamicObject> generateBatchTaskDetails(Long batchTaskId, List<Long> taskIdList, Map<Long, Long> taskEvaObjMap) {
        BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
        // Returns the mapping rows exactly as the entity service produces them for the batch id,
        // source task ids and the task-to-evaluated-object map.
        List<DynamicObject> batchTaskmapList = batchTaskmapEntityService.generateBatchTask(batchTaskId, taskIdList, taskEvaObjMap);
        return batchTaskmapList;
    }

    /**
     * Maps each given task id to its status code, delegated entirely to the task entity service.
     */
    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTasksStatusByIds(taskIds);
    }

    /**
     * 任务退回。
     *
     * @param taskIds — 任务ids。
     */
    @Deprecated
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.queryTasksByIds(taskIds);
        //1.任务校验
        FlowRollbackResultBo result = verificationTasks(taskIds, tasks);
        if (result != null && HRStringUtils.equals(result.getCode(), "-1")) {
            return result;
        }
        FlowParamBo flowParamBo = new FlowParamBo();
        //先从任务id集合中拿一个任务实例出来
        DynamicObject rollbackTask = tasks[0];
        FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowrurole"))) {
            // Every validation failure follows this pattern: code "-1", a localized message naming
            // the task id, and the whole id list as the fail list.
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("“{0}”绑定的角色实例不存在，请联系管理员。",
                    "FlowRuSecondDomainService_23", "opmc-pbs-business", new Object[0]), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        long ruRoleId = rollbackTask.getDynamicObject("flowrurole").getLong("id");
        flowParamBo.setRuRoleId(ruRoleId);
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowrunode"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("“{0}”绑定的节点实例不存在，请联系管理员。",
                    "FlowRuSecondDomainService_24", "opmc-pbs-business", new Object[0]), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        DynamicObject rollbackNode = rollbackTask.getDynamicObject("flowrunode");
        // The node index orders nodes within the process and is compared with the current node's
        // index to decide which nodes move back.
        long rollbackNodeIndex = rollbackNode.getInt("index");
        long rollbackNodeId = rollbackNode.getLong("id");

        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowruproc"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("“{0}”绑定的流程实例不存在，请联系管理员。",
                    "FlowRuSecondDomainService_25", "opmc-pbs-business", new Object[0]), rollbackTask.getLong("id"));

            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        long ruProcId = rollbackTask.getDynamicObject("flowruproc").getLong("id");
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        //重新查询下流程实例
        DynamicObject ruProc = flowRuProcEntityService.loadSingle(ruProcId);
        //2.查询被退回的流程实例及节点，判断业务逻辑是否正确。
        if (!HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), ruProc.getString("procstatus"))
                && !HRStringUtils.equals(FlowRuProcStatusEnum.DEPRECATED.getCode(), ruProc.getString("procstatus"))
                && !HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(), ruProc.getString("procstatus"))) {

            if (HRObjectUtils.isEmpty(ruProc.getDynamicObject("currentnode"))) {
                resultBo.setCode("-1");
                String message = ResManager.loadKDString("当前流程“已废弃”或者“已完成”，操作失败。",
                        "FlowRuSecondDomainService_4", "opmc-pbs-business", new Object[0]);
                resultBo.setMessage(message);
                resultBo.setFailList(taskIds);
                return resultBo;
            }
            DynamicObject currentNode = ruProc.getDynamicObject("currentnode");
            long currentNodeIndex = currentNode.getInt("index");

            //更新当前节点
            ruProc.set("currentnode", rollbackNodeId);
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            //追加评价流程记录
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", reason);

            // All node, role and task changes are collected before the transaction opens, so the
            // transaction only performs saves.
            this.dealEachNodes(taskIds, flowParamBo, rollbackNodeIndex, ruProcId, currentNodeIndex);

            // All saves share one transaction. Any exception marks it for rollback, so none of
            // them persist, and the exception message is returned with code "-1". Code "1" is set
            // only after every save has run.
            TXHandle txhandle = TX.required();
            try {
                if (rollbackNodeIndex < currentNodeIndex) {
                    flowRuProcEntityService.saveOne(ruProc);
                }
                // Empty collections are skipped, so no save call is made for a level with no
                // changes.
                if (!flowParamBo.getRuNodeColl().isEmpty()) {
                    FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
                    flowRuNodeEntityService.save(flowParamBo.getRuNodeColl());
                }
                if (!flowParamBo.getRuRoleColl().isEmpty()) {
                    FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                    flowRuRoleEntityService.save(flowParamBo.getRuRoleColl());
                }
                if (!flowParamBo.getRuTaskColl().isEmpty()) {
                    flowRuTaskEntityService.save(flowParamBo.getRuTaskColl());
                }

                flowRuOpEntityService.saveOne(opRecord);
                resultBo.setCode("1");
            } catch (Exception exc) {
                LOG.error("rollbackTask fail:", exc);
                txhandle.markRollback();
                resultBo.setCode("-1");
                resultBo.setMessage(exc.getMessage());
            } finally {
                txhandle.close();
            }
            // Notification runs after the transaction closes and only for workflow type "2". It
            // does not check the result code, so it also runs when the saves failed.
            if ("2".equals(ruProc.getString("workflowtype"))) {
                notifyHandler(ruProc, tasks, reason);
            }
            return resultBo;
        } else {
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("不支持退回“已挂起”、“已废弃”或“已完成”的流程。",
                    "FlowRuSecondDomainService_3", "opmc-pbs-business", new Object[0]);
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
    }

    /**
     * Walks every node of the process in query order and marks the nodes the rollback affects. For
     * example, with rollback index 2 and current index 4, node 1 is left alone, node 2 runs again
     * with the given task ids, and active nodes 3 and 4 are marked returned. When the current
     * index equals the rollback index, every active node at or before it is marked running.
     */
    private void dealEachNodes(List<Long> taskIds, FlowParamBo flowParamBo, long rollbackNodeIndex, long ruProcId, long currentNodeIndex) {
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryAllNodeByProcId(ruProcId);
        for (DynamicObject ruNode : ruNodes) {
            int index = ruNode.getInt("index");
            long currentNodeId = ruNode.getLong("id");
            String nodeStatus = ruNode.getString("nodestatus");
            //跳过未执行的节点和已退回的节点。
            if (HRStringUtils.equals(nodeStatus, FlowRuNodeStatusEnum.NOT_ACTIVE.getCode()) || HRStringUtils.equals(nodeStatus, FlowRuNodeStatusEnum.RETURNED.getCode())) {
                continue;
            }
            flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
            flowParamBo.setCurrentNodeId(currentNodeId);
            // This flag is only ever set to true in this loop, so after the current node is
            // reached it stays true for all later nodes processed with the same FlowParamBo.
            if (index == currentNodeIndex) {
                flowParamBo.setCurrentNode(Boolean.TRUE);
            }
            //处理大于等于退回节点的数据。
            if (index > rollbackNodeIndex) {
                //设置节点下的相关角色，任务为退回状态。
                flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.RETURNED.getCode());
                // Nodes after the rollback node become returned, and their roles and tasks take
                // the returned statuses set above.
                flowParamBo.setRollbackNode(Boolean.FALSE);
            } else if (index == rollbackNodeIndex || currentNodeIndex == rollbackNodeIndex) {
                //针对当前流程处于驳回节点的情况。
                //或者任务集合中的任务属于退回的节点。
                flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.setTaskIds(taskIds);
                flowParamBo.setRollbackNode(Boolean.TRUE);
            } else {
                //小于退回节点的数据不做处理。
                continue;
            }
            // collectAllStatus reads the statuses and flags just set for this node and adds the
            // changed rows to the collections that rollbackTask saves.
            this.collectAllStatus(flowParamBo);
        }
    }

    /**
     * Sends one evaluation-rollback message per task to that task's handler. The link parameters
     * carry the process's evaluated object as pkId, the task's primary key as both taskId and
     * batchTaskId, and the reason. Tasks without a handler get only an error log entry, so a
     * handler with several tasks receives several messages.
     */
    private void notifyHandler(DynamicObject ruProc, DynamicObject[] tasks, String reason) {
        String actEvalObjId = ruProc.getString("actevalobj");
        for (DynamicObject task : tasks) {

            if (task.getDynamicObject("handler") != null) {
                long handlerId = task.getDynamicObject("handler").getLong("id");
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(4);
                urlParams.put("formId", "epa_actevalobj_evalmsg");
                urlParams.put("pkId", actEvalObjId);
                urlParams.put("taskId", task.getPkValue().toString());
                urlParams.put("batchTaskId", task.getPkValue().toString());
                urlParams.put("reason", reason);
                RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
                rollbackMsgSendService.sendMessageWithUrl(FlowRuMsgEnum.EVALUATION_ROLLBACK.getTemplateId(), Collections.singletonList(handlerId), ruProc, urlParams, FlowRuMsgEnum.EVALUATION_ROLLBACK.getTag());
            } else {
                String message = MessageFormat.format(ResManager.loadKDString("“{0}”的处理人不存在，请联系管理员。",
                        "FlowRuSecondDomainService_26", "opmc-pbs-business", new Object[0]), task.getLong("id"));
                LOG.error(message);
            }

        }
    }

    static {
        // Initialised once when the class loads, before any method can log.
        LOG = LogFactory.getLog(FlowRuSecondDomainService.class);
    }
}
