/*
 * Runs the runtime side of a performance workflow. It reads and updates running process, node,
 * role and task records through entity services and checks handler assignment before a process
 * starts. It activates nodes by reviving or generating role tasks, sends task and pending
 * notifications, and works out which earlier task a scorer should reference. Activation runs
 * activeRuNode → activeRuRole → task generation and handler lookup in FlowHandlerDomainService,
 * then saves tasks, roles and the node. The instance query helpers build a process → node → role →
 * task tree by calling each other. The class keeps no instance state: each method creates its own
 * entity services, so calls can come in any order.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.PreTaskParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowInfoBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.business.model.MsgParamsBo;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @Description 流程运行时服务基类
 */
public class FlowRunSupDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRunSupDomainService.class);

    @Deprecated
    public static FlowRunSupDomainService getInstance() {
        // Resolves the instance through ServiceFactory. Methods that need this class, such as
        // changeHandler, create it with new, so nothing depends on getting this particular
        // instance.
        return ServiceFactory.getService(FlowRunSupDomainService.class);
    }
    /**
     * 获取当前角色的所有处理人
     * @param ruProcId
     * @param ruNode
     * @param ruRole
     * @param ruProc
     * @return
     */
    public List<Long> getHandlerList(Long ruProcId, DynamicObject ruNode, DynamicObject ruRole, DynamicObject ruProc) {
        List<Long> handlerList = new ArrayList(10);
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE=new FlowHandlerDomainService();
        // Looks up role handlers for just this one process, keyed by ruProcId, using the role's
        // definition id. The map has at most the ruProcId entry, and a missing entry counts as
        // empty.
        Map<Long, List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"), ruProc);
        List<Long> handlerIds = procHandlerMap.get(ruProcId);
        if (CollectionUtils.isEmpty(handlerIds)) {
            // The node-level fallback needs a node with a handler type; with a null node or no
            // handlertype the method returns an empty list.
            if (null != ruNode && null != ruNode.getDynamicObject("handlertype")) {
                // Replacement handlers come from the node's handler type and are used only when
                // the role itself resolves no handler. In that case rolestatus is left unchanged.
                List<Long> nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                if (!CollectionUtils.isEmpty(nodeHandlerList)) {
                    handlerList.addAll(nodeHandlerList);
                }
            }
        } else {
            // This marks the role RUNNING only on the in-memory object and never saves it. The
            // caller must persist ruRole if the status change should be kept.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            if (!CollectionUtils.isEmpty(handlerIds)) {
                handlerList.addAll(handlerIds);
            }
        }
        return handlerList;
    }

    /**
     * 启动前校验处理人
     * @param ruProcIds
     * @return
     */
    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> ruProcIds) {

        // Builds one result for all given processes. The code is "1" unless any node fails
        // validation. Role-level messages are grouped per evaluation object in msgMap, and
        // cross-node messages go in corssNodemsgMap.
        FlowCommonResultBo resultBo = new FlowCommonResultBo();
        // Keyed by the process's actevalobj id. Each list element is a one-entry map from runtime
        // role id to the no-handler message for that role.
        Map<Long, List<Map<Long, String>>> resultMap = new HashMap(16);
        // Keyed by evaluation object id. Each list element is a one-entry map from runtime node id
        // to the cross-node error text, filled by setCrossNodeErrorInfo.
        Map<Long, List<Map<Long, String>>> corssNodeMsgMap = new HashMap(16);
        String message = ResManager.loadKDString("可以启动",
                "FlowRunSupDomainService_0", "opmc-pbs-business");

        DynamicObject[] flowruProcDyns = new FlowRuProcEntityService().queryProcByPkIds(ruProcIds);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // All nodes for every requested process are loaded in one query and grouped below by their
        // process id, so the loops can avoid a query per process.
        DynamicObject[] allRuNodeDyns = flowRuNodeEntityService.queryAllNodeByProcIds(ruProcIds.toArray(new Long[ruProcIds.size()]));
        Map<Long, List<DynamicObject>> ruNodeMap = new HashMap(16);
        ruNodeMap = Arrays.stream(allRuNodeDyns).collect(
                Collectors.groupingBy(k -> k.getLong("flowruproc.id"),
                        Collectors.mapping(v -> v, Collectors.toList())));
        // Only processes whose settingmode is "20", or that contain at least one cross node, are
        // checked. All other processes pass without any role or task lookups.
        List<DynamicObject> needVerifyProcList = new ArrayList<>(ruProcIds.size());
        for (DynamicObject ruProc : flowruProcDyns) {
            String settingmode = ruProc.getString("settingmode");
            List<DynamicObject> ruNodeDyns = ruNodeMap.get(ruProc.getLong("id"));
            boolean hasCrossNode = Boolean.FALSE;
            // The scan does not stop early. hasCrossNode ends up true if any node of the process
            // has iscrossnode set.
            for (DynamicObject ruNode : ruNodeDyns) {
                if (ruNode.getBoolean("iscrossnode")) {
                    hasCrossNode = Boolean.TRUE;
                }
            }
            if (HRStringUtils.equals(settingmode, "20") || hasCrossNode) {
                needVerifyProcList.add(ruProc);
            }
        }

        // Starts at 1 and can only become -1. Both validators return either the code passed in or
        // -1, so one failure anywhere keeps the overall result at -1.
        int code = 1;
        if (!CollectionUtils.isEmpty(needVerifyProcList)) {
            DynamicObjectCollection flowRuRoleColl = new DynamicObjectCollection();

            // Roles and tasks are loaded for the nodes of all requested processes, not only the
            // ones that need checking. This is done with one role query and one task query.
            List<Long> ruNodeIdList = Arrays.stream(allRuNodeDyns).map(k -> k.getLong("id")).collect(Collectors.toList());
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] allRunRoles = flowRuRoleEntityService.queryRolesByNodeIds(ruNodeIdList.toArray(new Long[ruNodeIdList.size()]));
            Map<Long, List<DynamicObject>> ruRoleMap = new HashMap(16);
            ruRoleMap = Arrays.stream(allRunRoles).collect(
                    Collectors.groupingBy(k -> k.getLong("flowrunode.id"),
                            Collectors.mapping(v -> v, Collectors.toList())));

            List<Long> ruRoleIdList = Arrays.stream(allRunRoles).map(k -> k.getLong("id")).collect(Collectors.toList());
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            // Tasks are grouped by their runtime role id. validateNoCrossedNode uses this to
            // check, role by role, whether any live task lacks a handler.
            DynamicObject[] allTaskDyns = flowRuTaskEntityService.queryTasksByRunRoleIds(ruRoleIdList);
            Map<Long, List<DynamicObject>> taskMap = new HashMap(16);
            taskMap = Arrays.stream(allTaskDyns).collect(
                    Collectors.groupingBy(k -> k.getLong("flowrurole.id"),
                            Collectors.mapping(v -> v, Collectors.toList())));

            for (DynamicObject ruProc : needVerifyProcList) {
                String settingmode = ruProc.getString("settingmode");
                List<Map<Long, String>> roleMsgList = new ArrayList<>(16);
                List<DynamicObject> ruNodeDyns = ruNodeMap.get(ruProc.getLong("id"));
                for (DynamicObject ruNode : ruNodeDyns) {
                    boolean iscrossnode = ruNode.getBoolean("iscrossnode");
                    // Cross nodes are checked for indicator coverage whatever the settingmode is.
                    // A failure adds to corssNodeMsgMap, not to roleMsgList.
                    if (iscrossnode) {
                        code = validateCrossedNode(code, corssNodeMsgMap, ruNode, ruProc.getLong("actevalobj"));
                    }
                    // Non-cross nodes are checked for missing handlers only under settingmode
                    // "20". Under other modes only the cross nodes selected above are checked.
                    if (!iscrossnode && HRStringUtils.equals(settingmode, "20")) {
                        code = validateNoCrossedNode(code, flowRuRoleColl, roleMsgList, ruNode, ruRoleMap.get(ruNode.getLong("id")), taskMap);
                    }

                }
                // An entry is written for every checked process, even when its message list is
                // empty. Two processes with the same actevalobj overwrite each other, and the last
                // one wins.
                resultMap.put(ruProc.getLong("actevalobj"), roleMsgList);
            }
            // Roles flagged with ishandlerempty during checking are saved together in one batch.
            // No save happens when every role had a handler.
            if (CollectionUtils.isNotEmpty(flowRuRoleColl)) {
                new FlowRuRoleEntityService().save(flowRuRoleColl);
            }
        }
        resultBo.setCode(String.valueOf(code));
        resultBo.setMsgMap(resultMap);
        resultBo.setCorssNodemsgMap(corssNodeMsgMap);
        // Any -1 from either validator switches the message to the localized "cannot start" text.
        // Otherwise the "can start" text loaded above stays.
        if (-1 == code) {
            message = ResManager.loadKDString("不能启动",
                    "FlowRunSupDomainService_1", "opmc-pbs-business");
        }
        resultBo.setMessage(message);
        return resultBo;
    }

    /**
     * 校验交叉节点的指标及其处理人配置
     *
     * @param code
     * @param corssNodeMsgMap
     * @param ruNode
     * @param evalObjId
     * @return
     */
    private int validateCrossedNode(int code, Map<Long, List<Map<Long, String>>> corssNodeMsgMap, DynamicObject ruNode, Long evalObjId) {

        //校验交叉节点，有无可配置的指标
        Map<Long, Map<Long, Long>> evalAndIndicatorMap = (Map<Long, Map<Long, Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod(
                "opmc", "epa", "IEPAActevalobjService", "queryIndicatorByObjIds", Collections.singletonList(evalObjId));
        // The result of the local service call is keyed by evaluation object and then by indicator
        // id. Only the keys of the inner map are used here, as the indicator set of this object.
        Map<Long, Long> IndicatorMap = evalAndIndicatorMap.get(evalObjId);
        // An evaluation object with no indicators fails at once. The rest of the check needs at
        // least one indicator to compare against the node's role settings.
        if (HRObjectUtils.isEmpty(IndicatorMap)) {
            String validateErrorStr = MessageFormat.format(ResManager.loadKDString("节点“{0}”，无可配置的指标。",
                    "FlowRunSupDomainService_2", "opmc-pbs-business"), ruNode.getString("name"));
            LOG.info("ruNode :\t" + ruNode);
            LOG.info("ruNode name :\t" + ruNode.get("name") + ",locale lang:" + Lang.get());
            setCrossNodeErrorInfo(corssNodeMsgMap, ruNode, evalObjId, validateErrorStr);
            return -1;
        }
        // Collects the indicator ids to compare against the cross-role settings of this node's
        // definition.
        List<Long> indicatorIdList = IndicatorMap.entrySet().stream().map(entryEntity -> entryEntity.getKey()).collect(Collectors.toList());
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        // Looks up the cross-role settings stored for the node definition and the given
        // indicators. Several settings can name the same indicator, so the ids are made distinct
        // next.
        DynamicObject[] indicatorCrossDyArr = indicatorRoleSetEntityService.queryCrossRoleSet(ruNode.getDynamicObject("flownodedef").getLong("id"), indicatorIdList);
        List<Long> indicatorCrossIdList = Arrays.asList(indicatorCrossDyArr)
                .stream().map(indicatorDy -> indicatorDy.getLong("indicatorid"))
                .distinct().collect(Collectors.toList());
        // isEqualCollection compares elements with their counts. Both lists are free of
        // duplicates, so this is a set comparison. For example, indicators [A, B] with settings
        // only for A give [A] against [A, B], which fails the node.
        boolean isAllConfigWithIndicator = org.apache.commons.collections.CollectionUtils.isEqualCollection(indicatorIdList, indicatorCrossIdList);
        if (!isAllConfigWithIndicator) {
            String validateErrorStr = MessageFormat.format(ResManager.loadKDString("节点“{0}”，请配置所有指标的处理人。",
                    "FlowRunSupDomainService_3", "opmc-pbs-business"), ruNode.getString("name"));
            setCrossNodeErrorInfo(corssNodeMsgMap, ruNode, evalObjId, validateErrorStr);
            return -1;
        }
        return code;
    }

    /**
     * 设置交叉节点处理人为空的错误信息
     *
     * @param corssNodeMsgMap
     * @param ruNode
     * @param evalObjId
     * @param validateErrorStr
     */
    private void setCrossNodeErrorInfo(Map<Long, List<Map<Long, String>>> corssNodeMsgMap, DynamicObject ruNode, Long evalObjId, String validateErrorStr) {
        // Appends to the list this evaluation object already has, so several failing cross nodes
        // of one object pile up. A new list is created the first time, and the put below stores
        // it.
        List<Map<Long, String>> nodeErrorDetailMap = corssNodeMsgMap.get(evalObjId);
        if (HRObjectUtils.isEmpty(nodeErrorDetailMap)) {
            nodeErrorDetailMap = new ArrayList<>(10);
        }
        Map<Long, String> crossNodeDetailMap = new HashMap<>(16);
        crossNodeDetailMap.put(ruNode.getLong("id"), validateErrorStr);
        nodeErrorDetailMap.add(crossNodeDetailMap);
        corssNodeMsgMap.put(evalObjId, nodeErrorDetailMap);
    }

    private int validateNoCrossedNode(int code, DynamicObjectCollection flowRuRoleColl, List<Map<Long, String>> roleMsgList, DynamicObject ruNode, List<DynamicObject> ruRoleDyns, Map<Long, List<DynamicObject>> taskMap) {
        // The workflow type is read through the node's process reference. It picks which of three
        // localized texts is used when a role has no handler.
        String workflowType = ruNode.getString("flowruproc.workflowtype");
        for (DynamicObject ruRole : ruRoleDyns) {
            //角色下任一未失效的任务无处理人即提示
            List<DynamicObject> taskDynList = taskMap.get(ruRole.get("id"));
            boolean isPending = Boolean.FALSE;
            // A role is flagged if any non-expired task has a null or zero handler. Example: tasks
            // [expired with no handler, waiting with handler 1001] pass, while one waiting task
            // with handler 0 flags the role.
            for (DynamicObject task : taskDynList) {
                String taskStatus = task.getString("taskstatus");
                if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                    continue;
                }
                Long handler = task.getLong("handler.id");
                if (null == handler || handler.equals(0L)) {
                    isPending = true;
                }
            }
            if (isPending) {
                Map<Long, String> roleMsg = new HashMap<>(16);
                StringBuilder msgSb = new StringBuilder();
                String noHandlerMsg = "";
                // Only the values "1", "2" and "3" pick a message text. Any other workflow type
                // still flags the role, but with an empty message string.
                if (workflowType.equals("1")) {
                	noHandlerMsg = ResManager.loadKDString("节点“%1$s”的角色“%2$s”无制定人。",
                            "FlowRunSupDomainService_6", "opmc-pbs-business",
                            ruNode.getString("name"), ruRole.getString("name"));
                } else if (workflowType.equals("2")) {
                	noHandlerMsg = ResManager.loadKDString("节点“%1$s”的角色“%2$s”无评估人。",
                            "FlowRunSupDomainService_5", "opmc-pbs-business",
                            ruNode.getString("name"), ruRole.getString("name"));
                } else if (workflowType.equals("3")) {
                	noHandlerMsg =  ResManager.loadKDString("节点“%1$s”的角色“%2$s”无面谈人。",
                            "FlowRunSupDomainService_9", "opmc-pbs-business",
                            ruNode.getString("name"), ruRole.getString("name"));
                }
                msgSb.append(noHandlerMsg);
                roleMsg.put(ruRole.getLong("id"), msgSb.toString());
                // Setting -1 here makes the whole pre-start check fail, and the value is returned
                // to the caller's running code.
                code = -1;
                roleMsgList.add(roleMsg);
                // Only the in-memory role is changed here. verifyHandlerBeforeStartProcess saves
                // the collected roles once every process has been checked.
                ruRole.set("ishandlerempty", true);
                flowRuRoleColl.add(ruRole);
            }
        }
        return code;
    }

    public DynamicObject[] queryAllNodeByProcId(Long procId) {
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        return flowRuNodeEntityService.queryAllNodeByProcId(procId);
    }

    public DynamicObject[] queryAllRoleByProcId(Long procId) {
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        return flowRuRoleEntityService.queryAllRoleByProcId(procId);
    }

    public DynamicObject[] queryAllTaskByProcId(Long procId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryAllTaskByProcId(procId);
    }

    /**
     * 节点消息通知处理
     */
    protected Map<Long, Function<MsgParamsBo, Boolean>> initNodeTypeMsgMap() {
        // Maps a node type id to the notifier for tasks of that node type. Node types not listed
        // here have no notifier in this map, and every function returns TRUE once it has sent its
        // message.
        Map<Long, Function<MsgParamsBo, Boolean>> nodeTypeMsgMap = new HashMap<>(16);
        nodeTypeMsgMap.put(NodeTypeConstants.INDICATOR_FORMULATE, msgParamsBo -> {
            // The three indicator node types send to the evaluation object's form
            // "epa_indicatormsg". Each uses a different message enum, so their messages use
            // different templates and tags.
            notifyHandlerForFormulate(msgParamsBo.getActEvaObj(), msgParamsBo.getTask(), FlowRuMsgEnum.FORMULATE_SIN, "epa_indicatormsg");
            return Boolean.TRUE;
        });
        nodeTypeMsgMap.put(NodeTypeConstants.INDICATOR_AUDIT, msgParamsBo -> {
            notifyHandlerForFormulate(msgParamsBo.getActEvaObj(), msgParamsBo.getTask(), FlowRuMsgEnum.FORMULATEAUDIT_SIN, "epa_indicatormsg");
            return Boolean.TRUE;
        });
        nodeTypeMsgMap.put(NodeTypeConstants.INDICATOR_CONFIRM, msgParamsBo -> {
            notifyHandlerForFormulate(msgParamsBo.getActEvaObj(), msgParamsBo.getTask(), FlowRuMsgEnum.FORMULATECONFIRM_SIN, "epa_indicatormsg");
            return Boolean.TRUE;
        });
        nodeTypeMsgMap.put(NodeTypeConstants.EVALUATE_SCORE, msgParamsBo -> {
            // The four scoring and summary node types send through notifyHandler. The REPLACE
            // template is used when the task is marked isreplace, and START otherwise.
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        nodeTypeMsgMap.put(NodeTypeConstants.BATCH_EVALUSUMSCORE, msgParamsBo -> {
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        nodeTypeMsgMap.put(NodeTypeConstants.BATCH_ADJUSTSUMSCORE, msgParamsBo -> {
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        nodeTypeMsgMap.put(NodeTypeConstants.EVALUATE_AUDIT, msgParamsBo -> {
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        return nodeTypeMsgMap;
    }

    protected void notifyHandler(DynamicObject ruProc, DynamicObject task, FlowRuMsgEnum flowRuMsgEnum) {
        // The handler is read first as a reference id. If that gives 0, the raw "handler" field is
        // read instead, so the message goes to whichever form of the handler the task holds.
        long handlerId = task.getLong("handler.id");
        if (handlerId == 0) {
            handlerId = task.getLong("handler");
        }
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        urlParams.put("formId", "epa_actevalobj_evalmsg");
        // The link opens the process's evaluation object. Both taskId and batchTaskId carry the
        // same task primary key.
        urlParams.put("pkId", ruProc.getString("actevalobj"));
        urlParams.put("taskId", task.getPkValue().toString());
        urlParams.put("batchTaskId", task.getPkValue().toString());
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        // The message goes to exactly one recipient, the task's handler, using the template id and
        // tag of the chosen message enum.
        msgSendDomainService.sendMessageWithUrl(flowRuMsgEnum.getTemplateId(), Collections.singletonList(handlerId), ruProc, urlParams, flowRuMsgEnum.getTag());
    }

    private void notifyHandlerForFormulate(DynamicObject actEvaObj, DynamicObject task, FlowRuMsgEnum flowRuMsgEnum, String formId) {
        long handlerId = task.getLong("handler.id");
        if (handlerId == 0) {
            handlerId = task.getLong("handler");
        }
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        urlParams.put("formId", formId);
        // Unlike notifyHandler, pkId here is the evaluation object's own id, the form id comes
        // from the caller, and no batchTaskId is sent.
        urlParams.put("pkId", actEvaObj.getString("id"));
        urlParams.put("taskId", task.getPkValue().toString());
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        msgSendDomainService.sendMessageWithUrl(flowRuMsgEnum.getTemplateId(), Collections.singletonList(handlerId), actEvaObj, urlParams, flowRuMsgEnum.getTag());
    }


    /**
     * 根据任务id查询角色配置
     *
     * @param taskId
     * @return
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // A null or zero task id returns null without any query. Otherwise the path is task →
        // runtime role → definition role, and the definition's confjson is parsed into a
        // NodeRoleConfigBo.
        if (null != taskId && taskId != 0) {
            DynamicObject taskDy = queryTaskByPk(taskId);
            long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
            FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
            DynamicObject flowDefRole = flowDefRoleEntityService.queryOne(flowDefRoleId);
            String confJson = flowDefRole.getString("confjson");
            return SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
        }
        return null;
    }

    /**
     * 根据角色定义id批量查询角色配置
     *
     * @param flowDefRoleIds
     * @return
     */
    public Map<Long, NodeRoleConfigBo> queryNodeRoleConfigByTask(Set<Long> flowDefRoleIds) {
        Map<Long, NodeRoleConfigBo> nodeRoleConfigBoMap = new HashMap(16);

        // One query loads id and confjson for all requested definition roles. The map is keyed by
        // definition role id.
        QFilter qFilter = new QFilter("id", "in", flowDefRoleIds);
        FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
        DynamicObject[] flowDefRoles = flowDefRoleEntityService.query("id,confjson", new QFilter[]{qFilter});


        if (flowDefRoles != null) {
            for (DynamicObject flowDefRole : flowDefRoles) {
                if (flowDefRole != null) {
                    String confJson = flowDefRole.getString("confjson");
                    // Definitions with blank confjson are skipped. Callers must treat a missing
                    // key as "no configuration", not as a default config.
                    if (StringUtils.isBlank(confJson)) {
                        continue;
                    }
                    NodeRoleConfigBo nodeRoleConfigBo = SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
                    nodeRoleConfigBoMap.put(flowDefRole.getLong("id"), nodeRoleConfigBo);
                }
            }
        }
        return nodeRoleConfigBoMap;
    }

    /**
     * 根据任务id查询角色定义
     *
     * @param taskId
     * @return
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        // Same lookup path as the config version, but it returns the definition role record
        // without parsing it. A null or zero task id gives null.
        if (null != taskId && taskId != 0) {
            DynamicObject taskDy = queryTaskByPk(taskId);
            long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
            FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
            DynamicObject flowDefRole = flowDefRoleEntityService.queryOne(flowDefRoleId);
            return flowDefRole;
        }
        return null;
    }

    /**
     * 查询任务权重
     *
     * @param taskId
     * @return
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        // Counts the valid tasks of the task's runtime role, read as a plain id from the original
        // task record.
        int count = flowRuTaskEntityService.countValidTaskByRoleId(task.getLong("flowrurole"));
        // With no valid tasks the weight is 1, so the division below never divides by zero.
        if (count == 0) {
            return BigDecimal.ONE;
        }
        // Each valid task of the role gets an equal share, rounded half-up to six decimals. For
        // example, 3 tasks give 1/3 = 0.333333, and 4 give 0.250000.
        return BigDecimal.ONE.divide(new BigDecimal(count), 6, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 查询NODE下的所有角色权重
     *
     * @param ruNodeId
     * @return
     */
    public Map<Long, BigDecimal> queryRoleWeightByNodeId(Long ruNodeId) {
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryRoleWeightByNodeId(ruNodeId);
        // Maps each runtime role id of the node to its stored roleweight. A role with no weight
        // maps to whatever getBigDecimal returns for that field.
        Map<Long, BigDecimal> roleWeightMap = Maps.newHashMapWithExpectedSize(ruRoles.length);
        for (DynamicObject ruRole : ruRoles) {
            roleWeightMap.put(ruRole.getLong("id"), ruRole.getBigDecimal("roleweight"));
        }
        return roleWeightMap;
    }

    /**
     * 查询TASK对应的NODE
     *
     * @param taskId
     * @return
     */
    public Long queryNodeId(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        // Reads the node id from the original task record's flowrunode field.
        return task.getLong("flowrunode");
    }

    /**
     * 查询流程实例下所有节点权重
     *
     * @param ruProcId
     * @return
     */
    public Map<Long, BigDecimal> queryNodeWeightByProcId(Long ruProcId) {
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryNodeWeightByProcId(ruProcId);
        // Maps each runtime node id of the process to its stored nodeweight, using one query for
        // the whole process.
        Map<Long, BigDecimal> nodeWeightMap = Maps.newHashMapWithExpectedSize(ruNodes.length);
        for (DynamicObject ruNode : ruNodes) {
            nodeWeightMap.put(ruNode.getLong("id"), ruNode.getBigDecimal("nodeweight"));
        }
        return nodeWeightMap;
    }

    /**
     * 根据节点id 查询所有的任务
     *
     * @param nodeIds
     * @return
     */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskByNodeIds = flowRuTaskEntityService.queryTaskByNodeIds(nodeIds);
        // Groups tasks by runtime node id. Nodes without tasks have no key in the result rather
        // than an empty list.
        return Arrays.stream(taskByNodeIds).collect(Collectors.groupingBy(task -> task.getLong("flowrunode")));
    }

    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(List<Long> nodeIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Same grouping as queryTaskByNodeIds, but over the tasks that
        // queryCanSetHandlerTaskByNodeIds returns.
        DynamicObject[] taskByNodeIds = flowRuTaskEntityService.queryCanSetHandlerTaskByNodeIds(nodeIds);
        return Arrays.stream(taskByNodeIds).collect(Collectors.groupingBy(task -> task.getLong("flowrunode")));
    }

    /**
     * 根据ID查询任务
     *
     * @param taskId
     * @return
     */
    public DynamicObject queryTaskByPk(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTaskByPk(taskId);
    }

    /**
     * 根据ID查询任务
     *
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTaskByPks(taskIds);
    }

    /**
     * 根据ID查询工作流实例
     *
     * @param procIds
     * @return
     */
    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        return flowRuProcEntityService.queryProcByPkIds(procIds);
    }

    /**
     * 查询上一个节点中指定属性角色的最后一个任务，未指定属性时取上一个节点的最后一个任务
     *
     * @param taskId
     * @param prop
     * @return
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String prop) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        // Nodes are placed by their index, and index 1 is the first node, which has no previous
        // node, so null is returned for it.
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return null;
        }

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // The previous node is the one at index - 1 in the same process, found by position and not
        // by a stored link.
        Long preNodeId = (Long) flowRuNodeEntityService.queryRuNodeByIndex(procId, index - 1).getPkValue();

        // With no property given, the answer is the last task of the whole previous node. With a
        // property, it is the last task of the role in that node that carries the property.
        if (StringUtils.isEmpty(prop)) {
            return flowRuTaskEntityService.queryLastTaskByNodeId(preNodeId).getLong("id");
        }
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject ruRole = flowRuRoleEntityService.queryRoleByProp(preNodeId, prop);
        if (ruRole != null) {
            return flowRuTaskEntityService.queryLastTaskByRoleId(ruRole.getLong("id")).getLong("id");
        }
        // Returns null when the previous node has no role with the requested property.
        return null;
    }

    /**
     * 查询分级角色认领的任务
     *
     * @param ruProcId
     * @return
     */
    public List<Long> queryLevelTask(Long ruProcId) {
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Finds the grading role of the process. With none, an empty list is returned, not null.
        DynamicObject ruRole = flowRuRoleEntityService.queryGradeRole(ruProcId);

        List<Long> taskIdList = new ArrayList<>();
        if (ruRole != null) {
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] tasks = flowRuTaskEntityService.queryTaskByRoleId(ruRole.getLong("id"));
            for (DynamicObject task : tasks) {
                taskIdList.add(task.getLong("id"));
            }
        }
        return taskIdList;
    }

    /**
     * 查询流程状态
     *
     * @param ruProcId
     * @return
     */
    public String queryProcStatus(Long ruProcId) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Returns only the procstatus string of the process record.
        return flowRuProcEntityService.queryProcStatus(ruProcId).getString("procstatus");
    }

    /**
     * 节点挂起时，向流程创建人发送待办消息
     *
     * @param ruProc
     */
    protected void sendPendingMsg(DynamicObject ruProc) {
        // Sends a pending to-do message to the process creator. The message names the evaluation
        // object's performance file and the workflow.
        Map<Long, String> objPerffileNames = Maps.newHashMapWithExpectedSize(1);
        // Workflow records are looked up through the process's definition id. Only the first
        // record's name is used, and the definition process name is used when none exist.
        DynamicObject[] workflows = new WorkFlowEntityService().getWorkFlowsByDefProcId(new HashSet<>(Collections.singleton(ruProc.getLong("defproc.id"))));
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(2);
        urlParams.put("formId", "pbs_flowrumonitor");
        urlParams.put("pkId", ruProc.getPkValue().toString());
        long userId = ruProc.getLong("creator.id");
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // Workflow type "3" takes its names from the interview lookup. Every other type uses the
        // activity evaluation object lookup, and both are keyed by the evaluation object id.
        if (HRStringUtils.equals(ruProc.getString("workflowtype"), "3")) {
            objPerffileNames = iepaActevalobjService.queryInterViewObjPerffileNamesByObjIds(Collections.singletonList(ruProc.getLong("actevalobj")));
        } else {
            objPerffileNames = iepaActevalobjService.queryActEvalObjPerffileNamesByObjIds(Collections.singletonList(ruProc.getLong("actevalobj")));
        }
        // Same fallback as the handler reads: if the creator reference id is 0, the raw creator
        // field is used.
        if (userId == 0) {
            userId = ruProc.getLong("creator");
        }
        urlParams.put("actevalobj", HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ? "" : objPerffileNames.get(ruProc.getLong("actevalobj")));
        // When the file name is empty, procname is an empty string. Otherwise it is the file name
        // followed directly by the workflow or definition name. For example, file "F" and workflow
        // "W" give "FW".
        urlParams.put("procname", HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ? "" : objPerffileNames.get(ruProc.getLong("actevalobj")) +
                (workflows.length == 0 ? ruProc.getString("defproc.name") : workflows[0].getString("name")));
        MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
        // Sent through MergeMsgSendService, while task notifications go through
        // MsgSendDomainService.
        mergeMsgSendService.sendMessageWithUrl(FlowRuMsgEnum.PENDING.getTemplateId(), Collections.singletonList(userId), ruProc, urlParams, FlowRuMsgEnum.PENDING.getTag());
    }

    /**
     * 指定新的任务处理人
     * @param ruTaskId
     * @param newHandlerId
     * @return
     */
    public boolean changeHandler(Long ruTaskId, Long newHandlerId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject oldTask = flowRuTaskEntityService.queryTaskByPk(ruTaskId);
        String taskStatus = oldTask.getString("taskstatus");
        // Only tasks in WAITING or PROCESSING status can be reassigned. Any other status returns
        // false and changes nothing.
        if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) &&
                !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
            return false;
        }

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // The old task is expired in memory first, so it and the new task share the same timestamp
        // and the same modifying user.
        updateTaskStatus(oldTask, FlowRuTaskStatusEnum.EXPIRED.getCode(), date, userId);

        // The new task is built from the old one with the new handler. It gets its status from
        // generateTaskByOldTask.
        DynamicObject newTask = flowRuTaskEntityService.generateTaskByOldTask(oldTask, date, userId, newHandlerId);
        // Both saves run inside one required transaction. An exception is logged and the
        // transaction is marked for rollback, and the finally block always closes the handle.
        TXHandle txhandle = TX.required();
        try {
            flowRuTaskEntityService.saveOne(oldTask);
            flowRuTaskEntityService.saveOne(newTask);
        } catch (Exception exc) {
            LOG.error("changeHandler fail, oldTaskId:{}, newHandlerId:{}", ruTaskId, newHandlerId, exc);
            txhandle.markRollback();
            return false;
        } finally {
            txhandle.close();
        }
        // The new handler gets a START notification about the process that the old task refers to.
        new FlowRunSupDomainService().notifyHandler(oldTask.getDynamicObject("flowruproc"), newTask, FlowRuMsgEnum.START); //消息通知
        return true;
    }

    /**
     * 更新 TASK 状态，描述。（不包含持久化事务管理）
     * @param task
     * @param taskStatus
     * @param date
     * @param userId
     */
    protected void updateTaskStatus(DynamicObject task, String taskStatus, Date date, long userId) {
        // Sets status, status time, modifier and modify time only. Nothing is saved, so the caller
        // owns persistence and any transaction.
        task.set("taskstatus", taskStatus);
        task.set("updatestatustime", date);
        task.set("modifier", userId);
        task.set("modifytime", date);
    }

    /**
     *  更新 TASK 状态，描述。（不包含持久化事务管理）
     * @param tasks
     * @param taskStatus
     */
    public void updateTaskStatus(DynamicObject[] tasks, String taskStatus) {
        // One timestamp and the current user are used for every task, so a batch shares identical
        // audit values. An empty array changes nothing.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for(DynamicObject task: tasks) {
            updateTaskStatus(task, taskStatus, date, userId);
        }
    }

    /**
     * 激活节点下待激活的角色：已有任务的更新任务状态，无任务的按处理人生成任务。
     *
     * @param ruNode
     * @param ruProc
     * @param nextToActiveRoles
     * @return 返回新角色状态 isPending-true
     */
    protected boolean activeRuRole(DynamicObject ruNode, DynamicObject ruProc, DynamicObject[] nextToActiveRoles) {
        // Becomes true when any role ends up pending. The node-level caller uses this to choose
        // between PENDING and RUNNING for the node.
        boolean isRolePending = Boolean.FALSE;					//任一角色挂起即为true
        Long ruNodeId = (Long) ruNode.getPkValue();

        // The caller may pass the exact roles to activate. A null or empty array makes the method
        // query the roles of the node that need activation.
        DynamicObject[] ruRoles = nextToActiveRoles;
        if (null == ruRoles || ruRoles.length == 0) {
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            ruRoles = flowRuRoleEntityService.queryNeedActiveRunRoleByNodeId(ruNodeId);
        }

        // A node with no role to activate is treated as broken data: the error is logged and a
        // KDException stops the activation.
        if (null == ruRoles || ruRoles.length == 0) {
            String msg = String.format(
                    "activeRuRole: runtime role is missing, ruNodeId:%s",
                    ruNodeId
            );
            LOG.error(msg);
            throw new KDException(
                    new ErrorCode("activeRuRole", msg)
            );
        }

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        Long ruProcId = (Long) ruProc.getPkValue();
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(o -> (o.getLong("id"))).collect(Collectors.toList());

        //处理角色关联task(待处理)
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDynsTmp = flowRuTaskEntityService.queryTasksByRunRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> ruRoleTaskMap = new HashMap<>(16);
        // Groups all tasks of the activated roles by runtime role id. Each list gets the role's
        // tasks in query order.
        for (DynamicObject taskDyn : taskDynsTmp) {
            if (CollectionUtils.isEmpty(ruRoleTaskMap.get(taskDyn.getLong("flowrurole.id")))) {
                List<DynamicObject> taskTmpList = new ArrayList<>(10);
                taskTmpList.add(taskDyn);
                ruRoleTaskMap.put(taskDyn.getLong("flowrurole.id"), taskTmpList);
            } else {
                List<DynamicObject> taskTmpList = ruRoleTaskMap.get(taskDyn.getLong("flowrurole.id"));
                taskTmpList.add(taskDyn);
                ruRoleTaskMap.put(taskDyn.getLong("flowrurole.id"), taskTmpList);
            }
        }
        //处理人启用状态详情
        List<Long> handlerIdList = new ArrayList<>(10);
        // Handler ids of all these tasks, including expired and processed ones, go into a single
        // enablement lookup, so the role loop can check each handler without another query.
        for (Map.Entry<Long, List<DynamicObject>> taskEntry : ruRoleTaskMap.entrySet()) {
            for (DynamicObject taskDyn : taskEntry.getValue()) {
                handlerIdList.add(taskDyn.getLong("handler.id"));
            }
        }
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE=new FlowHandlerDomainService();
        // Maps handler id to its enabled flag. A handler with no entry is treated as usable in the
        // check further down.
        Map<Long, Boolean> userValidMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(handlerIdList);


        List<DynamicObject> allRoleTaskList = new ArrayList<>(10);
        for (DynamicObject ruRole : ruRoles) {
            List<DynamicObject> addTaskList = new ArrayList<>(10);
            boolean isPending = Boolean.FALSE;  //默认有权限处理人

            // On nodes other than the first, a role must be NOT_ACTIVE, BE_WAITTING, RETURNED or
            // PENDING, or activation fails with a KDException. On the first node any role status
            // is accepted.
            if (ruNode.getInt("index") != 1 &&
                    !FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(ruRole.getString("rolestatus")) &&
                    !FlowRuRoleStatusEnum.BE_WAITTING.getCode().equals(ruRole.getString("rolestatus")) &&
                    !FlowRuRoleStatusEnum.RETURNED.getCode().equals(ruRole.getString("rolestatus")) &&
                    !FlowRuRoleStatusEnum.PENDING.getCode().equals(ruRole.getString("rolestatus")) ) {
                String msg = String.format(
                        "activeRuRole: runtime role status is invalid, ruRoleId:%s",
                        ruRole.getPkValue()
                );
                LOG.error(msg);
                throw new KDException(
                        new ErrorCode("activeRuRole", msg)
                );
            }

            //根据角色节点下所有未处理任务，自动处理。
            List<DynamicObject> taskTempList = ruRoleTaskMap.get(ruRole.getLong("id"));
            // A role with issethandler "1", or with existing tasks, has those tasks revived.
            // Otherwise new tasks are generated from the role's handlers.
            if (!HRStringUtils.isEmpty(ruRole.getString("issethandler")) && "1".equals(ruRole.getString("issethandler"))
                    || !CollectionUtils.isEmpty(taskTempList)) {
                DynamicObject[] taskDynArr = null == taskTempList ? new DynamicObject[0] : taskTempList.toArray(new DynamicObject[0]);

                for (DynamicObject taskDyn : taskDynArr) {
                    // Expired tasks are revived only when isskipexpired is set, and processed
                    // tasks are always left as they are. Neither kind gets its modifier or status
                    // time changed.
                    if (taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode()) && !taskDyn.getBoolean("isskipexpired")) {
                        continue;
                    }
                    if (taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        continue;
                    }
                    taskDyn.set("modifier", userId);
                    taskDyn.set("modifytime", date);

                    Long handler = taskDyn.getLong("handler.id");
                    // A task becomes PENDING when its handler id is 0, or when the lookup says the
                    // handler is disabled. A handler missing from the lookup counts as enabled.
                    if (handler.equals(0L) || ( !userValidMap.isEmpty() && null != userValidMap.get(handler) && !userValidMap.get(handler))) {
                        isPending = true;
                        taskDyn.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                    } else {
                        //关联任务被退回时保持原状态
                        if (!taskDyn.getBoolean("iscotask") || !taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.RETURNED.getCode())) {
                            if (ruNode.getBoolean("flownodedef.manualop")) {
                                taskDyn.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                            } else {
                                taskDyn.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                            }
                        }
                    }
                    //将isrollbacked置为否，便于业务处理判断（节点在有可回退任务时才弹出回退按钮，没有可回退任务不弹出回退按钮）
                    taskDyn.set("isrollbacked", 0);
                    //将任务节点表记录中的挂起时间字段UPDATESTATUSTIME写为当前时间，用于耗时计算
                    taskDyn.set("updatestatustime", date);
                }
                //将修改任务重新保存
                flowRuTaskEntityService.save(taskDynArr);
            } else {
                //角色无记录任务，根据处理类型处理（角色任务、节点处理人)
                Map<Long, List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"), ruProc);
                List<Long> handlerIds = procHandlerMap.get(ruProcId);
                // An empty result, or the single handler 0, means no real handler. The node's
                // handler type is then tried as a replacement source.
                if (CollectionUtils.isEmpty(handlerIds) || (handlerIds.size() == 1 && handlerIds.get(0).equals(0L))) {
                    String msg = String.format(
                            "batchQueryFlowRoleHandler: not found handler, roleId:%s",
                            ruRole.getLong("id")
                    );
                    LOG.error(msg);
                    List<Long> nodeHandlerList = new ArrayList<>(10);
                    if (null != ruNode.getDynamicObject("handlertype")) {
                        nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                    }
                    if (CollectionUtils.isEmpty(nodeHandlerList)) {
                        String nodeHandlerMsg = String.format(
                                "queryReplaceFlowRoleHandler: not found handler, roleId:%s",
                                ruRole.getLong("id")
                        );
                        LOG.error(nodeHandlerMsg);
                        // With no role or node handler, the role is marked pending. This is the
                        // only path besides PENDING tasks that sets isPending for a role without
                        // existing tasks.
                        isPending = true;
                        ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                        // 节点处理人也为空时，设置方式为10的流程生成空处理人任务（handlerid=0）
                        if ("10".equals(ruProc.getString("settingmode"))) {
                            nodeHandlerList = new ArrayList<>(10);
                            nodeHandlerList.add(0L);
                            List<DynamicObject> defaultTaskList = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, nodeHandlerList, true);
                            addTaskList.addAll(defaultTaskList);
                            String emptyTaskMsg = String.format("auto mode create empty handler task,roleId :%s",ruRole.getLong("id"));
                            LOG.error(emptyTaskMsg);
                        }

                    } else {
                        // 根据节点处理人的设置，处理空处理人的任务
                        List<DynamicObject> replaceTaskList = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, nodeHandlerList, true);
                        addTaskList.addAll(replaceTaskList);
                    }
                } else {
                    ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    List<DynamicObject> roleTaskList = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, handlerIds, false);
                    addTaskList.addAll(roleTaskList);
                }
            }

            // RUNNING overwrites any PENDING set earlier for the role. The isPending check below
            // puts PENDING back, so the final status is PENDING exactly when isPending is true.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            allRoleTaskList.addAll(addTaskList);
            // Only newly generated tasks are checked here. The first PENDING one stops the loop,
            // so tasks before it become BE_WAITTING or WAITING, and tasks after it keep the status
            // they were generated with.
            for (DynamicObject task : addTaskList) {
                if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                    isPending = Boolean.TRUE;
                    break;
                } else if (ruNode.getBoolean("flownodedef.manualop")) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                } else {
                    task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                }
            }

            // Example: a role whose only task has handler 0 sets isPending, so this role ends
            // PENDING and the method returns true, even if other roles on the node run.
            if (isPending) {
                isRolePending = Boolean.TRUE;
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
            }

            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
        }

        // Generated tasks of all roles are saved in one batch after the loop. Revived tasks were
        // already saved role by role inside it.
        if (allRoleTaskList.size() > 0) {
            DynamicObject[] tasks = allRoleTaskList.toArray(new DynamicObject[0]);
            flowRuTaskEntityService.save(tasks);
        }

        //保存角色修改
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Roles are saved last, with their final status, status time and modifier.
        flowRuRoleEntityService.save(ruRoles);

        return isRolePending;
    }

    /**
     * 激活当前节点 （活动子节点，主要修改状态，生成子角色)
     *
     * @param ruNode
     * @param ruProc
     * @return 返回新节点状态 isPending-true
     */
    protected boolean activeRuNode(DynamicObject ruNode, DynamicObject ruProc) {
        boolean isPending;

        // A node outside NOT_ACTIVE, BE_WAITTING and RETURNED is not activated. The error is
        // logged and the node is treated as pending, so it is set PENDING and the pending message
        // goes out.
        if (!FlowRuNodeStatusEnum.NOT_ACTIVE.getCode().equals(ruNode.getString("nodestatus")) &&
                !FlowRuNodeStatusEnum.BE_WAITTING.getCode().equals(ruNode.getString("nodestatus")) &&
                !FlowRuNodeStatusEnum.RETURNED.getCode().equals(ruNode.getString("nodestatus"))) {
            String msg = String.format(
                    "activeRuNode: runtime node status is invalid, ruNodeId:%s",
                    ruNode.getPkValue()
            );
            LOG.error(msg);
            isPending = Boolean.TRUE;
        } else {
             // Passing null makes activeRuRole query the roles of the node that need activation
             // itself.
             isPending = activeRuRole(ruNode, ruProc, null);
        }


        // 设置节点状态
        if (isPending) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
            // Workflow type "3" processes get no pending message, and the node still becomes
            // PENDING.
            if (!"3".equals(ruProc.getString("workflowtype"))) {
                sendPendingMsg(ruProc);
            }
        } else {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        }

        //修改节点开始时间
        Date date = new Date();
        // Start time and status time are reset on every activation, including reactivation of a
        // returned node.
        ruNode.set("starttime", date);
        ruNode.set("updatestatustime", date);
        ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
        ruNode.set("modifytime", date);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        flowRuNodeEntityService.saveOne(ruNode);
        return isPending;
    }

    /**
     * 根据流程id和节点id查询角色
     *
     * @param ruProcId
     * @param ruNodeId
     * @return
     */
    public List<FlowRuRoleBo> getRoleByProcIdAndNodeId(Long ruProcId, Long ruNodeId) {

        // Both ids must be non-null and non-zero. Otherwise a localized error is logged and an
        // empty list is returned instead of throwing.
        if (null != ruProcId && ruProcId != 0 && null != ruNodeId && ruNodeId != 0) {
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] roleDefs = flowRuRoleEntityService.queryRoleByProcIdAndNodeId(ruProcId, ruNodeId);
            List<FlowRuRoleBo> flowRuRoleBoList = new ArrayList<>(roleDefs.length);
            for (DynamicObject roRole : roleDefs) {
                long roRoleId = roRole.getLong("id");
                // Each role is loaded again through getRuRoleInstance. That costs a role load, a
                // definition load and a task query per role.
                FlowRuRoleBo flowRuRoleBo = getRuRoleInstance(roRoleId);
                flowRuRoleBoList.add(flowRuRoleBo);
            }
            return flowRuRoleBoList;
        }
        String message = MessageFormat.format(ResManager.loadKDString("流程实例ID：“{0}”，节点实例ID：“{1}”，入参校验不通过，请联系管理员。",
                "FlowRunSupDomainService_14", "opmc-pbs-business"),
                ruProcId, ruNodeId);
        LOG.error(message);
        return new ArrayList<>();
    }

    /**
     * 查询评估对象下所有流程实例
     *
     * @param actEvalObjId
     * @return
     */
    public List<WorkflowRuProcBo> getAllNodesByActevalobjId(Long actEvalObjId) {
        if (null != actEvalObjId && actEvalObjId != 0) {
            List<Long> actEvalObjIds = new ArrayList<>();
            actEvalObjIds.add(actEvalObjId);
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // Every process of the evaluation object is expanded through getRuProcInstance, so
            // each result holds its nodes, their roles and the roles' tasks.
            DynamicObject[] ruProcs = flowRuProcEntityService.queryProcByEvaObjIds(actEvalObjIds);
            List<WorkflowRuProcBo> flowRuProcBoList = new ArrayList<>(ruProcs.length);
            for (DynamicObject ruProc : ruProcs) {
                WorkflowRuProcBo flowRuProcBo = getRuProcInstance(ruProc.getLong("id"));
                flowRuProcBoList.add(flowRuProcBo);
            }
            return flowRuProcBoList;
        }
        String message = MessageFormat.format(
                ResManager.loadKDString("评估对象ID：“{0}”的校验不通过，请联系管理员。",
                "FlowRunSupDomainService_15", "opmc-pbs-business"), actEvalObjId);
        LOG.error(message);
        return new ArrayList<>();
    }

    /**
     * 查询评估对象下的流程实例、节点、任务及任务所属角色
     *
     * @param actEvalObjIds
     * @return
     */
    public WorkflowInfoBo getFlowInfoByActObjId(List<Long> actEvalObjIds) {
        WorkflowInfoBo workflowInfoBo = new WorkflowInfoBo();
        // Empty input still returns four empty maps, so the result's maps are never null on this
        // path.
        if (CollectionUtils.isEmpty(actEvalObjIds)) {
            String message = MessageFormat.format(
                    ResManager.loadKDString("评估对象ID：“{0}”的校验不通过，请联系管理员。",
                    "FlowRunSupDomainService_15", "opmc-pbs-business"), actEvalObjIds);
            LOG.warn(message);
            workflowInfoBo.setKeyActObjIdValProc(new HashMap<>(16));
            workflowInfoBo.setKeyProcIdValNode(new HashMap<>(16));
            workflowInfoBo.setKeyNodeIdValTask(new HashMap<>(16));
            workflowInfoBo.setKeyTaskIdValRole(new HashMap<>(16));
            return workflowInfoBo;
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.queryProcByActObjIds(actEvalObjIds);
        // Processes are grouped by evaluation object id, and one object may have several
        // processes.
        Map<Long, List<DynamicObject>> keyActObjIdValProc = Arrays.stream(ruProcs)
                .collect(Collectors.groupingBy(proc -> proc.getLong("actevalobj")));
        workflowInfoBo.setKeyActObjIdValProc(keyActObjIdValProc);
        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id"))
                .distinct().collect(Collectors.toList());

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryNodeByProcIds(ruProcIds);
        // Sorting before grouping keeps each process's node list in ascending index order, because
        // groupingBy keeps the order it meets elements in.
        Map<Long, List<DynamicObject>> keyProcIdValNode = Arrays.stream(ruNodes)
                .sorted(Comparator.comparing(node -> node.getInt("index")))
                .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        workflowInfoBo.setKeyProcIdValNode(keyProcIdValNode);

        List<Long> ruNodeIds = Arrays.stream(ruNodes).map(node -> node.getLong("id"))
                .distinct().collect(Collectors.toList());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Tasks come from the query without expired ones, and co-tasks are dropped afterwards, so
        // only live tasks appear.
        List<DynamicObject> ruTasks = Arrays.stream(flowRuTaskEntityService.queryTaskWithoutExpiredByNodeIds(ruNodeIds))
                .filter(e -> !e.getBoolean("iscotask"))
                .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeIdValTask = ruTasks.stream()
                .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        workflowInfoBo.setKeyNodeIdValTask(keyNodeIdValTask);
        // toMap throws IllegalStateException if the same task id appears twice. Each value is an
        // empty role object that carries only the role's id and name taken from the task.
        Map<Long, DynamicObject> keyTaskIdValRole = ruTasks.stream()
                .collect(Collectors.toMap(task -> task.getLong("id"), taskY -> {
                    FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                    DynamicObject role = flowRuRoleEntityService.generateEmptyDynamicObject();
                    role.set("id", taskY.getLong("flowrurole.id"));
                    role.set("name", taskY.getString("flowrurole.name"));
                    return role;
                }));
        workflowInfoBo.setKeyTaskIdValRole(keyTaskIdValRole);
        return workflowInfoBo;
    }

    /**
     * 查询当前流程包含的节点
     *
     * @param ruProcId
     * @return
     */
    public WorkflowRuProcBo getRuProcInstance(Long ruProcId) {
        if (null != ruProcId && ruProcId != 0) {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // A null or zero id returns an empty bo. Otherwise the process, its workflow record,
            // and its definition (when defproc is set) are loaded.
            DynamicObject ruProc = flowRuProcEntityService.loadSingle(ruProcId);
            WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
            DynamicObject workflow = workFlowEntityService.getWorkflow(ruProcId);
            WorkflowRuProcBo flowRuProcBo = new WorkflowRuProcBo();
            if (!HRObjectUtils.isEmpty(ruProc) && ruProc.getDynamicObject("defproc") != null) {
                long defProcId = ruProc.getDynamicObject("defproc").getLong("id");
                FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
                DynamicObject procDef = flowDefProcEntityService.loadSingle(defProcId);
                flowRuProcBo.setFlowdefDyn(procDef);
            }
            flowRuProcBo.setFlowruproc(ruProc);
            flowRuProcBo.setWorkflowDyn(workflow);

            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            DynamicObject[] ruNodes = flowRuNodeEntityService.queryAllNodeByProcId(ruProcId);
            List<FlowRuNodeBo> flowRuNodeBoList = new LinkedList<>();
            // The list is attached before it is filled. Because the bo holds that same list, nodes
            // added by the loop are visible through the bo.
            flowRuProcBo.setFlowRuNodeBoList(flowRuNodeBoList);
            for (DynamicObject ruNode : ruNodes) {
                long ruNodeId = ruNode.getLong("id");
                // Each node is expanded through getRuNodeInstance, which in turn expands its roles
                // and their tasks.
                FlowRuNodeBo flowRuNodeBo = getRuNodeInstance(ruNodeId);
                flowRuNodeBoList.add(flowRuNodeBo);
            }
            return flowRuProcBo;
        }
        String message = MessageFormat.format(
                ResManager.loadKDString("流程实例ID：“{0}”的入参校验未通过，请联系管理员。",
                "FlowRunSupDomainService_16", "opmc-pbs-business"), ruProcId);
        LOG.error(message);
        return new WorkflowRuProcBo();
    }

    /**
     * 查询当前节点包含的角色
     *
     * @param ruNodeId
     * @return
     */
    public FlowRuNodeBo getRuNodeInstance(Long ruNodeId) {
        if (null != ruNodeId && ruNodeId != 0) {
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            DynamicObject ruNode = flowRuNodeEntityService.loadSingle(ruNodeId);
            FlowRuNodeBo flowRuNodeBo = new FlowRuNodeBo();
            flowRuNodeBo.setFlowRuNode(ruNode);
            //查询节点定义模板
            if (!HRObjectUtils.isEmpty(ruNode) && ruNode.getDynamicObject("flownodedef") != null) {
                FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
                DynamicObject flowDefNode = flowDefNodeEntityService.getFlowDefNode(ruNode.getDynamicObject("flownodedef").getLong("id"));
                flowRuNodeBo.setFlowDefNode(flowDefNode);
            }
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] ruRoles = flowRuRoleEntityService.queryRoleByNodeId(ruNodeId);
            List<FlowRuRoleBo> flowRuRoleBoList = new LinkedList<>();
            // As in getRuProcInstance, the list is attached to the bo first and then filled with
            // fully expanded roles.
            flowRuNodeBo.setFlowRuRoleBoList(flowRuRoleBoList);
            for (DynamicObject roRole : ruRoles) {
                long roRoleId = roRole.getLong("id");
                FlowRuRoleBo flowRuRoleBo = getRuRoleInstance(roRoleId);
                flowRuRoleBoList.add(flowRuRoleBo);
            }
            return flowRuNodeBo;
        }
        String message = MessageFormat.format(
                ResManager.loadKDString("节点实例ID：“{0}”的入参校验未通过，请联系管理员。",
                "FlowRunSupDomainService_17", "opmc-pbs-business"), ruNodeId);
        LOG.error(message);
        return new FlowRuNodeBo();
    }

    /**
     * 查询角色下包含的任务
     *
     * @param ruRoleId
     * @return
     */
    public FlowRuRoleBo getRuRoleInstance(Long ruRoleId) {
        if (null != ruRoleId && ruRoleId != 0) {
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject ruRole = flowRuRoleEntityService.loadSingle(ruRoleId);
            FlowRuRoleBo flowRuRoleBo = new FlowRuRoleBo();
            flowRuRoleBo.setFlowRuRole(ruRole);
            //查询角色定义模板
            if (!HRObjectUtils.isEmpty(ruRole) && ruRole.getDynamicObject("flowdefrole") != null) {
                FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
                DynamicObject roleDef = flowDefRoleEntityService.loadSingle(ruRole.getDynamicObject("flowdefrole").getLong("id"));
                flowRuRoleBo.setFlowDefRole(roleDef);
            }
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] ruTasks = flowRuTaskEntityService.queryAllTaskByRoleId(ruRoleId);
            // The task list is set only when the role has tasks. A role without tasks leaves the
            // bo's task list as FlowRuRoleBo creates it.
            if (ruTasks.length > 0) {
                flowRuRoleBo.setFlowRuTaskList(Arrays.asList(ruTasks));
            }
            return flowRuRoleBo;
        }
        String message = MessageFormat.format(
                ResManager.loadKDString("角色实例ID：“{0}”的入参校验未通过，请联系管理员。",
                "FlowRunSupDomainService_18", "opmc-pbs-business"), ruRoleId);
        LOG.error(message);
        return new FlowRuRoleBo();
    }

    /**
     * 查询当前角色同节点 排序号小于当前角色的角色
     *
     * @param flowRuRoleId
     * @return
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        return flowRuRoleEntityService.queryLessThanRoleSortRoles(flowRuRoleId);
    }

    /**
     * 判断当前角色是否为首个角色
     *
     * @param flowRuRoleId
     * @return
     */
    public boolean isFirstRole(Long flowRuRoleId) {
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        return flowRuRoleEntityService.isFirstRole(flowRuRoleId);
    }

    /**
     * 查询当前角色上个节点setno小于当前节点的角色
     *
     * @param flowRuRoleId
     * @return
     */
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long flowRuRoleId) {
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        return flowRuRoleEntityService.queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
    }

    /**
     * 查询指定角色中的最后一个任务
     *
     * @param ruRoleIds
     * @return
     */
    public DynamicObject queryLastTaskByRoleIds(List<Long> ruRoleIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] dynamicObjects = flowRuTaskEntityService.queryLastTaskByRoleIds(ruRoleIds);
        // The first element of the query result is returned, or null when the roles have no task.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        return dynamicObjects[0];
    }

    /**
     * 判断节点是否为首个节点
     *
     * @param taskId
     * @return
     */
    public boolean queryIsFirstNode(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);

        // Only index 1 counts as the first node, read through the original task's node reference.
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return true;
        }
        return false;
    }

    /**
     * 查询流程上一个节点最后一个角色
     *
     * @param taskId
     * @return
     */
    public List<Long> queryPreNodeLastRole(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        // The first node has no previous node, so an empty list is returned.
        if (index == 1) {
            return new ArrayList<>(10);
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject ruNodeDy = flowRuNodeEntityService.queryRuNodeByIndex(procId, index - 1);
        if (ruNodeDy == null) {
            return new ArrayList<>(10);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] roles = flowRuRoleEntityService.queryRoleByNodeId(preNodeId);
        List<Long> maxOverSortRoleIds = new ArrayList<>(10);
        if (roles != null) {
            DynamicObject maxRole = null;
            // Scans from the last role back. The first non-null role seen fixes the reference
            // turnoversort, and every role with that sort is collected. Example: sorts [1, 2, 2]
            // give both sort-2 roles, listed in reverse array order.
            for (int i = roles.length - 1; i >= 0; i--) {
                DynamicObject role = roles[i];
                if (role != null) {
                    if (maxRole == null) {
                        maxRole = role;
                    }
                    int turnOverSort = role.getInt("turnoversort");
                    int maxSort = maxRole.getInt("turnoversort");
                    if (maxSort == turnOverSort) {
                        maxOverSortRoleIds.add(role.getLong("id"));
                    }
                }
            }
        }
        return maxOverSortRoleIds;
    }

    /**
     * 查询流程上一个非交叉节点最后一个角色
     *
     * @param taskId
     * @return
     */
    public List<Long> queryPreNotCrossNodeLastRole(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new ArrayList<>(10);
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // Unlike queryPreNodeLastRole, the previous node comes from queryNotPreCrossRuNode
        // starting at index - 1. A null node or a zero id gives an empty list.
        DynamicObject ruNodeDy = flowRuNodeEntityService.queryNotPreCrossRuNode(procId, index - 1);
        if (ruNodeDy == null) {
            return new ArrayList<>(10);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        if (preNodeId == null || 0 == preNodeId) {
            return new ArrayList<>(10);
        }

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] roles = flowRuRoleEntityService.queryRoleByNodeId(preNodeId);
        List<Long> maxOverSortRoleIds = new ArrayList<>(10);
        if (roles != null) {
            DynamicObject maxRole = null;
            for (int i = roles.length - 1; i >= 0; i--) {
                DynamicObject role = roles[i];
                if (role != null) {
                    if (maxRole == null) {
                        maxRole = role;
                    }
                    int turnOverSort = role.getInt("turnoversort");
                    int maxSort = maxRole.getInt("turnoversort");
                    if (maxSort == turnOverSort) {
                        maxOverSortRoleIds.add(role.getLong("id"));
                    }
                }
            }
        }
        return maxOverSortRoleIds;
    }

    /**
     * 查询流程上一个节点最后一个角色(key:角色定义id value:角色id)
     *
     * @param taskId
     * @return
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new HashMap<>(16);
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject ruNodeDy = flowRuNodeEntityService.queryRuNodeByIndex(procId, index - 1);
        if (ruNodeDy == null) {
            return new HashMap<>(16);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] roles = flowRuRoleEntityService.queryRoleByNodeId(preNodeId);
        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        // Same backward scan as queryPreNodeLastRole, but keyed by definition role id. If two
        // roles share a definition, the one nearer the start of the array wins because it is put
        // last.
        for (int i = roles.length - 1; i >= 0; i--) {
            DynamicObject role = roles[i];
            if (role != null) {
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
        }
        return sortRoleMap;
    }

    /**
     * 查询流程上一个非交叉节点节点最后一个角色(key:角色定义id value:角色id)
     *
     * @param taskId
     * @return
     */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new HashMap<>(16);
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject ruNodeDy = flowRuNodeEntityService.queryNotPreCrossRuNode(procId, index - 1);
        if (ruNodeDy == null) {
            return new HashMap<>(16);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] roles = flowRuRoleEntityService.queryRoleByNodeId(preNodeId);
        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        // Same backward scan and key rule as queryPreNodeLastRoleMap, applied to the node returned
        // by queryNotPreCrossRuNode.
        for (int i = roles.length - 1; i >= 0; i--) {
            DynamicObject role = roles[i];
            if (role != null) {
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
        }
        return sortRoleMap;
    }

    /**
     * 查询角色定义
     *
     * @param nodeIds
     * @return
     */
    public DynamicObject[] queryRoleDefByNodeDef(List<Long> nodeIds) {
        // Selects only id and rolename of the definition roles whose defnode is in the given list.
        QFilter qFilter = new QFilter("defnode", "in", nodeIds);
        FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
        DynamicObject[] flowDefRoles = flowDefRoleEntityService.query("id,rolename", new QFilter[]{qFilter});
        return flowDefRoles;
    }

    /**
     * 查询指定流程下指定节点，指定顺序号的角色
     *
     * @param ruNodeId
     * @param turnOverSort
     * @return
     */
    public FlowRuNodeBo querySpecifyRoles(long ruNodeId, int turnOverSort) {
        // 获取节点下面的角色集合
        FlowRuNodeBo ruNodeInstance = getRuNodeInstance(ruNodeId);
        // 获取当前turnOverSort相同的角色集合
        List<FlowRuRoleBo> flowRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
        // Keeps the node's roles whose turnoversort equals the requested one. The Optional filter
        // below only removes the nulls this mapping produces.
        List<FlowRuRoleBo> flowRuRoleBos = flowRuRoleBoList.stream().map(flowRuRoleBo -> {
            // 获取角色对象实体
            DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
            int roleTurOverSort = flowRuRole.getInt("turnoversort");
            if (turnOverSort == roleTurOverSort) {
                return flowRuRoleBo;
            }
            return null;
        }).filter(obj -> Optional.ofNullable(obj).isPresent()).collect(Collectors.toList());
        // 当前节点无指定顺序号的角色时，查询下一个节点排序为1的角色
        if (flowRuRoleBos.isEmpty()) {
            DynamicObject flowRuNode = ruNodeInstance.getFlowRuNode();
            // 节点所属流程实例存在时才查找下一个节点
            if (!HRObjectUtils.isEmpty(flowRuNode.getDynamicObject("flowruproc"))) {
                // 获取当前流程任务实例id
                long ruProcId = flowRuNode.getDynamicObject("flowruproc").getLong("id");
                // 获取当前节点的index
                int index = flowRuNode.getInt("index");
                DynamicObject[] nodes = queryAllNodeByProcId(ruProcId);
                // 获取下一个节点
                DynamicObject nextNode = Arrays.stream(nodes).filter(node -> index + 1 == node.getInt("index"))
                        .findFirst().orElse(null);
                if (!HRObjectUtils.isEmpty(nextNode)) {
                    // When a next node exists, the returned bo is that node's, not the one asked
                    // for. Callers must read the node from the result.
                    ruNodeInstance = getRuNodeInstance(nextNode.getLong("id"));
                    // 获取下一个节点的角色集合
                    List<FlowRuRoleBo> nextNodeRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
                    // 默认取排序为1的角色
                    flowRuRoleBos = nextNodeRuRoleBoList.stream().map(flowRuRoleBo -> {
                        // 获取角色对象实体
                        DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
                        // 过滤排序为1的角色
                        int roleTurOverSort = flowRuRole.getInt("turnoversort");
                        if (roleTurOverSort == 1) {
                            return flowRuRoleBo;
                        }
                        return null;
                    }).filter(obj -> Optional.ofNullable(obj).isPresent()).collect(Collectors.toList());
                }
            }
        }
        ruNodeInstance.setFlowRuRoleBoList(flowRuRoleBos);
        return ruNodeInstance;
    }

    /**
     * 校验工作流配置中是否存在批量加总节点
     *
     * @param ruProcId
     * @return
     */
    public boolean notExistEvalSumNode(Long ruProcId) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject ruProcDyo = flowRuProcEntityService.queryRuProcByPk(ruProcId);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        DynamicObject flowDefDyo = flowDefProcEntityService.getFlowDefProcByPkValue(ruProcDyo.getLong("defproc.id"));
        // Scans the definition's node entries. Finding any batch summary-score node type returns
        // false, and true means none was found.
        DynamicObjectCollection nodeColl = flowDefDyo.getDynamicObjectCollection("nodeentry");
        for (DynamicObject node : nodeColl) {
            if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(node.getLong("nodetype.id"))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 根据节点id查询节点
     *
     * @param flowRuNodeIds 节点id
     * @return
     */
    public DynamicObject[] queryByRuNodeIds(List<Long> flowRuNodeIds) {
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        return flowRuNodeEntityService.queryByRuNodeIds(flowRuNodeIds);
    }

    /**
     * 查询上一个处理人任务
     *
     * @param taskMap
     * @param isScoreNext 是否为得分参考上一级节点-工作流控制-true
     * @return
     */
    public FlowPreTaskResultBo getPreTask(Map<Long, List<Long>> taskMap, boolean isScoreNext) {
        //根据taskmap构建参数
        List<PreTaskParamBo> preTaskParamBos = new ArrayList<>(taskMap.size());
        // Builds one parameter per map entry, with the task id as key, its indicator ids as value,
        // and the same isScoreNext for all.
        for (Map.Entry<Long, List<Long>> entry : taskMap.entrySet()) {
            PreTaskParamBo bo = new PreTaskParamBo();
            bo.setTaskId(entry.getKey());
            bo.setIndicatorIds(entry.getValue());
            bo.setScoreNext(isScoreNext);
            preTaskParamBos.add(bo);
        }
        List<FlowPreTaskResultBo> flowPreTaskResultBos = batchGetPreTask(preTaskParamBos);
        // Only the first batch result is returned. An empty bo is returned when the batch produced
        // none.
        return CollectionUtils.isNotEmpty(flowPreTaskResultBos) ? flowPreTaskResultBos.get(0) : new FlowPreTaskResultBo();
    }


    public List<FlowPreTaskResultBo> batchGetPreTask(List<PreTaskParamBo> preTaskParamBos) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<Long> taskIds = preTaskParamBos.stream().map(PreTaskParamBo::getTaskId).collect(Collectors.toList());
        List<DynamicObject> targetTasks = Arrays.stream(flowRuTaskEntityService.queryOriginalTasksByIds(taskIds))
                .collect(Collectors.toList());
        // Maps each target task to its process and runtime role. Duplicate task ids keep the first
        // mapping.
        Map<Long, Long> keyTaskValProcId = targetTasks.stream()
                .collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowruproc.id"),
                        (oldKey, newKey) -> oldKey));
        Map<Long, Long> keyTaskValRoleId = targetTasks.stream()
                .collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrurole.id"),
                        (oldKey, newKey) -> oldKey));
        List<Long> ruProcIds = targetTasks.stream().map(task -> task.getLong("flowruproc.id"))
                .distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = targetTasks.stream().map(task -> task.getLong("flowrunode.id"))
                .distinct().collect(Collectors.toList());

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        List<DynamicObject> ruNodes = Arrays.stream(flowRuNodeEntityService.queryOriginalNodeByProcIds(ruProcIds))
                .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValNodes = ruNodes.stream()
                .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        List<DynamicObject> currentNodes = ruNodes.stream()
                .filter(node -> currentNodeIds.contains(node.getLong("id")))
                .collect(Collectors.toList());
        // One current node per process, taken from the nodes holding target tasks. If two target
        // tasks of one process sit in different nodes, the first node found is used for both.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream()
                .collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY,
                        (oldKey, newKey) -> oldKey));
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> preNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // The previous node of each process is the node at the current index minus one.
                // The first node finds none and later falls back to defaults.
                List<DynamicObject> nextNodes = nodes.stream()
                        .filter(node -> node.getInt("index") == currentNode.getInt("index") - 1)
                        .collect(Collectors.toList());
                preNodes.addAll(nextNodes);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);
        Map<Long, DynamicObject> keyProcValPreNode = preNodes.stream()
                .collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY,
                        (oldKey, newKey) -> oldKey));

        // Roles and tasks are loaded only for current and previous nodes, in one query each, and
        // reused for every parameter.
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id"))
                .distinct().collect(Collectors.toList());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        List<DynamicObject> allRuRoles = Arrays.stream(flowRuRoleEntityService.queryOriginalRuRoleByNodeIds(allRuNodeIds))
                .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValRoles = allRuRoles.stream()
                .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        List<Long> ruRoleIds = allRuRoles.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        // Tasks come from queryTasksWithoutCotaskByRoleIds and are grouped by runtime role.
        DynamicObject[] ruTasks = flowRuTaskEntityService.queryTasksWithoutCotaskByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks)
                .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

        List<FlowPreTaskResultBo> resultBos = new ArrayList<>(preTaskParamBos.size());
        for (PreTaskParamBo preTaskParamBo : preTaskParamBos) {
            FlowPreTaskResultBo taskResultBo = new FlowPreTaskResultBo();
            Long taskId = preTaskParamBo.getTaskId();
            Boolean isScoreNext = preTaskParamBo.getScoreNext();
            taskResultBo.setTaskId(taskId);
            Long procId = keyTaskValProcId.get(taskId);
            DynamicObject currentNode = keyProcValCurrentNode.get(procId);
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            Long currentRoleId = keyTaskValRoleId.get(taskId);
            Optional<DynamicObject> optional = allRuRoles.stream()
                    .filter(role -> currentRoleId.equals(role.getLong("id")))
                    .findFirst();
            // A task whose role was not loaded gets no result at all. The results list can
            // therefore be shorter than the input, so callers must match results by taskId.
            if (!optional.isPresent()) {
                continue;
            }
            DynamicObject currentRole = optional.get();
            int currentNodeIndex = currentNode.getInt("index");
            if (currentNodeIndex == 1) {
                // The cross flag is set here only for first-node tasks. Every later branch sets it
                // again when it finds an answer.
                taskResultBo.setCross(isCrossNode);
            }
            List<DynamicObject> curRoles = keyNodeValRoles.get(currentNode.getLong("id"));
            if (CollectionUtils.isEmpty(curRoles)) {
                continue;
            }
            if (isCrossNode) {
                // On a cross node, only roles in the same setno group as the current role count as
                // earlier roles.
                Map<String, List<DynamicObject>> keySetNoValRole = curRoles.stream()
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                List<DynamicObject> setNoRoles = keySetNoValRole.get(currentRole.getString("setno"));
                // Takes the group's roles with a lower turnoversort and picks the one with the
                // latest modifytime. maxBy keeps the first of equal times, so the reverse sort
                // makes the highest sort win a tie.
                DynamicObject lessThanCurrentRoleSortAndGetMax = CollectionUtils.isEmpty(setNoRoles) ? null :
                        setNoRoles.stream()
                                .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                                .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),
                                        Comparator.nullsLast(Comparator.reverseOrder())))
                                .max(Comparator.comparing(role -> role.getDate("modifytime")))
                                .orElse(null);
                // When scoring must reference the previous level, only lower-sort roles whose
                // definition config enables it count. If none is enabled, getMaxRole records an
                // empty cross result and this task is skipped.
                if (Boolean.TRUE.equals(isScoreNext)) {
                    //同组内排序号小于当前角色的角色
                    List<DynamicObject> targetRoles = CollectionUtils.isEmpty(setNoRoles) ? null :
                            setNoRoles.stream()
                                    .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                    //目标角色存在时寻找得分参考上一级节点的最后一个角色，否则转向上一个节点
                    if (targetRoles != null) {
                        if (CollectionUtils.isNotEmpty(targetRoles)) {
                            lessThanCurrentRoleSortAndGetMax = getMaxRole(targetRoles, taskResultBo, resultBos);
                            if (lessThanCurrentRoleSortAndGetMax == null) {
                                continue;
                            }
                        } else {
                            // With no lower-sort role in the group, the candidate is cleared so
                            // the lookup falls back to the previous node.
                            lessThanCurrentRoleSortAndGetMax = null;
                        }
                    }
                }
                if (null != lessThanCurrentRoleSortAndGetMax && !HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
                    Map<Long, Long> indicatorTaskMap = new HashMap<>(16);
                    DynamicObject finalLessThanCurrentRoleSortAndGetMax = lessThanCurrentRoleSortAndGetMax;
                    // Every group role with the same turnoversort as the chosen role takes part.
                    // Their tasks are then matched indicator by indicator.
                    List<DynamicObject> maxRoles = setNoRoles.stream()
                            .filter(role -> HRStringUtils.equals(role.getString("setno"), finalLessThanCurrentRoleSortAndGetMax.getString("setno")))
                            .filter(role -> role.getInt("turnoversort") == finalLessThanCurrentRoleSortAndGetMax.getInt("turnoversort"))
                            .collect(Collectors.toList());
                    List<DynamicObject> taskList = getMaxRoleTaskList(keyRoleValTasks, isScoreNext, maxRoles);
                    // For each requested indicator, the latest modified task that holds it becomes
                    // the previous task. Indicators no task holds are left out.
                    Map<Long, Long> tempIndicatorTaskMap = getPreTaskByEachIndicatorId(preTaskParamBo.getIndicatorIds(), taskList);
                    indicatorTaskMap.putAll(tempIndicatorTaskMap);
                    taskResultBo.setIndicatorTaskMap(indicatorTaskMap);
                    taskResultBo.setCross(true);
                } else {
                    //当前交叉节点内无前序角色，取上一个节点最后一个任务
                    DynamicObject preNode = keyProcValPreNode.get(procId);
                    getPreNodeLastTask(taskResultBo, preNode, keyNodeValRoles, keyRoleValTasks, preTaskParamBo);
                }
            } else {
                // Non-cross nodes use the same rule as cross nodes but over all roles of the node,
                // and the answer is a single task instead of an indicator map.
                DynamicObject maxRole = curRoles.stream()
                        .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),
                                Comparator.nullsLast(Comparator.reverseOrder())))
                        .max(Comparator.comparing(role -> role.getDate("modifytime")))
                        .orElse(null);
                if (Boolean.TRUE.equals(isScoreNext)) {
                    List<DynamicObject> targetRoles = curRoles.stream()
                            .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(targetRoles)) {
                        maxRole = getMaxRole(targetRoles, taskResultBo, resultBos);
                        if (maxRole == null) {
                            continue;
                        }
                    } else {
                        maxRole = null;
                    }
                }
                if (null != maxRole && !HRObjectUtils.isEmpty(maxRole)) {
                    DynamicObject finalMaxRole = maxRole;
                    List<DynamicObject> maxRoles = curRoles.stream()
                            .filter(role -> role.getInt("turnoversort") == finalMaxRole.getInt("turnoversort"))
                            .collect(Collectors.toList());
                    List<DynamicObject> taskList = getMaxRoleTaskList(keyRoleValTasks, isScoreNext, maxRoles);
                    // The previous task is the most recently modified task of the chosen roles.
                    // With no tasks, preTask is set to null.
                    List<DynamicObject> preTasks = taskList.stream()
                            .sorted(Comparator.comparing(tempTask -> tempTask.getDate("modifytime"),
                                    Comparator.reverseOrder()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(preTasks)) {
                        taskResultBo.setPreTask(preTasks.get(0).getLong("id"));
                    } else {
                        taskResultBo.setPreTask(null);
                    }
                    taskResultBo.setCross(false);
                } else {
                    DynamicObject preNode = keyProcValPreNode.get(procId);
                    getPreNodeLastTask(taskResultBo, preNode, keyNodeValRoles, keyRoleValTasks, preTaskParamBo);
                }
            }
            // Exactly one result is added per processed task. The getMaxRole path adds its own
            // result and skips this line, so no task is added twice.
            resultBos.add(taskResultBo);
        }
        return resultBos;
    }

    /**
     * 角色任务集合
     *
     * @param keyRoleValTasks
     * @param isScoreNext
     * @param maxRoles
     */
    private List<DynamicObject> getMaxRoleTaskList(Map<Long, List<DynamicObject>> keyRoleValTasks, Boolean isScoreNext, List<DynamicObject> maxRoles) {
        // When requested, only roles whose definition config enables scoring from the previous
        // level supply tasks. Roles without tasks add nothing.
        if (isScoreNext) {
            // 筛选符合工作流控制-得分参考上一级节点为“是”的角色
            maxRoles = maxRoles.stream().filter(this::getRoleConfigIsScoreNext)
                    .collect(Collectors.toList());
        }
        List<DynamicObject> taskList = new ArrayList<>(10);
        maxRoles.forEach(role -> {
            if (null != keyRoleValTasks.get(role.getLong("id"))) {
                taskList.addAll(keyRoleValTasks.get(role.getLong("id")));
            }
        });
        return taskList;
    }

    /**
     * 获取符合工作流控制-得分参考上一级节点为“是”的角色
     *
     * @param targetRoles
     * @param taskResultBo
     * @param resultBos
     * @return
     */
    private DynamicObject getMaxRole(List<DynamicObject> targetRoles, FlowPreTaskResultBo taskResultBo, List<FlowPreTaskResultBo> resultBos) {
        // 筛选符合工作流控制-得分参考上一级节点为“是”的角色
        DynamicObject maxRole = targetRoles.stream().filter(this::getRoleConfigIsScoreNext)
                .max(Comparator.comparing(role -> role.getDate("modifytime")))
                .orElse(null);
        if (null != maxRole && !HRObjectUtils.isEmpty(maxRole)) {
            return maxRole;
        }
        // With no enabled role, an empty cross result is added to resultBos here. The caller must
        // skip its own add, which it does with continue.
        taskResultBo.setIndicatorTaskMap(null);
        taskResultBo.setCross(true);
        resultBos.add(taskResultBo);
        return null;
    }

    /**
     * 获取角色配置中的得分参考上一级节点
     *
     * @param role
     * @return
     */
    private boolean getRoleConfigIsScoreNext(DynamicObject role) {
        // Parses the definition role's confjson on every call, read through the runtime role's
        // definition reference.
        String confJson = role.getString("flowdefrole.confjson");
        NodeRoleConfigBo bo = SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
        return bo.getIsscorenext();
    }

    /**
     * 获取上一个节点角色中最后一个任务
     *
     * @param taskResultBo
     * @param preNode
     * @param keyNodeValRole
     * @param keyRoleValTasks
     */
    private void getPreNodeLastTask(FlowPreTaskResultBo taskResultBo, DynamicObject preNode,
                                    Map<Long, List<DynamicObject>> keyNodeValRole, Map<Long, List<DynamicObject>> keyRoleValTasks,
                                    PreTaskParamBo preTaskParamBo) {
        // With no previous node, the result keeps only what was set before, which is the taskId
        // and possibly the first-node cross flag.
        if (!HRObjectUtils.isEmpty(preNode)) {
            boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
            List<Long> indicatorIds = preTaskParamBo.getIndicatorIds();
            Boolean isScoreNext = preTaskParamBo.getScoreNext();
            List<DynamicObject> preNodeRoles = keyNodeValRole.get(preNode.getLong("id"));
            if (isCrossPreNode) {
                // For a cross previous node, the roles with the highest turnoversort are taken
                // from each setno group. Example: group A with sorts 1, 2, 2 and group B with sort
                // 1 give both sort-2 roles of A and B's one role.
                Map<String, List<DynamicObject>> keySetNoValPreRole = preNodeRoles.stream()
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                List<DynamicObject> maxSetNoRoles = new ArrayList<>(10);
                for (Map.Entry<String, List<DynamicObject>> roleEntry : keySetNoValPreRole.entrySet()) {
                    List<DynamicObject> setNoRole = roleEntry.getValue();
                    setNoRole.stream().max(Comparator.comparing(role -> role.getInt("turnoversort")))
                            .ifPresent(maxRole1 -> {
                                List<DynamicObject> maxRoles1 = setNoRole.stream()
                                        .filter(role -> role.getInt("turnoversort") == maxRole1.getInt("turnoversort"))
                                        .collect(Collectors.toList());
                                maxSetNoRoles.addAll(maxRoles1);
                            });
                }

                Map<Long, Long> indicatorTaskMap = new HashMap<>(16);
                List<DynamicObject> taskList = new ArrayList<>(10);
                for (DynamicObject maxSetNoRole : maxSetNoRoles) {
                    boolean configIsScoreNext = getRoleConfigIsScoreNext(maxSetNoRole);
                    //要求得分参考上一级节点而该角色未开启时，跳过该角色的任务
                    if(isScoreNext && !configIsScoreNext){
                        maxSetNoRole.getLong("id");
                        continue;
                    }
                    List<DynamicObject> tempTaskList = keyRoleValTasks.get(maxSetNoRole.getLong("id"));
                    if (!CollectionUtils.isEmpty(tempTaskList)) {
                        taskList.addAll(tempTaskList);
                    }
                }
                if (CollectionUtils.isNotEmpty(taskList)) {
                    Map<Long, Long> tempIndicatorTaskMap = getPreTaskByEachIndicatorId(indicatorIds, taskList);
                    indicatorTaskMap.putAll(tempIndicatorTaskMap);
                }
                // The indicator map is always set on this path, and it stays empty when no tasks
                // qualified.
                taskResultBo.setIndicatorTaskMap(indicatorTaskMap);
                taskResultBo.setCross(true);
            } else {
                // For a non-cross previous node, the latest-modified role is chosen, not the
                // highest turnoversort. Its sort then selects the peer roles that supply tasks.
                DynamicObject maxRole = preNodeRoles.stream().max(Comparator.comparing(role -> role.getDate("modifytime"))).orElse(null);
                if (null != maxRole) {
                    boolean configIsScoreNext = getRoleConfigIsScoreNext(maxRole);
                    //要求得分参考上一级节点而上一级角色未开启时，返回空任务
                    if(isScoreNext && !configIsScoreNext){
                        taskResultBo.setPreTask(null);
                    }else{
                        List<DynamicObject> maxRoles = preNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") == maxRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        List<DynamicObject> taskList = getMaxRoleTaskList(keyRoleValTasks, isScoreNext, maxRoles);
                        List<DynamicObject> preTasks = taskList.stream()
                                .sorted(Comparator.comparing(tempTask -> tempTask.getDate("modifytime"),
                                        Comparator.nullsLast(Comparator.reverseOrder())))
                                .collect(Collectors.toList());
                        // The latest modified task wins, and tasks without a modify time sort
                        // last. With no tasks, preTask is left unchanged.
                        if (CollectionUtils.isNotEmpty(preTasks)) {
                            DynamicObject preTask = preTasks.get(0);
                            taskResultBo.setPreTask(preTask.getLong("id"));
                        }
                    }
                }
                taskResultBo.setCross(false);
            }
        }
    }

    /**
     * 获取上一级任务中,指定指标最后一个任务id
     */
    private Map<Long, Long> getPreTaskByEachIndicatorId(List<Long> indicatorIds, List<DynamicObject> taskList) {
        Map<Long, Long> tempIndicatorTaskMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(indicatorIds) && CollectionUtils.isNotEmpty(taskList)) {
            for (Long indicatorId : indicatorIds) {
                // A task matches an indicator when one of its entryentity rows has that
                // indicatorid. Example: indicator 7 found in tasks modified on two days maps to
                // the later task's id.
                List<DynamicObject> collect = taskList.stream().filter(indicatorTask -> {
                    DynamicObjectCollection indicatorColl = indicatorTask.getDynamicObjectCollection("entryentity");
                    List<DynamicObject> indicIds = indicatorColl.stream()
                            .filter(dym -> dym.getLong("indicatorid") == indicatorId)
                            .collect(Collectors.toList());
                    return CollectionUtils.isNotEmpty(indicIds);
                }).sorted(Comparator.comparing(tempTask -> tempTask.getDate("modifytime"),
                        Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    tempIndicatorTaskMap.put(indicatorId, collect.get(0).getLong("id"));
                }
            }

        }
        return tempIndicatorTaskMap;
    }


    /**
     * 判断前序节点或当前节点同排序号角色中是否存在未处理的任务
     *
     * @param ruRole
     * @param ruNode
     * @param ruProcId
     * @return
     */
    protected boolean isExistUnHandleTask(DynamicObject ruRole, DynamicObject ruNode, Long ruProcId) {
        boolean isExistUnHandleTask = Boolean.FALSE;
        // First looks for an unfinished task, meaning WAITING, PROCESSING or PENDING, on any node
        // with a lower index in the same process.
        QFilter qFilter = new QFilter("flowruproc.id", "=", ruProcId);
        qFilter.and("flowrunode.index", "<", ruNode.getInt("index"));
        qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        if (flowRuTaskEntityService.isExists(new QFilter[]{qFilter})) {
            isExistUnHandleTask = Boolean.TRUE;
        } else {
            // The second query runs only if the first finds nothing. It checks nodes at the same
            // index for roles that share this role's turnoversort, which includes the role itself.
            QFilter qFilter2 = new QFilter("flowruproc.id", "=", ruProcId);
            qFilter2.and("flowrunode.index", "=", ruNode.getInt("index"));
            qFilter2.and("flowrurole.turnoversort", "=", ruRole.getInt("turnoversort"));
            qFilter2.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                    FlowRuTaskStatusEnum.PENDING.getCode()));
            if (flowRuTaskEntityService.isExists(new QFilter[]{qFilter2})) {
                isExistUnHandleTask = Boolean.TRUE;
            }
        }
        return isExistUnHandleTask;
    }

    // 查询流程实例下的所有任务，按流程实例分组
    public Map<Long, List<DynamicObject>> queryAllTaskByProIds(ArrayList<Long> ruProcIds) {
        DynamicObject[] dynamicObjects=new FlowRuTaskEntityService().loadTasksByProcIds(ruProcIds);
        // Groups the loaded tasks by process id. Processes without tasks have no key in the
        // result.
        Map<Long, List<DynamicObject>> result= Stream.of(dynamicObjects).collect(Collectors.groupingBy(dynamicObject ->dynamicObject.getLong("flowruproc.id") ));
        return result;
    }
}
