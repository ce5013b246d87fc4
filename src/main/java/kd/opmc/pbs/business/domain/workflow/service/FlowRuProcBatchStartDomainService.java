/*
 * Starts a batch of workflow process instances by changing runtime records in memory and adding
 * them to lists the caller supplies, leaving most of the saving to the caller. startBatchProcess
 * pre-creates instances for type "4" requests and finds each request's runtime process in
 * ruprocMap under the key "actevalobj id + definition id". It then loads, once for the whole
 * batch, the first nodes, their roles and tasks, handler validity and fallback handlers. For each
 * request it calls startProcess, which calls activeRuNode, which calls activeRuRole. All requests
 * share the lookup maps, and startProcess adds cross-node entries to them, so later requests can
 * see entries added by earlier ones.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 实现流程引擎启动流程的逻辑
 */
public class FlowRuProcBatchStartDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuProcBatchStartDomainService.class);

    /**
     * Returns one result per request, in input order. It also records, per evaluation object id,
     * the pending flag as "true"/"false" in detailMap and the runtime process id in resultMap. The
     * five toSave/toUpdate/toAdd lists only collect records; the caller saves them. ruprocMap must
     * already hold the runtime process of every request that is not type "4", because each later
     * lookup reads it by the same concatenated key.
     */
    public List<FlowRuResultBo> startBatchProcess(List<FlowRuProcBo> flowRuProcBoList, Map<Long, String> detailMap, Map<Long, Long> resultMap,
                                                  List<DynamicObject> toSaveRuProcList, List<DynamicObject> toSaveRuNodeList, List<DynamicObject> toSaveRuRoleList,
                                                  List<DynamicObject> toUpdateRuTaskList, List<DynamicObject> toAddRuTaskList, Map<String, DynamicObject> ruprocMap) {
        List<FlowRuProcBo> needPreInstanceBoList = new ArrayList<>(10);
        List<FlowRuResultBo> flowRuResultBoList = new ArrayList<>(flowRuProcBoList.size());
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        // Fills workflowMap from the batch; the map is not read again in this method.
        flowRuProcBatchDomainService.initializWorkflowMap(flowRuProcBoList, workflowMap);
        // 1.预建未启动的流程实例
        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            // Only type "4" requests get a process instance pre-created and re-queried below;
            // other types must already have their instance in ruprocMap.
            if (flowRuProcBo.getWorkflowType().equals("4")) {
                needPreInstanceBoList.add(flowRuProcBo);
            }
        }
        List<Long> ruProcIdList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(needPreInstanceBoList)) {
            // Creates the instances first, so the query below can read them back by evaluation
            // object and definition id.
            new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(needPreInstanceBoList, null);
            List<Long> calibObjIdList = new ArrayList<>(10);
            List<Long> flowDefIdList = new ArrayList<>(10);
            for (FlowRuProcBo calibFlowRuProcBo : needPreInstanceBoList) {
                calibObjIdList.add(calibFlowRuProcBo.getActEvalObjId());
                flowDefIdList.add(calibFlowRuProcBo.getFlowDefId());
            }
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // 查询运行时流程实例
            DynamicObject[] runProcDyns = flowRuProcEntityService.queryProcByEvaObjIdAndDefprocIds(calibObjIdList, flowDefIdList);
            // The key is the object id text followed by the definition id text, e.g. actevalobj
            // 101 and defproc 7 give "1017". The per-request lookups build the same key with
            // String.valueOf(id) + flowDefId. Collectors.toMap throws IllegalStateException if two
            // rows produce the same key.
            Map<String, DynamicObject> calibProcMap = Arrays.stream(runProcDyns).collect(Collectors.toMap(k ->
                    k.getString("actevalobj") + k.getString("defproc.id"), v -> v));
            ruprocMap.putAll(calibProcMap);
        }
        // Collects the ids of the runtime processes found, so their nodes can be loaded in one
        // query; requests with no entry are skipped here.
        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            // 校准定级流程的实例查询
            DynamicObject ruProc = ruprocMap.get(String.valueOf(flowRuProcBo.getActEvalObjId()) + flowRuProcBo.getFlowDefId());
            if (null != ruProc) {
                ruProcIdList.add(ruProc.getLong("id"));
            }
        }
        // 2、查询节点实例（第一个节点）
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodeDyns = flowRuNodeEntityService.queryFirstNodeOrCrossNodeByProcIds(ruProcIdList);

        // Groups the nodes by process id and sorts each group by ascending "index". startProcess
        // therefore takes the lowest-index node as the start node. For example, a process whose
        // nodes have indexes 2 and 1 yields the list [1, 2].
        Map<Long, List<DynamicObject>> ruNodeListMap = Arrays.stream(ruNodeDyns).collect(Collectors.groupingBy(rn -> rn.getLong("flowruproc.id"),
                Collectors.collectingAndThen(Collectors.toList(), node -> node.stream().sorted(Comparator.comparingInt(node2 -> node2.getInt("index"))).collect(Collectors.toList()))));

        // 3、查询当前需要激活的节点实例（第一个节点）
        List<Long> toActiveRuNodeIdList = new ArrayList<>(10);
        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            // 校准定级流程的实例查询
            DynamicObject ruProc = ruprocMap.get(String.valueOf(flowRuProcBo.getActEvalObjId()) + flowRuProcBo.getFlowDefId());
            // Only nodes with index 1 are activated at start, so only their roles are loaded next.
            if (!CollectionUtils.isEmpty(ruNodeListMap.get(ruProc.getLong("id")))) {
                List<DynamicObject> ruNodeIdList = ruNodeListMap.get(ruProc.getLong("id"));
                if (!CollectionUtils.isEmpty(ruNodeIdList)) {
                    ruNodeIdList.stream().forEach(ruNode -> {
                        if (ruNode.getInt("index") == 1) {
                            toActiveRuNodeIdList.add(ruNode.getLong("id"));
                        }
                    });
                }
            }
        }
        // 4、查询需要激活节点下的角色运行时对象
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Maps each node id to the roles that need activating; activeRuRole later reads its roles
        // from this map by node id.
        Map<Long, List<DynamicObject>> toActiveNodeRoleMap = flowRuRoleEntityService.batchQueryNeedActiveRunRoleByNodeId(toActiveRuNodeIdList);

        // 5、查找第一个节点下角色没有设置处理人的数据
        List<DynamicObject> unSettHandlerRoleList = new ArrayList<>(10);
        List<Long> roleHandlerIdList = new ArrayList<>(10);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<Long> toActiveRuRoleIdList = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> nodeRoleEntry : toActiveNodeRoleMap.entrySet()) {
            List<DynamicObject> roleTmpList = nodeRoleEntry.getValue();
            if (!CollectionUtils.isEmpty(nodeRoleEntry.getValue())) {
                for (DynamicObject ruRole : roleTmpList) {
                    toActiveRuRoleIdList.add(ruRole.getLong("id"));
                    // An empty flag and any value other than "1" are handled the same way: the
                    // role counts as having no handler set and is sent to the handler lookup
                    // below.
                    if (HRStringUtils.isEmpty(ruRole.getString("issethandler"))) {
                        unSettHandlerRoleList.add(ruRole);
                    } else if (!"1".equals(ruRole.getString("issethandler"))) {
                        unSettHandlerRoleList.add(ruRole);
                    }
                }
            }
        }
        // 6、通过待激活的角色查找处理任务
        DynamicObject[] roleTaskDyns = flowRuTaskEntityService.queryTasksByRunRoleIds(toActiveRuRoleIdList);
        Map<Long, List<DynamicObject>> roleTaskMap = new HashMap<>(16);
        if (null != roleTaskDyns && roleTaskDyns.length > 0) {
            // Groups the existing tasks by role id. If there are no tasks, the map stays empty and
            // roleHandlerIdList stays empty.
            roleTaskMap = Arrays.stream(roleTaskDyns).collect(Collectors.groupingBy(tk -> tk.getLong("flowrurole.id"),
                    Collectors.mapping(tk -> tk, Collectors.toList())));
            // Collects every handler id, duplicates and zero included, so their enabled state can
            // be checked in one call.
            roleHandlerIdList = Arrays.stream(roleTaskDyns).map(tk -> tk.getLong("handler.id")).collect(Collectors.toList());
        }
        // 判断处理人是否有效
        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerDomainService();
        // Maps handler id to whether the user is enabled. activeRuRole treats a handler missing
        // from this map as valid.
        Map<Long, Boolean> userValidMap = flowHandlerDomainService.batchQueryUserIsEnable(roleHandlerIdList);

        // 7 查询处理人
        List<DynamicObject> ruProcList = new ArrayList<>(10);
        for (DynamicObject ruProc : ruprocMap.values()) {
            ruProcList.add(ruProc);
        }
        // Indexes all runtime processes by id, so the loop below can find each role's process
        // through the role's "flowruproc.id".
        Map<Long, DynamicObject> ruProcMap = ruProcList.stream().collect(Collectors.toMap(proc -> proc.getLong("id"), proc -> proc));
        FlowBatchHandlerDomainService flowBatchHandlerDomainService = new FlowBatchHandlerDomainService();
        // 未设置处理人的角色对应的流程实例
        Map<Long, DynamicObject> ruRoleProcMap = new HashMap<>(16);
        for (DynamicObject unSetHandlerRole : unSettHandlerRoleList) {
            // Links each role without a set handler to its process; both handler lookups receive
            // this map together with the role list.
            ruRoleProcMap.put(unSetHandlerRole.getLong("id"), ruProcMap.get(unSetHandlerRole.getLong("flowruproc.id")));
        }
        // 查询第一个节点的处理人
        Map<Long, List<Long>> roleHandlerMap = flowBatchHandlerDomainService.batchQueryFlowRoleHandler(unSettHandlerRoleList, ruRoleProcMap);
        // 需要移除已有处理人的角色 如果角色没有处理人的，继续查找
        if (null != roleHandlerMap) {
            for (Map.Entry<Long, List<Long>> roleHandlerEntry : roleHandlerMap.entrySet()) {
                if (!CollectionUtils.isEmpty(roleHandlerEntry.getValue())) {
                    unSettHandlerRoleList.remove(roleHandlerEntry.getKey());
                }
            }
        }
        // Loads the replacement handlers that activeRuRole uses when roleHandlerMap gives no
        // usable handler and the node has a handler type.
        Map<Long, List<Long>> roleReplaceHandlerMap = flowBatchHandlerDomainService.queryReplaceFlowRoleHandler(unSettHandlerRoleList, ruRoleProcMap);

        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            DynamicObject ruProc = ruprocMap.get(String.valueOf(flowRuProcBo.getActEvalObjId()) + flowRuProcBo.getFlowDefId());
            List<DynamicObject> ruNodeList = ruNodeListMap.get(ruProc.getLong("id"));
            // Passes the shared maps on; for type "2" requests, startProcess may add cross-node
            // roles, tasks and user states to them.
            FlowRuResultBo flowRuResultBo = startProcess(flowRuProcBo, ruProc, ruNodeList, toSaveRuProcList, toSaveRuNodeList,
                    toSaveRuRoleList, toUpdateRuTaskList, toAddRuTaskList, toActiveNodeRoleMap, roleTaskMap, userValidMap, roleHandlerMap, roleReplaceHandlerMap);
            flowRuResultBoList.add(flowRuResultBo);
            detailMap.put(flowRuProcBo.getActEvalObjId(), String.valueOf(flowRuResultBo.isPending()));
            resultMap.put(flowRuProcBo.getActEvalObjId(), flowRuResultBo.getRuProcId());
        }
        return flowRuResultBoList;
    }

    /**
     * Builds the start result for one request. It updates ruProc in place: it becomes its own
     * major process, its current node is set to the lowest-index node, and its status is PENDING
     * or RUNNING depending on activeRuNode. The process is then added to toSaveRuProcList.
     * ruNodeList must be the sorted, non-empty node list of this process.
     */
    protected FlowRuResultBo startProcess(FlowRuProcBo flowRuProcBo, DynamicObject ruProc, List<DynamicObject> ruNodeList, List<DynamicObject> toSaveRuProcList,
                                          List<DynamicObject> toSaveRuNodeList, List<DynamicObject> toSaveRuRoleList, List<DynamicObject> toUpdateRuTaskList,
                                          List<DynamicObject> toAddRuTaskList, Map<Long, List<DynamicObject>> toActiveNodeRoleMap, Map<Long, List<DynamicObject>> roleTaskMap,
                                          Map<Long, Boolean> userValidMap, Map<Long, List<Long>> roleHandlerMap, Map<Long, List<Long>> roleReplaceHandlerMap) {
        String message = MessageFormat.format("begin startProcess,actevaObjId is [{0}],flowvid is [{1}]", flowRuProcBo.getActEvalObjId(),flowRuProcBo.getFlowVid());
        OpmcLogUtils.info("FlowRuProcBatchStartDomainService.startProcess", message);
        long procStart = System.currentTimeMillis();
        FlowRuResultBo resultBo = new FlowRuResultBo();

        // Only type "2" processes handle cross nodes here; the other types go straight to node
        // activation.
        if (flowRuProcBo.getWorkflowType().equals("2")) {
            List<DynamicObject> crossNodeList = new ArrayList<>(10);
            for (DynamicObject ruNode : ruNodeList) {
                if (ruNode.getBoolean("iscrossnode")) {
                    crossNodeList.add(ruNode);
                }
            }
            if (!CollectionUtils.isEmpty(crossNodeList)) {
                FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
                String prefixKey = "CROSS";
                // A cached value of "1" under "CROSS" + evaluation object id forces the cross-node
                // roles to be rebuilt, even when they already exist.
                String isSettedCross = flowRuProcBatchDomainService.getCommonCache(prefixKey +  ruProc.getLong("actevalobj"));
                List<Long> crossNodeIdList = crossNodeList.stream().map(n -> n.getLong("id")).collect(Collectors.toList());
                FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                // The same filter on "flowrunode" is used to check for roles, delete roles and
                // delete tasks, so only records tied to these cross nodes are removed.
                QFilter qFilter = new QFilter("flowrunode", "in", crossNodeIdList);
                // Rebuilds when no roles exist yet for the cross nodes, or when the cache flag is
                // "1". The flag is cleared afterwards, so the next start does not rebuild again
                // unless the flag is set once more.
                if ((!flowRuRoleEntityService.isExists(qFilter)) || (!HRStringUtils.isEmpty(isSettedCross) && isSettedCross.equals("1"))) {
                    flowRuRoleEntityService.deleteByFilter(new QFilter[]{qFilter});
                    FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                    flowRuTaskEntityService.deleteByFilter(new QFilter[]{qFilter});
                    new CrossScoreDomainService().dealCrossNodeForStartProc(flowRuProcBo, ruProc, crossNodeList);
                    flowRuProcBatchDomainService.cleanCommonCache(prefixKey +  ruProc.getLong("actevalobj"));
                }
                // Among the cross nodes, only those with index 1 have their roles activated now.
                List<Long> needActiveCrossNodeIdList = crossNodeList.stream().filter(crn -> crn.getInt("index") == 1).map(n -> n.getLong("id")).collect(Collectors.toList());
                Map<Long, List<DynamicObject>> toActiveCrossRoleMap = flowRuRoleEntityService.batchQueryNeedActiveRunRoleByNodeId(needActiveCrossNodeIdList);
                List<DynamicObject> toActiveCrossRoleList = new ArrayList<>(10);
                if (null != toActiveCrossRoleMap && !toActiveCrossRoleMap.isEmpty()) {
                    // The cross roles are merged into the shared map, so activeRuRole finds them
                    // by node id like the first-node roles loaded in the batch step.
                    toActiveNodeRoleMap.putAll(toActiveCrossRoleMap);
                    for (Map.Entry<Long, List<DynamicObject>> entry : toActiveCrossRoleMap.entrySet()) {
                        toActiveCrossRoleList.addAll(entry.getValue());
                    }
                }
                if (!CollectionUtils.isEmpty(toActiveCrossRoleList)) {
                    FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                    List<Long> crossRoleIdList = toActiveCrossRoleList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
                    // Tasks for the newly built cross roles did not exist when the batch tasks
                    // were loaded. They are queried here and merged into roleTaskMap and
                    // userValidMap in the same way.
                    DynamicObject[] roleTaskDyns = flowRuTaskEntityService.queryTasksByRunRoleIds(crossRoleIdList);
                    Map<Long, List<DynamicObject>> crossRoleTaskMap = new HashMap<>(16);
                    List<Long> crossRoleHandlerIdList = new ArrayList<>(10);
                    if (null != roleTaskDyns && roleTaskDyns.length > 0) {
                        crossRoleTaskMap = Arrays.stream(roleTaskDyns).collect(Collectors.groupingBy(tk -> tk.getLong("flowrurole.id"),
                                Collectors.mapping(tk -> tk, Collectors.toList())));
                        roleTaskMap.putAll(crossRoleTaskMap);
                        crossRoleHandlerIdList = Arrays.stream(roleTaskDyns).map(tk -> tk.getLong("handler.id")).collect(Collectors.toList());
                    }
                    if (!CollectionUtils.isEmpty(crossRoleHandlerIdList)) {
                        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerDomainService();
                        userValidMap.putAll(flowHandlerDomainService.batchQueryUserIsEnable(crossRoleHandlerIdList));
                    }
                }
            }
        }
        // 初始节点实例
        DynamicObject ruNode = ruNodeList.get(0);
        // 初始流程实例
        DynamicObject updateProc = ruProc;
        // The process records itself as its own major process.
        updateProc.set("majorproc", ruProc.getLong("id"));
        updateProc.set("currentnode", ruNode);
        updateProc.set("updatestatustime", new Date());
        // The outcome decides the process status. For example, if any role of the start node ends
        // PENDING, the process becomes PENDING; otherwise it becomes RUNNING.
        boolean isPending = activeRuNode(ruNode, ruProc, toSaveRuNodeList, toSaveRuRoleList, toUpdateRuTaskList, toAddRuTaskList, toActiveNodeRoleMap, roleTaskMap, userValidMap, roleHandlerMap, roleReplaceHandlerMap);
        if (isPending) {
            updateProc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
        } else {
            updateProc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        }
        toSaveRuProcList.add(updateProc);
        resultBo.setRuProcId(ruProc.getLong("id"));
        // The result carries the request's setting mode along with the process id and pending
        // flag.
        resultBo.setHandlerGetMode(flowRuProcBo.getSettingMode());
        resultBo.setPending(isPending);

        long procEnd = System.currentTimeMillis();
        String timeMsg = MessageFormat.format("Start process assemble single data takes time {0} ms.", procEnd - procStart);
        OpmcLogUtils.info("FlowRuProcBatchStartDomainService.startProcess", timeMsg);
        return resultBo;
    }

    // 激活节点
    protected boolean activeRuNode(DynamicObject ruNode, DynamicObject ruProc, List<DynamicObject> toSaveRuNodeList,
                                   List<DynamicObject> toSaveRuRoleList, List<DynamicObject> toUpdateRuTaskList,
                                   List<DynamicObject> toAddRuTaskList, Map<Long, List<DynamicObject>> toActiveNodeRoleMap,
                                   Map<Long, List<DynamicObject>> roleTaskMap, Map<Long, Boolean> userValidMap,
                                   Map<Long, List<Long>> roleHandlerMap, Map<Long, List<Long>> roleReplaceHandlerMap) {
        // Only nodes that are not active, waiting or returned may be activated. A node in any
        // other status is not touched beyond its status fields; it is logged and treated as
        // pending, and no roles or tasks are generated for it.
        boolean isPending;
        if (!(FlowRuNodeStatusEnum.NOT_ACTIVE.getCode().equals(ruNode.getString("nodestatus")) || FlowRuNodeStatusEnum.BE_WAITTING.getCode().equals(ruNode.getString("nodestatus")) ||
                FlowRuNodeStatusEnum.RETURNED.getCode().equals(ruNode.getString("nodestatus")))) {
            String msg = String.format("activeRuNode: runtime node status is invalid, ruNodeId:%s", ruNode.getPkValue());
            LOG.error(msg);
            isPending = Boolean.TRUE;
        } else {
            // 激活角色(不可激活 ,被激活,被驳回)
            isPending = activeRuRole(ruNode, ruProc, null, toSaveRuRoleList, toUpdateRuTaskList, toAddRuTaskList, toActiveNodeRoleMap, roleTaskMap, userValidMap, roleHandlerMap, roleReplaceHandlerMap);
        }
        // A pending node always gets the PENDING status. The pending message is sent right away
        // for every workflow type except "3".
        if (isPending) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
            // 流程类型为3时不发送挂起通知
            if (!"3".equals(ruProc.getString("workflowtype"))) {
                new FlowRunSupDomainService().sendPendingMsg(ruProc);
            }
        } else {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        }
        Date date = new Date();
        ruNode.set("starttime", date);
        ruNode.set("updatestatustime", date);
        // The node is added to the save list in both cases, with the current user as modifier and
        // the same timestamp for start, status and modify time.
        ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
        ruNode.set("modifytime", date);
        toSaveRuNodeList.add(ruNode);
        return isPending;
    }

    /**
     * 激活节点下的角色，生成或更新角色任务，返回是否有角色处于挂起状态
     */
    protected boolean activeRuRole(DynamicObject ruNode, DynamicObject ruProc, DynamicObject[] nextToActiveRoles, List<DynamicObject> toSaveRuRoleList,
                                   List<DynamicObject> toUpdateRuTaskList, List<DynamicObject> toAddRuTaskList, Map<Long, List<DynamicObject>> toActiveNodeRoleMap,
                                   Map<Long, List<DynamicObject>> roleTaskMap, Map<Long, Boolean> userValidMap,
                                   Map<Long, List<Long>> roleHandlerMap, Map<Long, List<Long>> roleReplaceHandlerMap) {
        // Stays false unless at least one role ends up pending; the caller uses it to mark the
        // node and process pending.
        boolean isRolePending = Boolean.FALSE;
        Long ruNodeId = (Long) ruNode.getPkValue();
        DynamicObject[] ruRoles = nextToActiveRoles;
        if (null == ruRoles || ruRoles.length == 0) {
            // Without explicit roles, the node id must be a key in toActiveNodeRoleMap; the roles
            // are the ones loaded during the batch step or in the cross-node step.
            ruRoles = null == toActiveNodeRoleMap.get(ruNodeId) ? null : toActiveNodeRoleMap.get(ruNodeId).toArray(new DynamicObject[0]);
        }
        if (null == ruRoles || ruRoles.length == 0) {
            String msg = String.format("activeRuRole: runtime role is missing, ruNodeId:%s", ruNodeId);
            LOG.error(msg);
            // A node with no roles to activate stops the whole start with a KDException instead of
            // leaving the node with no tasks.
            throw new KDException(new ErrorCode("activeRuRole", msg), new Object[0]);
        }
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<DynamicObject> allRoleTaskList = new ArrayList<>(10);
        for (DynamicObject ruRole : ruRoles) {
            List<DynamicObject> addTaskList = new ArrayList<>(10);
            boolean isPending = Boolean.FALSE;
            // 非第一个节点需要校验角色状态
            if (ruNode.getInt("index") != 1) {
                if (!(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(ruRole.getString("rolestatus")) ||
                        FlowRuRoleStatusEnum.BE_WAITTING.getCode().equals(ruRole.getString("rolestatus")) ||
                        FlowRuRoleStatusEnum.RETURNED.getCode().equals(ruRole.getString("rolestatus")) ||
                        FlowRuRoleStatusEnum.PENDING.getCode().equals(ruRole.getString("rolestatus")))) {
                    String msg = String.format("activeRuRole: runtime role status is invalid, ruRoleId:%s", ruRole.getPkValue());
                    LOG.error(msg);
                    throw new KDException(new ErrorCode("activeRuRole", msg), new Object[0]);
                }
            }
            // 按照节点的设置模式生成角色任务
            List<DynamicObject> taskTmpList = roleTaskMap.get(ruRole.getLong("id"));
            // New tasks are generated only when the role has no set handler flag and no existing
            // tasks. A role that has a set handler but no tasks enters the other branch, and
            // taskTmpList must then not be null.
            if ((HRStringUtils.isEmpty(ruRole.getString("issethandler")) || !"1".equals(ruRole.getString("issethandler"))) &&
                    CollectionUtils.isEmpty(taskTmpList)) {
                List<Long> handlerIds = roleHandlerMap.get(ruRole.getLong("id"));
                // A handler list of exactly [0] counts as none. For example, [0] falls through to
                // the replacement handlers, while [0, 5] or [8] generates tasks for those ids.
                if (!CollectionUtils.isEmpty(handlerIds) && (handlerIds.size() != 1 || !handlerIds.get(0).equals(0L))) {
                    ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    List<DynamicObject> roleTaskList = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, handlerIds, false);
                    addTaskList.addAll(roleTaskList);
                } else {
                    String msg = String.format("batchQueryFlowRoleHandler: not found handler, roleId:%s", ruRole.getLong("id"));
                    LOG.error(msg);
                    List<Long> nodeHandlerList = new ArrayList<>(10);
                    // 获取节点配置的替换人IDs
                    if (null != ruNode.getDynamicObject("handlertype")) {
                        nodeHandlerList = roleReplaceHandlerMap.get(ruRole.getLong("id"));
                    }
                    if (CollectionUtils.isEmpty(nodeHandlerList)) {
                        String nodeHandlerMsg = String.format("queryReplaceFlowRoleHandler: not found handler, roleId:%s", ruRole.getLong("id"));
                        LOG.error(nodeHandlerMsg);
                        isPending = true;
                        ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                        // 如果是自动模式，要生成处理人空的任务待办
                        if ("10".equals(ruProc.getString("settingmode"))) {
                            nodeHandlerList = new ArrayList<>(10);
                            nodeHandlerList.add(0L);
                            List<DynamicObject> defaultTaskList = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, nodeHandlerList, true);
                            addTaskList.addAll(defaultTaskList);
                            String emptyTaskMsg = String.format("auto mode create empty handler task,roleId :%s", ruRole.getLong("id"));
                            LOG.error(emptyTaskMsg);
                        }
                    } else {
                        List<DynamicObject> replaceTaskList = flowRuTaskEntityService.generateTaskByRuRole(ruNode, ruRole, nodeHandlerList, true);
                        addTaskList.addAll(replaceTaskList);
                    }
                }
            } else {
                DynamicObject[] taskDynArr = taskTmpList.toArray(new DynamicObject[0]);
                for (DynamicObject taskDyn : taskDynArr) {
                    // Expired and processed tasks are left unchanged and are not added to the
                    // update list; all other tasks are reactivated.
                    if (!(taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode()) ||
                            taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode()))) {
                        taskDyn.set("modifier", userId);
                        taskDyn.set("modifytime", date);
                        Long handler = taskDyn.getLong("handler.id");
                        // Handler 0, or a handler known to be disabled, makes the task and its
                        // role pending. A handler missing from userValidMap counts as enabled.
                        if (handler.equals(0L) || (!userValidMap.isEmpty() && null != userValidMap.get(handler)
                                && !userValidMap.get(handler))) {
                            isPending = true;
                            taskDyn.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                        } else {
                            // A returned co-task keeps its status. Every other task waits for the
                            // handler: BE_WAITTING when the node definition has manualop set,
                            // otherwise WAITING.
                            if (!taskDyn.getBoolean("iscotask") || !taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.RETURNED.getCode())) {
                                if (ruNode.getBoolean("flownodedef.manualop")) {
                                    taskDyn.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                                } else {
                                    taskDyn.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                                }
                            }
                        }
                        // Clears the rollback mark on every task that is reactivated.
                        taskDyn.set("isrollbacked", 0);
                        taskDyn.set("updatestatustime", date);
                        toUpdateRuTaskList.add(taskDyn);
                    }
                }
            }
            // Sets RUNNING here, even on the path above that set PENDING; the check below sets
            // PENDING again when isPending is true, so the final status is always one of the two.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            allRoleTaskList.addAll(addTaskList);
            // Tasks are set to waiting in order until the first PENDING task. At that task the
            // role becomes pending and the loop stops, so any tasks after it keep the status they
            // were created with.
            for (DynamicObject task : addTaskList) {
                if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                    isPending = Boolean.TRUE;
                    break;
                }
                if (ruNode.getBoolean("flownodedef.manualop")) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                } else {
                    task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                }
            }
            if (isPending) {
                isRolePending = Boolean.TRUE;
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
            }
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
        }
        // The new tasks of all roles are added as one block, after every role has been processed.
        if (allRoleTaskList.size() > 0) {
            toAddRuTaskList.addAll(allRoleTaskList);
        }
        if (ruRoles.length > 0) {
            // Every role of the node is saved, including roles whose only change was their status
            // and timestamps.
            toSaveRuRoleList.addAll(Arrays.stream(ruRoles).collect(Collectors.toList()));
        }
        return isRolePending;
    }
}
