/*
 * Reads and changes the runtime state of calibration workflows: processes, their ordered nodes,
 * the roles on those nodes and the handler tasks. Entity services return DynamicObject arrays,
 * which are grouped in memory by parent id and turned into BO objects, or edited and saved back.
 * getCalibrationHandlerInfo depends on getCalibrationRuFlows to build node-chain texts for started
 * groups, and falls back to flow definitions for groups not yet started. The other methods do four
 * jobs: reassign handlers and reactivate the chain, group one handler's tasks into merge batches,
 * send reminders, and end processes by expiring whatever is unfinished. The class keeps no fields,
 * and every call creates fresh entity service instances.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationGroupBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * @Description 校准流程运行态领域服务
 */
public class CalibrationFlowRunDomainService {

    /**
     * Returns the instance registered in ServiceFactory rather than constructing one.
     */
    public static CalibrationFlowRunDomainService getInstance() {
        return ServiceFactory.getService(CalibrationFlowRunDomainService.class);
    }

    /**
     * @Description 获取当前处理人信息 查询不到流程记录 可能是未初始化表单中使用，可以查询出当前流程定义的处理人
     * @Param [calibrationGroupBoList]
     * @Return void
     **/
    public void getCalibrationHandlerInfo(List<CalibrationGroupBo> calibrationGroupBoList) {

        // A group counts as started only when its runtime process id is non-null and at least 1,
        // so a null, zero or negative id is treated as not started; the same test is repeated in
        // the second loop.
        List<CalibrationGroupBo> unStartGroupBoList = new ArrayList<>(10);
        List<CalibrationGroupBo> startedGroupBoList = new ArrayList<>(10);
        for (CalibrationGroupBo calibrationGroupBo : calibrationGroupBoList) {
            if (null != calibrationGroupBo.getRuprocId() && calibrationGroupBo.getRuprocId() >= 1L) {
                startedGroupBoList.add(calibrationGroupBo);
            } else {
                unStartGroupBoList.add(calibrationGroupBo);
            }
        }

        // Definitions are fetched by flow version id, but the resulting map is keyed by String and
        // is read below with the group number.
        List<Long> calibrationFlowIdList = unStartGroupBoList.stream().map(CalibrationGroupBo::getFlowVid)
                .collect(Collectors.toList());
        List<Long> ruProcIdList = startedGroupBoList.stream().map(CalibrationGroupBo::getRuprocId)
                .collect(Collectors.toList());

        Map<String, CalibrationFlowBo> calibrationFlowBoMap = new CalibrationFlowDomainService()
                .getCalibrationFlows(calibrationFlowIdList);

        // Loads all started processes in one batch, keyed by runtime process id, instead of
        // querying once per group.
        Map<Long, CalibrationWFRunBo> calibrationWFRunBoMap = this.getCalibrationRuFlows(ruProcIdList);

        for (CalibrationGroupBo calibrationGroupBo : calibrationGroupBoList) {
            // Each group is handled in its own try, so an exception is only logged and leaves that
            // group's processInfo unchanged while the other groups continue.
            try {
                StringBuilder processInfoSb = new StringBuilder();
                if (null != calibrationGroupBo.getRuprocId() && calibrationGroupBo.getRuprocId() >= 1L) {
                    CalibrationWFRunBo flowBo = calibrationWFRunBoMap.get(calibrationGroupBo.getRuprocId());
                    List<CalibrationRuNodeBo> ruNodeBoList = flowBo.getCalibrationRuNodeBoList();

                    // Builds "name（first handler）" per node, joined by "->"; for nodes A with
                    // handler u1 and B with no handlers the text is "A（u1）->B（）".
                    int nodeSize = ruNodeBoList.size();
                    for (int i = 0; i < nodeSize; i++) {
                        CalibrationRuNodeBo ruNodeBo = ruNodeBoList.get(i);
                        processInfoSb.append(ruNodeBo.getNodeName());
                        processInfoSb.append("（");
                        if (!CollectionUtils.isEmpty(ruNodeBo.getUserNameList())) {
                            processInfoSb
                                    .append(ruNodeBo.getUserNameList().get(0) == null ? "" : ruNodeBo.getUserNameList().get(0));
                        }
                        if (i < nodeSize - 1) {
                            processInfoSb.append("）->");
                        } else {
                            processInfoSb.append("）");
                        }
                        // Every RUNNING or PENDING node overwrites the current-node fields, so the
                        // last such node in index order wins; the first entries of the user lists
                        // are read without an emptiness check, so an empty list throws into the
                        // catch below.
                        if (ruNodeBo.getNodeStatus().equals(FlowRuNodeStatusEnum.RUNNING.getCode())
                                || ruNodeBo.getNodeStatus().equals(FlowRuNodeStatusEnum.PENDING.getCode())) {
                            calibrationGroupBo.setCurrentNodeName(ruNodeBo.getNodeName());
                            calibrationGroupBo.setCurrentHandlerName(ruNodeBo.getUserNameList().get(0));
                            calibrationGroupBo.setCurrentHandlerNumber(ruNodeBo.getUserNumberList().get(0));
                        }
                    }

                } else {
                    // A group with no matching definition is skipped, keeping its previous
                    // processInfo.
                    CalibrationFlowBo flowBo = calibrationFlowBoMap.get(calibrationGroupBo.getNumber());
                    if (null == flowBo) {
                        continue;
                    }
                    // Definition nodes use the same text format, but no current node or handler is
                    // set because nothing is running yet.
                    List<CalibrationFlowNodeBo> flowNodeBoList = flowBo.getNodeList();
                    int nodeSize = flowNodeBoList.size();
                    for (int i = 0; i < nodeSize; i++) {
                        CalibrationFlowNodeBo nodeBo = flowNodeBoList.get(i);
                        processInfoSb.append(nodeBo.getNodeName());
                        processInfoSb.append("（");
                        if (!CollectionUtils.isEmpty(nodeBo.getUserNameList())) {
                            processInfoSb.append(nodeBo.getUserNameList().get(0) == null ? "" : nodeBo.getUserNameList().get(0));
                        }
                        if (i < nodeSize - 1) {
                            processInfoSb.append("）->");
                        } else {
                            processInfoSb.append("）");
                        }
                    }
                }
                calibrationGroupBo.setProcessInfo(processInfoSb.toString());
            } catch (Exception ex) {
                OpmcLogUtils.error("getCalibrationHandlerInfo", ex);
            }
        }

    }

