/*
 * Works out, for batches of runtime flow person roles, which enabled system users should handle
 * each role, keyed by runtime role id. batchQueryFlowRoleHandler groups roles by their definition
 * role, and queryReplaceFlowRoleHandler groups them by definition node. Both look up a role-type
 * handler function in a shared static map, or fall back to WorkflowUtils for types not in it, then
 * pass the merged result through dealUserEffectiveAndRemoveDuplicate and cut each list to 100.
 * getUnConfirmHandler chains the two: roles with no handler after the first pass are retried by
 * node, and the user ids become bos_user objects. Person-to-user mapping and enable checks are
 * shared by all handlers through getUserIdsByPersonIds and batchQueryUserIsEnable.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPARoleTypeService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPARoleTypeServiceImpl;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;
import kd.opmc.pbs.business.model.HandlerBatchParamsBo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;
import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;

/**
 * <h1>运营流程自动化 - 重构流程处理人
 * </h1>
 **/
public class FlowBatchHandlerDomainService {

    private static final Log LOG = LogFactory.getLog(FlowBatchHandlerDomainService.class);
    /**
     * Shared across instances and filled lazily by the first call to either query method that
     * finds it null or empty. The functions are method references bound to the instance that built
     * the map, so later instances dispatch to that first instance's handlers. Keys are role-type
     * ids and values take a parameter object and return runtime role id to user id list.
     */
    private static Map<Long, Function<HandlerBatchParamsBo, Map<Long, List<Long>>>> roleTypeHandlerMap;

    /**
     * Cap used by the handlers' early-exit checks. Each check breaks only once a size exceeds this
     * value, so a capped collection can hold 31 entries, not 30.
     */
    private static int HANDLER_LIMIT_COUNT = 30;
    /**
     * Field name requested from the system user helper and read back from each returned row.
     */
    private static final String ISFORBIDDEN = "isforbidden";


    /**
     * 获取当前服务实例
     *
     * @return 当前服务实例
     */
    @Deprecated
    public static FlowBatchHandlerDomainService getInstance() {
        // Hands back the instance held by ServiceFactory instead of building a new one.
        return ServiceFactory.getService(FlowBatchHandlerDomainService.class);
    }


    /**
     * <h2>查询流程人员是否启用
     * </h2>
     *
     * @param appointId appointId
     * @return boolean
     */
    public boolean queryUserIsEnable(Long appointId) {
        // Asks the user helper for only the forbidden flag and the enable value of this one id. If
        // nothing comes back, the user counts as not enabled.
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(
                Collections.singletonList(appointId), new String[]{ISFORBIDDEN, "enable"});
        if(CollectionUtils.isEmpty(userInfo)) {
            return false;
        }
        Map<String, Object> userInfoMap = userInfo.get(0);
        String enable = (String) userInfoMap.get("enable");
        // A user is enabled only when the forbidden flag is false and the enable value is the
        // string "1". Any other enable value, such as "0" or null, gives false.
        return !(Boolean) userInfoMap.get(ISFORBIDDEN) && "1".equals(enable);
    }

    /**
     * <h2>批量查询流程人员是否启用
     * </h2>
     *
     * @param userIds userIds
     * @return {@link Map<Long, Boolean>}
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // Results are keyed by the id field of each returned row, so ids the helper does not
        // return are absent rather than false. Callers treat a missing key as disabled.
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userIds)) {
            return ret;
        }
        // The id field is requested as well, because the rows must be matched back to user ids.
        // The single-user method does not need it.
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(
                userIds, new String[]{"id", ISFORBIDDEN, "enable"});
        if(CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            // 1为启用  0为未启用
            ret.put((Long) user.get("id"), !(Boolean) user.get(ISFORBIDDEN) && "1".equals(user.get("enable")));
        }
        return ret;
    }

    /**
     * <h2>批量查询流程节点处理人
     * </h2>
     *
     * @param ruRoleList ruRoleList
     * @param ruRoleProcMap ruRoleProcMap
     * @return {@link Map<Long, List<Long>>}
     */
    public Map<Long, List<Long>> batchQueryFlowRoleHandler(List<DynamicObject> ruRoleList, Map<Long, DynamicObject> ruRoleProcMap) {
        // Runs in three stages: make sure each definition role is cached for its flow version,
        // then run one handler call per definition role over all runtime roles that share it, then
        // filter and cap the merged map. Every runtime role id in ruRoleList must have an entry in
        // ruRoleProcMap, because the flowv lookup dereferences it directly.
        long start = System.currentTimeMillis();
        //flowruRole.id,userlist
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        //先按流程定义人员角色的ID进行分组,处理同一流程定义人员角色下的处理人
        Map<Long, List<DynamicObject>> roleDefMap = ruRoleList.stream().collect(
                Collectors.groupingBy(k -> k.getLong("flowdefrole_id"), Collectors.toList()));
        // Keeps the distinct definition-role ids in first-seen order. This drives the cache check
        // below, while roleDefMap drives the handler loop.
        List<Long> roleDefIdList = ruRoleList.stream().map(k -> k.getLong("flowdefrole_id")).distinct().collect(Collectors.toList());
        // Maps definition-role id to flow version id. computeIfAbsent keeps the version of the
        // first runtime role seen for each definition, so roles of one definition are assumed to
        // share a version.
        Map<Long,Long> roleDefWorkflowMap = new HashMap<>(roleDefIdList.size());
        for(DynamicObject ruRole : ruRoleList){
            long flowVid = 0L;
            // The proc's flowv field may hold a loaded object or just its id, so both shapes are
            // read. If it is neither, the version stays 0.
            if(ruRoleProcMap.get(ruRole.getLong("id")).get("flowv") instanceof DynamicObject){
                flowVid = ruRoleProcMap.get(ruRole.getLong("id")).getLong("flowv.id");
            }else if(ruRoleProcMap.get(ruRole.getLong("id")).get("flowv") instanceof Long){
                flowVid = ruRoleProcMap.get(ruRole.getLong("id")).getLong("flowv");
            }
            long finalFlowVid = flowVid;
            roleDefWorkflowMap.computeIfAbsent(ruRole.getLong("flowdefrole_id"), v -> finalFlowVid);
        }

        // Collects definition roles whose version's workflow cache lacks them, or where the cache
        // or its role map is empty.
        List<Long> needQueryDefIdList = new ArrayList<>(10);
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        for (Long roleDefId : roleDefIdList){
            Long workflowId = roleDefWorkflowMap.get(roleDefId);
            // This lookup and the one in the handler loop go through the same
            // FlowRuProcBatchDomainService instance. Roles loaded below are therefore expected to
            // be found there on the second lookup.
            CommonWorkflowCacheBo wfCacheBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.getWorkflowMap(workflowId);
            if(HRObjectUtils.isEmpty(wfCacheBo) || HRObjectUtils.isEmpty(wfCacheBo.getFlowRoleDefMap()) ||
                    HRObjectUtils.isEmpty(wfCacheBo.getFlowRoleDefMap().get(roleDefId))){
                needQueryDefIdList.add(roleDefId);
            }
        }
        if(needQueryDefIdList.size() > 0){
            //初始化流程定义人员角色缓存Map
            FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
            // Loads only the missing definition roles in one query. The version map is passed
            // along so each role is stored under its own workflow's cache entry.
            DynamicObject[] roleDefDyns = flowDefRoleEntityService.queryRoleDefByPks(needQueryDefIdList.toArray(new Long[needQueryDefIdList.size()]));
            FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowDefRoleMap(roleDefDyns,roleDefWorkflowMap);
        }

        //初始化人员角色类型和查询处理人的方法映射
        if (null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()) {
            // Built here rather than at class load because the entries are instance method
            // references.
            roleTypeHandlerMap = initroleTypeBatchHandlerMap();
        }

        for (Map.Entry<Long, List<DynamicObject>> entry : roleDefMap.entrySet()) {
            Long roleDefId = entry.getKey();
            Long workflowId = roleDefWorkflowMap.get(roleDefId);
            //获取流程定义人员角色
            DynamicObject flowDefRole = (DynamicObject) FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.getWorkflowMap(workflowId).getFlowRoleDefMap().get(roleDefId);

            //构建参数对象
            HandlerBatchParamsBo handerParamsBo = new HandlerBatchParamsBo();
            // The parameter object carries all runtime roles of this definition, so one handler
            // call serves the whole group.
            handerParamsBo.setFlowRuRoles(roleDefMap.get(roleDefId));

            // Narrows the caller's proc map to this group's runtime roles. The handlers iterate
            // this map, so each sees only its own roles.
            Map<Long, DynamicObject> ruRoleProcTmpMap = new HashMap<>(16);
            for(DynamicObject ruRole : roleDefMap.get(roleDefId)){
                ruRoleProcTmpMap.put(ruRole.getLong("id"),ruRoleProcMap.get(ruRole.getLong("id")));
            }
            // A role type with no registered handler is resolved one proc at a time through
            // WorkflowUtils. The handler list for each runtime role is taken from the returned map
            // under the proc's own id.
            if (null == roleTypeHandlerMap.get(flowDefRole.getLong("roletype.id"))) {
                for(Map.Entry<Long,DynamicObject> ruRoleProcEntry : ruRoleProcTmpMap.entrySet()){
                    Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(flowDefRole.getLong("roletype.id"), ruRoleProcEntry.getValue());
                    assert cusHandlerMap != null;
                    resultMap.put(ruRoleProcEntry.getKey(),cusHandlerMap.get(ruRoleProcEntry.getValue().getLong("id")));
                }
                continue;
            }
            handerParamsBo.setRuRoleProcMap(ruRoleProcTmpMap);
            handerParamsBo.setFlowDefRole(flowDefRole);
            // FALSE makes handlers that read configured targets use the definition role's fields,
            // such as secondf7 and its entries, rather than the node's.
            handerParamsBo.setReplace(Boolean.FALSE);
            Long roleTypeId = flowDefRole.getLong("roletype.id");
            LOG.info("【OPMC】-FlowBatchHandlerDomainService.batchQueryFlowRoleHandler,roleDefId = {},traceId is {}", roleDefId, SerializationUtils.toJsonString(ruRoleProcTmpMap.keySet()), RequestContext.get().getTraceId());
            // putAll lets groups add their own runtime role ids. Groups are disjoint by definition
            // role, so no group overwrites another's entries.
            resultMap.putAll(roleTypeHandlerMap.get(roleTypeId).apply(handerParamsBo));
        }
        long end = System.currentTimeMillis();
        LOG.info("FlowBatchHandlerDomainService.batchQueryFlowRoleHandler takes time : " + (end - start) + " ms");
        // 校验人员和是否过滤相同人员
        LOG.info("【OPMC】-batchQueryFlowRoleHandler before dealUserEffectiveAndRemoveDuplicate :{}", resultMap.toString());
        // Drops disabled and null user ids and duplicate users per role, and removes roles left
        // with no users. Callers must therefore treat a missing key as "no handler".
        resultMap =  dealUserEffectiveAndRemoveDuplicate(resultMap);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.batchQueryFlowRoleHandler after dealUserEffectiveAndRemoveDuplicate :{}", resultMap.toString());
        if(null != resultMap) {
            for (Map.Entry<Long, List<Long>> entry : resultMap.entrySet()) {
                // Caps each role at its first 100 users, for example 150 ids become ids 0 to 99.
                // Only values of existing keys are replaced, so iterating entrySet is not
                // disturbed.
                if (null != entry.getValue() && entry.getValue().size() > 100) {
                    List<Long> handlerList = entry.getValue();
                    handlerList = handlerList.subList(0, 100);
                    resultMap.put(entry.getKey(), handlerList);
                }
            }
        }
        return resultMap;
    }

