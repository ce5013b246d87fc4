/*
 * Builds and drives runtime workflow instances. preCreateProcessInstance creates a not-active
 * process with its nodes, roles and, in some modes, pre-generated tasks, and it reuses an existing
 * instance unless the operation is a reset. notPrepareRestart and restartPendingNode check and
 * resume pending roles by resolving handlers, falling back to replacement handlers.
 * pauseProcessForChangeHandler stops a running process and its current node in one transaction.
 * The remaining methods are lookups. No state is shared between calls: every method creates fresh
 * entity and domain services.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 工作流二次开发对外约定针对该类型新增接口
 */
public class FlowRuSecondDomainService {
    /**
     * 日志
     */
    private final static Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);


    /**
     * 通过ServiceFactory获取实例
     *
     * @return
     */
    @Deprecated
    public static FlowRuSecondDomainService getInstance() {
        // Resolves the instance through ServiceFactory instead of constructing it, so callers get
        // whatever instance the factory manages.
        return ServiceFactory.getService(FlowRuSecondDomainService.class);
    }

    /**
     * @param flowRuProcBo
     * @param flowOpType
     * @return : 流程实例id列表，失败时为0
     * @description: 生成预启动的流程实例
     */
    public List<Long> preCreateProcessInstance(FlowRuProcBo flowRuProcBo, String flowOpType) {
        // Logs the evaluation object, the workflow version and the request trace id so one
        // pre-creation can be matched across log lines.
        LOG.error("begin preCreateProcessInstance,actevaObjId is [{}],flowvid is [{}],traceId is [{}]", flowRuProcBo.getActEvalObjId(),
                flowRuProcBo.getFlowVid(), RequestContext.get().getTraceId());
        long preCreateStart = System.currentTimeMillis();
        // initializWorkflowMap fills this map keyed by id, and both the version (getFlowVid) and
        // the definition (getFlowDefId) are read from it. If the version entry is missing,
        // workflow.getString fails inside the try and the caller receives [0].
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);

        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowMap(Collections.singletonList(flowRuProcBo), workflowMap);
        Long flowDefId = flowRuProcBo.getFlowDefId();
        DynamicObject workflow = workflowMap.get(flowRuProcBo.getFlowVid());
        DynamicObject flowDef = workflowMap.get(flowDefId);

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        try {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            //如果是重设操作，每次都要生成预启动的流程实例
            if (!HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType)) {
                DynamicObject[] runProcDyns = flowRuProcEntityService.queryProcByEvaObjIdAndDefprocId(flowRuProcBo.getActEvalObjId(), flowDefId);
                if (runProcDyns.length > 0) {
                    return Collections.singletonList(runProcDyns[0].getLong("id"));
                }
            }

            //生成预运行状态流程实例、节点实例

            DynamicObject ruProc = flowRuProcEntityService.generateRuProcess(flowRuProcBo, flowDef, workflow.getString("name"), Boolean.TRUE, null);
            List<DynamicObject> ruNodeList = flowRuNodeEntityService.generateRuNode(ruProc, flowDef, Boolean.FALSE);

            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            List<DynamicObject> ruRoleList = flowRuRoleEntityService.generateRuRole(ruNodeList, flowDef, true, flowRuProcBo, Boolean.FALSE);
            List<DynamicObject> taskList = new ArrayList<>(10);
            Map<Long, List<DynamicObject>> ruRoleMap = new HashMap<>(16);
            // Groups the generated roles by their runtime node id so assemblePreInstanceCreateData
            // can fetch each node's roles. The empty map created on the previous line is replaced.
            ruRoleMap = ruRoleList.stream().collect(Collectors.groupingBy(
                    k -> k.getLong("flowrunode.id"),
                    Collectors.mapping(v -> v, Collectors.toList())));
            List<DynamicObject> toSaveRuRoleList = new ArrayList<>(10);
            // Setting mode "20" always pre-generates tasks. Any other mode does so only for a
            // reset and otherwise saves the roles without tasks. A null setting mode throws here,
            // and the catch below turns that into [0].
            if (flowRuProcBo.getSettingMode().equals("20")) {
                assemblePreInstanceCreateData(ruNodeList, ruRoleMap, ruProc, flowOpType, flowRuProcBo, taskList, toSaveRuRoleList);
            } else {
                //判断是否为重设操作
                if (HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType)) {
                    assemblePreInstanceCreateData(ruNodeList, ruRoleMap, ruProc, flowOpType, flowRuProcBo, taskList, toSaveRuRoleList);
                } else {
                    toSaveRuRoleList.addAll(ruRoleList);
                }

            }
            // Roles, then nodes, then any generated tasks are saved. The task save is skipped when
            // assemble produced none.
            flowRuRoleEntityService.save(toSaveRuRoleList.toArray(new DynamicObject[0]));
            flowRuNodeEntityService.save(ruNodeList.toArray(new DynamicObject[0]));
            if (taskList.size() > 0) {
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                flowRuTaskEntityService.save(taskList.toArray(new DynamicObject[0]));
            }

            // After saving, the process is reloaded by primary key, made its own major process and
            // set to NOTACTIVE, so a pre-created instance never starts out running.
            Long ruProcId = (Long) ruProc.getPkValue();
            //修改RuProc流程实例状态
            DynamicObject updateProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);
            updateProc.set("majorproc", ruProcId);
            updateProc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
            flowRuProcEntityService.saveOne(updateProc);
            long preCreateEnd = System.currentTimeMillis();
            LOG.info("preCreateProcessInstance takes time : "+(preCreateEnd - preCreateStart) + " ms");
            // Process info is created only after the instance and its status update are saved, and
            // it uses the saved id.
            new ProcessInfoDomainService().createProcessInfo(Collections.singletonList(ruProcId));
            return Collections.singletonList(ruProcId);
        } catch (Exception exc) {
            LOG.error("preCreateProcessInstance fail:" + flowRuProcBo.toString(), exc);
            return Collections.singletonList(0L);
        }
    }

    /**
     * Fills taskList and toSaveRuRoleList as output parameters. For every role of every node it
     * resolves handlers, marks the node and role not active and, when needed, generates tasks. A
     * node with no roles in ruRoleMap contributes nothing.
     */
    private void assemblePreInstanceCreateData(List<DynamicObject> ruNodeList, Map<Long, List<DynamicObject>> ruRoleMap, DynamicObject ruProc, String flowOpType, FlowRuProcBo flowRuProcBo, List<DynamicObject> taskList, List<DynamicObject> toSaveRuRoleList) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        for (DynamicObject ruNode : ruNodeList) {
            Long ruNodeId = (Long) ruNode.getPkValue();
            List<DynamicObject> ruRolesList = new ArrayList<>(10);
            ruRolesList = ruRoleMap.getOrDefault(ruNodeId, ruRolesList);

            for (DynamicObject ruRole : ruRolesList) {
                // Tasks are needed by default. Only the reset branch in setting mode "10" can turn
                // this off.
                boolean isNeedPreInstHandler = Boolean.TRUE;
                List<Long> handlerList = flowRunSupDomainService.getHandlerList(ruNode.getLong("flowruproc.id"), ruNode, ruRole, ruProc);
                //如果是重设操作
                if (HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType) && flowRuProcBo.getRawRoles() != null) {
                    // Indexes the previous non-cross roles by definition role id. Only the first
                    // role in each group is read for its issethandler flag.
                    Map<Long, List<DynamicObject>> rawRoleDefRoleMap = flowRuProcBo.getRawRoles().stream().filter(e1 -> !e1.getBoolean("iscrossrole"))
                            .collect(Collectors.groupingBy(k -> k.getLong("flowdefrole.id"), Collectors.toList()));
                    // In mode "20", or when the previous role had handlers set, handlers come from
                    // the previous non-cross-node tasks of the same definition role. For example,
                    // old tasks for definition role 7 held by users 11 and 12 make handlerList
                    // [11, 12]. getRawTasks must be non-null on this path.
                    if (flowRuProcBo.getSettingMode().equals("20") || (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                            && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))) {
                        Map<Long, List<DynamicObject>> rawRoleDefTaskMap = flowRuProcBo.getRawTasks().stream().filter(e1 -> !e1.getBoolean("flowrunode.iscrossnode"))
                                .collect(Collectors.groupingBy(k -> k.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));
                        //原任务中存在该角色时，处理人以原任务的处理人为准
                        if (rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")) != null) {
                            handlerList = rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")).stream().map(k -> k.getLong("handler_id")).collect(Collectors.toList());
                        }
                    }
                    //原角色未设置处理人时，不预生成任务
                    if (flowRuProcBo.getSettingMode().equals("10") && (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) == null
                            || rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty() || !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))) {
                        isNeedPreInstHandler = Boolean.FALSE;
                    }
                    //原角色设置了处理人时，沿用该标记
                    if (flowRuProcBo.getSettingMode().equals("10") && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null
                            && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                            && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")) {
                        ruRole.set("issethandler", 1);
                    }
                }
                boolean isPending = Boolean.FALSE;
                // When no handler was found but tasks are needed, user id 0 is added as a
                // placeholder so one task is still generated. This requires handlerList to be
                // mutable.
                if (CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler) {
                    handlerList.add(0L);
                    isPending = Boolean.TRUE;
                }
                FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
                // The enablement lookup runs once per role. The loop then stops at the first
                // handler mapped to false while tasks are needed. Handlers missing from the map,
                // or an empty map, are skipped without effect.
                Map<Long, Boolean> userValidMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(handlerList);
                for (Long handler : handlerList) {
                    try {
                        if (userValidMap.isEmpty() || null == userValidMap.get(handler)) {
                            continue;
                        } else {
                            if (userValidMap.get(handler) || !isNeedPreInstHandler) {
                                continue;
                            }
                        }
                        isPending = Boolean.TRUE;
                        break;
                    } catch (Exception e) {
                        LOG.error("UserServiceHelper.isUserEnable(handler) fail,handler is :" + handler, e);
                    }
                }
                // The node and role are always set not active, whether or not tasks are generated,
                // because the instance has not started.
                ruNode.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                if(isNeedPreInstHandler) {
                    FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                    // Generated tasks keep PENDING when the generator set it, and every other
                    // status is forced to NOT_ACTIVE. Tasks are added to taskList only in this
                    // branch.
                    List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, handlerList, false);
                    for (DynamicObject task : tasks) {
                        if (!task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                        }
                        taskList.add(task);
                    }
                }
                // The role is always queued for saving, even when no tasks were generated for it.
                toSaveRuRoleList.add(ruRole);
            }
        }
    }

    /**
     * 生成流程实例，供二次开发使用
     *
     * @param flowRuProcBo
     * @return
     */
    public List<Long> preCreateProcessInstance(FlowRuProcBo flowRuProcBo) {
        // Passes a null operation, which takes the non-reset path and returns an existing instance
        // when one exists.
        return preCreateProcessInstance(flowRuProcBo, null);
    }

    /**
     * 判断流程实例中是否存在找不到处理人的待处理角色
     *
     * @param ruProcId
     * @return
     */
    public boolean notPrepareRestart(Long ruProcId) {
        // Returns true at the first pending role that has neither direct handlers nor replacement
        // handlers. When there are no pending roles, or every role resolves someone, it returns
        // false.
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryPendingRoleByProcId(ruProcId);

        for (DynamicObject ruRole : ruRoles) {
            Map<Long, List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(
                    Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"), null);
            List<Long> handlerIds = procHandlerMap.get(ruProcId);
            if (CollectionUtils.isEmpty(handlerIds)) {
                //查询替代处理人
                DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");
                // Replacement handlers are tried only when the direct lookup for the definition
                // role returns nothing for this process.
                List<Long> nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId,
                        ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                if (CollectionUtils.isEmpty(nodeHandlerList)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 重启暂停节点
     *
     * @param procMap        流程实例map
     * @param pendingNodeIds 所要处理的节点
     */
    protected void restartPendingNode(Map<Long, DynamicObject> procMap, List<Long> pendingNodeIds) {
        // Moves each pending role of the given nodes to RUNNING, creates tasks for its resolved
        // handlers and notifies those handlers. It throws before saving anything if a role cannot
        // be handled.
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryPendingRoleByNodeIds(pendingNodeIds);
        // Every node id needs at least one pending role. For example, 3 node ids with only 2
        // pending roles throws, and nothing is modified.
        if (ruRoles.length < pendingNodeIds.size()) {
            String msg = String.format("restartPendingNode: runtime role status is invalid, pendingNodeIds:%s", pendingNodeIds);
            LOG.error(msg);
            throw new KDException(new ErrorCode("restartPendingNode", msg));
        }

        List<DynamicObject> ruRoleList = new ArrayList<>(pendingNodeIds.size());
        List<DynamicObject> taskList = new ArrayList<>(pendingNodeIds.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        for (DynamicObject ruRole : ruRoles) {
            Long ruProcId = ruRole.getLong("flowruproc.id");
            Map<Long, List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(
                    Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"), null);
            List<Long> handlerIds = procHandlerMap.get(ruProcId);
            DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");
            // Direct handlers create tasks with the final argument false, and replacement handlers
            // with true. Notifications later choose REPLACE or START from each task's isreplace
            // flag.
            if (CollectionUtils.isEmpty(handlerIds)) {
                //查询替代处理人
                List<Long> nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId,
                        ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                // A role with neither direct nor replacement handlers aborts the whole batch.
                // Roles already processed in this loop are not saved.
                if (CollectionUtils.isEmpty(nodeHandlerList)) {
                    String msg = String.format("restartPendingNode: runtime role can not find handler, ruRoleId:%s", ruRole.getPkValue());
                    LOG.error(msg);
                    throw new KDException(new ErrorCode("restartPendingNode", msg));
                }
                taskList.addAll(flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, nodeHandlerList, true));
            } else {
                taskList.addAll(flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, handlerIds, false));
            }
            // Marks the role as running and stamps the status time, modifier and modify time with
            // one shared time and the current user.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);

            ruRoleList.add(ruRole);
        }

        // Roles are saved before tasks, and notifications go out only after both saves.
        flowRuRoleEntityService.save(ruRoleList.toArray(new DynamicObject[0]));
        flowRuTaskEntityService.save(taskList.toArray(new DynamicObject[0]));

        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        for (DynamicObject task : taskList) {
            // Each task's process is read from procMap by flowruproc.id, so procMap must contain
            // every process that the pending nodes belong to.
            flowRunSupDomainService.notifyHandler(
                    procMap.get(task.getLong("flowruproc.id")),
                    task,
                    task.getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
        }
    }

    /**
     * 暂停流程实例
     *
     * @param ruProcId
     */
    public void pauseProcessForChangeHandler(Long ruProcId) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // The process is loaded by primary key and used without a null check.
        DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);

        String procStatus = ruProc.getString("procstatus");
        // Only a RUNNING process is paused. Any other status returns silently without changes.
        if (!FlowRuProcStatusEnum.RUNNING.getCode().equals(procStatus)) {
            return;
        }

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        ruProc.set("procstatus", FlowRuProcStatusEnum.STOP.getCode());
        ruProc.set("updatestatustime", date);
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // The node to stop is the process's currentnode, loaded separately so it can be saved with
        // the new STOP status.
        DynamicObject ruNode = flowRuNodeEntityService.queryRuNodeByPk(ruProc.getLong("currentnode.id"));
        ruNode.set("nodestatus", FlowRuNodeStatusEnum.STOP.getCode());
        ruNode.set("updatestatustime", date);
        ruNode.set("modifier", userId);
        ruNode.set("modifytime", date);

        // Both saves run in a required transaction. A failure is logged and rolled back but not
        // rethrown, so the caller cannot tell whether the pause took effect.
        TXHandle txhandle = TX.required();
        try {
            flowRuProcEntityService.saveOne(ruProc);
            flowRuNodeEntityService.saveOne(ruNode);
        } catch (Exception exc) {
            LOG.error("pauseProcessForChangeHandler fail:" + ruProcId, exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }

    /**
     * Description: 判断任务是否为最后一个指标制定任务
     * Param taskId
     * Return boolean
     */
    public boolean isFormulateLastTask(Long taskId) {

        // 根据任务id查询出任务实体
        DynamicObject taskDyn = new FlowRuTaskEntityService().queryOriginalTaskByPk(taskId);
        // 根据任务实体获取流程定义id
        Long procDefId = taskDyn.getLong("flowruproc.defproc");
        // 根据流程定义id查询流程定义实体
        DynamicObject flowDefDyn = new FlowDefProcEntityService().getFlowDefProcByPkValue(procDefId);
        // 根据流程定义实体获取所有节点实体
        DynamicObjectCollection nodeDyns = flowDefDyn.getDynamicObjectCollection("nodeentry");
        // 初始化指标制定最大index
        int lastFormulateIndex = 0;
        // 从流程节点实体中循环获取指标制定节点，获取index最大的指标制定节点
        for (DynamicObject node : nodeDyns) {
            // Keeps the largest seq among INDICATOR_FORMULATE nodes of the task's process
            // definition. For example, formulate nodes at seq 2 and 5 give 5, and a task whose
            // node index is 5 returns true. With no formulate nodes the value stays 0, so a task
            // at index 0 returns true.
            if (NodeTypeConstants.INDICATOR_FORMULATE.equals(node.getLong("nodetype.id")) && node.getInt("seq") > lastFormulateIndex) {
                lastFormulateIndex = node.getInt("seq");
            }
        }

        // 判断任务所在节点的index是否等于最后一个指标制定节点的index
        if(taskDyn.getInt("flowrunode.index") == lastFormulateIndex) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Groups batch task map rows by their batchtask value. Each entry lists maps with the keys
     * taskId and actEvaObjId. For example, two rows with batchtask 9 give {9: [{taskId,
     * actEvaObjId}, {taskId, actEvaObjId}]}.
     */
    public Map<Long, List<Map<String, Long>>> queryBatchTaskByFitlers(QFilter qfilter) {
        Map<Long, List<Map<String, Long>>> taskListMap = new HashMap<>(16);
        BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
        DynamicObject[] batchTaskDyns = batchTaskmapEntityService.queryBatchTaskByFilter(qfilter);
        for (DynamicObject batchTask : batchTaskDyns) {
            // Appends to an existing non-empty list. Otherwise a new one-element list is stored
            // under the key, replacing any empty list.
            if (null != taskListMap.get(batchTask.getLong("batchtask")) && !taskListMap.get(batchTask.getLong("batchtask")).isEmpty()) {
                Map<String, Long> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("actEvaObjId", batchTask.getLong("actevaobj.id"));
                taskListMap.get(batchTask.getLong("batchtask")).add(taskMap);
            } else {
                Map<String, Long> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("actEvaObjId", batchTask.getLong("actevaobj.id"));
                List<Map<String, Long>> taskList = new ArrayList<>(10);
                taskList.add(taskMap);
                taskListMap.put(batchTask.getLong("batchtask"), taskList);
            }
        }
        return taskListMap;
    }
}