    /**
     * @Description 获取运行态流程信息
     * @Param [ruProcIdList]
     * @Return java.util.Map
     **/
    public Map<Long, CalibrationWFRunBo> getCalibrationRuFlows(List<Long> ruProcIdList) {
        Map<Long, CalibrationWFRunBo> calibrationRuWFMap = new HashMap<>(16);

        // The three loads all use the same process id list, so nodes and tasks match the loaded
        // processes.
        DynamicObject[] ruProcDyns = new FlowRuProcEntityService().loadRuProcByIds(ruProcIdList);
        DynamicObject[] ruNodeDyns = new FlowRuNodeEntityService().loadAllRuNodeByProcIds(ruProcIdList);
        DynamicObject[] ruTaskDyns = new FlowRuTaskEntityService().loadTasksByProcIds(ruProcIdList);

        // Groups nodes by owning process id and tasks by owning node id, so lookups in the loop
        // below are map reads.
        Map<Long, List<DynamicObject>> procNodeMap = Arrays.stream(ruNodeDyns)
                .collect(Collectors.groupingBy(rn -> rn.getLong("flowruproc.id")));

        Map<Long, List<DynamicObject>> nodeTaskMap = Arrays.stream(ruTaskDyns)
                .collect(Collectors.groupingBy(rn -> rn.getLong("flowrunode.id")));

        for (DynamicObject ruProc : ruProcDyns) {
            CalibrationWFRunBo calibrationWFRunBo = new CalibrationWFRunBo();
            calibrationWFRunBo.setFlowruproc(ruProc);

            List<CalibrationRuNodeBo> calibrationRuNodeBoList = new ArrayList<>(10);
            // Nodes are sorted ascending by their index field; if reading an index throws, the
            // comparator logs the error and treats the pair as equal.
            List<DynamicObject> ruNodeList = procNodeMap.get(ruProc.getLong("id"));
            ruNodeList.sort((n1, n2) -> {
                try {
                    Integer index1 = n1.getInt("index");
                    Integer index2 = n2.getInt("index");
                    return index1.compareTo(index2);
                } catch (Exception e) {
                    OpmcLogUtils.error("getCalibrationRuFlows", e);
                    return 0;
                }
            });
            for (DynamicObject ruNode : ruNodeList) {
                CalibrationRuNodeBo calibrationRuNodeBo = new CalibrationRuNodeBo();
                calibrationRuNodeBo.setNodeName(ruNode.getString("name"));
                calibrationRuNodeBo.setNodeStatus(ruNode.getString("nodestatus"));
                calibrationRuNodeBo.setNodeTypeName(ruNode.getString("flownodedef.nodetype.name"));
                calibrationRuNodeBo.setNodeTypeId(ruNode.getString("flownodedef.nodetype.id"));
                calibrationRuNodeBo.setIndex(ruNode.getInt("index"));

                // 取节点的第一个处理任务
                if (!CollectionUtils.isEmpty(nodeTaskMap.get(ruNode.getLong("id")))) {
                    DynamicObject ruTask = nodeTaskMap.get(ruNode.getLong("id")).get(0);
                    calibrationRuNodeBo.setTaskId(ruTask.getLong("id"));
                    Long handlerId = ruTask.getLong("handler.id");
                    String handerName = ruTask.getString("handler.name");
                    String userNumber = ruTask.getString("handler.number");
                    calibrationRuNodeBo.setUserIdList(Collections.singletonList(handlerId));
                    calibrationRuNodeBo.setUserNameList(Collections.singletonList(handerName));
                    calibrationRuNodeBo.setUserNumberList(Collections.singletonList(userNumber));
                }
                calibrationRuNodeBoList.add(calibrationRuNodeBo);
            }
            calibrationWFRunBo.setCalibrationRuNodeBoList(calibrationRuNodeBoList);
            calibrationRuWFMap.put(ruProc.getLong("id"), calibrationWFRunBo);
        }

        return calibrationRuWFMap;
    }