    /**
     * 查询执行流程处理人
     * @param ruRoleList 流程运行时人员角色
     * @return 流程处理人
     */
    public Map<Long, List<Long>> queryReplaceFlowRoleHandler(List<DynamicObject> ruRoleList, Map<Long, DynamicObject> ruRoleProcMap) {

        // The replacement lookup is resolved per flow definition node instead of per definition
        // role. Handlers receive the node through setFlowDefNode, with the replace flag set to
        // TRUE.
        long start = System.currentTimeMillis();

        //flowruRole.id,userlist
        Map<Long, List<Long>> resultMap = new HashMap<>(16);

        //初始化人员角色类型和查询处理人的方法映射
        if (null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()) {
            roleTypeHandlerMap = initroleTypeBatchHandlerMap();
        }

        // Runtime roles grouped by the node id resolved in the loop below.
        Map<Long, List<DynamicObject>> roleNodeMap = new HashMap<>(16);
        //收集流程节点定义ID
        Set<Long> nodeDefSet = new HashSet<>(16);
        // Falls back to reading flownodedef directly when the id path throws or yields 0, so the
        // node query and the grouping get an id either way.
        for (DynamicObject ruRole : ruRoleList) {
            long ruNodeId = 0L;
            try {
                ruNodeId = ruRole.getLong("flowrunode.flownodedef.id");
                if (ruNodeId == 0L) {
                    ruNodeId = ruRole.getLong("flowrunode.flownodedef");
                }
            }catch (Exception e){
                ruNodeId = ruRole.getLong("flowrunode.flownodedef");
            }
            nodeDefSet.add(ruNodeId);
            roleNodeMap.computeIfAbsent(ruNodeId, k -> new ArrayList<>(10)).add(ruRole);
        }
        //查询流程节点定义
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        // One query for all distinct node definitions. Nodes not returned simply produce no
        // entries for their runtime roles.
        DynamicObject[] flowDefNodeArr = flowDefNodeEntityService.getFlowDefNode(nodeDefSet.stream().collect(Collectors.toList()));

        for (DynamicObject nodeDef : flowDefNodeArr) {
            HandlerBatchParamsBo handerParamsBo = new HandlerBatchParamsBo();
            // The runtime roles grouped under this node's id. The loop below iterates them, so the
            // node id must have been a grouping key.
            List<DynamicObject> ruRolesTmp = roleNodeMap.get(nodeDef.getLong("id"));
            handerParamsBo.setFlowRuRoles(ruRolesTmp);

            // Narrows the proc map to this node's runtime roles, sized to the group.
            Map<Long, DynamicObject> ruRoleProcMapTmp = new HashMap<>(ruRolesTmp.size());
            for (DynamicObject ruRoleTp : ruRolesTmp) {
                ruRoleProcMapTmp.put(ruRoleTp.getLong("id"), ruRoleProcMap.get(ruRoleTp.getLong("id")));
            }

            handerParamsBo.setRuRoleProcMap(ruRoleProcMapTmp);
            handerParamsBo.setFlowDefNode(nodeDef);
            handerParamsBo.setReplace(Boolean.TRUE);

            // If the handler type cannot be read, the error is logged and 0 is used as the lookup
            // key for the dispatch below.
            Long handlerType = 0L;
            try {
                handlerType = nodeDef.getLong("handlertype.id");
            }catch (Exception e){
                LOG.error("[OPMC】-queryReplaceFlowRoleHandler,get handlertype error,msg :",e);
            }
            // Node handler types with no registered function are resolved per runtime role through
            // WorkflowUtils, just as in the definition-role path. The result is taken under the
            // proc's id.
            if (null == roleTypeHandlerMap.get(handlerType)) {
                //使用自定义处理人类型方法获取处理人
                for(DynamicObject ruRoleTmp : ruRolesTmp){
                    DynamicObject ruProcTmp = ruRoleProcMap.get(ruRoleTmp.getLong("id"));
                    Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(handlerType, ruProcTmp);
                    assert cusHandlerMap != null;
                    resultMap.put(ruRoleTmp.getLong("id"), cusHandlerMap.get(ruProcTmp.getLong("id")));
                }
            } else {
                // Registered handlers see isReplace() true and read the node's appointemp and
                // entry fields.
                resultMap.putAll(roleTypeHandlerMap.get(handlerType).apply(handerParamsBo));
            }
        }
        // 校验人员和是否过滤相同人员
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.queryReplaceFlowRoleHandler before dealUserEffectiveAndRemoveDuplicate :{}", resultMap.toString());
        // Applies the same enable check, dedupe and removal of empty roles as the first pass,
        // before the same 100-user cap.
        resultMap =  dealUserEffectiveAndRemoveDuplicate(resultMap);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.queryReplaceFlowRoleHandler after dealUserEffectiveAndRemoveDuplicate :{}", resultMap.toString());
        if(null != resultMap) {
            for (Map.Entry<Long, List<Long>> entry : resultMap.entrySet()) {
                if (null != entry.getValue() && entry.getValue().size() > 100) {
                    List<Long> handlerList = entry.getValue();
                    handlerList = handlerList.subList(0, 100);
                    resultMap.put(entry.getKey(), handlerList);
                }
            }
        }
        long end = System.currentTimeMillis();
        LOG.info("queryReplaceFlowRoleHandler takes time : " + (end - start) + " ms");
        return resultMap;
    }

