/*
 * Builds and drives runtime workflow instances. preCreateProcessInstance creates a not-active
 * process with its nodes, roles and, in some modes, pre-generated tasks, and it reuses an existing
 * instance unless the operation is a reset. notPrepareRestart and restartPendingNode check and
 * resume pending roles by resolving handlers, falling back to replacement handlers.
 * pauseProcessForChangeHandler stops a running process and its current node in one transaction.
 * The other methods up to the first section comment are lookups. No state is shared between calls:
 * every method creates fresh entity and domain services.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.EvalObjProcInfoEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IFlowRuTaskOutService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.FlowRuTaskOutServiceImpl;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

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

        // As at start, the new tasks of a running node wait for their handlers (to be sent first on
        // a manual-operation node).
        for (DynamicObject task : taskList) {
            task.set("taskstatus", task.getBoolean("flowrunode.flownodedef.manualop")
                    ? FlowRuTaskStatusEnum.BE_WAITTING.getCode() : FlowRuTaskStatusEnum.WAITING.getCode());
        }
        // Each role is now run by the handlers resolved above. As when handlers are given after start,
        // its open tasks of handlers no longer asked for, such as the placeholder that held it pending, expire.
        Set<String> askedRoleHandlers = taskList.stream()
                .map(task -> task.getLong("flowrurole.id") + "_" + task.getLong("handler.id")).collect(Collectors.toSet());
        HashSet<String> openTaskStatus = FLOW_HANDLER_DOMAIN_SERVICE.getCanTaskStatus();
        openTaskStatus.add(FlowRuTaskStatusEnum.PENDING.getCode());
        QFilter openTaskFilter = new QFilter("flowrurole", "in", ruRoleList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        openTaskFilter.and("taskstatus", "in", openTaskStatus);
        DynamicObject[] notAskedTasks = Arrays.stream(flowRuTaskEntityService.query(
                "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole, flowrunode, flowruproc, handler", openTaskFilter.toArray()))
                .filter(task -> !askedRoleHandlers.contains(task.getLong("flowrurole.id") + "_" + task.getLong("handler.id")))
                .toArray(DynamicObject[]::new);
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        flowRunSupDomainService.updateTaskStatus(notAskedTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());

        // Roles are saved before tasks, and notifications go out only after both saves.
        flowRuRoleEntityService.save(ruRoleList.toArray(new DynamicObject[0]));
        flowRuTaskEntityService.save(notAskedTasks);
        flowRuTaskEntityService.save(taskList.toArray(new DynamicObject[0]));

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

        // Both saves run in a required transaction. A failure is logged, rolled back and reported
        // to the caller as an exception.
        TXHandle txhandle = TX.required();
        try {
            flowRuProcEntityService.saveOne(ruProc);
            flowRuNodeEntityService.saveOne(ruNode);
        } catch (Exception exc) {
            LOG.error("pauseProcessForChangeHandler fail:" + ruProcId, exc);
            txhandle.markRollback();
            throw new KDException(new ErrorCode("pauseProcessForChangeHandler", "pauseProcessForChangeHandler fail:" + ruProcId));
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
                ((IFlowRuTaskOutService) outService).getBatchTaskDtailsExt(finalTaskId, cusFilter, taskUnicodeMap));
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
            // Notification runs after the transaction closes, only for workflow type "2" and only
            // when the saves succeeded.
            if ("1".equals(resultBo.getCode()) && "2".equals(ruProc.getString("workflowtype"))) {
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

    /*
     * Applies run-time workflow changes to process, node, role and task records: checking a task
     * selection before a rollback, passing a status change down from a node to its roles and tasks,
     * deleting whole process instances with their dependent data, and skipping selected tasks.
     * collectAllStatus and dealRoleAndTasks share one FlowParamBo. It carries the target statuses and
     * the rollback and current-node flags, and it gathers every node, role and task that was changed.
     * collectAllStatus rewrites those flags on the shared object before each dealRoleAndTasks call,
     * which reads them only from there. deleteRunProc and skipTask each work alone through their own
     * entity services.
     *
     * Every method creates the entity and domain services it uses, so an instance keeps no state of
     * its own.
     */

	/**
	 * Returns null when the selection passes every check; otherwise it returns a result with code
	 * "-1" for the first check that fails, in this order: no ids given, no tasks loaded, some task
	 * expired or returned, tasks spread over more than one role.
	 */
	private FlowRollbackResultBo verificationTasks(List<Long> taskIds, DynamicObject[] tasks) {
		//空验证
		if (null == taskIds || taskIds.isEmpty()) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("入参任务ID不存在，请重新确认。",
					"FlowRuSecondDomainService_6", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(taskIds);
			return resultBo;
		}
		if (null == tasks || tasks.length == 0) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("当前无可回退的任务，请重新确认。",
					"FlowRuSecondDomainService_7", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(taskIds);
			return resultBo;
		}
		//任务过滤
		List<Long> failIds = Arrays.stream(tasks).filter(t -> {
			return HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
					|| HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus"));
		}).map(t -> t.getLong("id")).collect(Collectors.toList());
		// Only this check narrows the fail list to the offending task ids; the other checks report
		// the whole input list, which is null when null was passed in.
		if (!failIds.isEmpty()) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("存在“已失效”或“已退回”的任务。",
					"FlowRuSecondDomainService_8", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(failIds);
			return resultBo;
		}
		// Tasks with no role are left out here, so a mix of tasks in role 5 and role 7 fails,
		// while tasks in role 5 plus tasks with no role pass.
		List<Long> taskRoleIds = Arrays.stream(tasks)
				.filter(t -> !HRObjectUtils.isEmpty(t.getDynamicObject("flowrurole")))
				.map(t -> t.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
		if (!taskRoleIds.isEmpty() && taskRoleIds.size() > 1) {
			FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
			resultBo.setCode("-1");
			String message = ResManager.loadKDString("请选择属于同一角色的任务退回。",
					"FlowRuSecondDomainService_9", "opmc-pbs-business");
			resultBo.setMessage(message);
			resultBo.setFailList(taskIds);
			return resultBo;
		}
		return null;
	}

	/**
	 * Sets the current node's status and then updates its roles and tasks along one of three
	 * paths, chosen by the rollback flag, then the current-node flag, and otherwise a plain pass
	 * over every role.
	 */
	private void collectAllStatus(FlowParamBo flowParamBo) {
		FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
		FlowRuNodeBo ruNodeInstance = flowRunSupDomainService.getRuNodeInstance(flowParamBo.getCurrentNodeId());
		DynamicObject flowRuNode = ruNodeInstance.getFlowRuNode();
		WorkflowUtils.updateStatus(flowRuNode, "nodestatus", flowParamBo.getNodeStatus());
		// The node and every role and task changed below are added to the FlowParamBo collections,
		// so the caller gets them all back in one place.
		flowParamBo.getRuNodeColl().add(flowRuNode);
		List<FlowRuRoleBo> flowRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
		boolean isRollbackNode = flowParamBo.getRollbackNode();
		boolean istCurrentNode = flowParamBo.getCurrentNode();
		// In a rollback the role to return to is found by id; if no role on the node matches, the
		// node status is the only change made.
		if (isRollbackNode) {
			long ruRoleId = flowParamBo.getRuRoleId();
			Optional<FlowRuRoleBo> optional = flowRuRoleBoList.stream()
					.filter(x -> ruRoleId == x.getFlowRuRole().getLong("id")).findFirst();
			if (optional.isPresent()) {
				FlowRuRoleBo rollbackRole = optional.get();
				DynamicObject flowDefRole = rollbackRole.getFlowDefRole();
				// The rollback role's turnoversort is the cut-off, and roles with a lower value
				// are left untouched.
				int turnOverSort = flowDefRole.getInt("turnoversort");
				for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
					DynamicObject defRole = flowRuRoleBo.getFlowDefRole();
					int turnOverNo = defRole.getInt("turnoversort");
					// A role later in the order than the rollback role (say sort 3 against a
					// cut-off of 2) is marked returned. Because the rollback flag is cleared
					// first, dealRoleAndTasks also marks its active tasks returned.
					if (turnOverNo > turnOverSort) {
						flowParamBo.setRollbackNode(Boolean.FALSE);
						flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
						flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
						dealRoleAndTasks(flowParamBo, flowRuRoleBo);
					} else if (turnOverNo == turnOverSort) {
						// With the rollback flag set, dealRoleAndTasks changes only the role's
						// status. The tasks of this role are reset to waiting just below, and only
						// if they are among the selected ids and are not inactive, rejected or
						// expired.
						flowParamBo.setRollbackNode(Boolean.TRUE);
						flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RUNNING.getCode());
						flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.WAITING.getCode());
						dealRoleAndTasks(flowParamBo, flowRuRoleBo);
						// These set calls change the shared FlowParamBo, so after the loop it
						// keeps the flag and statuses from the last role it visited.
						List<Long> rollbackTaskIds = flowParamBo.getTaskIds();

						List<DynamicObject> taskList = flowRuRoleBo.getFlowRuTaskList()
								.stream().filter(v -> !HRStringUtils.equals(v.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
										&& !HRStringUtils.equals(v.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
										&& !HRStringUtils.equals(v.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
								.filter(task ->
									rollbackTaskIds.contains(task.getLong("id"))
					            ).collect(Collectors.toList());
						if (!taskList.isEmpty()) {
							WorkflowUtils.updateRollbackTaskStatus(taskList, flowParamBo.getTaskStatus());
							flowParamBo.getRuTaskColl().addAll(taskList);
						}
					}
				}
			}
		} else if (istCurrentNode) {
			// Expired and pending roles keep their status; returned roles stay in, as the loop
			// below handles them.
			List<FlowRuRoleBo> flowRuRoleBos = flowRuRoleBoList.stream().filter(x ->
				!HRStringUtils.equals(FlowRuRoleStatusEnum.EXPIRED.getCode(), x.getFlowRuRole().getString("rolestatus"))
						&& !HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), x.getFlowRuRole().getString("rolestatus"))
			).collect(Collectors.toList());
			for (FlowRuRoleBo flowRuRoleBo  : flowRuRoleBos) {
				String roleStatus = flowRuRoleBo.getFlowRuRole().getString("rolestatus");
				// Before each role is handled, the current-node flag is set from that role's
				// status. Returned and waiting roles count as current, so dealRoleAndTasks also
				// leaves their processed tasks unchanged.
				if (HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), roleStatus)
						|| HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), roleStatus)) {
					flowParamBo.setCurrentNode(Boolean.TRUE);
				} else {
					flowParamBo.setCurrentNode(Boolean.FALSE);
				}
				dealRoleAndTasks(flowParamBo, flowRuRoleBo);
			}
			// The flag is cleared once the loop ends so the caller's FlowParamBo does not keep the
			// value from the last role.
			flowParamBo.setCurrentNode(Boolean.FALSE);
		} else {
			// Applies the role and task statuses already set on FlowParamBo to every role of the
			// node.
			for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
				dealRoleAndTasks(flowParamBo, flowRuRoleBo);
			}
		}
	}

	/**
	 * Sets the role and its tasks to the statuses carried in FlowParamBo. Roles that are not
	 * active are skipped completely, tasks included.
	 */
	private void dealRoleAndTasks(FlowParamBo flowParamBo, FlowRuRoleBo flowRuRoleBo) {
		DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
		String roleStatus = flowRuRole.getString("rolestatus");
		if (!HRStringUtils.equals(roleStatus, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode())) {
			WorkflowUtils.updateStatus(flowRuRole, "rolestatus", flowParamBo.getRoleStatus());
			flowParamBo.getRuRoleColl().add(flowRuRole);
			boolean isRollbackNode = flowParamBo.getRollbackNode();
			// When the rollback flag is set the tasks stay as they are, because collectAllStatus
			// updates only the selected tasks in that case.
			if (!isRollbackNode) {
				boolean istCurrentNode = flowParamBo.getCurrentNode();
				List<DynamicObject> tasks = flowRuRoleBo.getFlowRuTaskList();
				for (DynamicObject task : tasks) {
					// On a current node, processed tasks keep their status as well. Elsewhere a
					// processed task is overwritten with the new task status.
					if (istCurrentNode) {
						if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
								&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
								&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
								&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
							WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
							flowParamBo.getRuTaskColl().add(task);
						}
					} else if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
							&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
							&& !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
						WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
						flowParamBo.getRuTaskColl().add(task);
					}
				}
			}
		}
	}

	/**
	 * Deletes the given process instances and everything tied to them. The delete steps run in one
	 * transaction; any exception in them is logged, rolls the transaction back and makes the method
	 * return false; a failure while loading the processes is not caught.
	 */
	public boolean deleteRunProc(List<Long> procList) {
		FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
		DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procList);
		// The evaluation-object ids are read before the processes are deleted, because they are
		// needed afterwards to clear the cross-score settings.
		List<Long> actEvalObjIds = Arrays.stream(procs).map(e->e.getLong("actevalobj")).collect(Collectors.toList());
		TXHandle txhandle = TX.required();
		try {
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			QFilter taskFilter = new QFilter("flowruproc.id", "in", procList);
			// Task ids are collected before the tasks are deleted so the batch task mappings can
			// be removed by id later. If the processes have no tasks, an empty list is passed on.
			DynamicObject[] taskDyns = flowRuTaskEntityService.queryOriginalArray("id", new QFilter[]{taskFilter});
			List<Long> taskIdList = new ArrayList<>(10);
			if ( null != taskDyns && taskDyns.length>0) {
				taskIdList = Arrays.stream(taskDyns).map(task->task.getLong("id")).collect(Collectors.toList());
			}
			// Deletes the children before their parents: tasks, roles, nodes, then processes,
			// followed by the data keyed on evaluation objects, task ids and process ids.
			flowRuTaskEntityService.deleteAllTaskByProcInstId(procList);
			FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
			flowRuRoleEntityService.deleteAllRoleByProcInstId(procList);
			FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
			flowRuNodeEntityService.deleteAllNodeByProcInstId(procList);
			flowRuProcEntityService.deleteProcByPk(procList);
			CrossScoreDomainService crossScoreDomainService = new CrossScoreDomainService();
			crossScoreDomainService.deleteSetByActEvalObjs(actEvalObjIds);
			BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
			batchTaskmapEntityService.deleteByTaskIds(taskIdList);
			EvalObjProcInfoEntityService evalObjProcInfoEntityService = new EvalObjProcInfoEntityService();
			evalObjProcInfoEntityService.deleteByProcIdList(procList);
		} catch (Exception exc) {
			LOG.error("delete operation fail", exc);
			txhandle.markRollback();
			return Boolean.FALSE;
		} finally {
			txhandle.close();
		}
		return Boolean.TRUE;
	}

	/**
	 * Marks the selected tasks as skipped by setting them to expired, one role at a time, and
	 * always keeps at least one active handler per role. The result maps each task that was
	 * refused to a message.
	 */
	public FlowValidateResultBo skipTask(List<Long> taskIds) {
		FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
		DynamicObject[] tasks = flowRuTaskEntityService.queryTasksByIds(taskIds);
		//结果集合
		Map<Long, String> resultMap = new HashMap<>(16);
		// Tasks that are already expired or returned cannot be skipped; they are recorded as
		// failures and left out of the grouping below.
		List<Long> skipTasks = Arrays.stream(tasks)
				.filter(t ->   HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
				|| HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus")))
				.map(t->t.getLong("id"))
				.collect(Collectors.toList());
		for (long taskId : skipTasks) {
			String message = ResManager.loadKDString("处理失败，任务“已失效”或“已退回”。",
					"FlowRuSecondDomainService_27", "opmc-pbs-business");
			resultMap.put(taskId, message);
		}
		//分组
		Map<Long, List<DynamicObject>> skipTasksMap = Arrays.stream(tasks)
				.filter(t ->   !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
						&& !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus")))
				.collect(Collectors.groupingBy(t -> t.getDynamicObject("flowrurole").getLong("id")));
		DynamicObjectCollection needSkipTasks = new DynamicObjectCollection();
		//验证
		FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
		// Each role is reloaded so the check counts all of its tasks that are not expired or
		// returned, not only the selected ones.
		for (Map.Entry<Long, List<DynamicObject>> entry : skipTasksMap.entrySet()) {
			FlowRuRoleBo ruRoleInstance = flowRunSupDomainService.getRuRoleInstance(entry.getKey());
			List<DynamicObject> flowRuTaskList = ruRoleInstance.getFlowRuTaskList();
			List<DynamicObject> ruTasks = flowRuTaskList.stream()
					.filter(t ->   !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), t.getString("taskstatus"))
							&& !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), t.getString("taskstatus")))
					.collect(Collectors.toList());
			// If the role has only one active task left, nothing is skipped and the failure is
			// recorded against that remaining task.
			if (ruTasks.size() == 1) {
				String message = ResManager.loadKDString("任务只剩一个处理人，不支持跳过。",
						"FlowRuSecondDomainService_11", "opmc-pbs-business");
				long taskId = ruTasks.get(0).getLong("id");
				resultMap.put(taskId, message);
			} else {
				String tabStr = ResManager.loadKDString("跳过",
						"FlowRuSecondDomainService_12", "opmc-pbs-business");
				List<DynamicObject> dynamicObjectList = entry.getValue();
				//集合相等，除最后一个处理人外全部跳过
				if (ruTasks.size() == dynamicObjectList.size()) {
					// When every active task of the role was selected, all but the last one in the
					// role's list are expired. For example, with three selected tasks out of three
					// active ones, the first two are skipped and the third stays.
					for (int i = 0; i < ruTasks.size() - 1; i++) {
						DynamicObject task = ruTasks.get(i);
						WorkflowUtils.updateStatus(task, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
						task.set("description", tabStr);
						needSkipTasks.add(task);
					}
				} else {
					// When only some of the active tasks were selected, every selected task that
					// matches an active one is expired, and the unselected tasks keep the role
					// running.
					for (DynamicObject shipTask : dynamicObjectList) {
						for (DynamicObject ruTask : ruTasks) {
							if (HRObjectUtils.equals(shipTask, ruTask)) {
								WorkflowUtils.updateStatus(ruTask, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
								ruTask.set("description", tabStr);
								needSkipTasks.add(ruTask);
							}
						}
					}
				}
			}
		}

		//保存
		if (! needSkipTasks.isEmpty()) {
			flowRuTaskEntityService.save(needSkipTasks);
		}
		FlowValidateResultBo resultBo = new FlowValidateResultBo();
		// The code is "-1" if any task received a message and "1" otherwise; tasks that were
		// skipped are saved even when others failed.
		resultBo.setCode(resultMap.size()>0?"-1":"1");
		resultBo.setValidateMap(resultMap);
		return resultBo;
	}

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
     *
     *  ru对象服务领域服务二
     */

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

    /*
     * Applies batch workflow status changes to one shared BatchFlowParamBo. Its task, role and process
     * collections serve as input and also collect every entity these methods modify. One path builds
     * per-task indicator parameters for processes of workflow type "2" and sends them to the EPA
     * record service in a single call. Another handles tasks left behind by a cross-node submission:
     * it returns their roles, reopens the nearest lower role step or the last steps of the previous
     * node, and adds the reopened role ids to backRoleIds. The remaining paths promote waiting tasks
     * to pending and notify pending processes, and sendPendingMessage only sees tasks already marked
     * pending in ruTaskColl.
     */

	/**
	 * 更新人员评估任务指标的编辑状态
	 * 
	 * @param flowParamBo 入参
	 */
	private void updateEvaluatorFlowIndicatorEditStatus(BatchFlowParamBo flowParamBo) {
		// Nothing is computed or sent when the batch holds no running processes.
		if (CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())) {
			// 保存 等待中、待处理的任务-流程
			Map<Long, Long> keyTaskValProc = flowParamBo.getRuTaskColl().stream()
					.filter(task -> HRStringUtils.equals(task.getString("taskstatus"),
							FlowRuTaskStatusEnum.WAITING.getCode())
							|| HRStringUtils.equals(task.getString("taskstatus"),
									FlowRuTaskStatusEnum.PENDING.getCode()))
					.collect(Collectors.toMap(x -> x.getLong("id"),
							y -> y.getDynamicObject("flowruproc").getLong("id")));
			// 分组保存 流程-任务
			Map<Long, List<DynamicObject>> keyProcIdValBackTask = flowParamBo.getRuTaskColl().stream()
					.collect(Collectors.groupingBy(
							task -> task.getDynamicObject("flowruproc").getLong("id")));
			// 分组保存 流程类型-流程实例（只保留有任务的流程实例）
			Map<String, List<DynamicObject>> keyTypeValProc = flowParamBo.getAllRuProcs() .stream()
					.filter(proc -> keyProcIdValBackTask.containsKey(proc.getLong("id")))
					.collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
			// paramList gets one map per task, with keys taskId, type and indicatorIds; it stays
			// empty, and the EPA call is skipped, unless some process with tasks has workflow type
			// "2".
			List<Map<String, Object>> paramList = new ArrayList<>(10);
			// Maps a task id to the indicator ids chosen for it; the loop below regroups them by
			// process through keyTaskValProc, which holds only waiting and pending tasks.
			Map<Long, List<Long>> taskAndIndicatorMap = flowParamBo.getTaskAndIndicatorMap();
			Map<Long, List<Long>> procAndIndicatorMap = new HashMap<>(16);
			// With no task-level choice, each process owning a waiting or pending task gets an
			// empty list, so later every task falls back to the indicators in its own entry rows.
			if (taskAndIndicatorMap == null || taskAndIndicatorMap.entrySet().isEmpty()) {
				for (Long procId : keyTaskValProc.values()) {
					procAndIndicatorMap.put(procId, new ArrayList<>(10));
				}
			} else {
				// Merging by process: tasks T1 -> [10,11] and T2 -> [12] in process P give P ->
				// [10,11,12].
				for (Map.Entry<Long, List<Long>> taskAndIndicator : taskAndIndicatorMap.entrySet()) {
					Long taskId = taskAndIndicator.getKey();
					Long procId = keyTaskValProc.get(taskId);
					List<Long> indicatorIds = taskAndIndicator.getValue();
					if (procAndIndicatorMap.containsKey(procId)) {
						List<Long> indIds = procAndIndicatorMap.get(procId);
						indIds.addAll(indicatorIds);
						procAndIndicatorMap.put(procId, indIds);
					} else {
						// The first task's list is stored as is, so later addAll calls append into
						// the same list object held by taskAndIndicatorMap.
						procAndIndicatorMap.put(procId, indicatorIds);
					}
				}
			}
			for (Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
				String flowType = entry.getKey();
				// Only processes of workflow type "2" produce parameters; groups of every other
				// type are skipped.
				if (HRStringUtils.equals("2", flowType)) {
					List<DynamicObject> procs = entry.getValue();
					List<Long> procIds = procs.stream().map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
					for (Long procId : procIds) {
						List<DynamicObject> tasks = keyProcIdValBackTask.get(procId);
						List<Long> indicIds = procAndIndicatorMap.get(procId);
						for (DynamicObject task : tasks) {
							Map<String, Object> paramMap = new HashMap<>(16);
							Long taskId = task.getLong("id");
							// The node's iscrossnode flag sets the type value: "2" for a
							// cross-node task, "1" otherwise.
							boolean isCrossNode = task.getDynamicObject("flowrunode")
									.getBoolean("iscrossnode");
							paramMap.put("taskId", taskId);
							paramMap.put("type", isCrossNode ? "2" : "1");
							List<Long> indicIdsByTask = getIndicIds(task);
							// Choosing indicators: process ids [10,11] with task entries [11,12]
							// leave [11] after retainAll. A task with no entries takes the process
							// ids, and a process with no ids passes the task's own entries.
							if (CollectionUtils.isNotEmpty(indicIds)) {
								if (CollectionUtils.isNotEmpty(indicIdsByTask)) {
									indicIdsByTask.retainAll(indicIds);
									paramMap.put("indicatorIds", indicIdsByTask);
								}else {
									paramMap.put("indicatorIds", indicIds);
								}
							}else {
								paramMap.put("indicatorIds", indicIdsByTask);
							}
							paramList.add(paramMap);
						}
					}
					// For rollback type "1", the tasks that keyProcValTask holds for the same
					// processes are also sent, each with all indicators from its own entries and
					// no intersection.
					String rollbackType = flowParamBo.getRollbackType();
					Map<Long, List<DynamicObject>> keyProcValTask = flowParamBo.getKeyProcValTask();
					if (HRStringUtils.equals(rollbackType, "1") && !keyProcValTask.isEmpty()) {
						for (Long procId : procIds) {
							List<DynamicObject> tasks = keyProcValTask.get(procId);
							if (CollectionUtils.isEmpty(tasks)) {
								continue;
							}
							for (DynamicObject task : tasks) {
								Map<String, Object> paramMap = new HashMap<>(16);
								Long taskId = task.getLong("id");
								boolean isCrossNode = task.getDynamicObject("flowrunode")
										.getBoolean("iscrossnode");
								paramMap.put("taskId", taskId);
								paramMap.put("type", isCrossNode ? "2" : "1");
								List<Long> indicIdsByTask = getIndicIds(task);
								paramMap.put("indicatorIds", indicIdsByTask);
								paramList.add(paramMap);
							}
						}
					}
				}
			}
			if (CollectionUtils.isNotEmpty(paramList)) {
				// 传递接口参数，修改指标是否可编辑
				IEPAActEvalRecordService iepaActEvalRecordService = new EPAActEvalRecordServiceImpl();
				// One call covers the whole batch of task maps.
				iepaActEvalRecordService.updateGenAreaIndicatorCanEdit(paramList);
			}
		}
	}

	/**
	 * Collects the indicatorid of each entryentity row into a new list, in row order and keeping
	 * duplicates; the caller above narrows this list in place with retainAll.
	 */
	private List<Long> getIndicIds(DynamicObject task) {
		// 得到该任务上的所有指标列表
		DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
		return indicatorColl.stream()
				.map(dym -> dym.getLong("indicatorid"))
				.collect(Collectors.toList());
	}

	/**
	 * 处理跨环节提交时剩余任务所在角色及上一节点角色的回退状态
	 * @param crossNodeLeftTasks 跨环节提交时，剩余的任务
	 */
	private void dealCrossNodeLeftSetNoTask(List<DynamicObject> crossNodeLeftTasks, BatchFlowParamBo flowParamBo) {
		// Process and node ids of the leftover tasks, with duplicates removed, key every later
		// lookup.
		List<Long> ruProcIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
		List<Long> ruNodeIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
		FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
		List<DynamicObject> currentNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
		List<Integer> nodeIndexs = currentNodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
		// Previous indexes are index minus one, dropping values of 0 or less: node indexes [3,1]
		// give [2], so a node at index 1 has no previous node.
		List<Integer> preIndexs = nodeIndexs.stream().map(index -> index-1).filter(index -> index>0).distinct().collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(preIndexs)) {
			List<DynamicObject> preRuNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
			// Previous nodes are appended here, so the process grouping, allRuNodeIds and the role
			// load below cover the current nodes and the nodes just before them.
			currentNodes.addAll(preRuNodes);
		}
		/// 分组保存 流程实例-流程节点集合
		Map<Long, List<DynamicObject>> keyProcValNode = currentNodes
				.stream().collect(Collectors.groupingBy(
						node -> node.getDynamicObject("flowruproc").getLong("id")));
		List<Long> allRuNodeIds = currentNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
		FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
		List<DynamicObject> allRuRoles = Arrays.stream(flowRuRoleEntityService.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> keyNodeValRole = allRuRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
		List<Long> ruRoleIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
		// Only roles sharing a setno with some leftover task are considered, and among those only
		// roles that hold a leftover task are returned.
		List<String> setNos = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getString("setno")).distinct().collect(Collectors.toList());
		// Only the leftover tasks' own nodes are looped; the appended previous nodes are reached
		// later through keyProcValNode.
		for (Long nodeId : ruNodeIds) {
			// nodeId is a Long, so the == comparison unboxes it and compares values.
			Optional<DynamicObject> nodeOptional = currentNodes.stream().filter(node -> node.getLong("id") == nodeId).findFirst();
			if (nodeOptional.isPresent()) {
				// 当前节点
				DynamicObject currentNode = nodeOptional.get();
				// 当前节点上的所有角色
				List<DynamicObject> ruRoles = keyNodeValRole.get(nodeId).stream().filter(role -> setNos.contains(role.getString("setno"))).collect(Collectors.toList());
				// 当前节点所有角色中需要打回的角色
				List<DynamicObject> currentRoles = ruRoles.stream().filter(role -> ruRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
				// 设置该节点上的指定环节的角色为回退状态
				WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
				// ruRoleColl collects each role whose status changes; the contains checks below
				// rely on it to skip roles already handled.
				flowParamBo.getRuRoleColl().addAll(currentRoles);
				// Sorting by turnoversort descending before grouping keeps that order inside each
				// setno group, so the highest step in a group is processed first.
				Map<String, List<DynamicObject>> keySetNoValRole = currentRoles.stream().sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.groupingBy(role -> role.getString("setno")));
				for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
					// 当前组下的角色
					List<DynamicObject> rolesGroupBySetNo = entry.getValue();
					// Holds the step numbers already handled in this setno group, so with repeated
					// numbers only the first role triggers the lookups below.
					Set<Integer> sortSet = new HashSet<>(16);
					String setNo = entry.getKey();
					for (DynamicObject currentRole : rolesGroupBySetNo) {
						int turnSort = currentRole.getInt("turnoversort");
						// A later role with a step number already seen is only marked returned
						// again and added to ruRoleColl.
						if (sortSet.contains(turnSort)) {
							// 排除存在环节次序相同时打回后重复执行角色
							WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
							flowParamBo.getRuRoleColl().add(currentRole);
							continue;
						}
						sortSet.add(turnSort);
						// 寻找同环节下的其他同环节次序的角色步骤
						List<DynamicObject> sameSortRoles = ruRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno"))).filter(role -> !flowParamBo.getRuRoleColl().contains(role)).filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort")).collect(Collectors.toList());
						// Other roles with the same setno and step number that are not yet in
						// ruRoleColl are returned together with the current role.
						if (CollectionUtils.isNotEmpty(sameSortRoles)) {
							WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
							flowParamBo.getRuRoleColl().addAll(sameSortRoles);
						}
						// Finds the nearest lower step among all considered roles of the node,
						// whatever their setno. With steps 1, 2 and 3 and the current role at 3, a
						// role at step 2 is picked, and every role sharing its setno and step is
						// set running and listed in backRoleIds.
						DynamicObject lessThanCurrentRoleSortAndGetMax = ruRoles.stream().filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
								.max(Comparator.comparing(role -> role.getInt("turnoversort")))
								.orElse(null);
						if (null != lessThanCurrentRoleSortAndGetMax) {
							// 小于当前角色环节次序的角色中环节次序最大的角色列表
							List<DynamicObject> needRollbackRole = ruRoles.stream().filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno"))).filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort")).collect(Collectors.toList());
							if (!needRollbackRole.isEmpty()) {
								WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
								flowParamBo.getRuRoleColl().addAll(needRollbackRole);
								Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
								flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
							}

						} else {
							// 获取当前节点上剩余任务的回退指标
							List<DynamicObject> needGetIndicatorTasks = crossNodeLeftTasks.stream().filter(task -> nodeId == task.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
							// With no lower step on this node, rollback moves to the previous
							// node, and these rollback indicator ids decide which of its roles
							// reopen.
							Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(needGetIndicatorTasks, nodeId);
							// 不存在环节次序小于当前执行角色的
							int preNodeIndex = currentNode.getInt("index") - 1;
							// A node without a process reference cannot locate a previous node, so
							// nothing is reopened for it.
							if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
								long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
								List<DynamicObject> nodes = keyProcValNode.get(procId);
								// Previous nodes share the process and have an index one lower;
								// they and their roles were loaded earlier together with the
								// current nodes.
								List<DynamicObject> preNodes = nodes.stream().filter(whichNode -> whichNode.getInt("index") == preNodeIndex).collect(Collectors.toList());
								FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
								for (DynamicObject preNode : preNodes) {
									// 当跨环节时只能看上个节点的最大环节角色
									if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
										List<DynamicObject> preNodeRoles = keyNodeValRole.get(preNode.getLong("id"));
										boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
										// Only a cross-node previous node reopens roles; in any
										// other previous node nothing changes here.
										if (isCrossPreNode) {
											Map<String, List<DynamicObject>> preNodeKeySetNoValRole = preNodeRoles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
											// 保存所有不同环节下的最后打回的角色
											List<DynamicObject> allLastRole = new ArrayList<>(10);
											List<Long> needRollbackRoleIds = new ArrayList<>(10);
											for (Map.Entry<String, List<DynamicObject>> preNodeEntry : preNodeKeySetNoValRole.entrySet()) {
												List<DynamicObject> preNodeRolesGroupBySetNo = preNodeEntry.getValue();
												// 每组中的环节次序最大的角色
												DynamicObject maxSortRole = preNodeRolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
												if (!HRObjectUtils.isEmpty(maxSortRole)) {
													// In each setno group, every role tied at the
													// highest step is a candidate: steps [1,3,3] give
													// both roles at step 3.
													List<DynamicObject> needRollbackRole = preNodeRolesGroupBySetNo.stream().filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort")).collect(Collectors.toList());
													allLastRole.addAll(needRollbackRole);
												}
											}
											List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
											// The candidates' tasks are loaded so that the
											// indicators their handlers chose can be matched.
											List<DynamicObject> allLastRoleTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(allLastRoleIds)).collect(Collectors.toList());
											for (DynamicObject task : allLastRoleTasks) {
												// 获取所有的不同环节的最后一个角色人员所选的指标
												DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
												Set<Long> indicIds = indicatorColl.stream()
														.map(dym -> dym.getLong("indicatorid"))
														.collect(Collectors.toSet());
												// A role qualifies when any of its tasks chose at
												// least one of the leftover tasks' rollback
												// indicators; break moves on to the next task after
												// the first match.
												for (Long indicId : indicIds) {
													if (taskIndicatorIds.contains(indicId)) {
														needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
														break;
													}
												}
											}
											// Candidates already in the returned status stay as
											// they are; the rest become running and go into
											// ruRoleColl and backRoleIds.
											List<DynamicObject> needRollbackRole  = allLastRole.stream().filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
													.filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
											WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
											flowParamBo.getRuRoleColl().addAll(needRollbackRole);
											// When the previous node is itself running, its roles
											// whose rolestatus equals the running code become the
											// process's current run role, and the process is
											// queued in ruProcColl.
											if (HRStringUtils.equals(preNode.getString("nodestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())) {
												List<DynamicObject> setCurrentRoleEntry = preNodeRoles.stream().filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())).collect(Collectors.toList());
												DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(procId);
												WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
												flowParamBo.getRuProcColl().add(ruProc);
											}
											Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
											flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
										}
									}
								}
							}
						}
					}
				}
			}

		}
		// Task statuses are handled after all role changes, including when no node had a previous
		// index.
		dealTaskStatus(flowParamBo);
	}
	

	/**
	 * 当存在待处理任务时发送消息通知
	 * @param flowParamBo 入参
	 */
	private void sendPendingMessage(BatchFlowParamBo flowParamBo) {
		// Process ids come from the flowruproc.id of tasks already pending in ruTaskColl, so tasks
		// promoted by findPendingTasks are seen only if it ran before this method.
		List<Long> pendingTaskProcIds = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))
				.map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
		FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
		if (CollectionUtils.isNotEmpty(pendingTaskProcIds)) {
			// A message goes only to processes in ruProcColl whose own procstatus is pending;
			// pending tasks of processes absent from that collection produce no message.
			List<DynamicObject> pendingProcs = flowParamBo.getRuProcColl().stream().filter(proc -> pendingTaskProcIds.contains(proc.getLong("id")))
					.filter(proc -> HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), proc.getString("procstatus"))).collect(Collectors.toList());
			for (DynamicObject pendingProc : pendingProcs) {
				// 发送待处理流程的消息通知
				flowRunSupDomainService.sendPendingMsg(pendingProc);
			}

		}
	}

	/**
	 * 查找待处理任务，并更新任务、角色、流程及节点的待处理状态
	 * @param flowParamBo 入参
	 */
	private void findPendingTasks(BatchFlowParamBo flowParamBo) {
		FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
		// 所有等待中的任务
		List<DynamicObject> waitingTasks = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).collect(Collectors.toList());
		// Only waiting tasks are checked, and every task returned is promoted to pending.
		List<DynamicObject> pendingTasks = FLOW_HANDLER_DOMAIN_SERVICE.checkInvalidUsers(waitingTasks);
		if (CollectionUtils.isNotEmpty(pendingTasks)) {
			// 将待处理任务去掉
			flowParamBo.getRuTaskColl().removeAll(pendingTasks);
			WorkflowUtils.updateTaskStatus(pendingTasks, FlowRuTaskStatusEnum.PENDING.getCode());
			// 再次加入待处理的任务集合
			flowParamBo.getRuTaskColl().addAll(pendingTasks);
			// 处理流程及节点的待处理状态
			dealPendingProcAndNodeStatus(flowParamBo, pendingTasks);
			List<Long> roleIds = pendingTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
			// 待处理任务所在的角色也标记为待处理
			List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream().filter(role -> roleIds.contains(role.getLong("id"))).collect(Collectors.toList());
			// Only roles already in ruRoleColl are promoted; roles of pending tasks that are not
			// in the collection stay unchanged.
			flowParamBo.getRuRoleColl().removeAll(pendingRoles);
			WorkflowUtils.updateRoleStatus(pendingRoles, FlowRuRoleStatusEnum.PENDING.getCode());
			flowParamBo.getRuRoleColl().addAll(pendingRoles);
		} else {
			// When no task was promoted, roles already pending in ruRoleColl still drive the
			// process and node update, passing roles rather than tasks.
			List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream().filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())).collect(Collectors.toList());
			  if (CollectionUtils.isNotEmpty(pendingRoles)) {
				  dealPendingProcAndNodeStatus(flowParamBo, pendingRoles);
			  }
		}

	}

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
     *
     * Holds no state apart from the logger; each method creates the entity or external services it
     * needs, so one instance can serve many calls.
     */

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

    /*
     * Rolls running workflow instances back in batch, along two paths. One returns work to earlier
     * processed tasks and their nodes. The other steps a node back to its previous approval round, or
     * steps an instance back to the preceding node. Both paths read and write one shared
     * BatchFlowParamBo: they change statuses on the loaded objects in memory, append the changed
     * instances, nodes, roles, tasks and operation records to its collections, and put tasks that
     * cannot be rolled back into its validation collections. rollbackToLastNodeOrRole sorts the
     * submitted tasks and hands finished roles with processed tasks to rollbackToTargetTask. Node
     * order comes from the "index" field, and round order inside a node comes from "turnoversort".
     *
     * Uses no fields, and each method builds its own entity services, so all state between calls
     * travels through the BatchFlowParamBo argument.
     */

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

    /*
     * Rolls back batched workflow runtime data by one step. It resets task, role, node and process
     * statuses and collects every changed entity into the shared BatchFlowParamBo, whose collections
     * (ruTaskColl, ruRoleColl, ruNodeColl, ruProcColl, opRecordColl, backRoleIds) act as the
     * accumulated change set. dealCurrentRoleRollback either reopens an earlier turnover sort within
     * the current node or hands off to dealPreNode, which returns the current node's roles and reopens
     * roles of the node whose index is one lower. dealTaskStatus reads ruRoleColl and backRoleIds, so
     * it only has effect after role handling has filled them. checkTaskIsFirst withdraws queued
     * changes for tasks sitting on the lowest-sort role of a node with index 1 and records those tasks
     * separately.
     *
     * Private helpers that handle rolling back workflow tasks, roles, nodes and process records,
     * and that resolve which earlier nodes and roles should become active again.
     */

    /**
     * Collects the distinct indicator ids from the entryentity rows of only those tasks whose
     * flowrunode id equals nodeId; tasks of other nodes are ignored, and an empty set comes back
     * when none match. nodeId is unboxed in the comparison, so it has to be non-null.
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> rollbackToLastRoleTasks, Long nodeId) {
        Set<Long> indicatorIdSet = new HashSet<>(16);
        List<DynamicObject> toLastRoleTasks = rollbackToLastRoleTasks.stream()
                .filter(task -> nodeId == task.getDynamicObject("flowrunode").getLong("id"))
                .collect(Collectors.toList());
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            // A task may list the same indicator more than once, and the set union across tasks
            // removes duplicates.
            Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }

    /**
     * @description 获取指定任务的指标集合
     * @params [toLastRoleTasks]
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> toLastRoleTasks) {
        // Unlike the overload above, no node filter is applied: every task in the list contributes
        // its indicator ids to one union.
        Set<Long> indicatorIdSet = new HashSet<>(16);
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }


    /**
     *  处理任务状态
     * @param flowParamBo 流程参数对象
     */
    private void dealTaskStatus(BatchFlowParamBo flowParamBo) {
        // Role ids gathered so far in ruRoleColl decide which tasks are loaded; this list holds
        // both roles that were returned and roles that were reopened as RUNNING.
        List<Long> needRollbackRoleIds = flowParamBo.getRuRoleColl().stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Turned into a list so that the reopened tasks can be taken out of it further down.
        List<DynamicObject> needRollbackTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(needRollbackRoleIds)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(needRollbackTasks)) {
            // Groups loaded tasks by their flowrurole id so each id in backRoleIds can be looked
            // up directly; an id with no task has no key and is skipped by the null check below.
            Map<Long, List<DynamicObject>> keyRoleValTask = needRollbackTasks.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrurole").getLong("id")));
            // Tasks of reopened roles (backRoleIds) go back to WAITING, except expired ones, which
            // keep their status and are not collected. Example: backRoleIds {7}, with role 7
            // owning a non-expired task A and an expired task B, gives backTasks [A].
            List<DynamicObject> backTasks = flowParamBo.getBackRoleIds().stream().filter(id -> null != keyRoleValTask.get(id))
                    .flatMap(id -> keyRoleValTask.get(id).stream())
                    .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                    .collect(Collectors.toList());
            WorkflowUtils.updateTaskStatus(backTasks, FlowRuTaskStatusEnum.WAITING.getCode());
            flowParamBo.getRuTaskColl().addAll(backTasks);

            // Removing backTasks first leaves only tasks of roles that were returned rather than
            // reopened, so a reopened task is never also marked RETURNED; expired tasks are again
            // left untouched.
            needRollbackTasks.removeAll(backTasks);
            List<DynamicObject> currentTasks = needRollbackTasks.stream()
                    .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                    .collect(Collectors.toList());
            WorkflowUtils.updateTaskStatus(currentTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
            flowParamBo.getRuTaskColl().addAll(currentTasks);
        }
    }

    /**
     * @description 退回当前节点的角色
     * @params [flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax, taskIndicatorIds]
     * @return void
     */
    private void dealCurrentRoleRollback(BatchFlowParamBo flowParamBo, List<Long> currentNodeRoleIds,
                                         DynamicObject currentNode, List<DynamicObject> currentNodeRoles,
                                         DynamicObject lessThanCurrentRoleSortAndGetMax, Set<Long> taskIndicatorIds) {
        // With no lessThanCurrentRoleSortAndGetMax role and a non-empty currentNodeRoleIds, the
        // rollback moves to the previous node; when both are empty the method changes nothing.
        if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)
                && CollectionUtils.isNotEmpty(currentNodeRoleIds)) {
            // 退回到上一个节点
            dealPreNode(flowParamBo, currentNode.getLong("id"), taskIndicatorIds);
        } else if (!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)){
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            // Every current-node role sharing the target's turnoversort is reopened together.
            // Example: roles at sorts [1,1,2] and a target at sort 1 reopen both sort-1 roles.
            List<DynamicObject> needRollbackRole = currentNodeRoles.stream()
                    .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                    .collect(Collectors.toList());
            // On a cross node the match is further narrowed to roles in the target's setno, so
            // same-sort roles in other sets stay as they are.
            if (isCrossNode) {
                // 角色交叉时,找到相同集的角色
                needRollbackRole = currentNodeRoles.stream()
                        .filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno")))
                        .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                        .collect(Collectors.toList());
            }
            // If no role matches, the rollback falls back to the previous node just like the first
            // branch.
            if (needRollbackRole.isEmpty()) {
                dealPreNode(flowParamBo, currentNode.getLong("id"), taskIndicatorIds);
            } else {
                if (!HRObjectUtils.isEmpty(currentNode)) {
                    // The node goes back to RUNNING and is collected so it is saved together with
                    // its reopened roles.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    // 收集节点
                    flowParamBo.getRuNodeColl().add(currentNode);
                }

                // 更新角色状态为运行中
                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // Reopened role ids join backRoleIds so that dealTaskStatus later puts their tasks
                // back to WAITING.
                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                // Only the first reopened role's flowruproc is read; that process must be present
                // in keyIdValProc, since its status is read without a null check.
                if (!HRObjectUtils.isEmpty(needRollbackRole.get(0).getDynamicObject("flowruproc"))) {
                    DynamicObject currentRole = needRollbackRole.get(0);
                    DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(currentRole.getDynamicObject("flowruproc").getLong("id"));
                    // A process already RUNNING is left as is; any other status is switched to
                    // RUNNING.
                    if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                        WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                    }
                    // The process's current run roles are reset to the node's roles whose
                    // rolestatus equals the RUNNING code; this is read after the role status
                    // update above, so the order of these steps matters.
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream()
                            .filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode()))
                            .collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    flowParamBo.getRuProcColl().add(ruProc);
                    FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
                    // A ROLLBACK operation record carrying the request reason is queued;
                    // checkTaskIsFirst may later drop it by process id.
                    DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                    opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                    opRecord.set("description", flowParamBo.getReason());
                    flowParamBo.getOpRecordColl().add(opRecord);
                }
            }
        }
    }

    /**
     * @description 校验任务是否为第一个任务
     * @params [flowParamBo, currentNodes, ruRoles, rollbackToLastRoleTasks]
     * @return void
     */
    private void checkTaskIsFirst(BatchFlowParamBo flowParamBo, List<DynamicObject> currentNodes, List<DynamicObject> ruRoles, List<DynamicObject> rollbackToLastRoleTasks) {
        // Nodes are grouped by process and roles by node so each task can find its process's nodes
        // and its node's roles; every task's process is expected to appear in currentNodes, and a
        // qualifying node must have roles in ruRoles.
        Map<Long, List<DynamicObject>> keyProcIdValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        Map<Long, List<DynamicObject>> keyNodeIdValRole = ruRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        for (DynamicObject task : rollbackToLastRoleTasks) {
            long procId = task.getDynamicObject("flowruproc").getLong("id");
            long nodeId = task.getDynamicObject("flowrunode").getLong("id");
            long roleId = task.getDynamicObject("flowrurole").getLong("id");
            List<DynamicObject> nodes = keyProcIdValNode.get(procId);
            // The task counts as first only when its own node is in the list and has index 1.
            List<DynamicObject> firstNode = nodes.stream()
                    .filter(node -> nodeId == node.getLong("id") && 1 == node.getInt("index"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(firstNode)) {
                List<DynamicObject> firstNodeRoles = keyNodeIdValRole.get(nodeId);
                // Lowest turnoversort among the first node's roles; the task's role must be at
                // that sort. Example: roles at sorts 1 and 2, a task on the sort-1 role qualifies,
                // a task on the sort-2 role does not.
                DynamicObject minRoleSort = firstNodeRoles.stream().min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                if (!HRObjectUtils.isEmpty(minRoleSort)) {
                    List<DynamicObject> minRole = firstNodeRoles.stream()
                            .filter(role -> role.getLong("id") == roleId && role.getInt("turnoversort") == minRoleSort.getInt("turnoversort"))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(minRole)) {
                        // For a qualifying task the node, the role, its back-role id and every
                        // queued operation record of the same process are withdrawn from the
                        // change set, and the task is kept in validateFirstTaskColl instead.
                        flowParamBo.getRuNodeColl().removeAll(firstNode);
                        flowParamBo.getRuRoleColl().removeAll(minRole);
                        flowParamBo.getBackRoleIds().remove(roleId);
                        List<DynamicObject> opRecord = flowParamBo.getOpRecordColl().stream().filter(op -> op.getLong("flowruproc") == procId).collect(Collectors.toList());
                        flowParamBo.getOpRecordColl().removeAll(opRecord);
                        flowParamBo.getValidateFirstTaskColl().add(task);
                    }
                }
            }
        }
    }

    /**
     * @description 退回到上一节点
     * @params [flowParamBo, nodeId, taskIndicatorIds]
     * @return void
     */
    private void dealPreNode(BatchFlowParamBo flowParamBo, Long nodeId, Set<Long> taskIndicatorIds) {
        // The node is looked up in currentNodes; when it is not there nothing is changed.
        Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream()
                .filter(node -> node.getLong("id") == nodeId)
                .findFirst();
        if (nodeOptional.isPresent()) {
            DynamicObject currentNode = nodeOptional.get();
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            boolean needToUpdateCurrentRole = true;
            // The first time a node is returned it is marked RETURNED and collected; if it was
            // already RETURNED, needToUpdateCurrentRole turns false and the cross-to-cross branch
            // below leaves the process's current run roles alone.
            if (!HRStringUtils.equals(currentNode.getString("nodestatus"), FlowRuNodeStatusEnum.RETURNED.getCode())) {
                WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                // 收集节点
                flowParamBo.getRuNodeColl().add(currentNode);
            } else {
                needToUpdateCurrentRole = false;
            }
            // 获取当前节点的角色，按照集进行分组
            if (isCrossNode) {
                // On a cross node only roles that own a task on this node are considered, sorted
                // by turnoversort from highest to lowest and grouped by setno; each group keeps
                // that order.
                List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
                List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(nodeId);
                List<Long> currentNodeRoleIds = currentNodeTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
                Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
                        .filter(role -> currentNodeRoleIds.contains(role.getLong("id")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                // Within a set the first role seen at a sort pulls in every not-yet-collected role
                // of that set and sort, drawn from all of the node's roles, and marks them
                // RETURNED; a later role at an already seen sort is marked and added on its own.
                // Example: set A at sorts [3,3,2] handles both sort-3 roles on the first hit, the
                // second sort-3 role again alone, then the sort-2 roles.
                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    String setNo = entry.getKey();
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    Set<Integer> sortSet = new HashSet<>(16);
                    for (DynamicObject currentRole : rolesGroupBySetNo) {
                        int turnSort = currentRole.getInt("turnoversort");
                        if (sortSet.contains(turnSort)) {
                            // 此序数已存在
                            WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().add(currentRole);
                        } else {
                            sortSet.add(turnSort);
                            List<DynamicObject> sameSortRoles = currentNodeRoles.stream()
                                    .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                    // 剔除已存在流程运行角色的角色
                                    .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                    .filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                            }
                        }
                    }
                }
            } else {
                // On a plain node every role not already collected and not already RETURNED is
                // marked RETURNED.
                List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
                // 剔除已存在流程运行角色的角色
                List<DynamicObject> currentRoles = currentNodeRoles.stream()
                        .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                        .filter(role -> !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RETURNED.getCode()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(currentRoles)) {
                    WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoles);
                }
            }

            // 退回节点
            int preNodeIndex = currentNode.getInt("index") - 1;
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) { // 该数据只有存在流程运行实例时才会存在
                long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
                // keyProcValNode must hold this process's nodes; the list is read without a null
                // check.
                List<DynamicObject> nodes = flowParamBo.getKeyProcValNode().get(procId);
                List<DynamicObject> preNodes = nodes.stream()
                        .filter(whichNode -> whichNode.getInt("index") == preNodeIndex)
                        .collect(Collectors.toList());
                for (DynamicObject preNode : preNodes) {
                    if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                        // Each matched previous node becomes its process's current node, the
                        // process is set to RUNNING, and a ROLLBACK operation record with the
                        // request reason is queued.
                        DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(preNode.getDynamicObject("flowruproc").getLong("id"));
                        ruProc.set("currentnode", preNode.getLong("id"));
                        WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                        DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                        opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                        opRecord.set("description", flowParamBo.getReason());
                        flowParamBo.getRuProcColl().add(ruProc);
                        flowParamBo.getOpRecordColl().add(opRecord);
                        WorkflowUtils.updateStatus(preNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuNodeColl().add(preNode);
                        List<DynamicObject> roles = flowParamBo.getKeyNodeValRole().get(preNode.getLong("id"));
                        boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
                        // Which of the previous node's roles reopen depends on whether both nodes
                        // are cross nodes, only the previous one is, or neither.
                        if (isCrossNode && isCrossPreNode) {
                            // 按照集分组，查询所有集中序数最大的角色
                            Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                            List<DynamicObject> allLastRole = new ArrayList<>(10);
                            List<Long> needRollbackRoleIds = new ArrayList<>(10);
                            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                DynamicObject maxSortRole = rolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                if (!HRObjectUtils.isEmpty(maxSortRole)) {
                                    List<DynamicObject> needRollbackRole = rolesGroupBySetNo.stream()
                                            .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                            .collect(Collectors.toList());
                                    allLastRole.addAll(needRollbackRole);
                                }
                            }
                            List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
                            List<DynamicObject> allLastRoleTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByRoleIds(allLastRoleIds))
                                    .collect(Collectors.toList());
                            for (DynamicObject task : allLastRoleTasks) {
                                DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                for (Long indicId : indicIds) {
                                    if (taskIndicatorIds.contains(indicId)) {
                                        needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                        // One shared indicator is enough, so the scan of that
                                        // task's ids stops; a role with several matching tasks may
                                        // appear more than once in needRollbackRoleIds, which only
                                        // feeds a contains check.
                                        break;
                                    }
                                }
                            }
                            List<DynamicObject> needRollbackRole = allLastRole.stream().filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                            WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                            flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                            // Current run roles are replaced only when this call is the one that
                            // returned the current node.
                            if (needToUpdateCurrentRole) {
                                WorkflowUtils.setCurrentRunRole(ruProc, needRollbackRole);
                            }
                            Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                            flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                        } else if (isCrossPreNode) {
                            List<DynamicObject> curRoles = new ArrayList<>(10);
                            Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                dealMaxSortRolesStatus(flowParamBo, rolesGroupBySetNo, curRoles);
                            }
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                            Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                            flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                        } else {
                            // Neither node is a cross node: the highest sort is taken over all the
                            // previous node's roles at once, and every role at that sort is
                            // reopened.
                            List<DynamicObject> curRoles = new ArrayList<>(10);
                            dealMaxSortRolesStatus(flowParamBo, roles, curRoles);
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                            Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                            flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                        }
                    }
                }
            }
        }
    }

    /**
     * @description 序数最大只改变角色状态
     * @params [flowParamBo, roles, curRoles]
     * @return void
     */
    private void dealMaxSortRolesStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> roles, List<DynamicObject> curRoles) {
        // Finds the highest turnoversort in roles, marks every role at that sort RUNNING, and adds
        // them both to ruRoleColl and to the caller's curRoles, which the caller uses as current
        // run roles and back-role ids. An empty roles list leaves both untouched. Example: sorts
        // [1,2,2] reopen the two sort-2 roles.
        DynamicObject maxSortRole = roles.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        if (!HRObjectUtils.isEmpty(maxSortRole)) {
            List<DynamicObject> needRollbackRole = roles.stream()
                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
            WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
            flowParamBo.getRuRoleColl().addAll(needRollbackRole);
            curRoles.addAll(needRollbackRole);
        }
    }

    /*
     * Rolls running workflow instances back to an earlier node by resetting status on instances,
     * nodes, roles and tasks, and gathers every changed record into one BatchFlowParamBo. There are
     * two entry points. One finds the instances from an activity id, evaluation object ids, a workflow
     * type and a node definition id passed in a map. The other takes an explicit instance id and node
     * id from each RollbackParamBo. Both load instances, then nodes, then the roles of the target and
     * later nodes, then those roles' tasks, grouping each level by parent id for the per-instance
     * loop; the batch then passes through pending-task lookup, task update, messaging and indicator
     * update in that order.
     *
     * Its only field is the static logger; each call builds its own batch and entity services, so
     * calls share no state.
     */

    /**
     * Only the roles with the smallest turnoversort run; ties run together. Example: sorts 1, 1, 2
     * make both sort-1 roles running and added to curRoles, and the sort-2 role returned. A null
     * or empty list changes nothing. The list passed in is changed: its running roles are removed
     * from it.
     */
    private void dealMinSortRolesStatus(DynamicObject ruProc, BatchFlowParamBo flowParamBo, List<DynamicObject> roles,
        List<DynamicObject> curRoles) {
        if (CollectionUtils.isNotEmpty(roles)) {
            DynamicObject minSortRole = roles.stream()
                .min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
            // 获取该角色sort排序最小
            if (!HRObjectUtils.isEmpty(minSortRole)) {
                // 找出该排序小的所有角色
                List<DynamicObject> needRollbackRole = roles.stream()
                    .filter(role -> role.getInt("turnoversort") == minSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
                // 最小sort 角色 运行中
                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                // Running roles go into the save batch and into curRoles, which the caller uses to
                // set the current run role and to reset their tasks to waiting.
                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                curRoles.addAll(needRollbackRole);
                // 大于该sort的角色 已退回
                roles.removeAll(needRollbackRole);
                WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(roles);
            }
        }
    }

    /**
     * 退回到指定节点
     */
    @Deprecated
    public FlowValidateResultBo rollbackToSpecifiedNode(Map<String, Object> rollbackMap) {
        // Map variant: reads nodeDefId and activityId as Long, actevalobj as List<Long>, and
        // workflowType and reason as String; a value of another type fails its cast with
        // ClassCastException.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Long nodeDefId = (Long)rollbackMap.get("nodeDefId");
        Long activityId = (Long)rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>)rollbackMap.get("actevalobj");
        String workflowType = (String)rollbackMap.get("workflowType");
        String reason = (String)rollbackMap.get("reason");
        // A missing id list or type, or a null or zero id, returns a localized failure result
        // before anything is loaded.
        if (CollectionUtils.isEmpty(actevalobjIds) || HRStringUtils.isEmpty(workflowType) || nodeDefId == null
            || nodeDefId == 0 || activityId == null || activityId == 0) {
            return getFlowValidateResultBo(ResManager.loadKDString("退回到指定节点缺少必填参数，请联系管理员确认。",
                "FlowRuSecondDomainService_20", "opmc-pbs-business", new Object[0]),
                "FlowRuSecondDomainService_20");
        } else {
            // The batch gets the reason after WorkflowUtils.getReason, while each operation record
            // below stores the raw reason string.
            flowParamBo.setReason(WorkflowUtils.getReason(reason));
            LOG.info("rollbackToSpecifiedNode load loadRuProcByActEvalObjIds :" + rollbackMap.size());
            // 获取流程实例
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // Instances are matched by activity, evaluation objects and workflow type, and their
            // ids drive the node load.
            DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByActEvalObjIds(activityId, actevalobjIds,
                workflowType);
            List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());

            LOG.info("rollbackToSpecifiedNode load loadRuNodeByProcIds :" + ruProcIds.size());
            // 节点实例
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
            // Target nodes are matched by node definition id, so every instance that has that node
            // contributes one.
            List<DynamicObject> currentNodes = Arrays.stream(ruNodes)
                .filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id")))
                .collect(Collectors.toList());
            // 如果流程实例没有目标节点，则不处理
            if (CollectionUtils.isNotEmpty(currentNodes)) {
                List<DynamicObject> newNodes = new ArrayList<>(10);
                DynamicObject currentNode = currentNodes.get(0);
                // The first target node's index is the cutoff for all loaded nodes. Example: a
                // target index of 2 makes nodes 3 and 4 returned, while node 1 is left as it is.
                int nodeIndex = currentNode.getInt("index");
                List<DynamicObject> lastNodes = Arrays.stream(ruNodes)
                    .filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());

                newNodes.addAll(currentNodes);
                newNodes.addAll(lastNodes);

                // Target nodes are grouped by owning instance so each instance finds its own
                // target in the loop.
                Map<Long, List<DynamicObject>> keyProcValCurnodes = currentNodes.stream()
                    .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

                // Roles are loaded only for target and later nodes, so earlier nodes keep their
                // roles and tasks unchanged.
                List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id"))
                    .collect(Collectors.toList());

                LOG.info("rollbackToSpecifiedNode load loadRuRoleByNodeIds :" + ruNodeIds.size());
                // 角色实例
                FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                DynamicObject[] ruRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(ruNodeIds);
                Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles)
                    .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
                List<Long> ruRoleIds = Arrays.stream(ruRoles)
                    .map(role -> role.getLong("id")).collect(Collectors.toList());
                // 任务实例
                LOG.info("rollbackToSpecifiedNode load loadTasksByRoleIds :" + ruNodeIds.size());
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                // This variant loads tasks with loadTasksByRoleIds; the list variant uses
                // loadTasksContainSkipsByRoleIds.
                DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds);
                Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks)
                    .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
                // 修改流程实例状态=运行中
                WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
                flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
                // getRuProcColl holds records to save; setAllRuProcs keeps the full list of
                // instances in this rollback.
                flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
                // 目标节点=运行中
                WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().addAll(currentNodes);
                // 其它节点=已退回
                WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().addAll(lastNodes);

                // 生成当前流程实例的操作记录
                FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
                // 对实例
                for (DynamicObject ruProc : ruProcs) {
                    // Each instance gets one rollback operation record, created before its nodes
                    // are processed.
                    DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                    opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                    opRecord.set("description", reason);
                    flowParamBo.getOpRecordColl().add(opRecord);
                    long procId = ruProc.getLong("id");
                    List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                    // 更新
                    for (DynamicObject curNode : curNodes) {
                        // If an instance has several matched nodes, the last one processed stays
                        // as currentnode.
                        ruProc.set("currentnode", curNode);
                        long curNodeId = curNode.getLong("id");
                        // 更新当前节点角色
                        List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                        List<DynamicObject> curRoles = new ArrayList<>(10);
                        // For a cross node the roles are split by setno and each set runs its own
                        // lowest-sort roles. Example: set A with sorts 1 and 2 and set B with
                        // sorts 3 and 4 run the sort-1 and sort-3 roles at once.
                        boolean isCrossNode = curNode.getBoolean("iscrossnode");
                        //判断交叉方式
                        if(isCrossNode) {
                            Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().
                                    collect(Collectors.groupingBy(role -> role.getString("setno")));
                            for(Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                            }
                            // curRoles collects the running roles of every set before they are
                            // stored as the instance's current run roles.
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                        } else {
                            dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                            WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                        }

                        // Tasks of running roles go back to waiting so they appear as pending
                        // again.
                        for (DynamicObject curRole : curRoles) {
                            // 更新角色任务状态：当前运行角色=等待处理
                            long curRoleId = curRole.getLong("id");
                            List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                            WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                            flowParamBo.getRuTaskColl().addAll(curTasks);
                        }
                        // In the cross case only the per-setno groups had their running roles
                        // removed, so roles still holds them; this removal leaves only returned
                        // roles, whose tasks become returned.
                        roles.removeAll(curRoles);
                        for (DynamicObject role : roles) {
                            long roleId = role.getLong("id");
                            List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                            WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuTaskColl().addAll(tasks);
                        }
                    }
                    // lastNodes spans all loaded instances, not only ruProc, so this loop runs
                    // again for each instance.
                    for (DynamicObject lastNode : lastNodes) {
                        long lastNodeId = lastNode.getLong("id");
                        List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                        // Later nodes with no roles are skipped.
                        if (CollectionUtils.isEmpty(roles)) {
                            continue;
                        }
                        WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuRoleColl().addAll(roles);

                        for (DynamicObject role : roles) {
                            long roleId = role.getLong("id");
                            List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                            WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuTaskColl().addAll(tasks);
                        }
                    }
                }
            }
            // From here the steps must run in order: pending tasks are found before the task
            // statuses are written, and messages follow only a successful update.
            FlowValidateResultBo resultBo = new FlowValidateResultBo();
            Map<Long, String> resultMap = new HashMap<>(16);
            LOG.info("rollbackToSpecifiedNode findPendingTasks ");
            findPendingTasks(flowParamBo);
            LOG.info("rollbackToSpecifiedNode updateRollbackTasksStatus ");
            // A non-empty string from the update means failure, and it returns at once, skipping
            // messages and the indicator update.
            String updateResult = updateRollbackTasksStatus(flowParamBo);
            if (HRStringUtils.isNotEmpty(updateResult)) {
                Map<Long, String> errortMap = new HashMap<>(16);
                // The failure text is set both as the message and in the validate map under key 1.
                resultBo.setCode("-1");
                errortMap.put(1L, updateResult);
                resultBo.setValidateMap(errortMap);
                resultBo.setMessage(updateResult);
                return resultBo;
            }
            LOG.info("rollbackToSpecifiedNode sendMessageMerge ");
            // This variant passes "0" to sendMessageMerge; the list variant passes "1".
            sendMessageMerge(flowParamBo, "0");
            LOG.info("rollbackToSpecifiedNode sendPendingMessage ");
            sendPendingMessage(flowParamBo);
            LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus ");
            // 根据流程实例修改指标状态
            updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
            LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus end");
            // resultMap gets no entries in this method, so this path always sets code "1".
            resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
            resultBo.setValidateMap(resultMap);
            return resultBo;
        }
    }

    /**
     * 退回到指定节点
     */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> rollbackParamBos) {
        // List variant: each RollbackParamBo names an instance id and the node id to return to.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // Reasons are gathered twice: keyed by "procId" for operation record descriptions, and
        // keyed by "nodeId" as the batch's taskAndReason.
        Map<Long, String> keyProcValReason = getReasonMap(rollbackParamBos, "procId");
        Map<Long, String> taskAndReason = getReasonMap(rollbackParamBos, "nodeId");
        flowParamBo.setTaskAndReason(taskAndReason);

        // 流程实例id
        List<Long> ruProcIds = rollbackParamBos.stream().map(RollbackParamBo::getRuProcId)
            .collect(Collectors.toList());
        // 当前节点Id
        List<Long> ruNodeIds = rollbackParamBos.stream().map(RollbackParamBo::getRuNodeId)
            .collect(Collectors.toList());

        // 获取流程实例
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Instances are loaded directly by the requested ids.
        List<DynamicObject> ruProcs = Arrays.stream(flowRuProcEntityService.loadRuProcByIds(ruProcIds))
            .collect(Collectors.toList());

        // 节点实例
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
        // 当前节点
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes)
            .filter(node -> ruNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // Grouping nodes per instance keeps the later-node search within that request's own
        // instance.
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes)
            .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> lastNodes = new ArrayList<>(10);

        // For each request, nodes in the same instance with a higher index than the target become
        // lastNodes. Example: nodes with index 1 to 4 and a target at index 2 mark nodes 3 and 4
        // returned. A request whose node is not found adds nothing.
        for (RollbackParamBo paramBo : rollbackParamBos) {
            List<DynamicObject> nodes = keyProcValNodes.get(paramBo.getRuProcId());
            Optional<DynamicObject> first = nodes.stream()
                .filter(node -> paramBo.getRuNodeId() == node.getLong("id")).findFirst();
            if (first.isPresent()) {
                DynamicObject currentNode = first.get();
                List<DynamicObject> nextNodes = nodes.stream()
                    .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                    .collect(Collectors.toList());
                lastNodes.addAll(nextNodes);
            }
        }

        // toMap throws IllegalStateException if two target nodes share an instance, so each
        // instance may be given only one target node.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream()
            .collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        Map<Long, List<DynamicObject>> keyProcValLastNodes = lastNodes.stream()
            .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // 修改流程实例状态=运行中
        WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
        // Instances go into getRuProcColl only at the end of each loop pass, after their children
        // are updated.
        flowParamBo.setAllRuProcs(ruProcs);
        // 目标节点=运行中
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        // 其它节点=已退回
        WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
        flowParamBo.getRuNodeColl().addAll(lastNodes);

        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);

        List<Long> allNodeIds = newNodes.stream().map(node -> node.getLong("id"))
            .collect(Collectors.toList());

        // 角色实例 // 任务实例
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(allNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles)
            .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id"))
            .collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Tasks come from loadTasksContainSkipsByRoleIds; roles with no task list are skipped
        // below.
        DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksContainSkipsByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks)
            .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

        // 生成当前流程实例的操作记录
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        // 对每一个实例 执行退回操作
        for (DynamicObject ruProc : ruProcs) {
            long procId = ruProc.getLong("id");
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            // The description is the reason given for this instance in keyProcValReason.
            opRecord.set("description", keyProcValReason.get(procId));
            flowParamBo.getOpRecordColl().add(opRecord);
            // 目标节点
            DynamicObject curNode = keyProcValCurrentNode.get(procId);
            // The target found for this instance becomes its current node.
            ruProc.set("currentnode", curNode);

            long curNodeId = curNode.getLong("id");

            // 当前节点转运
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> curRoles = new ArrayList<>(10);
            boolean isCrossNode = curNode.getBoolean("iscrossnode");
            // Same split as the map variant: a cross node runs the lowest-sort roles of each setno
            // group, otherwise the lowest sort across all roles runs.
            if(isCrossNode) {
                Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().
                        collect(Collectors.groupingBy(role -> role.getString("setno")));
                for(Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                }
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            } else {
                dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            }

            // 当前运行角色 处理当前节点任务状态  等待处理
            for (DynamicObject curRole : curRoles) {
                // 更新角色任务状态：当前运行角色=等待处理
                long curRoleId = curRole.getLong("id");
                // Running roles' tasks are reset to waiting.
                List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                flowParamBo.getRuTaskColl().addAll(curTasks);
            }

            // 剩余角色 任务更改为已退回
            roles.removeAll(curRoles);
            for (DynamicObject role : roles) {
                long roleId = role.getLong("id");
                List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                // Roles with no tasks are skipped rather than passed to the update.
                if (CollectionUtils.isEmpty(tasks)) {
                    continue;
                }
                WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(tasks);
            }

            // 其它节点的角色任务  已退回
            List<DynamicObject> nextNodes = keyProcValLastNodes.get(procId);

            if (CollectionUtils.isNotEmpty(nextNodes)) {
                for (DynamicObject lastNode : nextNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> lastNodeRoles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(lastNodeRoles)) {
                        continue;
                    }
                    // Roles on later nodes are all set returned, and their tasks are set returned
                    // below.
                    WorkflowUtils.updateRoleStatus(lastNodeRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(lastNodeRoles);

                    for (DynamicObject role : lastNodeRoles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        if (CollectionUtils.isEmpty(tasks)) {
                            continue;
                        }
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
            // The instance is queued for saving after its node, roles and tasks are set.
            flowParamBo.getRuProcColl().add(ruProc);
        }


        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Same post-processing order as the map variant: find pending tasks, update task statuses,
        // then send messages.
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        // A failed update returns code "-1" with its message, and no messages are sent.
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // "1" here distinguishes this variant's message merge from the map variant's "0".
        sendMessageMerge(flowParamBo, "1");
        sendPendingMessage(flowParamBo);
        // 根据流程实例修改指标状态
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        // resultMap gets no entries here, so a successful run always returns code "1".
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /*
     * Rolls back running workflow instances, which are held as proc, node, role and task records. One
     * path returns a proc to a chosen node definition. The other moves evaluator tasks back to the
     * previous node or role. Both load records through the entity services and change their status in
     * memory with WorkflowUtils, collecting every changed record in a BatchFlowParamBo. Both then
     * share one tail: find pending tasks, persist the task statuses, and only on success send the
     * merged and pending messages. A non-empty error string from the update step ends the call early
     * with code "-1".
     */

    /**
     * Reads the node definition, activity, evaluated-object ids, workflow type and reason from the
     * map, so a value of another type fails the cast. Nodes of every loaded proc that match
     * nodeDefId go back to RUNNING. Nodes with a higher index go to RETURNED, along with their
     * roles and tasks. If no node matches, statuses are left as they are, but the pending-task
     * lookup, the update and the messages still run on the empty batch.
     */
    @SuppressWarnings("unchecked")
    public FlowValidateResultBo rollbackToSpecifiedRole(Map<String, Object> rollbackMap) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Long nodeDefId = (Long) rollbackMap.get("nodeDefId");
        Long activityId = (Long) rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>) rollbackMap.get("actevalobj");
        String workflowType = (String) rollbackMap.get("workflowType");
        String reason = (String) rollbackMap.get("reason");
        flowParamBo.setReason(reason);
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByActEvalObjIds(activityId, actevalobjIds, workflowType);
        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
        // Matching is by node definition across all loaded procs, so this can hold one current
        // node per proc; these nodes are grouped by proc further down.
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(currentNodes)) {
            List<DynamicObject> newNodes = new ArrayList<>(10);
            DynamicObject currentNode = currentNodes.get(0);
            // The index comes from the first match only, so every proc is assumed to keep this
            // node definition at the same position. For example, with index 2, the nodes at index
            // 3 and 4 become the later nodes.
            int nodeIndex = currentNode.getInt("index");
            // Later nodes are selected from the nodes of all procs by index alone, not per proc.
            List<DynamicObject> lastNodes = Arrays.stream(ruNodes).filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());
            newNodes.addAll(currentNodes);
            newNodes.addAll(lastNodes);
            // Lets each proc find its own current nodes inside the loop below.
            Map<Long, List<DynamicObject>> keyProcValCurnodes = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
            List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] ruRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
            List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds);
            Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

            // Every loaded proc is set RUNNING again, whatever its earlier status was.
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
            flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

            WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
            flowParamBo.getRuNodeColl().addAll(currentNodes);

            WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().addAll(lastNodes);

            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            // Each proc gets one ROLLBACK operation record that carries the shared reason.
            for (DynamicObject ruProc : ruProcs) {
                DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", reason);
                flowParamBo.getOpRecordColl().add(opRecord);

                long procId = ruProc.getLong("id");
                List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                // If a proc has several current nodes, each one is written to currentnode in turn,
                // and the last one stays.
                for (DynamicObject curNode : curNodes) {
                    ruProc.set("currentnode",curNode);
                    long curNodeId = curNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                    List<DynamicObject> curRoles = new ArrayList<>(10);
                    boolean isCrossNode = curNode.getBoolean("iscrossnode");
                    // For a cross node, roles are split by setno and each set is handled on its
                    // own, so every set can get its own active roles back.
                    if (isCrossNode) {
                        Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            // Expected to add the roles that become active to curRoles; the task
                            // loops below depend on that list being filled.
                            dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                        }
                    } else {
                        dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                    }
                    // Tasks of the reactivated roles become WAITING.
                    for (DynamicObject curRole : curRoles) {
                        long curRoleId = curRole.getLong("id");
                        List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                        WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(curTasks);
                    }
                    // This removeAll changes the list held in keyNodeValRoles, so the remaining
                    // roles are the ones not reactivated; their tasks become RETURNED while their
                    // role status is left unchanged here.
                    roles.removeAll(curRoles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
                // Roles and tasks of every later node are marked RETURNED and added to the batch.
                for (DynamicObject lastNode : lastNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(roles)) {
                        continue;
                    }
                    WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(roles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Pending tasks are looked up before the task statuses are persisted.
        findPendingTasks(flowParamBo);
        // A non-empty string means the update failed; the early return means no message is sent
        // for a rollback that was not stored.
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Messages go out only after a successful update, with merged messages first and pending
        // messages second.
        sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // The code is "-1" only if resultMap has entries, and this method adds none to it.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Requests are grouped by rollback type, and only type "2" (evaluator) requests are processed.
     * A batch without them still runs the shared tail on an empty BatchFlowParamBo and returns
     * "1". If no task id can be found, a localized error result is returned before anything is
     * loaded.
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Map<String, List<RollbackParamBo>> boByType = rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = getTaskIds(evaluatorRollbackTasks);
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"), "FlowRuSecondDomainService_7");
            }
            // Reasons are keyed by proc id, so each proc's operation record can carry its own
            // description.
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            evaluatorRollbackToLastNodeOrRole(evaluatorRollbackTasks, evaluatorFlowParamBo);
            if (CollectionUtils.isNotEmpty(keyProcValReason.values())) {
                // The batch-level reason is the first value the map yields, and the fallback from
                // WorkflowUtils.getReason("") is used only if there is none.
                String reason = keyProcValReason.values().stream().findFirst().orElseGet(() -> WorkflowUtils.getReason(""));
                flowParamBo.setReason(reason);
            }
            // The evaluator results are merged into the outer batch, which is then marked with
            // rollback type "1" and keeps the already-returned tasks grouped by proc.
            integrateBos(flowParamBo, evaluatorFlowParamBo);
            flowParamBo.setRollbackType("1");
            flowParamBo.setKeyProcValTask(evaluatorFlowParamBo.getKeyProcValTask());
        }

        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // Indicator edit status is updated last, after the messages are sent.
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);

        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Collects each request's own task id, skipping null and 0, plus all of its merge task ids.
     * Duplicates are kept. For example, a request with task 5 and merge ids [6, 7] gives [5, 6,
     * 7].
     */
    private List<Long> getTaskIds(List<RollbackParamBo> evaluatorRollbackTasks) {
        List<Long> taskIds = evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuTaskId() && 0 != bo.getRuTaskId()).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        taskIds.addAll(evaluatorRollbackTasks.stream().filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds()))
                .flatMap(bo -> bo.getMergeTaskIds().stream()).collect(Collectors.toList()));
        return taskIds;
    }

    /**
     * For each proc, takes the node named by the request and the node just before it. It loads the
     * roles and tasks for the range from that previous node onward, splits off the tasks that are
     * already returned, and stores the lookup maps in flowParamBo. Each proc then gets an op
     * record, is set RUNNING, and is passed to the merge-task or normal-task handler.
     */
    private void evaluatorRollbackToLastNodeOrRole(List<RollbackParamBo> evaluatorRollbackTasks, BatchFlowParamBo flowParamBo) {
        List<Long> ruProcIds = evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuProcId() && 0 != bo.getRuProcId()).map(RollbackParamBo::getRuProcId).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuNodeId() && 0 != bo.getRuNodeId()).map(RollbackParamBo::getRuNodeId).distinct().collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        List<DynamicObject> ruNodes = Arrays.stream(flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValNodes = ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // toMap throws IllegalStateException if two requested nodes belong to the same proc, so
        // each proc must name exactly one current node.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        List<DynamicObject> newNodes = new ArrayList<>(10);

        List<DynamicObject> preNodes = new ArrayList<>(10);
        List<DynamicObject> preNodeToLastActiveNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // Procs whose requested node was not found add no nodes to the range.
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // The previous node is the one with index one lower: for a current index of 3, it
                // is the node at index 2. The range then covers index 2 and every node after it.
                List<DynamicObject> preNodeList = nodes.stream().filter(node -> node.getInt("index") == currentNode.getInt("index") - 1).collect(Collectors.toList());
                preNodes.addAll(preNodeList);
                List<DynamicObject> preNodeToLastActiveNodeList = nodes.stream().filter(node -> node.getInt("index") >= currentNode.getInt("index") - 1).collect(Collectors.toList());
                preNodeToLastActiveNodes.addAll(preNodeToLastActiveNodeList);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);
        List<Long> preNodeToLastActiveNodeIds = preNodeToLastActiveNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Roles are loaded for the whole range, but the map below keeps only roles of current and
        // previous nodes, so later nodes add only their tasks.
        DynamicObject[] allRuRoles = flowRuRoleEntityService.queryRuRolesByNodeIds(preNodeToLastActiveNodeIds);
        //已退回的角色不处理
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles)
                .filter(role -> allRuNodeIds.contains(role.getLong("flowrunode.id")))
                .filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
                .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // Task ids come from all loaded roles, including returned ones; the task query also
        // includes skipped tasks.
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<DynamicObject> ruTasks = Arrays.stream(flowRuTaskEntityService.loadTasksContainSkipsByRoleIds(ruRoleIds)).collect(Collectors.toList());
        //已退回的任务按流程分组，其余任务继续处理
        List<DynamicObject> rollbackedTasks = ruTasks.stream().filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValTasks = rollbackedTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowruproc.id")));
        flowParamBo.setKeyProcValTask(keyProcValTasks);
        // From here on, only tasks that have not been returned are used for the node and role
        // maps.
        ruTasks.removeAll(rollbackedTasks);
        Map<Long, List<DynamicObject>> keyNodeValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        Map<Long, List<DynamicObject>> keyRoleValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // If every task is already returned, nothing is changed for any proc: no op record is made
        // and the lookup maps are not stored.
        if (CollectionUtils.isNotEmpty(ruTasks)) {
            flowParamBo.setKeyProcValNode(keyProcValNodes);
            flowParamBo.setKeyNodeValRole(keyNodeValRoles);
            flowParamBo.setKeyRoleValTask(keyRoleValTasks);
            flowParamBo.setKeyNodeValTask(keyNodeValTasks);
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            for (DynamicObject ruProc : ruProcs) {
                long ruProcId = ruProc.getLong("id");
                DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
                String nodeStatus = currentNode.getString("nodestatus");
                DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", flowParamBo.getTaskAndReason().get(ruProcId));
                flowParamBo.getOpRecordColl().add(opRecord);
                // A returned node is not made current again, so currentnode keeps its earlier
                // value in that case.
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    ruProc.set("currentnode", currentNode);
                }
                // The proc is switched to RUNNING only when it is not already RUNNING, which
                // avoids rewriting an unchanged status.
                if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                    WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                }
                long currentNodeId = currentNode.getLong("id");
                // Each proc uses only the requests aimed at its own current node.
                List<RollbackParamBo> paramBos = evaluatorRollbackTasks.stream().filter(bo -> bo.getRuNodeId() == currentNodeId).collect(Collectors.toList());
                // Grouping on getMergeTask splits merge requests from normal ones. When both kinds
                // exist, the merge path is taken and the normal requests are not used.
                Map<Boolean, List<RollbackParamBo>> groupTasks = paramBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getMergeTask));
                List<RollbackParamBo> mergeTasksBos = groupTasks.get(Boolean.TRUE);
                List<RollbackParamBo> normalTasksBos = groupTasks.get(Boolean.FALSE);
                if (CollectionUtils.isNotEmpty(mergeTasksBos)) {
                    dealMergeTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, mergeTasksBos);
                } else if (CollectionUtils.isNotEmpty(normalTasksBos)) {
                    dealNormalTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, normalTasksBos);
                }
                // currentnode is read again because the handlers above may have moved it to
                // another node.
                DynamicObject realCurrentNode = ruProc.getDynamicObject("currentnode");
                if (!HRObjectUtils.isEmpty(realCurrentNode) && !HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), realCurrentNode.getString("nodestatus"))) {
                    List<DynamicObject> realCurrentNodeRoles = keyNodeValRoles.get(realCurrentNode.getLong("id"));
                    if (CollectionUtils.isNotEmpty(realCurrentNodeRoles)) {
                        // Only PENDING or RUNNING roles of the live current node are recorded as
                        // the proc's current running roles.
                        List<DynamicObject> setCurrentRoleEntry = realCurrentNodeRoles.stream().filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus"))
                                || HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus"))).collect(Collectors.toList());
                        WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    }
                }
                // The proc is added to the batch only after all of its fields are set.
                flowParamBo.getRuProcColl().add(ruProc);
            }
        }
    }

    /*
     * Rolls a workflow run back one step after tasks on its current node are returned. Roles holding
     * those tasks are marked returned, and the roles with the next lower turnoversort are reopened.
     * When no lower role exists, the current node is marked returned and the node with the previous
     * index is reopened. On that node, the roles to reopen depend on the cross-node flags and on
     * matching indicator ids. Normal tasks and merge tasks enter through separate methods that share
     * the same helpers. Every change is made in place and collected into the BatchFlowParamBo's node,
     * role and task collections, whose lookup maps must already be filled.
     *
     * Uses no fields; all shared state travels in the BatchFlowParamBo argument, whose keyed maps are
     * read and whose ru collections are appended to by every method.
     */

    /**
     * 普通任务的节点角色退回操作
     * @param flowParamBo 流程参数bo
     * @param ruProc 流程ru
     * @param currentNode 当前节点ru
     * @param normalTasksBos 任务bo集
     */
    private void dealNormalTaskPreNodeOrRole(BatchFlowParamBo flowParamBo, DynamicObject ruProc,
                                             DynamicObject currentNode, List<RollbackParamBo> normalTasksBos) {
        
        // 普通任务id集合
        List<Long> normalTaskIds = normalTasksBos.stream()
                .filter(bo -> null != bo.getRuTaskId() && 0 != bo.getRuTaskId())
                .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        // The id keys the node-to-tasks and node-to-roles maps; the streams below run directly on
        // the looked-up lists, so both maps must hold an entry for this node. Task ids were
        // gathered only from BOs with a non-null, non-zero ruTaskId.
        long currentNodeId = currentNode.getLong("id");
        // 当前节点下的所有任务
        List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(currentNodeId);
        // 当前节点下的所有角色
        List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        // 当前节点下处于普通任务状态的角色id集合
        List<Long> currentTaskRoleIds = currentNodeTasks.stream()
                .filter(task -> normalTaskIds.contains(task.getLong("id")))
                .map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // 找到处于普通任务状态的任务
        List<DynamicObject> normalTasks = currentNodeTasks.stream()
                .filter(task -> normalTaskIds.contains(task.getLong("id")))
                .collect(Collectors.toList());
        // These ids are later compared with the indicatorid entries of predecessor-node tasks, but
        // only when both the current and the predecessor node are cross nodes.
        Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(normalTasks);
        // 当前节点是否是交叉节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // On a cross node each setno forms its own chain of turnover sorts, so rollback runs per
        // setno group; otherwise the whole node's roles form one chain.
        if (isCrossNode) {
            // 根据流水号分组
            Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
                    .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
                    .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.groupingBy(role -> role.getString("setno")));
            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                String setNo = entry.getKey();
                // This list holds every role of the node with the same setno, not just those with
                // returned tasks, because the search for the next lower turnover sort must see the
                // whole group.
                List<DynamicObject> sameSetNoCurrentNodeRoles = currentNodeRoles.stream()
                        .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                        .collect(Collectors.toList());
                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                // 按照流水转办排序由大到小遍历相同流水号的角色
                for (DynamicObject currentRole : rolesGroupBySetNo) {
                    // Each affected role in the group is handled in turn with its own sort; the
                    // handler skips roles already in ruRoleColl, so a role touched by an earlier
                    // iteration is not returned again.
                    int turnSort = currentRole.getInt("turnoversort");
                    dealCurrentNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds,
                            sameSetNoCurrentNodeRoles, turnSort);
                }
            }
        } else {
            // 找到当前环节下处于普通任务状态的角色
            List<DynamicObject> currentTaskRoles = currentNodeRoles.stream()
                    .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
                    .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.toList());
            // 按照转办排序由大到小遍历角色
            for (DynamicObject currentTaskRole : currentTaskRoles) {
                // Non-cross node: the full role list of the node is the search space, so setno
                // plays no part in finding the next lower sort.
                int turnSort = currentTaskRole.getInt("turnoversort");
                dealCurrentNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds,
                        currentNodeRoles, turnSort);
            }
        }
    }
    
    /**
     * 当前环节角色退回操作
     * 1、将相同流水号下与当前转办顺序相同的角色及其未退回的任务更新为已退回
     * 2、找到比当前任务转办顺序小并且是最大的一个角色更新为运行中，如果找不到就退回前置环节
     * @param flowParamBo
     * @param currentNode
     * @param ruProc
     * @param taskIndicatorIds
     * @param sameSetNoCurrentNodeRoles
     * @param turnSort
     */
    private void dealCurrentNodeRoleRollback(BatchFlowParamBo flowParamBo, DynamicObject currentNode,
                                             DynamicObject ruProc, Set<Long> taskIndicatorIds,
                                             List<DynamicObject> sameSetNoCurrentNodeRoles, int turnSort) {
        // Status is read before any change made in this call and decides below whether RUNNING may
        // overwrite it.
        String nodeStatus = currentNode.getString("nodestatus");
        // 找到相同流水号下转办处理顺序与当前转办顺序相同的角色
        List<DynamicObject> sameSortRoles = sameSetNoCurrentNodeRoles.stream()
                // 排除已经在保存集合里的角色
                .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                .filter(role -> role.getInt("turnoversort") == turnSort)
                .collect(Collectors.toList());
        // 将相同流水号下转办顺序相同的角色，状态更新为已退回,并收集角色
        if (CollectionUtils.isNotEmpty(sameSortRoles)) {
            // 将角色更新为已退回
            WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
            // Adding the roles to ruRoleColl both records the change and excludes them from the
            // sameSortRoles filter in later calls for the same batch.
            flowParamBo.getRuRoleColl().addAll(sameSortRoles);
            for (DynamicObject sameSortRole : sameSortRoles) {
                // 找到当前角色下的任务
                List<DynamicObject> sameSortRoleTasks = flowParamBo.getKeyRoleValTask().get(sameSortRole.getLong("id"));
                // 将角色下不是已退回的任务更新为已退回
                if (CollectionUtils.isNotEmpty(sameSortRoleTasks)) {
                    // Tasks already RETURNED are left out, so only tasks whose status actually
                    // changes are written and collected.
                    List<DynamicObject> processingTasks = sameSortRoleTasks.stream()
                            .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),
                                    task.getString("taskstatus")))
                            .collect(Collectors.toList());
                    WorkflowUtils.updateTaskStatus(processingTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(processingTasks);
                }
            }
        }
        // 寻找比当前转办顺序小并且是最大的一个角色，如果找不到就是前置环节
        DynamicObject lessThanCurrentRoleSortAndGetMax = sameSetNoCurrentNodeRoles.stream()
                .filter(role -> role.getInt("turnoversort") < turnSort)
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        // No role with a lower sort means the chain has been walked back to its start (e.g.
        // turnSort 1 with nothing below), so the rollback passes to the previous node.
        if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
            dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
        } else {
            // 根据最大转办顺序获取需要退回的角色
            List<DynamicObject> needRollbackRoles = sameSetNoCurrentNodeRoles.stream()
                    .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                    .collect(Collectors.toList());
            // All roles sharing the next lower sort are reopened together, e.g. group sorts
            // {3,2,2,1} with turnSort 3 reopen both sort-2 roles.
            if (CollectionUtils.isEmpty(needRollbackRoles)) {
                dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
            } else {
                // 设置当前节点为运行中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus) &&
                        !HRStringUtils.equals(FlowRuNodeStatusEnum.PENDING.getCode(), nodeStatus)) {
                    // A node already RETURNED or PENDING keeps that status; any other status
                    // becomes RUNNING. The node is collected either way.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // The node is collected even when its status did not change, so it is saved along
                // with the reopened roles.
                flowParamBo.getRuNodeColl().add(currentNode);
                // 将上一个角色更新为运行中
                WorkflowUtils.updateRoleStatus(needRollbackRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                // Reopened roles join ruRoleColl, which also keeps them out of the returned set in
                // any later call for this batch.
                flowParamBo.getRuRoleColl().addAll(needRollbackRoles);
                // 将對應角色下的全部任務更新為待處理狀態
                dealRollbackTaskStatus(flowParamBo, needRollbackRoles);
            }
        }
    }
    
    /**
     * 前置环节角色回退
     * @param flowParamBo
     * @param currentNode
     * @param ruProc
     * @param taskIndicatorIds
     */
    private void dealPreNodeRoleRollback(BatchFlowParamBo flowParamBo, DynamicObject currentNode,
                                         DynamicObject ruProc, Set<Long> taskIndicatorIds) {
        // Read before the update so a node already RETURNED is not written again.
        String nodeStatus = currentNode.getString("nodestatus");
        // 获取当前节点的顺序
        int currentNodeIndex = currentNode.getInt("index");
        // 获取当前节点是否是交叉节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // 当前节点设置为已退回
        if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
            WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
        }
        // Collected even when already RETURNED so it is saved with the rest of the rollback.
        flowParamBo.getRuNodeColl().add(currentNode);
        // 获取当前流程前一个环节List
        List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
                .filter(node -> node.getInt("index") == (currentNodeIndex - 1))
                .collect(Collectors.toList());
        // The predecessor is any node of the same process whose index is one less, e.g. current
        // index 3 selects all nodes with index 2; if none exist the rollback ends with only the
        // current node returned.
        if (CollectionUtils.isNotEmpty(currentPreNodes)) {
            // isCrossNode is the flag of the node being left; with the predecessor's own flag it
            // picks one of three role-selection rules.
            actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
        }
    }
    
    /**
     * 真正处理前置环节逻辑
     * @param flowParamBo
     * @param ruProc
     * @param taskIndicatorIds
     * @param isCrossNode
     * @param currentPreNodes
     */
    private void actualDealPreNodeLogic(BatchFlowParamBo flowParamBo, DynamicObject ruProc, Set<Long> taskIndicatorIds,
                                        boolean isCrossNode, List<DynamicObject> currentPreNodes) {
        // 循环处理环节
        for (DynamicObject currentPreNode : currentPreNodes) {
            // 找到该环节下的所有角色
            long preNodeId = currentPreNode.getLong("id");
            // A predecessor without roles is skipped entirely: its status is not changed, it is
            // not collected, and currentnode is not moved to it.
            List<DynamicObject> preNodeRoles = flowParamBo.getKeyNodeValRole().get(preNodeId);
            // 校验前置环节下是否存在角色
            if (CollectionUtils.isNotEmpty(preNodeRoles)) {
                // 设置前置环节为运行中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(),
                        currentPreNode.getString("nodestatus"))) {
                    // A predecessor already RETURNED keeps that status; any other status becomes
                    // RUNNING.
                    WorkflowUtils.updateStatus(currentPreNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // With several predecessors sharing an index, currentnode ends up pointing at the
                // last one in the loop that has roles.
                flowParamBo.getRuNodeColl().add(currentPreNode);
                // 设置当前环节为前置环节
                ruProc.set("currentnode", currentPreNode);
                // 判断前置环节是否是交叉节点
                boolean isCrossPreNode = currentPreNode.getBoolean("iscrossnode");
                // Both nodes cross: reopen per setno by indicator match. Only the predecessor
                // cross: reopen the top-sort roles of the whole node. Predecessor not cross: the
                // helper reopens the top-sort roles of all its roles.
                if (isCrossNode && isCrossPreNode) {
                    // 根据流水编号分组
                    Map<String, List<DynamicObject>> keySetNoValRole = preNodeRoles.stream()
                            .collect(Collectors.groupingBy(role -> role.getString("setno")));
                    // 收集每个组中转办处理顺序最大的角色
                    List<DynamicObject> allLastRole = new ArrayList<>(10);
                    // Gets one role id per matching task, so duplicates may occur; the list is
                    // only used for contains checks.
                    List<Long> needRollbackRoleIds = new ArrayList<>(10);
                    // For each setno group the roles tied at that group's highest sort are kept,
                    // e.g. group A with sorts {1,2,2} gives both sort-2 roles and group B with {1}
                    // gives its one role.
                    for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                        // 根据转办处理顺序获取所有的当前组的最大转办处理顺序(需要考虑转办处理顺序相同的情况)
                        List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                        DynamicObject maxSortRole = rolesGroupBySetNo.stream()
                                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                        if (!HRObjectUtils.isEmpty(maxSortRole)) {
                            List<DynamicObject> needRollbackRole = rolesGroupBySetNo.stream()
                                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                            allLastRole.addAll(needRollbackRole);
                        }
                    }
                    // 收集每个组中转办处理顺序最大的角色所有任务indicatorId是否有匹配的指标
                    List<Long> allLastRoleIds = allLastRole.stream()
                            .map(role -> role.getLong("id")).collect(Collectors.toList());
                    // Tasks of all kept roles are pooled via the role-to-tasks map before
                    // indicator matching.
                    List<DynamicObject> allLastRoleTasks = new ArrayList<>(10);
                    allLastRoleIds.forEach(preRoleId ->
                            allLastRoleTasks.addAll(flowParamBo.getKeyRoleValTask().get(preRoleId)));
                    // A task matches when any indicatorid in its entryentity rows is among the
                    // returned tasks' indicator ids; the first hit records the task's role and
                    // break ends the scan for that task.
                    for (DynamicObject task : allLastRoleTasks) {
                        // 获取任务下的指标值
                        DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                        // 去重，避免重复判断
                        Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid"))
                                .collect(Collectors.toSet());
                        for (Long indicId : indicIds) {
                            if (taskIndicatorIds.contains(indicId)) {
                                // 存在任务的indicatorId和退回的任务匹配
                                needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                break;
                            }
                        }
                    }
                    // 找到指标匹配的最大转办顺序的角色
                    DynamicObject needRollbackMaxRole = allLastRole.stream()
                            .filter(role -> needRollbackRoleIds.contains(role.getLong("id")))
                            .max(Comparator.comparing(role -> role.getInt("turnoversort")))
                            .orElse(null);
                    // Among matched roles only those at the single highest sort across all groups
                    // are reopened, e.g. matches at sort 2 in set A and sort 1 in set B reopen
                    // only set A's sort-2 role; with no match no role is reopened.
                    if (!HRObjectUtils.isEmpty(needRollbackMaxRole)) {
                        // 将同流水，同转办处理顺序的角色更新为运行中
                        List<DynamicObject> needRollbackRoles = allLastRole.stream()
                                .filter(role -> needRollbackRoleIds.contains(role.getLong("id")))
                                .filter(role -> role.getInt("turnoversort") ==
                                        needRollbackMaxRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        // 统一处理
                        dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
                    }
                } else if (isCrossPreNode) {
                    // 当前环节是普通环节，前置环节是交叉节点，那么需要找到最大的转办处理顺序的角色
                    DynamicObject needRollbackMaxRole = preNodeRoles.stream()
                            .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                    // Setno and indicators are ignored here; every role tied at the node-wide
                    // highest sort is reopened.
                    if (!HRObjectUtils.isEmpty(needRollbackMaxRole)) {
                        // 收集角色转办处理顺序相同的角色
                        List<DynamicObject> needRollbackRoles = preNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") ==
                                        needRollbackMaxRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        // 统一处理
                        dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
                    }
                } else {
                    // 统一处理前置环节逻辑
                    dealPreMaxSortRoleStatus(flowParamBo, preNodeRoles);
                }
            }
        }
    }
    
    /**
     * 统一处理前置环节最大转办顺序的角色，包含角色状态和任务状态的更新操作
     * @param flowParamBo
     * @param preNodeRoles
     */
    private void dealPreMaxSortRoleStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> preNodeRoles) {
        // The max is recomputed, so a list already filtered to one sort is kept whole, while a
        // full role list is cut to its tied highest-sort roles.
        DynamicObject maxSortRole = preNodeRoles.stream()
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        // 防止出现空的情况
        if (!HRObjectUtils.isEmpty(maxSortRole)) {
            // 将同流水，同转办处理顺序的角色更新为运行中
            List<DynamicObject> needRollbackRoles = preNodeRoles.stream()
                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(needRollbackRoles)) {
                // 角色更新为运行中
                WorkflowUtils.updateRoleStatus(needRollbackRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                // The roles are recorded for saving; their tasks are then reset by
                // dealRollbackTaskStatus.
                flowParamBo.getRuRoleColl().addAll(needRollbackRoles);
                // 处理任务状态
                dealRollbackTaskStatus(flowParamBo, needRollbackRoles);
            }
        }
    }
    
    /**
     * 对应角色下的全部非待处理、处理中的任务更新为待处理状态
     * @param flowParamBo
     * @param needRollbackRoles
     */
    private void dealRollbackTaskStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> needRollbackRoles) {
        // Roles without tasks in the role-to-tasks map are skipped.
        for (DynamicObject preRole : needRollbackRoles) {
            // 找到当前角色下的任务
            List<DynamicObject> preRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
            // 找到非待处理、处理中的任务
            if (CollectionUtils.isNotEmpty(preRoleTasks)) {
                // Only tasks neither WAITING nor PROCESSING are changed to WAITING and collected;
                // tasks already pending or in progress are left as they are.
                List<DynamicObject> processedTasks = preRoleTasks.stream()
                        .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                                task.getString("taskstatus")) &&
                                !HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),
                                        task.getString("taskstatus")))
                        .collect(Collectors.toList());
                // 将这部分任务更新为待处理
                WorkflowUtils.updateTaskStatus(processedTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                // Only the tasks actually changed are collected, so unchanged ones are not saved
                // again.
                flowParamBo.getRuTaskColl().addAll(processedTasks);
            }
        }
    }
    
    /**
     * 合并任务的节点角色退回操作
     * @param flowParamBo 流程参数bo
     * @param ruProc 流程ru
     * @param currentNode 当前节点ru
     * @param mergeTasksBos 合并任务bo集合
     */
    private void dealMergeTaskPreNodeOrRole(BatchFlowParamBo flowParamBo, DynamicObject ruProc,
                                            DynamicObject currentNode, List<RollbackParamBo> mergeTasksBos) {
        // 合并任务集合
        List<Long> mergeTaskIds = mergeTasksBos.stream()
                .filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds()))
                .flatMap(bo -> bo.getMergeTaskIds().stream())
                .collect(Collectors.toList());
        // Merge BOs carry lists of task ids; BOs with empty lists add nothing, and the lists are
        // flattened into one.
        long currentNodeId = currentNode.getLong("id");
        // 获取当前节点的顺序
        int currentNodeIndex = currentNode.getInt("index");
        // Read before any update; it decides below whether the node status is overwritten.
        String nodeStatus = currentNode.getString("nodestatus");
        // 当前节点下的所有任务
        List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(currentNodeId);
        // 当前节点下的所有角色
        List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        // 找到合并任务
        List<DynamicObject> mergeTasks = currentNodeTasks.stream()
                .filter(task -> mergeTaskIds.contains(task.getLong("id")))
                .collect(Collectors.toList());
        // These ids are used only if the rollback reaches a predecessor node whose roles must be
        // matched by indicator.
        Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(mergeTasks);
        // 当前节点是否是交叉节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // 当前节点的合并任务对应的角色key合集
        List<Long> mergeTaskRoleIds = currentNodeTasks.stream()
                .filter(task -> mergeTaskIds.contains(task.getLong("id")))
                .map(task -> task.getLong("flowrurole.id"))
                .collect(Collectors.toList());
        // 找到合并任务对应的角色
        List<DynamicObject> mergeTaskRoles = currentNodeRoles.stream()
                .filter(role -> mergeTaskRoleIds.contains(role.getLong("id")))
                .collect(Collectors.toList());
        // Setnos of every role owning a merge task, possibly repeated; unlike the normal path, all
        // these setnos are rolled back together in one pass rather than group by group.
        List<String> mergeTaskRoleSetNos = mergeTaskRoles.stream()
                .map(role -> role.getString("setno")).collect(Collectors.toList());
        // 找到最大的转办顺序
        DynamicObject maxRole = mergeTaskRoles.stream()
                .max(Comparator.comparing(role -> role.getInt("turnoversort")))
                .orElse(null);
        // If no role owns a merge task, maxRole is null and no status is changed at all.
        if (!HRObjectUtils.isEmpty(maxRole)) {
            // Only the single highest sort is returned, e.g. merge roles at sort 3 in set A and
            // sort 2 in set B return every role in A or B with sort 3.
            int maxTurnoverSort = maxRole.getInt("turnoversort");
            // 在同一个转办处理顺序下，找到与在合并任务流水号相同的角色
            List<DynamicObject> sameMaxSortRoles = currentNodeRoles.stream()
                    .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                    .filter(role -> role.getInt("turnoversort") == maxTurnoverSort)
                    .collect(Collectors.toList());
            // 该角色统一更新为已退回，角色状态更新为已退回，角色的任务状态更新为已退回
            WorkflowUtils.updateRoleStatus(sameMaxSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
            // These roles are collected before their tasks so both are saved as returned.
            flowParamBo.getRuRoleColl().addAll(sameMaxSortRoles);
            for (DynamicObject sameMaxSortRole : sameMaxSortRoles) {
                List<DynamicObject> sameMaxSortRoleTasks = flowParamBo.getKeyRoleValTask()
                        .get(sameMaxSortRole.getLong("id"));
                // Every task of each returned role is set RETURNED and collected, including ones
                // already RETURNED; the normal path filters those out.
                WorkflowUtils.updateTaskStatus(sameMaxSortRoleTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(sameMaxSortRoleTasks);
            }
            // 在与在合并任务流水号相同的角色下，转办顺序小于最大转办处理顺序的最大转办处理顺序，找到角色
            DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream()
                    .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                    .filter(role -> role.getInt("turnoversort") < maxTurnoverSort)
                    .max(Comparator.comparing(role -> role.getInt("turnoversort")))
                    .orElse(null);
            // 找不到则退回前置环节
            if (!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
                // 当前节点状态设置为运行中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    // Only RETURNED is protected here; a PENDING node becomes RUNNING, unlike in
                    // the normal path.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // The node is collected whether or not its status changed.
                flowParamBo.getRuNodeColl().add(currentNode);
                // 将该角色更新为运行中，角色的任务状态更新该角色下的任务为待处理
                int lessThanMaxSort = lessThanCurrentRoleSortAndGetMax.getInt("turnoversort");
                // 找到在同一个转办处理顺序下，找到与在合并任务流水号相同的角色
                List<DynamicObject> preRoles = currentNodeRoles.stream()
                        .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                        .filter(role -> role.getInt("turnoversort") == lessThanMaxSort)
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(preRoles)) {
                    // All roles in the merge setnos at the next lower sort are reopened, e.g.
                    // sorts {3,2,2} in those sets reopen both sort-2 roles; their non-pending
                    // tasks become WAITING.
                    WorkflowUtils.updateRoleStatus(preRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(preRoles);
                    // 处理角色下的任务为待处理
                    dealRollbackTaskStatus(flowParamBo, preRoles);
                }
            } else {
                // 当前节点设置为已退回
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    // No lower sort remains in the merge setnos, so the current node is returned
                    // and the rollback moves to the previous index.
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                }
                // Collected even when already RETURNED, as in the normal-task path.
                flowParamBo.getRuNodeColl().add(currentNode);
                // 获取当前流程前一个环节
                List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
                        .filter(node -> node.getInt("index") == (currentNodeIndex - 1))
                        .collect(Collectors.toList());
                // Nodes at index minus one are handled as in dealPreNodeRoleRollback; if there is
                // none, the rollback ends here.
                if (CollectionUtils.isNotEmpty(currentPreNodes)) {
                    // Predecessor handling is shared with the normal-task path and uses the merge
                    // tasks' indicator ids and the current node's cross flag.
                    actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
                }
            }
        }
    }

    /*
     * Rolls selected running workflow tasks back so that work resumes at each task's own node, for
     * request types "1", "3" and "2". For indicator and interview requests, the helper shown here
     * reloads the tasks and their process instances, nodes, roles and related tasks. It marks the
     * task's node and role as running again, marks later nodes, roles and tasks as returned, and
     * writes one rollback operation record per instance. Changed objects from each type are gathered
     * in their own BatchFlowParamBo, merged into one, and then passed through status update, messaging
     * and indicator edit-status steps in that order.
     *
     * Stateless service: each call builds its own entity services and parameter bos, so instances
     * share no data between calls.
     */

    /**
     * Entry point for a batch rollback, with requests of any mix of types; returns code "1" on
     * success and "-1" with a message on failure.
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> rollbackParamBos) {
        // Accumulator for all three types; each type fills its own bo, which integrateBos folds
        // into this one.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // 按照类型分类
        Map<String, List<RollbackParamBo>> boByType = rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        // 指标
        List<RollbackParamBo> indicatorRollbackTasks = boByType.get("1");
        // A type that has no requests in the batch is skipped, because groupingBy creates no key
        // for it and get returns null.
        if (CollectionUtils.isNotEmpty(indicatorRollbackTasks)) {
            BatchFlowParamBo indicatorFlowParamBo = new BatchFlowParamBo();
            // Requests with a null or 0 task id are dropped; if every request of a type is
            // dropped, the whole call ends right away with the "no task can be rolled back"
            // message, before the pending-task search and the status update run.
            List<Long> taskIds = indicatorRollbackTasks.stream()
                    .filter(bo -> (null != bo.getRuTaskId()) && (0 != bo.getRuTaskId()))
                    .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"),
                        "FlowRuSecondDomainService_7");
            }
            // The reason map is keyed by process id at first, because the helper looks up each
            // instance's operation-record description by process id.
            Map<Long, String> keyProcValReason = getReasonMap(indicatorRollbackTasks, "procId");
            indicatorFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, indicatorFlowParamBo);
            // Once records are built, the map is replaced by one keyed by task id, so the bo
            // handed to integrateBos carries reasons per task.
            Map<Long, String> taskAndReason = getReasonMap(indicatorRollbackTasks, "taskId");
            indicatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, indicatorFlowParamBo);
        }
        // 面试
        List<RollbackParamBo> interviewRollbackTasks = boByType.get("3");
        // Same sequence as the indicator branch, for requests of type "3".
        if (CollectionUtils.isNotEmpty(interviewRollbackTasks)) {
            BatchFlowParamBo interviewFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = interviewRollbackTasks.stream()
                    .filter(bo -> (null != bo.getRuTaskId()) && (0 != bo.getRuTaskId()))
                    .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"),
                        "FlowRuSecondDomainService_7");
            }
            Map<Long, String> keyProcValReason = getReasonMap(interviewRollbackTasks, "procId");
            interviewFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, interviewFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(interviewRollbackTasks, "taskId");
            interviewFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, interviewFlowParamBo);
        }
        // 评估
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        // Requests of type "2" go to a different helper that also needs each task's indicator ids.
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = evaluatorRollbackTasks.stream()
                    .filter(bo -> (null != bo.getRuTaskId()) && (0 != bo.getRuTaskId()))
                    .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business"),
                        "FlowRuSecondDomainService_7");
            }
            // Maps each task id to its indicator ids, with an empty list standing in for null or
            // empty, so the map never holds a null list. Because toMap has no merge function here,
            // two requests with the same task id throw IllegalStateException.
            Map<Long, List<Long>> taskMap = evaluatorRollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuTaskId, bo -> {
                        List<Long> indicatorIds = bo.getIndicatorIds();
                        if (CollectionUtils.isEmpty(indicatorIds)) {
                            indicatorIds = new ArrayList<>(10);
                        }
                        return indicatorIds;
                    }));
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            evaluatorRollbackToSpecifiedTask(taskMap, evaluatorFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(evaluatorRollbackTasks, "taskId");
            evaluatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, evaluatorFlowParamBo);
        }

        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<Long, String>(16);
        // The order matters: pending tasks are found before the status update, and messages and
        // edit-status changes happen only after the update reports no error.
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        // A non-empty string from the update means it failed. The text is returned both as the
        // message and as the single entry in the validate map, under key 1.
        if (HRStringUtils.isNotEmpty(updateResult)){
            Map<Long, String> errortMap = new HashMap<Long, String>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Runs only on success: first the merged message with argument "2", then pending-task
        // messages, then the evaluator indicator edit status.
        sendMessageMerge(flowParamBo, "2");
        sendPendingMessage(flowParamBo);
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * Builds a reason map keyed by task id for "taskId", by process id for "procId", and by node
     * id for any other value. Each reason is passed through WorkflowUtils.getReason. For duplicate
     * keys the later request wins: two requests on process 7 with reasons A then B give 7 → B.
     */
    private Map<Long, String> getReasonMap(List<RollbackParamBo> rollbackTasks, String type) {
        Map<Long, String> reasonMap = new HashMap<>(16);
        if (HRStringUtils.equals("taskId", type)) {
            reasonMap = rollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuTaskId,
                            bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else if (HRStringUtils.equals("procId", type)){
            reasonMap = rollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuProcId,
                            bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else {
            reasonMap = rollbackTasks.stream()
                    .collect(Collectors.toMap(RollbackParamBo::getRuNodeId,
                            bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        }

        return reasonMap;
    }

    /**
     * Builds a failure result with code "-1". The description is run through
     * ResManager.loadKDString under the given resource id before it is stored as the message.
     */
    private FlowValidateResultBo getFlowValidateResultBo(String description, String resourceID) {
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode("-1");
        String message = ResManager.loadKDString(description,
                resourceID, "opmc-pbs-business");
        resultBo.setMessage(message);
        return resultBo;
    }

    /**
     * Core rollback for indicator and interview tasks. It only changes loaded DynamicObjects in
     * memory and records each one in a collection on flowParamBo; none of them is saved here.
     */
    private void interviewOrIndicatorRollbackToSpecifiedTask(List<Long> taskIds, BatchFlowParamBo flowParamBo) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<DynamicObject> ruTasks = Arrays.stream(flowRuTaskEntityService.queryRuTasksByIds(taskIds)).collect(Collectors.toList());
        // Distinct ids, so a process, node or role shared by several selected tasks is queried and
        // handled once.
        List<Long> ruProcIds = ruTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = ruTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        List<Long> currentRoleIds = ruTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());

        // 查询关联的流程实例
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.queryRuProcByIds(ruProcIds);
        // All instances are recorded here, including those that may later be left out of the
        // running-process collection.
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

        // 查询相关的节点，最新+当前
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryRuNodeByProcIds(ruProcIds);
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // One current node per process instance. If selected tasks of one instance sit on
        // different nodes, toMap throws IllegalStateException.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(
                nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> lastNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);

            // An instance with no matching current node adds nothing to the list of later nodes.
            if (HRObjectUtils.isEmpty(currentNode)) {
                continue;
            }

            // Later nodes are those with a larger index. For example, with the current node at
            // index 2 in a process with nodes 1 to 4, nodes 3 and 4 are collected.
            List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());

            lastNodes.addAll(nextNodes);

        }
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        for (DynamicObject followNode : lastNodes) {
            // Nodes that are already returned are neither changed nor added again, so the node
            // collection holds only real changes.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))) {
                WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().add(followNode);
            }
        }

        // 更新所有指定任务及关联人员的任务状态
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        // The selected tasks go back to waiting, so they can be worked again on the reopened node.
        flowParamBo.getRuTaskColl().addAll(ruTasks);
        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);

        // 所有角色
        List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryRuRoleByNodeIds(ruNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role1 -> role1.getLong("flowrunode.id")));
        // Only roles that the selected tasks belong to count as current, grouped by node; other
        // roles on the same node are left untouched by this step.
        Map<Long, List<DynamicObject>> keyNodeValCurrentRoles = Arrays.stream(ruRoles).filter(role1 -> currentRoleIds.contains(role1.getLong("id"))).collect(Collectors.groupingBy(role1 -> role1.getLong("flowrunode.id")));
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role1 -> role1.getLong("id")).collect(Collectors.toList());

        // 查询所有角色下的的任务
        DynamicObject[] allRuTasks = flowRuTaskEntityService.queryTasksByRoleIds(ruRoleIds);

        // 以指定任务为主任务的共同任务
        List<DynamicObject> coTasks = Arrays.stream(allRuTasks).filter(cotask -> taskIds.contains(cotask.getLong("hosttask.id"))).collect(Collectors.toList());
        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(coTasks);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(allRuTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        for (DynamicObject ruProc : ruProcs) {
            long ruProcId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);

            // 生成操作记录
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            // Looks up the reason by process id; when none is found, it falls back to the entry
            // under the null key, which comes from requests without a process id.
            String reason = flowParamBo.getTaskAndReason().get(ruProcId);
            if (HRStringUtils.isEmpty(reason)) {
                reason = flowParamBo.getTaskAndReason().get(null);
            }
            opRecord.set("description", reason);

            flowParamBo.getOpRecordColl().add(opRecord);

            // 更新实例流转指针
            ruProc.set("currentnode", currentNode);
            // 更新回退节点的角色状态为进行中
            // 更新后续审批角色、任务状态为等待
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> currentRoles = keyNodeValCurrentRoles.get(curNodeId);
            // Role, instance pointer and instance status are updated, and the instance is added to
            // the process collection, only when at least one role of a selected task lies on the
            // current node.
            if (!CollectionUtils.isEmpty(currentRoles)) {
                WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(currentRoles);
                WorkflowUtils.setCurrentRunRole(ruProc, currentRoles);

                for (DynamicObject currentRole : currentRoles) {
                    // For each current role, the roles on the same node with a larger turnoversort
                    // are the ones that come after it. For example, a current role with sort 1
                    // passes the roles with sort 2 and 3 to dealRoleAndTaskStatus.
                    List<DynamicObject> sortRoles = roles.stream().filter(role1 -> role1.getInt("turnoversort") > currentRole.getInt("turnoversort")).collect(Collectors.toList());
                    dealRoleAndTaskStatus(flowParamBo, currentRole, keyRoleValTasks, sortRoles);
                }
                WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                flowParamBo.getRuProcColl().add(ruProc);
            }

        }
        // 移除的节点
        if (CollectionUtils.isNotEmpty(lastNodes)) {
            // Every role on a later node, and every task under those roles, is marked returned.
            // Nodes with no roles and roles with no tasks are skipped.
            for (DynamicObject lastNode : lastNodes) {
                long lastNodeId = lastNode.getLong("id");
                List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                if (CollectionUtils.isEmpty(lastRoles)) {
                    continue;
                }
                WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(lastRoles);
                for (DynamicObject role : lastRoles) {
                    long roleId = role.getLong("id");
                    List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                    if (CollectionUtils.isEmpty(tasks)) {
                        continue;
                    }
                    WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(tasks);
                }

            }

        }

    }

    /*
     * Rolls running evaluation workflows back to chosen tasks by loading each task's process, nodes,
     * roles and sibling tasks, then rewriting their statuses in memory. The chosen tasks and their
     * co-tasks go back to WAITING. Their node and the roles they hold run again, and later roles and
     * later nodes are marked RETURNED. For each process it also writes a rollback operation record.
     * Every changed entity is added to a collection on the shared BatchFlowParamBo. A smaller helper
     * applies the same running/returned split to one role list, and resetProcs wraps a plain id list
     * for a map-based overload.
     *
     * Uses no fields, so each call builds its own entity services and keeps its working state in
     * local maps plus the BatchFlowParamBo it is given.
     */

    /**
     * taskMap keys are the tasks to roll back to, and each value lists the indicator ids that
     * decide which later cross-node roles are returned. The whole tree is loaded up front and
     * indexed by parent id, and the per-process loop only reads those maps. Each process must hold
     * at most one target node.
     */
    private void evaluatorRollbackToSpecifiedTask(Map<Long, List<Long>> taskMap, BatchFlowParamBo flowParamBo) {
        //查询所有taskId
        Set<Long> taskIdset = taskMap.keySet();

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Entities that this method changes are these loaded instances, so the status updates
        // below act on the same objects that later go into flowParamBo.
        List<DynamicObject> targetTasks = Arrays.stream(flowRuTaskEntityService.loadTasksByIds(new ArrayList<>(taskIdset))).collect(Collectors.toList());
        // Target tasks grouped by node, used later to collect the indicator ids chosen for the
        // current node of a cross-node process.
        Map<Long, List<DynamicObject>> keyNodeValTasks = targetTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        // The mapping is handed to flowParamBo before any status changes, so later steps see which
        // indicators each target task chose.
        flowParamBo.setTaskAndIndicatorMap(taskMap);

        // Process, node and role ids are de-duplicated, so several target tasks in one process or
        // one role are loaded only once.
        List<Long> ruProcIds = targetTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = targetTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        List<Long> currentRoleIds = targetTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

        //查询并处理node
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByProcIds(ruProcIds);
        // All nodes of each process, used both to find the nodes after the current one and again
        // inside the per-process loop.
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException on a duplicate key, so target tasks spread
        // over two nodes of one process stop the rollback here.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> followNodes = new ArrayList<>(10);
        // Follow nodes are those whose index is greater than the current node's; with current
        // index 2 and nodes at indexes 1, 2, 3 and 4, the nodes at 3 and 4 qualify.
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            if (!HRObjectUtils.isEmpty(currentNode)) {
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
                followNodes.addAll(nextNodes);
            }
        }
        // Roles are loaded only for the current and following nodes, since earlier nodes are left
        // untouched by a rollback.
        newNodes.addAll(currentNodes);
        newNodes.addAll(followNodes);

        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] allRuRoles = flowRuRoleEntityService.loadRuRoleByNodeIds(allRuNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        //查询并获取所有task、CoTask
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        // Tasks of every loaded role, including co-tasks, grouped by role so each returned role
        // can reset its own tasks.
        DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));


        //更新currentNodes and followNodes
        for (DynamicObject currentNode : currentNodes) {
            // A current node already RETURNED keeps that status; this later stops the process from
            // pointing its currentnode at it.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), currentNode.getString("nodestatus"))){
                WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            }
        }
        // All current nodes are collected, whether or not their status changed.
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        for (DynamicObject followNode : followNodes) {
            // Only follow nodes whose status actually changes are added to the node collection.
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))){
                WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().add(followNode);
            }
        }

        //更新任务、CoTask状态
        WorkflowUtils.updateTaskStatus(targetTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        // Co-tasks are found through hosttask.id matching a target task id, and they are reopened
        // together with their host.
        flowParamBo.getRuTaskColl().addAll(targetTasks);
        List<DynamicObject> coTasks = Arrays.stream(ruTasks).filter(cotask -> taskIdset.contains(cotask.getLong("hosttask.id"))).collect(Collectors.toList());
        WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(coTasks);


        // Per-process pass: write the op record, reset roles and tasks at and after the current
        // node, then set the process back to running.
        for (DynamicObject ruProc : ruProcs) {

            // 设置审核意见
            long procId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProc.getLong("id"));

            // The reason map is looked up by process id despite its name. An empty or missing
            // entry falls back to the value stored under the null key, which acts as a shared
            // default reason.
            String reason = HRStringUtils.isEmpty(flowParamBo.getTaskAndReason().get(procId)) ?
                    flowParamBo.getTaskAndReason().get(null) :
                    flowParamBo.getTaskAndReason().get(procId);
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            // The op record is added before the role check below, so a process whose current node
            // has no roles still gets a rollback record.
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", reason);
            flowParamBo.getOpRecordColl().add(opRecord);

            // Cross-node handling limits returns by role set and by indicator; the other branch
            // returns every later role on the node and every role on later nodes.
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            //更新当前role状态为running，followRole状态更新为returned
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> currentNodeRoles = keyNodeValRoles.get(curNodeId);
            // Skipping here also skips setting currentnode and procstatus, so this process is not
            // added to the process collection.
            if (CollectionUtils.isEmpty(currentNodeRoles)) {
                continue;
            }
            if (isCrossNode) {
                // Only roles that held a target task are used, sorted by turnoversort descending
                // and grouped by setno. Each group keeps that order.
                Map<String, List<DynamicObject>> ketSetNoValRoles =  currentNodeRoles.stream().filter(role -> currentRoleIds.contains(role.getLong("id")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                for (Map.Entry<String, List<DynamicObject>> entry : ketSetNoValRoles.entrySet()) {
                    String setNo = entry.getKey();
                    List<DynamicObject> currentRoleList = entry.getValue();
                    WorkflowUtils.updateRoleStatus(currentRoleList, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoleList);

                    // For each current role, later roles in the same set are returned. With
                    // current roles at sorts 3 and 1, the pass for sort 1 also returns the role at
                    // 3, so only the lowest sort in a set ends RUNNING.
                    for (DynamicObject currentRole : currentRoleList) {
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream()
                                .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                .filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            for (DynamicObject lastRole : currentLastRoles) {
                                long lastRoleId = lastRole.getLong("id");
                                WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().add(lastRole);


                                // A returned role's tasks are returned too; a role with no tasks
                                // just changes status.
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }


                }

                //查询index大于当前node的所有node，并将其role、task重置为returned
                List<DynamicObject> nodes = keyProcValNodes.get(procId);
                // Later nodes are split by their own iscrossnode flag, because cross nodes are
                // only returned where indicators overlap.
                if (CollectionUtils.isNotEmpty(nodes)) {
                    Map<Boolean, List<DynamicObject>> keyCrossValNodes = nodes.stream()
                            .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                            .collect(Collectors.groupingBy(node -> node.getBoolean("iscrossnode")));

                    //通过任务id拿出指标id
                    List<DynamicObject> needGetIndicatorTasks = keyNodeValTasks.get(curNodeId);
                    // Union of the indicators chosen by all target tasks on this node.
                    Set<Long> taskIndicatorIds = new HashSet<>(16);
                    for (DynamicObject needGetIndicatorTask : needGetIndicatorTasks) {
                        // Each target task id must map to a non-null list, because addAll throws
                        // on null; an empty list is allowed.
                        List<Long> indicatorIds = taskMap.get(needGetIndicatorTask.getLong("id"));
                        taskIndicatorIds.addAll(indicatorIds);
                    }
                    // An empty union means no indicator was chosen, so the ids come from
                    // getRollbackTaskIndicatorIds for the current node instead.
                    if (CollectionUtils.isEmpty(taskIndicatorIds)) {
                        // 未指定指标时按当前节点获取退回指标
                        taskIndicatorIds = this.getRollbackTaskIndicatorIds(needGetIndicatorTasks, curNodeId);
                    }
                    // Each entry holds later nodes sharing one iscrossnode value; in both cases,
                    // roles without tasks are left unchanged here.
                    for (Map.Entry<Boolean, List<DynamicObject>> entry : keyCrossValNodes.entrySet()) {
                        Boolean isfollowCrossNode = entry.getKey();
                        List<DynamicObject> lastNodes = entry.getValue();
                        if (CollectionUtils.isEmpty(lastNodes)) {
                            continue;
                        }
                        for (DynamicObject lastNode : lastNodes) {
                            long lastNodeId = lastNode.getLong("id");
                            List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                            if (CollectionUtils.isNotEmpty(lastRoles)) {
                                for (DynamicObject lastRole : lastRoles) {
                                    boolean needUpdateStatus = false;
                                    long lastRoleId = lastRole.getLong("id");
                                    List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                    if (CollectionUtils.isNotEmpty(lastTasks)) {
                                        // For a later cross node, a role is returned only if any
                                        // of its tasks has an entryentity row whose indicatorid is
                                        // in the chosen set.
                                        if (Boolean.TRUE.equals(isfollowCrossNode)) {
                                            for (DynamicObject task : lastTasks) {
                                                DynamicObjectCollection indicatorColl =
                                                        task.getDynamicObjectCollection("entryentity");
                                                // 指标id
                                                Set<Long> indicIds = indicatorColl.stream().map(
                                                        dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                                // The break only leaves this task's indicator loop,
                                                // but once the flag is true it stays true for the
                                                // role.
                                                for (Long indicId : indicIds) {
                                                    if (taskIndicatorIds.contains(indicId)) {
                                                        needUpdateStatus = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // All tasks of a matching role are returned, not just
                                            // the task that matched. With chosen {101}, tasks
                                            // holding {100} and {101, 102} both become RETURNED.
                                            if (needUpdateStatus) {
                                                WorkflowUtils.updateStatus(lastRole, "rolestatus",
                                                        FlowRuRoleStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuRoleColl().add(lastRole);
                                                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuTaskColl().addAll(lastTasks);
                                            }
                                        } else {
                                            // A later non-cross node is always returned, with no
                                            // indicator check.
                                            WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                            flowParamBo.getRuRoleColl().add(lastRole);
                                            WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                            flowParamBo.getRuTaskColl().addAll(lastTasks);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-cross current node: roles holding a target task run again, and roles of this
                // node with a higher turnoversort are returned regardless of setno.
                List<DynamicObject> currentRoles = currentNodeRoles.stream().filter(
                        role -> currentRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(currentRoles)) {
                    WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoles);

                    for (DynamicObject currentRole : currentRoles) {
                        // The filter does not leave out the other current roles, so a current role
                        // with a higher sort than another current role ends RETURNED.
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream().filter(
                                role -> (role.getInt("turnoversort") > currentRole.getInt("turnoversort"))).collect(
                                Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            WorkflowUtils.updateRoleStatus(currentLastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(currentLastRoles);

                            for (DynamicObject lastRole : currentLastRoles) {
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }


                        }
                    }
                }
                // Every role on every later node is returned, including roles with no tasks,
                // unlike the cross-node branch.
                List<DynamicObject> lastNodes = keyProcValNodes.get(procId).stream()
                        .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(lastNodes)) {
                    for (DynamicObject lastNode : lastNodes) {
                        List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNode.getLong("id"));
                        if (CollectionUtils.isNotEmpty(lastRoles)) {
                            WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(lastRoles);
                            for (DynamicObject lastRole : lastRoles) {
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }
                }
            }

            // Reads the status after the earlier update, so it is RUNNING unless the node was
            // already RETURNED.
            String nodeStatus = currentNode.getString("nodestatus");
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                ruProc.set("currentnode", currentNode);
                if (CollectionUtils.isNotEmpty(currentNodeRoles)) {
                    // Run roles are chosen after all role updates above, so returned roles are
                    // excluded and only PENDING or RUNNING roles of the current node are set on
                    // the process.
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream().filter(
                                    role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus")) ||
                                            HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus")))
                            .collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                }

            }
            // The process is set to RUNNING and collected even when its current node stayed
            // RETURNED and currentnode was left unchanged.
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
        }
    }

    /**
     * 处理角色及人员状态
     */
    private void dealRoleAndTaskStatus(BatchFlowParamBo flowParamBo, DynamicObject ruRole,
                                       Map<Long, List<DynamicObject>> keyRoleValTasks, List<DynamicObject> roles) {
        // Every role in the list except the one whose id equals ruRole's id is returned; the
        // matching role becomes RUNNING and its tasks keep their status.
        for (DynamicObject role : roles) {
            long roleId = role.getLong("id");
            if (roleId == ruRole.getLong("id")) {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().add(role);
            } else {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().add(role);

                // Only returned roles have their tasks looked up in keyRoleValTasks; a role
                // missing from the map just changes its own status.
                List<DynamicObject> lastTasks = keyRoleValTasks.get(roleId);
                if (CollectionUtils.isNotEmpty(lastTasks)) {
                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                }
            }
        }
    }

    /**
     * 按评估对象id重置流程
     */
    public FlowValidateResultBo resetProcs(List<Long> actEvalObjIds, String workflowType) {
        Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
        // All ids are put under key true and passed to the map-based resetProcs overload.
        actEvalObjIdMap.put(true, actEvalObjIds);
        return resetProcs(actEvalObjIdMap, workflowType);
    }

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

    /*
     * Rolls a batch of running workflow processes back by one step. The current node of each process
     * is marked returned, along with its roles and tasks, and the node at the previous index is
     * reopened as running with its tasks set to waiting. calibRollbackToLastNodeOrRole loads
     * processes, nodes, roles and tasks, groups them into maps held on the shared BatchFlowParamBo,
     * and then calls dealNodeRoleRollbackStatus4Calib for each process, which calls
     * dealPreNodeRollBackStatus4Calib. Changed entities only build up in the parameter object's
     * collections, so updateRollbackTasksStatus4Calib must run afterwards to save them.
     */

    /**
     * Builds lookup maps from the rollback requests and fills the parameter object's collections
     * with the changed process, node, role, task and operation-record objects; nothing is saved
     * here.
     */
    private void calibRollbackToLastNodeOrRole(List<RollbackParamBo> calibRollbackTasks, BatchFlowParamBo flowParamBo) {
        // Null and zero ids are dropped and duplicates removed, so each process is loaded and
        // handled once even if several requests name it.
        List<Long> ruProcIds = calibRollbackTasks.stream().filter(bo -> null != bo.getRuProcId() && 0L != bo.getRuProcId()).map(RollbackParamBo::getRuProcId).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = calibRollbackTasks.stream().filter(bo -> null != bo.getRuNodeId() && 0L != bo.getRuNodeId()).map(RollbackParamBo::getRuNodeId).distinct().collect(Collectors.toList());

        DynamicObject[] ruProcs = new FlowRuProcEntityService().loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        List<DynamicObject> ruNodes = Arrays.stream(new FlowRuNodeEntityService().loadRuNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        // Groups every node of each process by its process id; the status pass later looks up
        // previous nodes in this map.
        Map<Long, List<DynamicObject>> keyProcValNodes = ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // Expects at most one current node per process, because toMap without a merge function
        // throws IllegalStateException on a duplicate key.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> preNodes = new ArrayList<>(10);

        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // Processes with no matching current node add no previous nodes here.
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // The previous node is any node whose index is exactly one lower, e.g. a current
                // index of 3 selects every node with index 2, which may be several or none.
                List<DynamicObject> preNodeList = nodes.stream().filter(node -> node.getInt("index") == (currentNode.getInt("index") - 1)).collect(Collectors.toList());
                preNodes.addAll(preNodeList);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);
        // Roles, and therefore tasks, are loaded only for current and previous nodes, so the role
        // and task maps cover just those nodes.
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] allRuRoles = new FlowRuRoleEntityService().loadRuRoleByNodeIds(allRuNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> ruTasks = Arrays.stream(new FlowRuTaskEntityService().loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        Map<Long, List<DynamicObject>> keyRoleValTasks = ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // If no task was found for any of these roles, no status changes and no operation record
        // are produced; only the process list set above is kept.
        if (CollectionUtils.isNotEmpty(ruTasks)) {
            flowParamBo.setKeyProcValNode(keyProcValNodes);
            flowParamBo.setKeyNodeValRole(keyNodeValRoles);
            flowParamBo.setKeyRoleValTask(keyRoleValTasks);
            flowParamBo.setKeyNodeValTask(keyNodeValTasks);
            for (DynamicObject ruProc : ruProcs) {
                long ruProcId = ruProc.getLong("id");
                DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
                DynamicObject opRecord = new FlowRuOpEntityService().generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                // The rollback reason is taken from the task-and-reason map by process id, so a
                // process without an entry gets a null description.
                opRecord.set("description",flowParamBo.getTaskAndReason().get(ruProcId));
                flowParamBo.getOpRecordColl().add(opRecord);
                // 当前节点置为退回，前一节点重新置为运行中
                dealNodeRoleRollbackStatus4Calib(flowParamBo, currentNode, ruProc);
                flowParamBo.getRuProcColl().add(ruProc);
            }
        }
    }


    /**
     * Marks the current node returned, then its roles and their tasks. It queues all of them for
     * saving and then reopens the node one index earlier, if one exists.
     */
    private void dealNodeRoleRollbackStatus4Calib(BatchFlowParamBo flowParamBo, DynamicObject currentNode, DynamicObject ruProc) {
        long currentNodeId = currentNode.getLong("id");
        int currentNodeIndex = currentNode.getInt("index");
        WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
        List<DynamicObject> curNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        WorkflowUtils.updateRoleStatus(curNodeRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
        flowParamBo.getRuRoleColl().addAll(curNodeRoles);

        // Roles with no tasks in the map are still marked returned but add no tasks.
        for (DynamicObject preRole : curNodeRoles) {
            List<DynamicObject> curRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
            if (CollectionUtils.isNotEmpty(curRoleTasks)) {
                WorkflowUtils.updateTaskStatus(curRoleTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(curRoleTasks);
            }
        }
        flowParamBo.getRuNodeColl().add(currentNode);

        // Filters the full node list of the process again, not the preNodes list. A current node
        // with no lower index, e.g. the first node, leaves the process's current node unchanged.
        List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream().filter(node -> node.getInt("index") == (currentNodeIndex - 1)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(currentPreNodes)) {
            dealPreNodeRollBackStatus4Calib(flowParamBo, ruProc,currentPreNodes);
        }
    }

    /**
     * Reopens each previous node that has loaded roles: the node and its roles become running,
     * their tasks become waiting, and the process points to that node and its roles.
     */
    private void dealPreNodeRollBackStatus4Calib(BatchFlowParamBo flowParamBo, DynamicObject ruProc,List<DynamicObject> currentPreNodes) {
        for (DynamicObject preNode : currentPreNodes) {
            long preNodeId = preNode.getLong("id");
            List<DynamicObject> preNodeRoles = (List<DynamicObject>) flowParamBo.getKeyNodeValRole().get(preNodeId);
            // A previous node with no roles in the map is left as it is and not queued for saving.
            if (CollectionUtils.isNotEmpty(preNodeRoles)) {
                WorkflowUtils.updateStatus(preNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(preNode);

                WorkflowUtils.updateRoleStatus(preNodeRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(preNodeRoles);

                // Tasks are reset to waiting rather than running, so handlers must act on them
                // again.
                for (DynamicObject preRole : preNodeRoles) {
                    List<DynamicObject> preRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
                    if (CollectionUtils.isNotEmpty(preRoleTasks)) {
                        WorkflowUtils.updateTaskStatus(preRoleTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(preRoleTasks);
                    }
                }
                // When several nodes share the previous index, each overwrites the process's
                // current node, so the last one in the list ends up current.
                ruProc.set("currentnode", preNode);
                WorkflowUtils.setCurrentRunRole(ruProc, preNodeRoles);
            }
        }
    }


    /**
     * Saves the collected processes, nodes, roles, tasks and operation records in that order, and
     * skips empty collections. Returns null on success, or a localized error message when any save
     * throws.
     */
    private String updateRollbackTasksStatus4Calib(BatchFlowParamBo flowParamBo) {
        try {
            if (!flowParamBo.getRuProcColl().isEmpty()) {
                new FlowRuProcEntityService().save(flowParamBo.getRuProcColl());
            }
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                new FlowRuNodeEntityService().save(flowParamBo.getRuNodeColl());
            }
            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                new FlowRuRoleEntityService().save(flowParamBo.getRuRoleColl());
            }
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                new FlowRuTaskEntityService().save(flowParamBo.getRuTaskColl());
            }
            if (!flowParamBo.getOpRecordColl().isEmpty()) {
                new FlowRuOpEntityService().save(flowParamBo.getOpRecordColl());
            }
            return null;
        } catch (Exception exc) {
            // The full exception goes only to the log; callers receive just the generic retry
            // message.
            LOG.error("rollbackTasks-updateRollbackTasksStatus4Calib fail:", exc);
            return ResManager.loadKDString("退回数据更新失败，请稍后重试。", "FlowRuSecondDomainService_21", "opmc-pbs-business");
        }
    }
}
