/*
 * Resets and queries the runtime workflow records (processes, nodes, roles and tasks) of
 * evaluation objects and calibration groups. resetProcs marks a process deprecated and its tasks,
 * nodes and roles expired. It then either hands the whole reset to FlowRuProcForCusDomainService,
 * when the RESET_WORKFLOW_NOTREPREINS parameter is "1", or pre-creates new instances through
 * FlowRuProcBatchDomainService and saves only the old records whose evaluation object was handled.
 * Each method builds its own entity services, so no state is shared between calls except the
 * static logger. The remaining methods are thin query and save wrappers, plus a calibration reset
 * and a calibration rollback that builds a BatchFlowParamBo, updates task status and only then
 * sends messages.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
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
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowRuSecondDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);

    /**
     * 重置流程：流程状态改为已废弃，任务、节点和岗位状态改为过期，并重新预创建流程实例
     *
     * @param actEvalObjIdMap 是否需要预创建实例 -> 评估对象id
     * @return 校验结果
     */
    public FlowValidateResultBo resetProcs(Map<Boolean, List<Long>> actEvalObjIdMap, String workflowType) {
        // Maps an evaluation object id to a failure message; code "1" is returned only when this
        // map stays empty.
        Map<Long, String> resultMap = new HashMap<>(16);
        // Maps an evaluation object id to the process id that replaces it; ids that need no
        // pre-creation are entered with 0.
        Map<Long, Long> ruProcIdMap = new HashMap<>(16);
        List<Long> actEvalObjIds = new ArrayList<>(10);
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        String resetParam = perfParamConfAppService.getPerfCustomerParamConfig("RESET_WORKFLOW_NOTREPREINS");
        //不预创建实例流程
        if ("1".equals(resetParam)) {
            // Both the TRUE and the FALSE lists are merged, so in this branch every id gets the
            // same custom reset whatever its key.
            for (Map.Entry<Boolean, List<Long>> entry : actEvalObjIdMap.entrySet()) {
                if (!CollectionUtils.isEmpty(entry.getValue())) {
                    actEvalObjIds.addAll(entry.getValue());
                }
            }
            FlowRuProcForCusDomainService flowRuProcForCusDomainService = new FlowRuProcForCusDomainService();
            // Returns at once; none of the status updates or pre-creation below run in this
            // branch.
            return flowRuProcForCusDomainService.resetProcsNotReprecreatIns(actEvalObjIds, workflowType);
        } else {
            //预创建实例流程
            List<Long> needPreCreateIds = actEvalObjIdMap.get(Boolean.TRUE);
            if (CollectionUtils.isNotEmpty(needPreCreateIds)) {
                actEvalObjIds.addAll(needPreCreateIds);
            }
            LOG.info("resetProcs buildFlowRuProcBosByObjIds start:" + actEvalObjIds.size());
            IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
            List<FlowRuProcBo> flowRuProcBos = iepaActevalobjService.buildFlowRuProcBosByObjIds(actEvalObjIds, workflowType);
            LOG.info("resetProcs buildFlowRuProcBosByObjIds end:" + actEvalObjIds.size());
            // Only ids for which a FlowRuProcBo came back are reset, together with every FALSE id
            // added next.
            List<Long> canResetEvalObjIds = flowRuProcBos.stream().map(FlowRuProcBo::getActEvalObjId).collect(Collectors.toList());

            List<Long> noNeedPreCreateIds = actEvalObjIdMap.get(Boolean.FALSE);
            if (CollectionUtils.isNotEmpty(noNeedPreCreateIds)) {
                canResetEvalObjIds.addAll(noNeedPreCreateIds);
                noNeedPreCreateIds.forEach(actEvalObjId -> {
                    // The 0 entry marks the object as handled, so its old process still passes the
                    // ruProcIdMap filter before saving and the object gets no failure message.
                    Long l = ruProcIdMap.put(actEvalObjId, 0L);
                });
            }
            LOG.info("resetProcs update start:" + actEvalObjIds.size());


            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // Status changes below are made on these loaded objects in memory only; nothing is
            // persisted until the saves guarded by ruProcIdMap.
            DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByActEvalObjIds(canResetEvalObjIds, workflowType);
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.DEPRECATED.getCode());

            // distinct keeps each process id once, even if two loaded rows point to the same
            // process.
            List<Long> procIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());

            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByProcIds(procIds);
            // These rows are loaded before task statuses change on the next line; later they are
            // grouped per evaluation object and given to each BO as its raw tasks.
            DynamicObject[] rawRuTasks = flowRuTaskEntityService.loadTasksByRowProcIds(procIds);
            WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());

            // Processes with an empty currentnode are skipped, so only the current node of each
            // process is expired here, unlike resetProcs4Calib, which expires every node of the
            // process.
            List<Long> currentNodeIds = Arrays.stream(ruProcs)
                    .filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode")))
                    .map(proc -> proc.getDynamicObject("currentnode").getLong("id")).collect(Collectors.toList());

            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            DynamicObject[] nodes = flowRuNodeEntityService.loadRuNodeByIds(currentNodeIds);
            WorkflowUtils.updateNodeStatus(nodes, FlowRuNodeStatusEnum.EXPIRED.getCode());


            List<Long> currentRoleIds = new ArrayList<>(10);
            // 当前节点的岗位，都更新为过期
            for (DynamicObject ruProc : ruProcs) {
                DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
                for (DynamicObject entity : curRunRoleColl) {
                    currentRoleIds.add(Long.valueOf(entity.getDynamicObject("ruroleid").getLong("id")));
                }
            }

            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] roles = flowRuRoleEntityService.queryByRuProcIds(procIds);
            WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.EXPIRED.getCode());

            // All roles get the expired status in memory, but only this current subset is saved
            // later, so the other roles keep their stored status.
            DynamicObject[] currentRoles = Arrays.stream(roles).filter(role -> currentRoleIds.contains(role.getLong("id")))
                    .toArray(DynamicObject[]::new);
            WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.EXPIRED.getCode());
            LOG.info("resetProcs update end:" + actEvalObjIds.size());


            // Co-tasks and delete-op tasks are dropped before grouping by evaluation object; an
            // object with no remaining task gets a null list from get.
            Map<Long, List<DynamicObject>> rawActevalObjTaskMap = Arrays.stream(rawRuTasks)
                    .filter(e -> !e.getBoolean("iscotask"))
                    .filter(e -> !e.getBoolean("isdeleteop"))
                    .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"),
                            Collectors.toList()));
            // These are the same role objects updated above, so the raw roles handed on already
            // carry the expired status.
            Map<Long, List<DynamicObject>> rawActevalObjRoleMap = Arrays.stream(roles)
                    .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"),
                            Collectors.toList()));

            LOG.info("resetProcs all preCreateProcessInstance start:" + actEvalObjIds.size());
            for (FlowRuProcBo flowRuProcBo : flowRuProcBos) {
                Long actEvalObjId = flowRuProcBo.getActEvalObjId();
                Long flowVid = flowRuProcBo.getFlowVid();
                // A missing or 0 flow version records a retry message for the person and leaves
                // the BO without raw tasks or roles.
                if (null == flowVid || 0 == flowVid) {
                    DynamicObject person = flowRuProcBo.getPerson();
                    String validateMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：重置流程失败，请稍后重试。",
                            "FlowRuSecondDomainService_34", "opmc-pbs-business"), person.getString("name"),
                            person.getString("number"));
                    resultMap.put(actEvalObjId, validateMsg);
                } else {
                    flowRuProcBo.setRawTasks(rawActevalObjTaskMap.get(actEvalObjId));
                    flowRuProcBo.setRawRoles(rawActevalObjRoleMap.get(actEvalObjId));
                }
            }
            FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
            // The result map links each evaluation object id to the id of its new process
            // instance; it is read with Long keys and values.
            CommonResultBo preCreInsResult = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstance(flowRuProcBos, FLowOpEnum.RESET.getValue());
            Map<Long, Long> preCreResultMap = preCreInsResult.getResultMap();
            // computeIfPresent overwrites the 0 of a FALSE id; computeIfAbsent adds new ids. For
            // example, object 7 starts at 0 and becomes 900 when the result holds 7→900.
            preCreResultMap.keySet().stream().forEach(k -> {
                ruProcIdMap.computeIfPresent(k, (key, val) -> preCreResultMap.get(k));
                ruProcIdMap.computeIfAbsent(k, v -> preCreResultMap.get(k));
            });

            // An object that already has a message keeps it; otherwise one is added only if the
            // object is missing from ruProcIdMap, and a null return from computeIfAbsent adds no
            // entry.
            flowRuProcBos.stream().forEach(flowRuProcBo -> {
                resultMap.computeIfAbsent(flowRuProcBo.getActEvalObjId(), v -> {
                    if (!ruProcIdMap.containsKey(flowRuProcBo.getActEvalObjId())) {
                        DynamicObject person = flowRuProcBo.getPerson();
                        String validateMsg = MessageFormat.format(ResManager.loadKDString("评估对象-{0}（{1}）：重置失败，请联系IT管理员",
                                "FlowRuSecondDomainService_22", "opmc-pbs-business"), person.getString("name"),
                                person.getString("number"));
                        return validateMsg;
                    }
                    return null;
                });
            });
            // Only records of objects in ruProcIdMap are saved, so a failed object keeps its old
            // process, nodes, roles and tasks as stored.
            if (!ruProcIdMap.isEmpty()) {
                Set<Long> actEvalObjIdSet = ruProcIdMap.keySet();
                DynamicObject[] newRuProcs = Arrays.stream(ruProcs)
                        .filter(proc -> !HRObjectUtils.isEmpty(proc.getLong("actevalobj")))
                        .filter(proc ->  actEvalObjIdSet.contains(proc.getLong("actevalobj")))
                        .toArray(DynamicObject[]::new);
                List<Long> canUpdateProcIds = Arrays.stream(newRuProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());

                // Nodes, current roles and tasks are linked to their process through flowruproc.id
                // and kept only when that process is among the ones being saved.
                DynamicObject[] newNodes = Arrays.stream(nodes)
                        .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                        .toArray(DynamicObject[]::new);

                DynamicObject[] newCurrentRoles = Arrays.stream(currentRoles)
                        .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                        .toArray(DynamicObject[]::new);


                DynamicObject[] newRuTasks = Arrays.stream(ruTasks)
                        .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                        .toArray(DynamicObject[]::new);

                // Saves in order: processes, nodes, current roles, tasks.
                flowRuProcEntityService.save(newRuProcs);
                flowRuNodeEntityService.save(newNodes);
                flowRuRoleEntityService.save(newCurrentRoles);
                flowRuTaskEntityService.save(newRuTasks);
            }
            LOG.info("resetProcs all preCreateProcessInstance end:" + actEvalObjIds.size());
            FlowValidateResultBo resultBo = new FlowValidateResultBo();
            // ruProcIdMap is returned even when some objects failed, so callers get the new ids of
            // the ones that succeeded.
            resultBo.setRuProcIdMap(ruProcIdMap);
            // "1" means every object was reset and "-1" means at least one message was recorded.
            resultBo.setCode(resultMap.isEmpty() ? "1" : "-1");
            resultBo.setValidateMap(resultMap);
            return resultBo;
        }
    }

    /**
     * 根据task的id获取task对象
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTasksByIds(taskIds);
    }

    /**
     * 获取节点id列表和任务id到节点id的映射VO
     */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDys = flowRuTaskEntityService.queryTasksByIds(taskIds);
        // Node ids are kept in task order and can repeat when several tasks share a node.
        List<Long> nodeIds = Arrays.stream(taskDys).map(taskDy -> taskDy.getLong("flowrunode.id")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if the same task id appears twice in the
        // result.
        Map<Long, Long> tasknodeIdMap = Arrays.stream(taskDys).collect(Collectors.toMap(taskDy -> taskDy.getLong("id"), y -> y.getLong("flowrunode.id")));
        return new NodeIdAndTaskIdMapVO(nodeIds, tasknodeIdMap);
    }

    public DynamicObject[] queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        // Only tasks with an entry row for the given area registration id match; only the task id
        // and entry indicator ids are selected.
        QFilter filter = new QFilter("id", "in", taskIdList);
        filter.and(new QFilter("entryentity.arearegid", "=", areaInsId));
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryOriginalArray("id,entryentity.indicatorid", new QFilter[]{filter});
    }

    public DynamicObject[] queryTaskIndicators(List<Long> taskIdList) {
        // No area filter here, so arearegid is also selected to let callers tell entry rows of
        // different areas apart.
        QFilter filter = new QFilter("id", "in", taskIdList);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryOriginalArray("id,entryentity.arearegid,entryentity.indicatorid", new QFilter[]{filter});
    }

    public boolean judgeIsExistTargetOpByProcId(Long taskId, FLowOpEnum fLowOpEnum) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Takes a task id, finds its process and looks for the operation on that process.
        DynamicObject taskInfo = flowRuTaskEntityService.queryOne("flowruproc.id", new QFilter[]{QFilter.of("id = ?", new Object[]{taskId})});
        if (taskInfo != null) {
            DynamicObject flowruproc = taskInfo.getDynamicObject("flowruproc");
            if (flowruproc != null) {
                FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
                return flowRuOpEntityService.judgeIsExistTargetOpByProcId(flowruproc.getLong("id"), fLowOpEnum);

            }
        }
        // False both when the task is missing and when it has no process.
        return false;
    }

    public DynamicObject queryTaskByPkValue(Long pkValue) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTaskByPk(pkValue);
    }

    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryEffectiveTask(ruNodeId, userId);
    }

    public void saveTask(DynamicObject ruTask) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        flowRuTaskEntityService.saveOne(ruTask);
    }

    /**
     * 重置校准组流程
     *
     * @param calibGroupIdList 校准组id
     */
    public FlowValidateResultBo resetProcs4Calib(List<Long> calibGroupIdList) {
        if (CollectionUtils.isNotEmpty(calibGroupIdList)) {
            // Calibration processes are looked up under workflow type "4", with the calibration
            // group ids used as evaluation object ids.
            String workflowType = "4";
            DynamicObject[] ruProcs = new FlowRuProcEntityService().loadRuProcByActEvalObjIds(calibGroupIdList, workflowType);
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.DEPRECATED.getCode());
            List<Long> procIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
            DynamicObject[] ruTasks = new FlowRuTaskEntityService().loadTasksByProcIds(procIds);
            WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
            // Every node and every role of the process is expired and saved, and no new instance
            // is created.
            DynamicObject[] nodes = new FlowRuNodeEntityService().loadRuNodeByProcIds(procIds);
            WorkflowUtils.updateNodeStatus(nodes, FlowRuNodeStatusEnum.EXPIRED.getCode());
            DynamicObject[] roles = new FlowRuRoleEntityService().queryByRuProcIds(procIds);
            WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.EXPIRED.getCode());

            new FlowRuProcEntityService().save(ruProcs);
            new FlowRuNodeEntityService().save(nodes);
            new FlowRuRoleEntityService().save(roles);
            new FlowRuTaskEntityService().save(ruTasks);
        }
        // Code "1" is always returned, even for a null or empty list.
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode("1");
        return resultBo;
    }

    /**
     * 回退到上一个节点或岗位——校准
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole4Calib(List<RollbackParamBo> rollbackParamBos) {
        // When the input list is empty, this parameter stays empty but is still passed to the
        // status update and the message step below.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        if (CollectionUtils.isNotEmpty(rollbackParamBos)) {
            //校准对象回退的参数
            BatchFlowParamBo calibFlowParamBo = new BatchFlowParamBo();
            // 回退任务Id
            List<Long> taskIds = this.getTaskIds(rollbackParamBos);
            // 无数据返回
            if (CollectionUtils.isEmpty(taskIds)) {
                // Returns the message with its resource key as the result, before any status
                // update.
                return getFlowValidateResultBo(ResManager.loadKDString("没有需要回退的任务，请检查",
                        "FlowRuSecondDomainService_37", "opmc-pbs-business"), "FlowRuSecondDomainService_37");
            }
            // 校准对象回退的理由
            Map<Long, String> keyProcValReason = this.getReasonMap(rollbackParamBos, "procId");
            calibFlowParamBo.setTaskAndReason(keyProcValReason);
            this.calibRollbackToLastNodeOrRole(rollbackParamBos, calibFlowParamBo);
            if (CollectionUtils.isNotEmpty(keyProcValReason.values())) {
                // 意见取第一条理由
                String reason = keyProcValReason.values().stream().findFirst().orElseGet(() -> WorkflowUtils.getReason(""));
                flowParamBo.setReason(reason);
            }
            // 保存合并参数
            this.integrateBos(flowParamBo, calibFlowParamBo);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // A non-empty string from the update means failure; it becomes both the only validate
        // entry, under key 1, and the message, and no messages are sent.
        String updateResult = this.updateRollbackTasksStatus4Calib(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Messages are sent only after the status update reports no error.
        this.sendMessageMerge(flowParamBo, "0");
        resultBo.setCode("1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }
}