    /**
     * Registers ten role types. Any other type id, including custom ones, has no entry and is
     * resolved through WorkflowUtils by the callers. A local map is built and returned, and
     * callers assign it to the static field.
     */
    private Map<Long, Function<HandlerBatchParamsBo, Map<Long, List<Long>>>> initroleTypeBatchHandlerMap() {
        Map<Long, Function<HandlerBatchParamsBo, Map<Long, List<Long>>>> roleTypeHandlerMap = new HashMap<>(16);
        //本人
        roleTypeHandlerMap.put(RoleTypeConstants.EMP_SELF, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchSelf);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINTOR, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchAppointMulti);
        roleTypeHandlerMap.put(RoleTypeConstants.DIRECT_SUPERIOR, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchSuperior);
        roleTypeHandlerMap.put(RoleTypeConstants.INDIRECT_SUPERIOR, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchInDirectSuperior);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_PLAN_CREATOR, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchEvaSchemaCreator);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchEvaActivityCreator);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchResponsibleHandler);
        roleTypeHandlerMap.put(RoleTypeConstants.EMP_DEPHEADER, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchInCharge);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_POSITION, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchAppointPosMultiHandler);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_DEPHEADER, (Function<HandlerBatchParamsBo, Map<Long, List<Long>>>) this::getBatchAppointAdminOrgHandler);
        return roleTypeHandlerMap;
    }

    /**
     * Appointed users come from the userentry rows when any exist, otherwise from the single
     * field: appointemp on the node in replace mode, or secondf7 on the definition role.
     */
    private Map<Long, List<Long>> getBatchAppointMulti(HandlerBatchParamsBo handlerParamsBo) {
        List<Long> userIds;
        if (handlerParamsBo.isReplace()) {
            DynamicObject defNode = handlerParamsBo.getFlowDefNode();
            userIds = getSecondF7Ids(defNode,"userentry","user","appointemp");
            LOG.info("【OPMC】-getBatchAppointMulti,node replace handler is[{}]", userIds);
        } else {
            DynamicObject flowDefRole = handlerParamsBo.getFlowDefRole();
            userIds = getSecondF7Ids(flowDefRole,"userentry","user","secondf7");
            LOG.info("【OPMC】-getBatchAppointMulti,role appoint handler is[{}]", userIds);
        }
        // One enable query for all appointed ids. Only ids mapped to TRUE pass, so ids the helper
        // did not return are dropped and logged.
        Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
        //过滤禁用用户
        List<Long> userList = userIds.stream().filter(userId -> {
            boolean userIsEnable = true;
            if(!Boolean.TRUE.equals(userIsEnableMap.get(userId))){
                userIsEnable = false;
                LOG.info("【OPMC】-getMultiAppoint,user.isNotEnable [{}]",userId);
            }
            return userIsEnable;
        }).collect(Collectors.toList());
        // Every runtime role in the group gets the same list instance, since appointed users do
        // not depend on the assessed object.
        Map<Long, List<Long>> ret = new HashMap<>(16);
        List<DynamicObject> ruRoles = handlerParamsBo.getFlowRuRoles();
        for(DynamicObject ruRole : ruRoles){
            ret.put(ruRole.getLong("id"),userList);
        }
        return ret;
    }

    /**
     *   部门负责人, 先获取行政部门, 再获取部门负责人
     * @param  handerParamsBo -
     * @return Map<Long, List<Long>> key: flowRunRoleId, value: 用户ID
     */
    private Map<Long, List<Long>> getBatchInCharge(HandlerBatchParamsBo handerParamsBo) {
        //key:ruid,value:userid
        Map<Long, List<Long>> handlerMap = new HashMap<>(16);

        // Department head: runtime roles are grouped by their proc's actevalobj, the assessed
        // objects' admin orgs are looked up, then the org's main charge persons are mapped to
        // enabled users.
        List<DynamicObject> ruProcList = new ArrayList<>(10);
        Map<Long, DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        Map<Long, List<Long>> actobjRuRoleMap = new HashMap<>(16);
        for(Map.Entry<Long, DynamicObject> entry : roleProcMap.entrySet()){
            DynamicObject ruProc = entry.getValue();
            // Builds actevalobj to runtime-role-id list. Several roles can share one assessed
            // object and all receive the same heads.
            if(CollectionUtils.isEmpty(actobjRuRoleMap.get(ruProc.getLong("actevalobj")))){
                List<Long> roleList = new ArrayList<>(16);
                roleList.add(entry.getKey());
                actobjRuRoleMap.put(ruProc.getLong("actevalobj"),roleList);
            }else{
                List<Long> roleList = actobjRuRoleMap.get(ruProc.getLong("actevalobj"));
                roleList.add(entry.getKey());
                actobjRuRoleMap.put(ruProc.getLong("actevalobj"),roleList);
            }
            ruProcList.add(entry.getValue());
        }

        // One id per proc, with repeats kept. Duplicates only repeat ids in the org query.
        List<Long> actevalobjIdList = ruProcList.stream().map(o -> o.getLong("actevalobj")).collect(Collectors.toList());
        Map<Long, List<Long>> actEvaObjAdminOrgMap = new HashMap<>(16);
        Map<Long,Long> interObjToActObjMap = new HashMap<>(16);
        IEPARoleTypeService iepaRoleTypeService = new EPARoleTypeServiceImpl();
        //interviewobj=evalobj
        if ("3".equals(ruProcList.get(0).getString("workflowtype"))) {
            DynamicObject[] interviewDyns = new EPAActevalobjServiceImpl().getInterviewobjArrayById(actevalobjIdList);
            actevalobjIdList = Arrays.stream(interviewDyns).map(o -> o.getLong("evalobj.id")).collect(Collectors.toList());
            // Collectors.toMap throws if two interview objects share one evalobj id.
            interObjToActObjMap = Arrays.stream(interviewDyns).collect(Collectors.toMap(ko -> ko.getLong("evalobj.id"), vo -> vo.getLong("id")));
            //查询评估对象的行政组织
            Map<Long, List<Long>> actEvaObjAdminOrgTmpMap = iepaRoleTypeService.getOrgIdsByActevalobjIds(actevalobjIdList);
            for(Map.Entry<Long,List<Long>> adminOrgEntry : actEvaObjAdminOrgTmpMap.entrySet()){
                actEvaObjAdminOrgMap.put(interObjToActObjMap.get(adminOrgEntry.getKey()),adminOrgEntry.getValue());
            }
        }else{
            actEvaObjAdminOrgMap = iepaRoleTypeService.getOrgIdsByActevalobjIds(actevalobjIdList);
        }

        //key:roleId;value:org
        Map<Long, List<Long>> roleOrgMap = new HashMap<>(16);

        // orgSet gathers every org for the single charge query. roleOrgMap gives each runtime role
        // the org list of its assessed object.
        Set<Long> orgSet = new HashSet<>(16);
        for(Map.Entry<Long, List<Long>> entry : actEvaObjAdminOrgMap.entrySet()){
            orgSet.addAll(entry.getValue());
            for(Long ruRoleId : actobjRuRoleMap.get(entry.getKey())){
                roleOrgMap.put(ruRoleId,entry.getValue());
            }
        }

        List<Map<String, Object>> handlerList = new ArrayList<>(10);
        // A failure in the charge query is logged and leaves the list empty, so every role then
        // gets an empty user list.
        try {
            IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
            //获取行政组织实际主管
            handlerList = workRoleService.getMainChargeInfoByOrg(new ArrayList<>(orgSet));
        } catch (Exception ex) {
            LOG.error("【OPMC】-getBatchInCharge error.", ex);
        }
        List<Long> personIdList = new ArrayList<>(10);
        Map<Long, List<Long>> orgPersonMap = new HashMap<>(10);
        // Groups charge persons by adminorg and skips null or "0" persons. Once an org's list
        // exceeds 30, further rows for that org are skipped, while other orgs are still collected.
        for (Map<String, Object> personMap : handlerList) {
            Long orgId = (Long) personMap.get("adminorg");
            List<Long> personList = new ArrayList<>(10);
            if (null != orgPersonMap.get(orgId) && !orgPersonMap.get(orgId).isEmpty()) {
                personList = orgPersonMap.get(orgId);
            }
            if (personList.size() <= HANDLER_LIMIT_COUNT && null != personMap.get("person") && !"0".equals(personMap.get("person").toString())) {
                personList.add((Long) personMap.get("person"));
                personIdList.add((Long) personMap.get("person"));
            }
            orgPersonMap.put(orgId, personList);
        }
        // Only enabled users come back from getUserIdsByPersonIds. Persons without one are
        // skipped, and the set removes users shared by several orgs.
        Map<Long, Long> userMap = getUserIdsByPersonIds(personIdList);
        for(Map.Entry<Long,List<Long>> roleOrgEntry : roleOrgMap.entrySet()){
            List<Long> orgList = roleOrgEntry.getValue();
            Set<Long> userSet = new HashSet<>(16);
            for(Long orgId : orgList){
                List<Long> personList =  orgPersonMap.get(orgId);
                if(!CollectionUtils.isEmpty(personList)){
                    for(Long personId : personList){
                        if(null != userMap.get(personId)){
                            userSet.add(userMap.get(personId));
                        }
                    }
                }
            }
            handlerMap.put(roleOrgEntry.getKey(),userSet.stream().collect(Collectors.toList()));
        }
        return handlerMap;
    }

    /**
     * 查询直接上级
     * @param   handerParamsBo -
     * @return  Map<Long, List<Long>> key: flowRunRoleId, value: 直接上级用户ID
     */
    private Map<Long, List<Long>> getBatchSuperior(HandlerBatchParamsBo handerParamsBo) {
        // Direct superior: runtime role, then assessed object, then the depemp id from its
        // performance file, then that depemp's direct superiors as enabled users.
        Map<Long, List<Long>> resultMap = new HashMap<>(16);

        Map<Long, DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        List<Long> actEvaobjIdList = new ArrayList<>(10);
        Map<Long, Long> rolePersonMap = new HashMap<>(16);
        // workflowType ends as the value of the last proc iterated. The "2" default only holds if
        // the proc map is empty, and one batch is assumed to share a type.
        String workflowType = "2";
        for(Map.Entry<Long, DynamicObject> entry : roleProcMap.entrySet()){
            workflowType = entry.getValue().getString("workflowtype");
            actEvaobjIdList.add(entry.getValue().getLong("actevalobj"));
            rolePersonMap.put(entry.getKey(),entry.getValue().getLong("actevalobj"));
        }
        Map<Long, Long> inteObjActevaObjMap = new HashMap<>(16);
        //查询面谈对象
        if("3".equals(workflowType)){
            DynamicObject[] interviewDyns = new EPAActevalobjServiceImpl().getInterviewobjArrayById(actEvaobjIdList);
            actEvaobjIdList = Arrays.stream(interviewDyns).map(o -> o.getLong("evalobj.id")).collect(Collectors.toList());
            for(DynamicObject interObj : interviewDyns){
                inteObjActevaObjMap.put(interObj.getLong("id"),interObj.getLong("evalobj.id"));
            }
        }

        // Assessed objects without a performance file entry, or with a null or empty depemp id,
        // are skipped. Their runtime roles later map to a null list.
        Map<Long, Map<String, Object>> perfFileInfoMap =
                new EPAActevalobjServiceImpl().getActevaobjPerfFileInfo(actEvaobjIdList);
        List<Long> depempIdList = new ArrayList<>(10);
        Map<Long, Long> actevaobjDepempMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : perfFileInfoMap.entrySet()) {
            if (null == entry.getValue() || null == entry.getValue().get("depempId")
                    || StringUtils.isEmpty(entry.getValue().get("depempId").toString())) {
                continue;
            }
            Long depempId = (Long) entry.getValue().get("depempId");
            depempIdList.add(depempId);
            actevaobjDepempMap.put(entry.getKey(), depempId);
        }
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getBatchSuperior,rolePersonMap = {},actevaobjDepempMap={}，traceId is {}", SerializationUtils.toJsonString(rolePersonMap), SerializationUtils.toJsonString(actevaobjDepempMap),RequestContext.get().getTraceId());
        // Returns depemp id to superior user ids, with each list already capped near 30.
        Map<Long, List<Long>> personUserMap = getSuperiorIdsByPersonIds(depempIdList);
        LOG.info("【OPMC】-getBatchSuperior- personUserMap is [{}]",SerializationUtils.toJsonString(personUserMap));
        // Chains the lookups per role. For "3" it follows an extra interview-to-evalobj step. Any
        // missing link yields a null value, which dealUserEffectiveAndRemoveDuplicate later drops
        // as empty.
        for(Map.Entry<Long,Long> rolePersonEntry : rolePersonMap.entrySet()){
            if("3".equals(workflowType)){
                resultMap.put(rolePersonEntry.getKey(),personUserMap.get(actevaobjDepempMap.get(inteObjActevaObjMap.get(rolePersonEntry.getValue()))));
                continue;
            }
            resultMap.put(rolePersonEntry.getKey(),personUserMap.get(actevaobjDepempMap.get(rolePersonEntry.getValue())));
        }
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getBatchSuperior,resultMap={}，traceId is {}",
                SerializationUtils.toJsonString(resultMap),
                RequestContext.get().getTraceId());
        return resultMap;
    }

    /**
     * Indirect superior: same route as the direct superior, but asks the work-role service for
     * indirect superiors of each depemp. It groups runtime roles by depemp so each depemp's result
     * is fanned out.
     */
    private Map<Long, List<Long>> getBatchInDirectSuperior(HandlerBatchParamsBo handerParamsBo) {

        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        List<Long> actEvaobjIdList = new ArrayList<>(10);
        Map<Long, DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        String workflowType = "2";
        Map<Long, Long> roleActEvaObjMap = new HashMap<>(16);
        // As in getBatchSuperior, workflowtype is taken from the last proc iterated, and "2"
        // applies only to an empty map.
        for(Map.Entry<Long,DynamicObject> entry : roleProcMap.entrySet()){
            workflowType = entry.getValue().getString("workflowtype");
            roleActEvaObjMap.put(entry.getKey(),entry.getValue().getLong("actevalobj"));
            actEvaobjIdList.add(entry.getValue().getLong("actevalobj"));
        }

        Map<Long, Long> inteObjActevaObjMap = new HashMap<>(16);
        //查询面谈对象
        if("3".equals(workflowType)){
            DynamicObject[] interviewDyns = new EPAActevalobjServiceImpl().getInterviewobjArrayById(actEvaobjIdList);
            actEvaobjIdList = Arrays.stream(interviewDyns).map(o -> o.getLong("evalobj.id")).collect(Collectors.toList());
            for(DynamicObject interObj : interviewDyns){
                inteObjActevaObjMap.put(interObj.getLong("id"),interObj.getLong("evalobj.id"));
            }
            // Replaces each role's interview id with its evalobj id in place. Only values change,
            // so iterating the same map is not disturbed. Roles whose interview was not returned
            // end up with null.
            roleActEvaObjMap.forEach((k,v) -> roleActEvaObjMap.put(k,inteObjActevaObjMap.get(v)));
        }

        Map<Long, Map<String, Object>> perfFileInfoMap =
                new EPAActevalobjServiceImpl().getActevaobjPerfFileInfo(actEvaobjIdList);
        List<Long> depempIdList = new ArrayList<>(10);
        Map<Long, Long> actevaobjDepempMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : perfFileInfoMap.entrySet()) {
            if (null == entry.getValue() || null == entry.getValue().get("depempId")
                    || StringUtils.isEmpty(entry.getValue().get("depempId").toString())) {
                continue;
            }
            Long depempId = (Long) entry.getValue().get("depempId");
            depempIdList.add(depempId);
            actevaobjDepempMap.put(entry.getKey(), depempId);
        }

        // Groups runtime role ids by depemp id. Roles whose assessed object had no depemp collect
        // under the null key, which the lookup below never matches.
        Map<Long,List<Long>> depempRoleMap = new HashMap<>(16);
        roleActEvaObjMap.forEach((roleId,actEvaObj) ->
                depempRoleMap.compute(actevaobjDepempMap.get(actEvaObj), (depempId1, roleIds) -> {
            if (roleIds == null) {
                List<Long> newRoleIds = new ArrayList<>(10);
                newRoleIds.add(roleId);
                return newRoleIds;
            }
            roleIds.add(roleId);
            return roleIds;
        }));

        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
        //获取间接上级
        Map<Long, List<Map<String, Object>>> inDirectSuperiorDepEmpMap = workRoleService.getInDirectSuperior(depempIdList);
        LOG.info("【OPMC】-getBatchInDirectSuperior- inDirectSuperiorDepEmpMap is [{}]",SerializationUtils.toJsonString(inDirectSuperiorDepEmpMap));
        Map<Long,List<Long>> indPersonIdsMap = new HashMap<>(16);
        List<Long> pIds = new ArrayList<>(10);
        // person.id is read through String.valueOf and then parsed, so it may arrive as any type
        // whose text is a number. Long.parseLong throws if the value is missing, because it then
        // reads "null".
        for (Map.Entry<Long,List<Map<String,Object>>> indirectSupDepempEntry : inDirectSuperiorDepEmpMap.entrySet()){
            List<Map<String, Object>> indirectDepempList = indirectSupDepempEntry.getValue();
            List<Long> indirectPersonIdList = new ArrayList<>(10);
            for (Map<String, Object> depempMap : indirectDepempList) {
                pIds.add(Long.parseLong(String.valueOf(depempMap.get("person.id"))));
                indirectPersonIdList.add(Long.parseLong(String.valueOf(depempMap.get("person.id"))));
            }
            indPersonIdsMap.put(indirectSupDepempEntry.getKey(),indirectPersonIdList);
        }

        // One person-to-user call for every indirect superior person across all depemps.
        Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(pIds);
        LOG.info("【OPMC】-getBatchInDirectSuperior-superiorUserMap, superiorUserMap is [{}],pIds : [{}]",SerializationUtils.toJsonString(superiorUserMap)
        ,SerializationUtils.toJsonString(pIds));
        // A superior person with no enabled user adds null to the set. The loop stops once the set
        // exceeds 30, for example at the 31st distinct value.
        for (Map.Entry<Long,List<Long>> entry : indPersonIdsMap.entrySet()){
            List<Long> personIdsTmp = entry.getValue();
            Set<Long> userIds = new HashSet<>(16);
            for (Long pId : personIdsTmp) {
                userIds.add(superiorUserMap.get(pId));

                // 查询人数大于三十结束查询
                if (!CollectionUtils.isEmpty(userIds) && userIds.size() > HANDLER_LIMIT_COUNT) {
                    break;
                }
            }
            // Each runtime role gets its own copy of the set, so later changes to one role's list
            // do not affect another's.
            List<Long> ruRoleList = depempRoleMap.get(entry.getKey());
            if(!CollectionUtils.isEmpty(ruRoleList)){
                for(Long ruRoleId : ruRoleList){
                    resultMap.put(ruRoleId,new ArrayList<>(userIds));
                }
            }
        }
        LOG.info("【OPMC】-getBatchInDirectSuperior- resultMap is [{}]",SerializationUtils.toJsonString(resultMap));
        return resultMap;
    }

    /**
     * The ids passed in are depemp ids despite the parameter naming. The result maps each depemp
     * id that has superiors to its superiors' enabled user ids.
     */
    private Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> depempIdList) {
        Map<Long, List<Long>> retMap = new HashMap<>(16);
        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();

        Map<Long, List<Map<String, Object>>> directSuperior = workRoleService.getDirectSuperiorByDepempId(depempIdList);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getSuperiorIdsByPersonIds,traceId={},directSuperior={}",
                RequestContext.get().getTraceId(),
                SerializationUtils.toJsonString(directSuperior == null ? "" : directSuperior));
        // A null reply from the work-role service leaves the result empty, and all callers then
        // see no superior.
        if (directSuperior != null) {
            // 获取主管的所有人员id
            Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
            List<Long> superiorIds = new ArrayList<>(10);
            // Depemps with no superior rows are left out of personSuperiorMap. Superior rows with
            // an empty person.id are skipped.
            for (Long personId : depempIdList) {
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (!HRObjectUtils.isEmpty(superiorList)) {
                    List<Long> superiorListPer = new ArrayList<>(16);
                    for (Map<String, Object> superiorInfo : superiorList) {
                        Long superiorId = (Long) superiorInfo.get("person.id");
                        if (!HRObjectUtils.isEmpty(superiorId)) {
                            superiorListPer.add(superiorId);
                            superiorIds.add(superiorId);
                        }
                    }
                    personSuperiorMap.put(personId, superiorListPer);
                }
            }
            // 主管人员id, 对应的用户id
            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
            LOG.info("【OPMC】-getSuperiorIdsByPersonIds- getUserIdsByPersonIds,superiorUserMap is [{}],superiorIds is [{}]",SerializationUtils.toJsonString(superiorUserMap),SerializationUtils.toJsonString(superiorIds));
            for (Map.Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()) {
                List<Long> superiorPerson = personSuperiorEntry.getValue();
                List<Long> superiorUser = new ArrayList<>(10);
                for (Long user : superiorPerson) {
                    if (superiorUserMap.containsKey(user)) {
                        superiorUser.add(superiorUserMap.get(user));
                    }
                    // 查询人数大于三十结束查询
                    if (!CollectionUtils.isEmpty(superiorUser) && superiorUser.size() > HANDLER_LIMIT_COUNT) {
                        break;
                    }
                }
                if (null != personSuperiorEntry.getKey()) {
                    retMap.put(personSuperiorEntry.getKey(), superiorUser);
                }
            }
        }
        LOG.info("【OPMC】-getSuperiorIdsByPersonIds- retMap is [{}]",SerializationUtils.toJsonString(retMap));
        return retMap;
    }

    /**
     * 本人
     */
    private Map<Long, List<Long>> getBatchSelf(HandlerBatchParamsBo handerParamsBo) {
        // Self: each runtime role's handler is the user of its proc's person.id. A person with no
        // enabled user gives a singleton list holding null, which the later filter removes along
        // with the role.
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        Map<Long, DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        List<Long> personIds = new ArrayList<>(10);
        Map<Long,Long> rolePersonMap = new HashMap<>(16);
        for(Map.Entry<Long, DynamicObject> entry : roleProcMap.entrySet()){
            personIds.add(entry.getValue().getLong("person.id"));
            rolePersonMap.put(entry.getKey(),entry.getValue().getLong("person.id"));
        }
        Map<Long, Long> personUserMap = getUserIdsByPersonIds(personIds);
        for(Map.Entry<Long,Long> rolePersonEntry : rolePersonMap.entrySet()){
            resultMap.put(rolePersonEntry.getKey(),Collections.singletonList(personUserMap.get(rolePersonEntry.getValue())));
        }
        return resultMap;
    }

    /**
     *
     * @param personIds 人员ID列表
     * @return  key: personId, value: userId
     */
    protected Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        // Asks the person service with a request keyed "person". Any exception is logged and
        // leaves the reply empty, which returns an empty map. Only a reply whose success flag is
        // set is read.
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        try {
            IHRPIPersonService personService = new HRPIPersonService();
            userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}", personIds);
            LOG.error(e);
        }
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        Boolean success = (Boolean) userIdByPersonInfo.get("success");
        if (success) {
            // The data map is keyed by person id, and each value holds the user id under "user".
            Map<Long, Object> userInfo = (Map) userIdByPersonInfo.get("data");
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                // key: user value: userid(long)
                Map<String, Long> user = (Map) userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            // 校验用户信息
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String, Long> user = (Map) userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");
                    if(userIsEnableMap.getOrDefault(userId, false)){
                        //启用用户加入返回参数中
                        retMap.put(personId, userId);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * <h2>查询评估任务被委托人单据界面的处理人
     * </h2>
     *
     * @param roles role
     * @return {@link Map<Long, List<DynamicObject>>}
     */
    protected Map<Long, List<DynamicObject>> getUnConfirmHandler(DynamicObject[] roles, DynamicObject[] flowRuProcs) {
        // Empty roles give an empty map. Otherwise the runtime roles are resolved by definition
        // role first, then any roles still without users are retried by node, and the ids become
        // bos_user objects.
        if (0 == roles.length) {
            return new HashMap<>(0);
        }
        // Collectors.toMap throws if two procs share an id.
        Map<Long, DynamicObject> procMap = Arrays
                .stream(flowRuProcs)
                .collect(Collectors.toMap(
                        k -> k.getLong("id"), v -> v)
                );

        //获取流程运行时人员角色处理人
        Map<Long, DynamicObject> ruRoleProcMap = new HashMap<>(16);
        List<DynamicObject> needQueryHandlerRuRoleList = new ArrayList<>(10);

        // Every role is queried in the first pass. Each runtime role is linked to its proc through
        // the flowruproc_id field.
        needQueryHandlerRuRoleList = Arrays.stream(roles).collect(Collectors.toList());
        for(DynamicObject ruRole : roles){
            ruRoleProcMap.put(ruRole.getLong("id"),procMap.get(ruRole.get("flowruproc_id")));
        }

        LOG.info("【OPMC】-getUnConfirmHandler- batchQueryFlowRoleHandler,needQueryHandlerRuRoleList is[{}]",SerializationUtils.toJsonString(needQueryHandlerRuRoleList));
        Map<Long, List<Long>> roleHandlerMap = batchQueryFlowRoleHandler(needQueryHandlerRuRoleList, ruRoleProcMap);
        LOG.info("【OPMC】-getUnConfirmHandler- batchQueryFlowRoleHandler,roleHandlerMap is[{}]",SerializationUtils.toJsonString(roleHandlerMap));
        //查询不到处理人的人员角色再按节点查询替换处理人
        List<DynamicObject> needFindReplaceRoles = new ArrayList<>(10);

        Map<Long, DynamicObject> replaceRuRoleProcMap = new HashMap<>(16);
        // A role counts as unresolved when its key is absent, which
        // dealUserEffectiveAndRemoveDuplicate also causes when all its users are disabled.
        for (DynamicObject ruRole : roles) {
            if (CollectionUtils.isEmpty(roleHandlerMap.get(ruRole.getLong("id")))){
                needFindReplaceRoles.add(ruRole);
                replaceRuRoleProcMap.put(ruRole.getLong("id"),procMap.get(ruRole.get("flowruproc_id")));
            }
        }
        LOG.info("【OPMC】-getUnConfirmHandler- before queryReplaceFlowRoleHandler,needFindReplaceRoles is[{}],replaceRuRoleProcMap is [{}]",SerializationUtils.toJsonString(needFindReplaceRoles),SerializationUtils.toJsonString(replaceRuRoleProcMap));
        if(needFindReplaceRoles.size() > 0){
            // putAll only adds keys that were absent, because only unresolved roles are queried
            // again.
            roleHandlerMap.putAll(queryReplaceFlowRoleHandler(needFindReplaceRoles,replaceRuRoleProcMap));
        }

        List<Map<String, Object>> userInfo;
        // 如果没有查询到处理人，直接跳过
        int personSize = roleHandlerMap.values().stream().filter(Objects::nonNull).mapToInt(List::size).sum();
        if (0 == personSize) {
            userInfo = new ArrayList<>(0);
        } else {
            // Flattens all lists into one list created for the reduce. The identity is mutated,
            // which works here because the stream is sequential.
            List<Long> userIds = roleHandlerMap.values().stream().filter(Objects::nonNull).reduce(new ArrayList<>(personSize), (a, b) -> {
                a.addAll(b);
                return a;
            });
            // 去重
            userIds = userIds.stream().filter(Objects::nonNull).filter(e -> 0L < e).distinct().collect(Collectors.toList());

            userInfo = SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", "name", "number"});
        }
        // A bos_user subtype limited to id, name and number, so the built objects carry only those
        // three fields.
        DynamicObjectType userType = EntityMetadataCache.getSubDataEntityType("bos_user", Arrays.asList("id", "name", "number"));
        Map<Long, DynamicObject> personMap = userInfo.stream().map(e -> {
            DynamicObject aPerson = new DynamicObject(userType);
            aPerson.set("id", e.get("id"));
            aPerson.set("name", e.get("name"));
            aPerson.set("number", e.get("number"));
            return aPerson;
        }).collect(Collectors.toMap(
                k -> k.getLong("id"), v -> v)
        );

        Map<Long, List<DynamicObject>> retMap = new HashMap<>(roleHandlerMap.size());
        for (Map.Entry<Long, List<Long>> entry : roleHandlerMap.entrySet()) {
            // User ids with no returned info become an object carrying only the id as its primary
            // key, so every id in the role list still appears.
            List<DynamicObject> persons = entry.getValue().stream().filter(Objects::nonNull).map(e -> (DynamicObject) personMap.getOrDefault(e, new DynamicObject(userType, e))).collect(Collectors.toList());
            retMap.put(entry.getKey(), persons);
        }
        return retMap;
    }

    /**
     * The three assessment role types share getUserIdsByRoleType, which differs only by the
     * role-type id sent to the EPA service.
     */
    private Map<Long, List<Long>> getBatchResponsibleHandler(HandlerBatchParamsBo handerParamsBo) {
        return getUserIdsByRoleType(handerParamsBo, RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON);
    }

    private Map<Long, List<Long>> getBatchEvaActivityCreator(HandlerBatchParamsBo handerParamsBo) {
        return getUserIdsByRoleType(handerParamsBo, RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR);
    }

    private Map<Long, List<Long>> getBatchEvaSchemaCreator(HandlerBatchParamsBo handerParamsBo) {
        return getUserIdsByRoleType(handerParamsBo, RoleTypeConstants.ASSESSMENT_PLAN_CREATOR);
    }

    /**
     * <h2>根据人员角色类型查询处理人
     * </h2>
     *  参数封装,里面可以拿流程节点定义,也可以拿流程定义人员角色
     * @param roleTypeId roleTypeId
     * @param handerParamsBo 流程参数对象
     * @return {@link Map<Long, List<Long>>}
     */
    private Map<Long, List<Long>> getUserIdsByRoleType(HandlerBatchParamsBo handerParamsBo, Long roleTypeId) {
        // Groups runtime roles by their proc's actevalobj and asks the EPA service once for all
        // assessed objects. Procs of type "3" are translated from interview to evalobj ids first,
        // and the answer is translated back before it is spread over the roles.
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getUserIdsByRoleType traceId={},handerParamsBo={},roleTypeId={}", RequestContext.get().getTraceId(), handerParamsBo, roleTypeId);
        //key：ruid,value：userId
        Map<Long, List<Long>> resultMap = new HashMap<>(16);

        Map<Long,DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        Map<Long, List<Long>> roleActevaObjMap = new HashMap<>(16);
        List<Long> interObjIdList = new ArrayList<>(10);
        // Collects the interview-object ids of every "3" proc, so they can be resolved in one
        // call.
        for(Map.Entry<Long, DynamicObject> roleProcEntry : roleProcMap.entrySet()){
            DynamicObject ruProc = roleProcEntry.getValue();
            if("3".equals(ruProc.getString("workflowtype"))){
                interObjIdList.add(ruProc.getLong("actevalobj"));
            }
        }
        Map<Long, Long> interviewActevaObjMap = new HashMap<>(16);/* 面谈对象id-被考核对象id */
        Map<Long, Long> actevaInterviewObjMap = new HashMap<>(16);/* 被考核对象id-面谈对象id */
        // Builds both directions of the interview/evalobj link. toMap throws if an id repeats on
        // either side.
        if(interObjIdList.size() > 0){
            DynamicObject[] interviewObjArr = new EPAActevalobjServiceImpl().getIntObjArrayById(interObjIdList);
            interviewActevaObjMap = Arrays.stream(interviewObjArr)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("evalobj.id")));
            actevaInterviewObjMap = Arrays.stream(interviewObjArr)
                    .collect(Collectors.toMap(k -> k.getLong("evalobj.id"), v -> v.getLong("id")));
        }

        Set<Long> actevaObjIdSet = new HashSet<>(16);
        // The grouping key is always the proc's own actevalobj, which is an interview id for "3"
        // procs. The query set, however, gets the evalobj id in that case.
        for(Map.Entry<Long, DynamicObject> roleProcEntry : roleProcMap.entrySet()){
            DynamicObject ruProc = roleProcEntry.getValue();
            //将人员角色按被考核对象分组
            if(CollectionUtils.isEmpty(roleActevaObjMap.get(ruProc.getLong("actevalobj")))){
                List<Long> roleList = new ArrayList<>(16);
                roleList.add(roleProcEntry.getKey());
                roleActevaObjMap.put(ruProc.getLong("actevalobj"),roleList);
            }else{
                List<Long> roleList = roleActevaObjMap.get(ruProc.getLong("actevalobj"));
                roleList.add(roleProcEntry.getKey());
                roleActevaObjMap.put(ruProc.getLong("actevalobj"),roleList);
            }

            //面谈时按面谈对象对应的被考核对象查询，其他直接按被考核对象查询
            if("3".equals(ruProc.getString("workflowtype"))){
                actevaObjIdSet.add(interviewActevaObjMap.get(ruProc.getLong("actevalobj")));
            }else{
                actevaObjIdSet.add(ruProc.getLong("actevalobj"));
            }
            LOG.info("invoke getUserIdsByRoleType,actevaobj is[{}],roleTypeId is [{}]", ruProc.getLong("actevalobj"), roleTypeId);
        }
        RoleTypeCustomPo roleTypeCustomPo = new RoleTypeCustomPo();
        roleTypeCustomPo.setActevalobjIdList(new ArrayList<>(actevaObjIdSet));
        //获取用户ID集合
        IEPARoleTypeService iepaRoleTypeService = new EPARoleTypeServiceImpl();
        // Answer is keyed by assessed-object id and lists user ids for that object.
        Map<Long, List<Long>> evaObjPersonMap = iepaRoleTypeService.getUserIdByRoleTypeId(roleTypeId, roleTypeCustomPo);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getUserIdsByRoleType traceId={},evaObjPersonMap={}", RequestContext.get().getTraceId(), evaObjPersonMap);

        //将被考核对象id替换成面谈对象id
        if(!actevaInterviewObjMap.isEmpty()){
            Map<Long, List<Long>> evaObjPersonTmpMap = new HashMap<>(16);
            for(Map.Entry<Long,List<Long>> userEntry : evaObjPersonMap.entrySet()){
                evaObjPersonTmpMap.put(actevaInterviewObjMap.get(userEntry.getKey()), userEntry.getValue());
            }
            evaObjPersonMap = evaObjPersonTmpMap;
        }

        //按被考核对象将处理人分配给对应的人员角色
        for(Map.Entry<Long, List<Long>> entry : evaObjPersonMap.entrySet()){
            LOG.info("invoke getUserIdByRoleTypeId,result key is :"+entry.getKey()+",value is :"+entry.getValue());
            for(Long ruRoleId : roleActevaObjMap.get(entry.getKey())){
                resultMap.put(ruRoleId,entry.getValue());
            }
        }
        LOG.info("invoke getUserIdByRoleTypeId,handlerMap is :" + resultMap.toString());
        return resultMap;
    }

    /**
     * 任职岗位
     *
     * @param handerParamsBo - 流程参数对象
     * @return 任职岗位处理人Id
     */
    private Map<Long, List<Long>> getBatchAppointPosMultiHandler(HandlerBatchParamsBo handerParamsBo) {
        // Appointed position: the configured posts' persons become one shared user set, which
        // every runtime role in the group receives. Grouping by person.id only serves to list the
        // roles.
        Map<Long, List<Long>> handlerMap = new HashMap<>(16);

        Map<Long, DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        Map<Long, List<Long>> rolePersonMap = new HashMap<>(16);
        roleProcMap.forEach((ruRoleId1, dynamicObject) -> {
            Long personId = dynamicObject.getLong("person.id");
            rolePersonMap.compute(personId, (id, roleIds) -> {
                if (roleIds == null) {
                    List<Long> newRoleIds = new ArrayList<>(10);
                    newRoleIds.add(ruRoleId1);
                    return newRoleIds;
                }
                roleIds.add(ruRoleId1);
                return roleIds;
            });
        });

        // Posts come from the postentry rows if any exist, otherwise from the single appointemp
        // field on the node in replace mode, or secondf7 on the role.
        List<Long> posIds;
        if(handerParamsBo.isReplace()){
            DynamicObject defNode = handerParamsBo.getFlowDefNode();
            posIds = getSecondF7Ids(defNode,"postentry","post","appointemp");
        }else{
            DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
            posIds = getSecondF7Ids(flowDefRole,"postentry","post","secondf7");
        }
        //根据岗位ID查询人员
        IHRPIPersonService personService = new HRPIPersonService();
        // Returns post to person ids. All persons are merged, so roles do not know which post a
        // user came from.
        Map<Long, Set<Long>> posPersonMap = personService.getAllUsersOfPosition("1", posIds);
        List<Long> allPersonIdList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> personEntry : posPersonMap.entrySet()) {
            allPersonIdList.addAll(personEntry.getValue());
        }
        //根据人员ID查询USERID
        Map<Long, Long> personUserMap = getUserIdsByPersonIds(allPersonIdList);
        Set<Long> userSet = new HashSet<>(16);
        // 只要三十个人员
        for (Map.Entry<Long, Long> entry : personUserMap.entrySet()) {
            userSet.add(entry.getValue());
            if (userSet.size() > HANDLER_LIMIT_COUNT) {
                break;
            }
        }
        for (Map.Entry<Long, List<Long>> rolePersonEntry : rolePersonMap.entrySet()) {
            List<Long> ruRoleList = rolePersonEntry.getValue();
            if(!CollectionUtils.isEmpty(ruRoleList)){
                for (Long ruRoleId : ruRoleList) {
                    handlerMap.put(ruRoleId, new ArrayList<>(userSet));
                }
            }
        }
        return handlerMap;
    }

    /**
     * Appointed department head: one configured admin org, taken from appointemp on the node or
     * secondf7 on the role, gives main charge persons whose enabled users go to every role in the
     * group.
     */
    private Map<Long, List<Long>> getBatchAppointAdminOrgHandler(HandlerBatchParamsBo handerParamsBo) {
        Map<Long, List<Long>> handlerMap = new HashMap<>(16);

        Map<Long, DynamicObject> roleProcMap = handerParamsBo.getRuRoleProcMap();
        Map<Long, List<Long>> rolePersonMap = new HashMap<>(16);
        roleProcMap.forEach((ruRoleId1, dynamicObject) -> {
            Long personId = dynamicObject.getLong("person.id");
            rolePersonMap.compute(personId, (id, roleIds) -> {
                if (roleIds == null) {
                    List<Long> newRoleIds = new ArrayList<>(10);
                    newRoleIds.add(ruRoleId1);
                    return newRoleIds;
                }
                roleIds.add(ruRoleId1);
                return roleIds;
            });
        });

        long adminOrgId = 0L;
        if(handerParamsBo.isReplace()){
            DynamicObject defNode = handerParamsBo.getFlowDefNode();
            adminOrgId = defNode.getLong("appointemp");
        }else{
            DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
            adminOrgId = flowDefRole.getLong("secondf7");
        }

        // A failed charge query is logged and leaves an empty list, giving every role an empty
        // user list.
        List<Map<String, Object>> orgPersonList = new ArrayList<>(10);
        try {
            IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
            orgPersonList = workRoleService.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        } catch (Exception ex) {
            LOG.error("【OPMC】-getBatchAppointAdminOrgHandler error.", ex);
        }
        Set<Long> allPersonIdSet = new HashSet<>(16);
        // Null and "0" persons are skipped. The loop stops once more than 30 persons are
        // collected.
        for (Map<String, Object> orgPersonMap : orgPersonList) {
            if (null != orgPersonMap.get("person") && !"0".equals(orgPersonMap.get("person").toString())) {
                allPersonIdSet.add((Long) orgPersonMap.get("person"));
            }
            //如果人数大于三十人，结束查询
            if (allPersonIdSet.size() > HANDLER_LIMIT_COUNT) {
                break;
            }
        }
        List<Long> pIdList = new ArrayList<>(allPersonIdSet);
        // Only enabled users come back. The set removes duplicates where several persons share one
        // user.
        Map<Long, Long> personUserMap = getUserIdsByPersonIds(pIdList);
        Set<Long> userSet = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : personUserMap.entrySet()) {
            userSet.add(entry.getValue());
        }
        for (Map.Entry<Long, List<Long>> rolePersonEntry : rolePersonMap.entrySet()) {
            List<Long> ruRoleList = rolePersonEntry.getValue();
            if(!CollectionUtils.isEmpty(ruRoleList)) {
                for (Long ruRoleId : ruRoleList) {
                    handlerMap.put(ruRoleId, new ArrayList<>(userSet));
                }
            }
        }
        return handlerMap;
    }

    /**
     * 处理人校验、按人员过滤重复人员
     */
    protected Map<Long, List<Long>> dealUserEffectiveAndRemoveDuplicate(Map<Long,List<Long>> handlerMap) {

        // handlerMap must not be null. An empty map returns an empty result without querying
        // users.
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        if(handlerMap.isEmpty()){
            return resultMap;
        }
        //收集所有User
        Set<Long> allUserIdSet = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : handlerMap.entrySet()) {
            List<Long> userList = entry.getValue();
            if( ! CollectionUtils.isEmpty(userList)){
                for(Long userId : userList){
                    if(null != userId){
                        allUserIdSet.add(userId);
                    }
                }
            }
        }
        Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(new ArrayList<>(allUserIdSet));
        // Keeps users reported enabled, deduplicated per role through a set, so the list order is
        // not kept. Roles whose list is empty, or becomes empty after filtering, are left out of
        // the result.
        for (Map.Entry<Long, List<Long>> entry : handlerMap.entrySet()) {
            List<Long> userList = entry.getValue();
            if (CollectionUtils.isEmpty(userList)){
                continue;
            }
            //基于同一流程人员角色去重
            Set<Long> userSet = new HashSet<>(16);
            for (Long userId : userList){
                //校验用户是否启用
                if(null != userEnableMap.get(userId) && userEnableMap.get(userId)){
                    userSet.add(userId);
                }
            }

            if(!CollectionUtils.isEmpty(userSet)){
                resultMap.put(entry.getKey(), new ArrayList<>(userSet));
            }
        }
        return resultMap;
    }

    /**
     * 获取流程定义节点或人员角色上指定的对象Id: 分录有数据时取分录多选属性的Id，否则取单选属性的值
     * @param defNodeOrDefRoleObj 流程定义节点或流程定义人员角色对象
     * @param entryProperty 分录属性
     * @param multiProperty 分录中的多选属性
     * @param singleProperty 单选属性
     * @return 对象Ids
     */
    private List<Long> getSecondF7Ids(DynamicObject defNodeOrDefRoleObj,String entryProperty,String multiProperty,String singleProperty){
        // If the entry collection has rows, returns each row's multiProperty object id. For
        // example, two postentry rows with posts 5 and 6 give [5, 6]. Otherwise returns a
        // one-element list holding the single property's value. Each row must have its
        // multiProperty object set, since its id is read directly.
        DynamicObjectCollection secondF7Objs = defNodeOrDefRoleObj.getDynamicObjectCollection(entryProperty);
        if(secondF7Objs.size() > 0){
            return secondF7Objs.stream().map( secondF7IdObj -> secondF7IdObj.getDynamicObject(multiProperty).getLong("id")).collect(Collectors.toList());
        }
        return Collections.singletonList(defNodeOrDefRoleObj.getLong(singleProperty));
    }
}