    /**
     * @Description 调整流程处理人
     * @Param [calibrationWFRunBoList]
     * @Return kd.opmc.pbs.common.utils.CommonResultBo
     **/
    public CommonResultBo adjustCalibrationWFHandler(List<CalibrationWFRunBo> calibrationWFRunBoList) {
        // The input is logged as JSON for tracing; a serialization failure is only logged and does
        // not stop the adjustment.
        try {
            OpmcLogUtils.info("adjustCalibrationWFHandler", SerializationUtils.toJsonString(calibrationWFRunBoList));
        } catch (Exception e) {
            OpmcLogUtils.error("adjustCalibrationWFHandler", e);
        }
        CommonResultBo resultBo = new CommonResultBo();
        // Code 1 means success and 0 means failure; an empty or null input list fails at once.
        resultBo.setCode(1);
        if (CollectionUtils.isEmpty(calibrationWFRunBoList)) {
            resultBo.setCode(0);
            return resultBo;
        }
        Map<Long, Long> taskHandlerMap = new HashMap<>(16);
        List<Long> taskIdList = new ArrayList<>();
        // Only nodes not yet FINISHED are adjusted; their task id is always collected, but a
        // handler is mapped only when the node has user ids, so other tasks get a null handler at
        // the set below.
        for (CalibrationWFRunBo calibrationWFRunBo : calibrationWFRunBoList) {
            for (CalibrationRuNodeBo cb : calibrationWFRunBo.getCalibrationRuNodeBoList()) {
                if (!cb.getNodeStatus().equals(FlowRuNodeStatusEnum.FINISHED.getCode())) {
                    Long taskId = cb.getTaskId();
                    taskIdList.add(taskId);
                    if (!CollectionUtils.isEmpty(cb.getUserIdList())) {
                        taskHandlerMap.put(taskId, cb.getUserIdList().get(0));
                    }
                }
            }
        }

        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByIds(taskIdList);

        List<Long> ruRoleIdList = new ArrayList<>(taskIdList.size());
        // Each loaded task takes its new handler; a single PROCESSED task aborts the whole
        // adjustment with code 0 before any save, discarding the in-memory edits already made.
        for (DynamicObject task : taskDyns) {
            task.set("handler", taskHandlerMap.get(task.getLong("id")));
            if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                resultBo.setCode(0);
                return resultBo;
            }
            // Active tasks (PROCESSING or PENDING) are put back to WAITING under the new handler;
            // tasks in other states keep their status.
            if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSING.getCode())
                    || task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
            }
            ruRoleIdList.add(task.getLong("flowrurole.id"));
        }
        // Loads the roles that own the reassigned tasks and moves PENDING roles to RUNNING; roles
        // in other states are left as they are.
        QFilter ruRoleFilter = new QFilter("id", "in", ruRoleIdList);
        DynamicObject[] ruRoleDyns = new FlowRuRoleEntityService().loadRuRoleByCustomFilter(ruRoleFilter);
        for (DynamicObject ruRole : ruRoleDyns) {
            if (ruRole.getString("rolestatus").equals(FlowRuRoleStatusEnum.PENDING.getCode())) {
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            }
        }
        // Only nodes of those roles that are still PENDING are moved to RUNNING and later saved;
        // other nodes are not written.
        List<Long> ruNodeIdList = Arrays.stream(ruRoleDyns).map(role -> role.getLong("flowrunode.id"))
                .collect(Collectors.toList());
        DynamicObject[] ruNodeDyns = new FlowRuNodeEntityService().loadRuNodeByIds(ruNodeIdList);
        List<DynamicObject> ruNodeDyList = Arrays.stream(ruNodeDyns)
                .filter(rn -> rn.getString("nodestatus").equals(FlowRuNodeStatusEnum.PENDING.getCode()))
                .collect(Collectors.toList());
        WorkflowUtils.updateNodeStatus(ruNodeDyList, FlowRuNodeStatusEnum.RUNNING.getCode());

        // Every process owning one of those roles is passed to updateProcStatus with RUNNING,
        // whatever its current status.
        List<Long> ruProcIdList = Arrays.stream(ruRoleDyns).map(role -> role.getLong("flowruproc.id"))
                .collect(Collectors.toList());
        DynamicObject[] ruProcDyns = new FlowRuProcEntityService().loadRuProcByIds(ruProcIdList);
        WorkflowUtils.updateProcStatus(ruProcDyns, FlowRuProcStatusEnum.RUNNING.getCode());

        // All saves and the message send share one transaction; any exception marks it for
        // rollback and returns code 0, and the handle is closed on every path.
        TXHandle txhandle = TX.required();
        try {
            if (ruRoleDyns.length > 0) {
                new FlowRuRoleEntityService().save(ruRoleDyns);
            }
            if (!CollectionUtils.isEmpty(ruNodeDyList)) {
                new FlowRuNodeEntityService().save(ruNodeDyList.toArray(new DynamicObject[0]));
            }
            if (ruProcDyns.length > 0) {
                new FlowRuProcEntityService().save(ruProcDyns);
            }
            if (taskDyns.length > 0) {
                new FlowRuTaskEntityService().save(taskDyns);

                // The first task's batch number is used for a single merged message covering all
                // saved tasks, sent with handle type 1 and START_CALIBRATION_SIN in both enum
                // slots.
                String batchNo = taskDyns[0].getString("batchNo");
                FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_CALIBRATION_SIN,
                        FlowRuMsgMergeEnum.START_CALIBRATION_SIN);
                SendMessageDTO SendMessageDTO1 = new SendMessageDTO(batchNo, flowMsgMergeEnumBO);
                SendMessageDTO1.setHandleType((short)1);
                SendMessageDTO1.setTasks(Arrays.stream(taskDyns).map(tk -> tk.getLong("id")).collect(Collectors.toList()));
                new FlowHandlerBatchDomainService().sendMessageMerge(Collections.singletonList(SendMessageDTO1));
            }
        } catch (Exception ex) {
            resultBo.setCode(0);
            OpmcLogUtils.error("adjustCalibrationWFHandler", ex);
            txhandle.markRollback();
            return resultBo;
        } finally {
            txhandle.close();
        }
        return resultBo;
    }

    /**
     * @Description 获取校准处理合并任务
     * @Param [taskId,cusFilter]
     * @Return java.util.Map
     **/
    public Map<String, List<Map<String, Object>>> getCalibrationMergeTask(Long taskId, QFilter cusFilter) {

        Map<String, List<Map<String, Object>>> mergeTaskMap = new HashMap<>(10);
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // Returns an empty map when the task is missing or already EXPIRED.
        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        if (null == taskDyo) {
            return mergeTaskMap;
        }
        if (taskDyo.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            return mergeTaskMap;
        }

        // Selects tasks with the same handler, activity and co-task flag as the given task, stored
        // as "1" or "0", narrowed by the optional caller filter.
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("iscotask", "=", taskDyo.getBoolean("iscotask") ? "1" : "0");
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }

        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        // Task ids are grouped by activity; because the filter already fixes one activity,
        // normally a single group forms and every task shares one merge code.
        Map<Long, Set<Long>> sameHandleTaskMap = Arrays.stream(taskDyns).collect(Collectors.groupingBy(
                e -> e.getLong("activity"), Collectors.mapping(e -> e.getLong("id"), Collectors.toSet())));

        Map<Long, String> taskUnicodeMap = new HashMap<>(taskDyns.length);
        for (Map.Entry<Long, Set<Long>> entry : sameHandleTaskMap.entrySet()) {
            // Each group gets a fresh merge code of "T" plus a newly generated id for
            // pbs_flowrutask, so the codes differ between calls.
            String unicode = "T" + ORM.create().genLongId("pbs_flowrutask");
            for (Long task : entry.getValue()) {
                taskUnicodeMap.put(task, unicode);
            }
        }

        // Tasks with no runtime process, or whose process is DEPRECATED, are left out of the
        // result.
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            if (null != task.get("flowruproc")) {
                if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(task.getString("flowruproc.procstatus"))) {
                    continue;
                }
            } else {
                continue;
            }
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus",task.getString("taskstatus"));
            taskMap.put("activity",task.getLong("activity"));
            taskMap.put("flowrunode",task.getLong("flowrunode.id"));
            taskMap.put("flowrurole",task.getLong("flowrurole.id"));
            taskMap.put("handler",task.getLong("handler.id"));
            taskMap.put("isrollbacked",task.getBoolean("isrollbacked"));
            taskMap.put("taskUnicode", taskUnicodeMap.get(task.getLong("id")));
            taskListMap.add(taskMap);
        }
        // Groups task maps by merge code, with a null code mapped to the "" key; for tasks 11 and
        // 12 sharing code T9 the result is {"T9": [map11, map12]}.
        mergeTaskMap = taskListMap.stream().collect(Collectors.groupingBy(e -> e.get("taskUnicode") == null ? "" : e.get("taskUnicode").toString(), Collectors.mapping(e -> e, Collectors.toList())));
        return mergeTaskMap;
    }

    /**
     * @Description 提醒校准流程
     * @Param [ruProcIdList]
     * @Return java.util.Map
     **/
    public Map<Long, ReminderVO> reminderCalibrationProcess(List<Long> ruProcIdList) {
        Map<Long, ReminderVO> resutMap = new HashMap<>(16);

        // Only unfinished tasks (WAITING, PROCESSING or PENDING) of the given processes are
        // reminded, and only their id and process id are read.
        QFilter taskFilter = new QFilter("flowruproc", "in", ruProcIdList);
        taskFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));
        DynamicObject[] taskDyns = new FlowRuTaskEntityService().queryOriginalArray("id,flowruproc.id",
                new QFilter[]{taskFilter});

        // Collectors.toMap throws on a duplicate key, so each task id must appear once in the
        // query result.
        Map<Long, Long> taskProcMap = Arrays.stream(taskDyns)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowruproc.id")));

        List<Long> taskIdList = Arrays.stream(taskDyns).map(tk -> tk.getLong("id")).collect(Collectors.toList());
        Map<Long, ReminderVO> reminderVOMap = new FlowHandlerDomainService().reminderProcess(taskIdList);
        if (null != reminderVOMap && !reminderVOMap.isEmpty()) {
            for (Map.Entry<Long, ReminderVO> entry : reminderVOMap.entrySet()) {
                // Results are re-keyed from task id to process id, so when a process has several
                // reminded tasks only one ReminderVO survives, decided by HashMap iteration order.
                resutMap.put(taskProcMap.get(entry.getKey()), entry.getValue());
            }
        }
        return resutMap;
    }

    /**
     * @Description 结束校准流程
     * @Param [ruProcIdList]
     * @Return kd.opmc.pbs.common.utils.CommonResultBo
     **/
    public CommonResultBo endCalibrationProcess(List<Long> ruProcIdList) {
        CommonResultBo resultBo = new CommonResultBo();
        // The code is always 1 here; failures surface as exceptions, and the saves below are not
        // wrapped in a transaction by this method.
        resultBo.setCode(1);
        DynamicObject[] ruProcDyns = new FlowRuProcEntityService().loadRuProcByIds(ruProcIdList);
        // Every given process is marked FINISHED and has its current node and entry rows cleared
        // before saving.
        WorkflowUtils.updateProcStatus(ruProcDyns, FlowRuProcStatusEnum.FINISHED.getCode());

        for (DynamicObject ruProc : ruProcDyns) {
            ruProc.set("currentnode", null);
            ruProc.set("entryentity", null);
        }
        // Nodes already FINISHED keep their status, and all other nodes of these processes become
        // EXPIRED.
        DynamicObject[] ruNodeDyns = new FlowRuNodeEntityService().loadAllRuNodeByProcIds(ruProcIdList);
        List<DynamicObject> unCompletRuNodeList = new ArrayList<>(10);
        for (DynamicObject ruNode : ruNodeDyns) {
            if (!ruNode.getString("nodestatus").equals(FlowRuNodeStatusEnum.FINISHED.getCode())) {
                unCompletRuNodeList.add(ruNode);
            }
        }
        WorkflowUtils.updateNodeStatus(unCompletRuNodeList, FlowRuNodeStatusEnum.EXPIRED.getCode());

        if (ruProcDyns.length > 0) {
            new FlowRuProcEntityService().save(ruProcDyns);
        }
        if (unCompletRuNodeList.size() > 0) {
            new FlowRuNodeEntityService().save(unCompletRuNodeList.toArray(new DynamicObject[0]));
        }

        // Expiry runs down the tree: roles on the expired nodes, then tasks on those roles; roles
        // and tasks under already finished nodes are not touched.
        if (!CollectionUtils.isEmpty(unCompletRuNodeList)) {
            List<Long> ruNodeIdList = unCompletRuNodeList.stream().map(e -> e.getLong("id"))
                    .collect(Collectors.toList());
            QFilter cusFilter = new QFilter("flowrunode", "in", ruNodeIdList);
            DynamicObject[] ruRoleDyns = new FlowRuRoleEntityService().loadRuRoleByCustomFilter(cusFilter);
            WorkflowUtils.updateRoleStatus(ruRoleDyns, FlowRuRoleStatusEnum.EXPIRED.getCode());
            if (ruRoleDyns.length > 0) {
                new FlowRuRoleEntityService().save(ruRoleDyns);
            }

            List<Long> ruRoleIdList = Arrays.stream(ruRoleDyns).map(e -> e.getLong("id")).collect(Collectors.toList());
            DynamicObject[] ruTaskDyns = new FlowRuTaskEntityService().loadTasksByRoleIds(ruRoleIdList);
            WorkflowUtils.updateTaskStatus(ruTaskDyns, FlowRuTaskStatusEnum.EXPIRED.getCode());
            if (ruTaskDyns.length > 0) {
                new FlowRuTaskEntityService().save(ruTaskDyns);
            }
        }

        return resultBo;
    }

}
