/*
 * Builds and looks up the runtime data for cross-level scoring in the performance workflow.
 * setCrossScore stores the cross role sets in one transaction, marks each evaluated object in a
 * common cache and then creates process info for its type "2" processes. dealCrossNodeForStartProc
 * runs when a process starts: for each cross node it pairs the object's indicators with their
 * cross role sets and calls generateCrossRuRole. That method calls generateCrossRuTask, which
 * calls generateTaskByRuRole, so roles and their tasks are built together and saved in one pass.
 * queryHandlerByCross and queryCrossNodeHandlerByRuNodes are read-only lookups that resolve
 * handlers from the same role-set tables.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class CrossScoreDomainService {

    /**
     * Shared logger; it writes the missing-handler error in generateCrossRuTask and the error
     * caught in setCrossScore.
     */
    private static final Log LOG = LogFactory.getLog(CrossScoreDomainService.class);

    /**
     * Returns the instance held by ServiceFactory rather than a new object; callers elsewhere in
     * this class create helper services directly with new.
     */
    @Deprecated
    public static CrossScoreDomainService getInstance() {
        return ServiceFactory.getService(CrossScoreDomainService.class);
    }

    /**
     * Returns true when every step finished and false when any step threw; the exception is caught
     * here and is not passed on to the caller.
     */
    public boolean setCrossScore(CrossScoreParamsBo crossScoreBo) {
        // TX.required joins the caller's transaction or starts one, so the role-set rows, the
        // cache marks and the process info commit or roll back together.
        TXHandle txhandle = TX.required();
        try {
            CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
            // Role sets must be written first, since the process info created at the end of this
            // method is built after them in the same transaction.
            crossRoleSetEntityService.generateCrossRoleSet(crossScoreBo);
            //设置跨层级打分缓存
            Set<Long> actevaObjIdSet = crossScoreBo.getActEvaObjIndMap().keySet();
            FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
            String prefixKey = "CROSS";
            for (Long actevaObjId : actevaObjIdSet) {
                // Each key is the prefix joined to the object id, so object 1001 gives the key
                // "CROSS1001" with value "1".
                flowRuProcBatchDomainService.setCommonCache(prefixKey + actevaObjId, "1");
            }
            //根据流程执行创建流程信息
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // Only processes of workflow type "2" for the objects in the params are loaded; their
            // ids are what createProcessInfo receives.
            DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcsByActevaObjAndWorkflowType(new ArrayList<>(actevaObjIdSet), "2");
            List<Long> ruProcIdList = Arrays.stream(ruProcDyns).map(rp -> rp.getLong("id")).collect(Collectors.toList());
            ProcessInfoDomainService processInfoDomainService = new ProcessInfoDomainService();
            processInfoDomainService.createProcessInfo(ruProcIdList);
        } catch (Exception exc) {
            LOG.error("setCrossScore error", exc);
            // markRollback only flags the transaction; the close in finally then ends it, and with
            // the flag set the writes above are not kept.
            txhandle.markRollback();
            return false;
        } finally {
            txhandle.close();
        }
        return true;
    }

    /**
     * 根据节点定义id和指标列表查询单个节点上跨层级评估的角色集
     */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeId, List<Long> indicatorIdList) {
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        return crossRoleSetEntityService.queryCrossRoleSetByIndicatorList(nodeId, indicatorIdList);
    }

    /**
     * Does nothing when the object has no indicators; otherwise it creates and saves cross roles
     * and tasks for every cross node in ruNodeList.
     */
    public void dealCrossNodeForStartProc(FlowRuProcBo flowRuProcBo, DynamicObject ruProc, List<DynamicObject> ruNodeList) {
        //1、从ruNodeList中找到跨层级节点
        Map<Long, DynamicObject> ruNodeMap = new HashMap<>(16);
        // Cross nodes are keyed by their node definition id, so if two runtime nodes share one
        // definition, the later one in the list replaces the earlier.
        for (DynamicObject ruNode : ruNodeList) {
            if (ruNode.getBoolean("iscrossnode")) {
                ruNodeMap.put(ruNode.getLong("flownodedef.id"), ruNode);
            }
        }
        //2、查询该对象下配置了跨层级的指标
        IEPAActevalobjService epaActevalobjService = new EPAActevalobjServiceImpl();
        // The result maps each object id to an inner map whose keys are indicator ids; only those
        // keys are used below.
        Map<Long, Map<Long, Long>> evaObjIndMap = epaActevalobjService.queryIndicatorByObjIds(Collections.singletonList(flowRuProcBo.getActEvalObjId()));
        List<Long> indicatorIdList = new ArrayList<>(10);
        Map<Long, Long> indicatorMap = evaObjIndMap.get(flowRuProcBo.getActEvalObjId());
        // A missing or empty entry for the object ends processing before any role-set query runs.
        if (null == indicatorMap || indicatorMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Long> indEntry : indicatorMap.entrySet()) {
            indicatorIdList.add(indEntry.getKey());
        }
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        //3、生成流程执行考评角色、流程执行考评任务
        for (Map.Entry<Long, DynamicObject> nodeEntry : ruNodeMap.entrySet()) {
            // Each entry of the returned map carries a "crossRoleSet" list and an "indRoleSet"
            // list; every entry produces its own group of runtime roles on the same node.
            Map<String, Map<String, Object>> crossMap = crossRoleSetEntityService.queryAllCrossRoleSetByIndicatorList(nodeEntry.getKey(), indicatorIdList);
            for (Map.Entry<String, Map<String, Object>> crossEntry : crossMap.entrySet()) {
                List<DynamicObject> crossRoleSetList = (List<DynamicObject>) crossEntry.getValue().get("crossRoleSet");
                List<DynamicObject> indRoleSetList = (List<DynamicObject>) crossEntry.getValue().get("indRoleSet");
                //查询定义节点
                DynamicObject nodeDef = flowDefNodeEntityService.getFlowDefNode(nodeEntry.getKey());
                generateCrossRuRole(crossRoleSetList, indRoleSetList, nodeEntry.getValue(), nodeDef);
            }
        }
    }

    /**
     * Builds one runtime role per cross role set, has generateCrossRuTask add tasks for them, then
     * saves the roles and returns them.
     */
    public List<DynamicObject> generateCrossRuRole(List<DynamicObject> crossRoleSetList,
                                                   List<DynamicObject> indRoleSetList,
                                                   DynamicObject ruNode, DynamicObject nodeDef) {
        int crossRoleSize = crossRoleSetList.size();
        //生成跨层级评估角色
        List<DynamicObject> ruRoleList = new ArrayList<>(crossRoleSize);
        // One timestamp and one user id are shared by every role in the batch, so their create and
        // modify values match.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        for (DynamicObject crossRole : crossRoleSetList) {
            DynamicObject roleDef = crossRole.getDynamicObject("defroleid");
            DynamicObject ruRole = flowRuRoleEntityService.generateEmptyDynamicObject();
            ruRole.set("creator", userId);
            ruRole.set("createtime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
            //所属任务节点
            ruRole.set("flowrunode", ruNode);
            // Roles start as NOT_ACTIVE, so generateTaskByRuRole gives their tasks the NOT_ACTIVE
            // status unless the handler is 0.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            ruRole.set("assessyear", ruNode.get("assessyear"));
            ruRole.set("assessperiod", ruNode.get("assessperiod"));
            ruRole.set("flowruproc", ruNode.get("flowruproc"));
            //考评审核和指标审核节点上的角色权重为0
            if (NodeTypeConstants.EVALUATE_AUDIT.equals(nodeDef.getLong("nodetype.id")) || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDef.getLong("nodetype.id"))) {
                ruRole.set("roleweight", 0);
            } else {
                ruRole.set("roleweight", crossRole.get("roleweight"));
            }
            ruRole.set("roletype", roleDef.get("roletype"));
            ruRole.set("updatestatustime", date);
            ruRole.set("activity", ruNode.get("activity"));
            ruRole.set("perforg", ruNode.get("perforg"));
            ruRole.set("flowdefrole", roleDef.getPkValue());
            ruRole.set("turnoversort", roleDef.get("turnoversort"));
            ruRole.set("name", roleDef.get("rolename"));
            ruRole.set("iscrossrole", Boolean.TRUE);
            ruRole.set("crossroleset", crossRole);
            ruRole.set("setno", crossRole.get("setno"));
            // The id is assigned before save so that the tasks built in generateCrossRuTask can
            // point at the role object and share its id.
            Long id = ORM.create().genLongId("pbs_flowrurole");
            ruRole.set("id", id);
            ruRoleList.add(ruRole);
        }
        // Tasks are built before the roles are saved because generateCrossRuTask can change a
        // role's status to PENDING, and that change has to be in the role rows written by the next
        // line.
        generateCrossRuTask(indRoleSetList, ruRoleList);
        flowRuRoleEntityService.save(ruRoleList.toArray(new DynamicObject[0]));
        return ruRoleList;
    }


    /**
     * 生成跨层级评估任务
     */
    public void generateCrossRuTask(List<DynamicObject> indRoleSetList, List<DynamicObject> ruRoleList) {
        // The cross role sets are read again by id so that their handler entries ("entryentity")
        // are loaded.
        List<Long> crossRoleSetIdList = ruRoleList.stream().map(k -> k.getLong("crossroleset.id")).collect(Collectors.toList());
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] crossRoleSetDys = crossRoleSetEntityService.queryCrossRoleSetByIds(crossRoleSetIdList);
        Map<Long, DynamicObject> crossRoleSetMap = new HashMap<>(16);
        for (DynamicObject crossRoleSet : crossRoleSetDys) {
            crossRoleSetMap.put(crossRoleSet.getLong("id"), crossRoleSet);
        }
        List<DynamicObject> taskList = new ArrayList<>(10);
        for (DynamicObject ruRole : ruRoleList) {
            // Each role's handler entries are found through the cross role set id stored on the
            // role in generateCrossRuRole.
            DynamicObjectCollection crossHandlerColl = crossRoleSetMap.get(ruRole.getLong("crossroleset.id")).getDynamicObjectCollection("entryentity");
            List<Long> handlerIds = new ArrayList<>(10);
            for (DynamicObject crossHandler : crossHandlerColl) {
                Long handlerId = crossHandler.getLong("handlerid.id");
                // Disabled users are skipped; if no handler is left, the role falls into the
                // default branch below.
                if (UserServiceHelper.isUserEnable(handlerId)) {
                    handlerIds.add(handlerId);
                }
            }
            if (CollectionUtils.isEmpty(handlerIds)) {
                String msg = String.format("batchQueryFlowRoleHandler: not found handler, roleId:%s", ruRole.getLong("id"));
                LOG.error(msg);
                List<Long> nodeHandlerList = new ArrayList<>(10);
                //处理默认数据0
                nodeHandlerList.add(0L);
                List<DynamicObject> defaultTaskList = generateTaskByRuRole(ruRole, nodeHandlerList, indRoleSetList);
                taskList.addAll(defaultTaskList);
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                continue;
            }
            taskList.addAll(generateTaskByRuRole(ruRole, handlerIds, indRoleSetList));
        }
        // All tasks for every role go to one save call.
        flowRuTaskEntityService.save(taskList.toArray(new DynamicObject[0]));
    }

    /**
     * Creates one task for each handler id, in list order, and does not save them. Each task
     * copies the role's process, node, year, period, activity and org, and gets one indicator row
     * for each entry of indRoleSetList.
     */
    public List<DynamicObject> generateTaskByRuRole(DynamicObject ruRole, List<Long> handlerIds, List<DynamicObject> indRoleSetList) {
        List<DynamicObject> tasks = new ArrayList<>(handlerIds.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        //根据处理人名单和流程执行角色生成任务(流程执行考评任务)
        for (Long handlerId : handlerIds) {
            DynamicObject task = flowRuTaskEntityService.generateEmptyDynamicObject();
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
            task.set("isreplace", Boolean.FALSE);
            // The task status follows the role: a BE_WAITTING role gives BE_WAITTING tasks, and
            // every other role status gives NOT_ACTIVE.
            if (FlowRuRoleStatusEnum.BE_WAITTING.getCode().equals(ruRole.getString("rolestatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
            } else {
                task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            }
            task.set("iscrossevaluate", ruRole.get("iscrossrole"));
            DynamicObjectCollection taskIndicatorColl = task.getDynamicObjectCollection("entryentity");
            for (DynamicObject indRoleSet : indRoleSetList) {
                // Every task gets the same indicator rows, so with three handlers and two
                // indicator role sets the result is three tasks of two rows each.
                DynamicObject taskIndicatorDy = taskIndicatorColl.addNew();
                taskIndicatorDy.set("indicatorid", indRoleSet.get("indicatorid"));
                taskIndicatorDy.set("arearegid", indRoleSet.get("arearegid"));
            }
            // This check comes after the status choice above, so a handler of 0 always ends as
            // PENDING whatever the role status is.
            if (handlerId.equals(0L)) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
            }
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Returns one QueryHandlerVO per indicator id; an indicator that has no cross settings keeps
     * the VO made from its id only.
     */
    public Map<Long, QueryHandlerVO> queryHandlerByCross(Long nodedefId, List<Long> indicatorIds) {
        if (CollectionUtils.isEmpty(indicatorIds)) {
            return new HashMap<>(0);
        }
        // Collectors.toMap throws IllegalStateException if indicatorIds holds the same id twice.
        Map<Long, QueryHandlerVO> resMap = indicatorIds.stream().collect(Collectors.toMap(k -> k, QueryHandlerVO::new));
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        Map<String, Map<String, Object>> crossMap = crossRoleSetEntityService.queryAllCrossRoleSetByIndicatorList(nodedefId, indicatorIds);
        for (Map.Entry<String, Map<String, Object>> cross : crossMap.entrySet()) {
            List<DynamicObject> crossRoleSets = (List<DynamicObject>) cross.getValue().get("crossRoleSet");
            List<DynamicObject> indRoleSets = (List<DynamicObject>) cross.getValue().get("indRoleSet");
            for (DynamicObject indRole : indRoleSets) {
                // When an indicator shows up in several cross entries, the last entry read sets
                // both its indicator role set and its cross role sets.
                QueryHandlerVO vo = resMap.get(indRole.getLong("indicatorid"));
                vo.setIndroleset(indRole);
                vo.setCrossRoleSets(crossRoleSets);
            }
        }
        return resMap;
    }

    /**
     * 根据被考评对象删除跨层级评估+指标评估角色设置
     */
    public int deleteSetByActEvalObjs(List<Long> actEvalObjIds) {
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        return crossRoleSetEntityService.deleteSetByActEvalObjs(actEvalObjIds);
    }

    /**
     * Maps runtime node id to handler objects. Nodes that already have non-expired, non-co tasks
     * return the handlers of those tasks. Nodes without any such task return the handlers set up
     * in the cross role sets. Expired nodes are left out.
     */
    public Map<Long, List<DynamicObject>> queryCrossNodeHandlerByRuNodes(List<DynamicObject> crossRuNodeList) {
        if (CollectionUtils.isEmpty(crossRuNodeList)) {
            return new HashMap<>(0);
        }
        //处理已经超时的不再重新跑处理人
        List<Long> expiredRuNodeList = new ArrayList<>(crossRuNodeList.size());
        for (DynamicObject crossRuNode : crossRuNodeList) {
            // getString("nodestatus").equals throws if the status is null, so every node passed in
            // needs a status.
            if (crossRuNode.getString("nodestatus").equals(FlowRuNodeStatusEnum.EXPIRED.getCode())) {
                expiredRuNodeList.add(crossRuNode.getLong("id"));
            }
        }
        //处理跨层级中有代办任务的节点，不再重新跑处理人
        List<Long> ruNodeIdList = crossRuNodeList.stream().filter(e -> !e.getString("nodestatus").equals(FlowRuNodeStatusEnum.EXPIRED.getCode())).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter taskFilter = new QFilter("flowrunode", "in", ruNodeIdList);
        taskFilter.and("iscotask", "!=", Boolean.TRUE);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDyns = flowRuTaskEntityService.loadTasksByCusFilter(taskFilter);
        // Handlers are grouped per node only from tasks that are not expired, and these lists go
        // into the result unchanged.
        Map<Long, List<DynamicObject>> fixedHandlerMap = Arrays.stream(taskDyns)
                .filter(e -> !e.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode()))
                .collect(Collectors.groupingBy(e -> e.getLong("flowrunode.id"),
                        Collectors.mapping(e -> e.getDynamicObject("handler"), Collectors.toList())));
        // This list counts every loaded task, expired ones included, so a node whose tasks are all
        // expired is in neither list and gets no result entry.
        List<Long> hasTaslRuNodeIdList = Arrays.stream(taskDyns).map(tk -> tk.getLong("flowrunode.id")).collect(Collectors.toList());
        List<DynamicObject> ruNodeList = new ArrayList<>();
        for (DynamicObject crossRuNode : crossRuNodeList) {
            if (null != fixedHandlerMap && !fixedHandlerMap.containsKey(crossRuNode.getLong("id")) && !hasTaslRuNodeIdList.contains(crossRuNode.getLong("id"))) {
                ruNodeList.add(crossRuNode);
            }
        }
        //1、根据跨层级节点上的被考评对象+节点定义id分组查询设置的考评角色setNo
        Map<Long, String> ruNodeEvaobjNodeDefMap = new HashMap<>(ruNodeList.size());
        for (DynamicObject ruNode : ruNodeList) {
            // The key is the object id string followed by the node definition id string, so object
            // 123 and node 45 give "12345"; the same form is built from the role-set rows below.
            ruNodeEvaobjNodeDefMap.put(ruNode.getLong("id"), ruNode.getString("flowruproc.actevalobj") + ruNode.getString("flownodedef.id"));
        }
        //2、根据流程执行节点查询协同-跨层级角色设置
        Map<Long, List<DynamicObject>> resMap = new HashMap<>(16);
        List<Long> evaObjIdList = ruNodeList.stream().map(v -> v.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        List<Long> nodeDefIdList = ruNodeList.stream().map(v -> v.getLong("flownodedef.id")).collect(Collectors.toList());
        QFilter cusFilter = new QFilter("evaobjid", "in", evaObjIdList);
        cusFilter.and("nodedef", "in", nodeDefIdList);
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        DynamicObject[] indRoleSetDyns = indicatorRoleSetEntityService.queryCrossRoleSetByCusFilter(cusFilter);
        Map<String, List<String>> evaObjNodeCrossMap = new HashMap<>(16);
        for (DynamicObject indRoleSet : indRoleSetDyns) {
            StringBuilder keySb = new StringBuilder(indRoleSet.getString("evaobjid")).append(indRoleSet.getString("nodedef.id"));
            String key = keySb.toString();
            // Set numbers are grouped under the object-plus-node key, and duplicates are kept.
            if (CollectionUtils.isEmpty(evaObjNodeCrossMap.get(key))) {
                List<String> setNoList = new ArrayList<>(10);
                setNoList.add(indRoleSet.getString("crossrolesetno"));
                evaObjNodeCrossMap.put(key, setNoList);
            } else {
                List<String> setNoList = evaObjNodeCrossMap.get(key);
                setNoList.add(indRoleSet.getString("crossrolesetno"));
                evaObjNodeCrossMap.put(key, setNoList);
            }
        }
        List<String> setNoList = Arrays.stream(indRoleSetDyns).map(v -> v.getString("crossrolesetno")).collect(Collectors.toList());
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        // The result maps each set number to its cross role sets; their handler entries are
        // flattened into one handler list per set number.
        Map<String, List<DynamicObject>> crossRoleSetMap = crossRoleSetEntityService.queryCrossRoleSet(setNoList);
        Map<String, List<DynamicObject>> crossRoleHandlerMap = new HashMap<>(crossRoleSetMap.size());
        for (Map.Entry<String, List<DynamicObject>> crossEntry : crossRoleSetMap.entrySet()) {
            List<DynamicObject> crossRoleList = crossEntry.getValue();
            List<DynamicObject> handlerDyList = new ArrayList<>(10);
            for (DynamicObject crossRole : crossRoleList) {
                DynamicObjectCollection handlerColl = crossRole.getDynamicObjectCollection("entryentity");
                handlerDyList.addAll((Collection<? extends DynamicObject>) handlerColl.stream().map(v -> v.getDynamicObject("handlerid")).collect(Collectors.toList()));
            }
            crossRoleHandlerMap.put(crossEntry.getKey(), handlerDyList);
        }
        Map<String, List<DynamicObject>> evaObjNodeHandlerMap = new HashMap<>(16);
        for (Map.Entry<String, List<String>> evaObjNodeCrossEntry : evaObjNodeCrossMap.entrySet()) {
            List<String> crossSetNoList = evaObjNodeCrossEntry.getValue();
            List<DynamicObject> setNoHandlerList = new ArrayList<>(10);
            for (String setNo : crossSetNoList) {
                // For each object-plus-node key, the handlers of all its set numbers are joined in
                // set order, and a handler shared by two sets appears twice.
                setNoHandlerList.addAll(crossRoleHandlerMap.get(setNo));
            }
            evaObjNodeHandlerMap.put(evaObjNodeCrossEntry.getKey(), setNoHandlerList);
        }
        for (Map.Entry<Long, String> ruNodeEntry : ruNodeEvaobjNodeDefMap.entrySet()) {
            if (!expiredRuNodeList.contains(ruNodeEntry.getKey())) {
                // A node with no role-set rows gets a null value, since the map lookup finds
                // nothing for its key.
                resMap.put(ruNodeEntry.getKey(), evaObjNodeHandlerMap.get(ruNodeEntry.getValue()));
            }
        }
        if (null != fixedHandlerMap) {
            // Task-based handlers are added last, so they override any role-set handlers recorded
            // for the same node.
            resMap.putAll(fixedHandlerMap);
        }
        return resMap;
    }

}
