/*
 * Resolves which users handle the role instances of running evaluation workflows, and assigns,
 * suspends, reactivates and reminds the tasks built from those users. Handler lookup dispatches on
 * a role type id through a shared map of resolver functions. Each resolver turns a HandlerParamsBo
 * into a map from running process id to user ids, and the result is then reduced to enabled,
 * distinct users. Role types without a resolver fall back to WorkflowUtils' custom role type
 * lookup. Assignment methods create, rewrite or expire task rows inside a TX.required()
 * transaction, then walk pending status upward from roles to nodes to processes, reactivating a
 * level only when nothing else beneath it is still pending. The remaining public methods read
 * handlers per role instance for display, send start, reminder and pending messages, and build a
 * per-process text summary of nodes and their handlers.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPARoleTypeService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPARoleTypeServiceImpl;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;
import kd.opmc.pbs.business.model.HandlerParamsBo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * 用于获取处理人
 */
public class FlowHandlerDomainService {
    private static final Log LOG = LogFactory.getLog(FlowHandlerDomainService.class);
    /**
     * Static map from role type id to the resolver that computes handlers for that type, shared by
     * every instance of this class. It is built lazily by queryReplaceFlowRoleHandler or
     * batchQueryFlowRoleHandler whenever it is null or empty. Because the values are method
     * references bound to the instance that built the map, later instances run their lookups
     * through that first instance's methods. Role type ids that are not keys here are resolved
     * through WorkflowUtils.getUserIdByUserDefRoleType.
     */
    private static Map<Long,
            Function<HandlerParamsBo, Map<Long, List<Long>>>> roleTypeHandlerMap;


    /**
     * Field key read from SysUserServiceHelper.getSysUserInfo results; a user counts as enabled
     * only when this flag is false and the "enable" field equals "1".
     */
    private static final String ISFORBIDDEN = "isforbidden";

    /**
     * Returns the instance registered with ServiceFactory instead of constructing a new one;
     * callers that use new directly still share the static resolver map.
     */
    @Deprecated
    public static FlowHandlerDomainService getInstance(){
        return ServiceFactory.getService(FlowHandlerDomainService.class);
    }

    /**
     * 流程监控替换查询处理人入口
     * @param ruProcId
     * @param handlerType
     * @param ruRole
     * @return
     */
    public List<Long> queryReplaceFlowRoleHandler(Long ruProcId, Long handlerType, DynamicObject ruRole) {
        // Replacement lookup for a single running process. It sets replace to TRUE so resolvers
        // read the node definition's appointed fields instead of the role definition's, and it
        // attaches both the role definition (from ruRole's flowdefrole_id) and the node
        // definition. The return value is the enabled, de-duplicated user list for ruProcId, an
        // empty list, or null when the resolver found nothing usable for that process;
        // getUnConfirmHandler turns that null into an empty list.
        long start = System.currentTimeMillis();

        HandlerParamsBo handerParamsBo = new HandlerParamsBo();
        List<Long> ruProcIdList = new ArrayList<Long>(10);
        ruProcIdList.add(ruProcId);
        handerParamsBo.setFlowRuProcIds(ruProcIdList);
        handerParamsBo.setReplace(Boolean.TRUE);

        FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
        DynamicObject flowDefRole = flowDefRoleEntityService.queryRoleDefByPk(ruRole.getLong("flowdefrole_id"));
        handerParamsBo.setFlowDefRole(flowDefRole);

        Long ruNodeId = 0L;
        //兼容批量与单个替换
        try {
            // The node definition id is read through the short property path first; when that read
            // throws, the ".id" path is tried instead, so ruRole can arrive loaded in either
            // shape.
            ruNodeId = ruRole.getLong("flowrunode.flownodedef");
        } catch (Exception e) {
            ruNodeId = ruRole.getLong("flowrunode.flownodedef.id");
        }
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        DynamicObject flowDefNode = flowDefNodeEntityService.getFlowDefNode(ruNodeId);
        handerParamsBo.setFlowDefNode(flowDefNode);


        // Builds the shared resolver map on first use; the other entry point performs the same
        // check, so whichever runs first populates it.
        if(null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()){
            roleTypeHandlerMap = initroleTypeHandlerMap();
        }

        // A handler type with no built-in resolver is treated as a custom role type: the process
        // is loaded by id and handed to WorkflowUtils. The custom result is returned as is,
        // without the enable check and de-duplication applied to built-in resolvers.
        if(null == roleTypeHandlerMap.get(handlerType)){
            //自定义角色类型处理人获取
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            DynamicObject[] ruProcDyns = flowRuProcEntityService.loadRuProcByIds(Collections.singletonList(ruProcId));
            if(null != ruProcDyns && ruProcDyns.length > 0 ){
                //获取自定义角色类型处理人
                Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(handlerType, ruProcDyns[0]);
                // A null map from the custom lookup yields an empty list; a non-null map may still
                // lack ruProcId, in which case null is returned.
                if(null != cusHandlerMap){
                    return cusHandlerMap.get(ruProcId);
                }else{
                    return new ArrayList<Long>(10);
                }
            }
        }

        LOG.info("【OPMC】- before queryReplaceFlowRoleHandler ruProcId is [{}],handlerType is [{}]",ruProcId,handlerType);

        // The resolver receives the parameter object built above; for example a DIRECT_SUPERIOR
        // handler type runs getSuperior, which returns a map keyed by running process id.
        Map<Long, List<Long>> handlerMap = roleTypeHandlerMap.get(handlerType).apply(handerParamsBo);
        //先去重，然后再过滤不启用的用户
        Map<Long, List<Long>> resultMap = this.dealUserEffectiveAndRemoveDuplicate(handlerMap);
        long end = System.currentTimeMillis();
        LOG.info("queryReplaceFlowRoleHandler takes time : " + (end - start) + " ms");
        if(null != resultMap ){
            // The log line serialises the unfiltered resolver output, so the logged list can
            // contain users that the returned list drops.
            if(null != resultMap.get(ruProcId)){
                LOG.info("【OPMC】-after queryReplaceFlowRoleHandler,handler is[{}]",SerializationUtils.toJsonString(handlerMap.get(ruProcId)));
            }
            // resultMap is never null here, because dealUserEffectiveAndRemoveDuplicate always
            // returns a new map; the get can still return null for a process with no remaining
            // handler.
            return resultMap.get(ruProcId);
        }else{
            return new ArrayList<Long>(10);
        }
    }

    /**
     * Single-user form of the enable check. An unknown user or an empty info list gives false. For
     * example, info {isforbidden: false, enable: "1"} gives true, while enable "0" or isforbidden
     * true gives false.
     */
    public boolean queryUserIsEnable(Long appointId) {
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(Collections.singletonList(appointId), new String[]{ISFORBIDDEN, "enable"});
        if (CollectionUtils.isEmpty(userInfo)) {
            return false;
        }
        Map<String, Object> userInfoMap = userInfo.get(0);
        String enable = (String) userInfoMap.get("enable");
        return !(Boolean) userInfoMap.get(ISFORBIDDEN) && "1".equals(enable);
    }

    /**
     * Batch enable check keyed by user id. Users missing from the returned info get no key at all,
     * so each caller decides the default: checkInvalidUsers treats a missing user as enabled,
     * while startProcessAfterWaiting, sendRemindMessage and getUserIdsByPersonIds treat a missing
     * user as disabled.
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", ISFORBIDDEN, "enable"});
        Map<Long, Boolean> ret=new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user:userInfo) {
            ret.put((Long)user.get("id"), !(Boolean) user.get(ISFORBIDDEN) && "1".equals(user.get("enable")));
        }
        return ret;
    }

    /**
     * 启动流程查询流程角色处理人入口
     * @param flowRuProcIds
     * @param roleDefId
     * @return
     */
    public Map<Long, List<Long>> batchQueryFlowRoleHandler(List<Long> flowRuProcIds, Long roleDefId,DynamicObject ruProc) {
        // Entry point used when a process starts: resolves the handlers of one role definition for
        // a batch of running processes. A missing role definition yields an empty map. replace is
        // FALSE, so resolvers read the role definition's own appointed fields.
        long start = System.currentTimeMillis();
        FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
        DynamicObject flowDefRole = flowDefRoleEntityService.queryRoleDefByPk(roleDefId);

        if(HRObjectUtils.isEmpty(flowDefRole)){
            return new HashMap<Long, List<Long>>(16);
        }
        HandlerParamsBo handerParamsBo = new HandlerParamsBo();
        handerParamsBo.setFlowRuProcIds(flowRuProcIds);
        handerParamsBo.setFlowDefRole(flowDefRole);
        handerParamsBo.setReplace(Boolean.FALSE);

        // When a process object is supplied it becomes the single preloaded element of ruProcDyns,
        // so resolvers skip their own queryProcByPkIds call. Resolvers that use only ruProcDyns[0]
        // then apply to this process alone.
        if(null != ruProc){
            DynamicObject[] ruProcDyns = new DynamicObject[1];
            ruProcDyns[0] = ruProc;
            handerParamsBo.setRuProcDyns(ruProcDyns);
        }

        if(null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()){
            roleTypeHandlerMap = initroleTypeHandlerMap();
        }

        // A role type without a built-in resolver goes to the custom lookup with the supplied
        // process, and that result bypasses the enable filter and de-duplication.
        if(null == roleTypeHandlerMap.get(flowDefRole.getLong("roletype.id"))){
            //获取自定义角色类型处理人
            return WorkflowUtils.getUserIdByUserDefRoleType(flowDefRole.getLong("roletype.id"),ruProc);
        }


        LOG.info("【OPMC】-before batchQueryFlowRoleHandler,flowRuProcIds is[{}],roleDefId is[{}]", SerializationUtils.toJsonString(flowRuProcIds), roleDefId);

        // Resolver chosen by the role definition's roletype.id; the map it returns is keyed by
        // running process id and may contain null or duplicate user ids until the next step.
        Map<Long, List<Long>> handlerMap = roleTypeHandlerMap.get(flowDefRole.getLong("roletype.id")).apply(handerParamsBo);
        //先去重，然后再过滤不启用的用户
        Map<Long, List<Long>> resultMap = this.dealUserEffectiveAndRemoveDuplicate(handlerMap);
        if(!resultMap.isEmpty()){
            LOG.info("【OPMC】-after batchQueryFlowRoleHandler,handlerMap is[{}]",SerializationUtils.toJsonString(resultMap));
        }else{
            LOG.info("【OPMC】-after batchQueryFlowRoleHandler,can not found handler.flowRuProcIds is[{}],roleDefId is[{}]",SerializationUtils.toJsonString(flowRuProcIds), roleDefId);
        }
        long end = System.currentTimeMillis();
        LOG.info("batchQueryFlowRoleHandler takes time : " + (end - start) + " ms");
        return resultMap;
    }


    /**
     * Registers the ten built-in role type resolvers. The casts only fix the functional type of
     * each method reference; any role type id not registered here is treated as custom by both
     * entry points.
     */
    private Map<Long, Function<HandlerParamsBo, Map<Long,List<Long>>>> initroleTypeHandlerMap(){
        Map<Long, Function<HandlerParamsBo, Map<Long, List<Long>>>> roleTypeHandlerMap = new HashMap<>(16);
        roleTypeHandlerMap.put(RoleTypeConstants.EMP_SELF, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getSelf);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINTOR, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getAppointMulti);
        roleTypeHandlerMap.put(RoleTypeConstants.DIRECT_SUPERIOR, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getSuperior);
        roleTypeHandlerMap.put(RoleTypeConstants.INDIRECT_SUPERIOR, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getInDirectSuperior);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_PLAN_CREATOR, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getEvaSchemaCreator);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getEvaActivityCreator);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getResponsibleHandler);


        roleTypeHandlerMap.put(RoleTypeConstants.EMP_DEPHEADER, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getInCharge);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_POSITION, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getAppointPosMultiHandler);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_DEPHEADER, (Function<HandlerParamsBo, Map<Long, List<Long>>>) this::getAppointAdminOrgHandler);

        return roleTypeHandlerMap;
    }

    //多人指定
    private Map<Long, List<Long>> getAppointMulti(HandlerParamsBo handlerParamsBo) {
        // Appointed-users resolver. With replace set, it reads the users appointed on the node
        // definition referenced by the role definition's defnode; otherwise it reads the role
        // definition's own user entry, falling back to the single field when the entry is empty.
        // Disabled users are removed, and every requested process receives the same list.
        List<Long> flowRuProcIds = handlerParamsBo.getFlowRuProcIds();

        //获取第二员工属性
        List<Long> userIds;
        DynamicObject flowDefRole = handlerParamsBo.getFlowDefRole();

        if(handlerParamsBo.isReplace()){
            //替换
            FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
            DynamicObject defNode = flowDefNodeEntityService.getFlowDefNode(Long.valueOf(flowDefRole.getLong("defnode")));
            // Node form: "userentry"/"user" rows, or the single "appointemp" field when there are
            // no rows.
            userIds = getSecondF7Ids(defNode,"userentry","user","appointemp");
            LOG.info("【OPMC】-getMultiAppoint,node replace handler is[{}]",userIds);
        }else{
            // Role form: "userentry"/"user" rows, or the single "secondf7" field when there are no
            // rows.
            userIds = getSecondF7Ids(flowDefRole,"userentry","user","secondf7");
            LOG.info("【OPMC】-getMultiAppoint,role appoint handler is[{}]",userIds);
        }

        //验证处理人是否被禁用


        Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);

        //1.排除非启用用户
        List<Long> userList = userIds.stream().filter(userId -> {
            boolean userIsEnable = true;
            // Boolean.TRUE.equals is false for a missing key, so a user absent from the enable
            // result (including the id 0 from an empty single field) is dropped.
            if (!Boolean.TRUE.equals(userIsEnableMap.get(userId))) {
                userIsEnable = false;
                LOG.info("【OPMC】-getMultiAppoint,user.isNotEnable [{}]" , userId);
            }
            return userIsEnable;
        }).collect(Collectors.toList());

        Map<Long, List<Long>> ret = new HashMap<>(16);
        // The same list object is stored under every process id, so the appointed users do not
        // depend on the process, and a change made through one map entry shows in all of them.
        flowRuProcIds.forEach( id -> ret.put(id,userList));

        return ret;
    }

    /**
     * Resolver that finds the main person in charge of each evaluation object's administrative
     * organisations. Processes are mapped from actevalobj to process id, organisations are fetched
     * per evaluation object, the main-charge persons are read per organisation list, and persons
     * are turned into enabled users in the order the charge service returned them.
     */
    private Map<Long, List<Long>> getInCharge(HandlerParamsBo handerParamsBo) {
        Map<Long, List<Long>> handlerMap = new HashMap<Long, List<Long>>(16);

        List<Long> ruProcIds = handerParamsBo.getFlowRuProcIds();
        Map<Long, Long> procActevaObjMap = new HashMap<Long, Long>(16);

        // Preloaded process objects are used when present; otherwise the processes are loaded by
        // id.
        DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
        if(null == ruProcDyns || ruProcDyns.length <1){
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            ruProcDyns = flowRuProcEntityService.queryProcByPkIds(ruProcIds);
        }
        for(DynamicObject ruProc :ruProcDyns){
            // Keyed by actevalobj, so two processes sharing one evaluation object keep only the id
            // of the later one in the array.
            procActevaObjMap.put(ruProc.getLong("actevalobj"),ruProc.getLong("id"));
        }

        List<Long> actevalobjIdList = Arrays.stream(ruProcDyns).map(
                o1 -> o1.getLong("actevalobj")
        ).collect(Collectors.toList());


        Map<Long,List<Long>> actEvaObjAdminOrgMap = new HashMap<Long,List<Long>>(16);
        Map<Long, Long> interObjToActObjMap = new HashMap<Long, Long>(16);

        IEPARoleTypeService iepaRoleTypeService =
                new EPARoleTypeServiceImpl();

        // The workflow type is read from the first process only, so a batch is assumed to hold a
        // single workflow type.
        if ("3".equals(ruProcDyns[0].getString("workflowtype"))) {
            // For workflow type "3", the processes' actevalobj values are ids passed to
            // getInterviewobjArrayById. Each record returned supplies an evalobj.id, and the
            // organisation lookup is keyed by those evalobj ids.
            DynamicObject[] interviewDyns = new EPAActevalobjServiceImpl().getInterviewobjArrayById(actevalobjIdList);
            actevalobjIdList = Arrays.stream(interviewDyns).map(
                    o1 -> o1.getLong("evalobj.id")
            ).collect(Collectors.toList());
            // Collectors.toMap without a merge function throws IllegalStateException when two
            // returned records share an evalobj.id.
            interObjToActObjMap = Arrays.stream(interviewDyns).collect(Collectors.toMap(
                    ko -> ko.getLong("evalobj.id"),
                    vo -> vo.getLong("id")
            ));

            Map<Long,List<Long>> actEvaObjAdminOrgTmpMap = iepaRoleTypeService.getOrgIdsByActevalobjIds(actevalobjIdList);
            for(Map.Entry<Long,List<Long>> adminOrgEntry : actEvaObjAdminOrgTmpMap.entrySet()){
                // Re-keys the organisation map back to the id stored on the process. For example,
                // process 11 with actevalobj 501 whose record has evalobj.id 900: the service
                // returns {900: orgs}, this stores {501: orgs}, and procActevaObjMap maps 501 back
                // to process 11.
                actEvaObjAdminOrgMap.put(interObjToActObjMap.get(adminOrgEntry.getKey()),adminOrgEntry.getValue());
            }
        }else{
            actEvaObjAdminOrgMap = iepaRoleTypeService.getOrgIdsByActevalobjIds(actevalobjIdList);
        }


        IHRPIWorkRoleService ihrpiWorkRoleService =
                new HRPIWorkRoleServiceImpl();
        for(Map.Entry<Long,List<Long>> entry : actEvaObjAdminOrgMap.entrySet()){
            LOG.info("actevaobj key is [{}],adminorg is [{}]",entry.getKey(),entry.getValue());
            List<Map<String, Object>> handlerList = new ArrayList<Map<String, Object>>(10);
            // A failure from the charge service is logged and leaves handlerList empty, so that
            // evaluation object gets an empty user list instead of aborting the whole batch.
            try {
                handlerList = ihrpiWorkRoleService.getMainChargeInfoByOrg(entry.getValue());
            } catch (Exception ex) {
                LOG.error("【OPMC】-getInCharge error.", ex);
            }
            List<Long> personList = new ArrayList<Long>(10);
            for(Map<String, Object> personMap : handlerList){
                personList.add((Long)personMap.get("person"));
            }
            // Persons without an enabled user are absent from userMap.
            Map<Long,Long> userMap = getUserIdsByPersonIds(personList);
            //按人员顺序取对应用户
            List<Long> userList = new ArrayList<Long>(10);
            // Users are added in person order; a person missing from userMap contributes null,
            // which dealUserEffectiveAndRemoveDuplicate removes later.
            for(Long personId : personList){
                userList.add(userMap.get(personId));
            }
            // procActevaObjMap.get returns null for an evaluation object with no matching process,
            // and that null becomes a key in the result.
            handlerMap.put(procActevaObjMap.get(entry.getKey()),userList);
            LOG.info("actevaobj key is [{}],got handler is [{}]",entry.getKey(),userList.toString());
        }

        return handlerMap;
    }

    private Map<Long, List<Long>> getSuperior(HandlerParamsBo handerParamsBo) {

        // Direct-superior resolver. Each process maps to its evaluation object; the object's
        // performance file gives a depempId; the direct superiors of that depempId are read and
        // turned into enabled users. Processes are keyed by their own id in the result.
        DynamicObject[] flowRuProcs = handerParamsBo.getRuProcDyns();
        if(null == flowRuProcs || flowRuProcs.length <1){
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            flowRuProcs = flowRuProcEntityService.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
        }
        // distinct() keeps each evaluation object once even when several processes share it.
        List<Long> actEvaobjIdList= Arrays.stream(flowRuProcs).map(
                pro -> pro.getLong("actevalobj")
        ).distinct().collect(Collectors.toList());

        // As in getInCharge, only the first process decides whether the workflow-type-"3" path is
        // taken.
        String workflowType = flowRuProcs[0].getString("workflowtype");

        Map<Long, Long> inteObjActevaObjMap = new HashMap<Long, Long>(16);
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        if ("3".equals(workflowType)) {
            DynamicObject[] interviewDyns = iepaActevalobjService.getInterviewobjArrayById(actEvaobjIdList);
            actEvaobjIdList = Arrays.stream(interviewDyns).map(
                    o1 -> o1.getLong("evalobj.id")
            ).collect(Collectors.toList());

            for (DynamicObject interObj : interviewDyns) {
                // Maps the record id (the process's actevalobj) to evalobj.id; getInDirectSuperior
                // builds the same relation in the opposite direction.
                inteObjActevaObjMap.put(interObj.getLong("id"), interObj.getLong("evalobj.id"));
            }
        }
        // Keyed by process id with the evaluation object as value; the merge function keeps the
        // first value if a process id repeats in the array.
        Map<Long, Long> personProcMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(
                x -> x.getLong("id"),
                y -> y.getLong("actevalobj"),
                (e1, e2) -> e1
        ));
        // Performance file info is looked up by the evaluation object ids, so for type "3" these
        // are the converted evalobj ids.
        Map<Long, Map<String, Object>> perfFileInfoMap = iepaActevalobjService.getActevaobjPerfFileInfo(actEvaobjIdList);
        List<Long> depempIdList = new ArrayList<Long>(10);
        Map<Long, Long> actevaobjDepempMap = new HashMap<Long, Long>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : perfFileInfoMap.entrySet()) {
            Long depempId = (Long) (entry.getValue().get("depempId"));
            depempIdList.add(depempId);
            actevaobjDepempMap.put(entry.getKey(), depempId);
        }
        // Direct superiors come back as enabled user ids keyed by depempId; depempIds with no
        // superior get no key.
        Map<Long, List<Long>> personUserMap = getSuperiorIdsByPersonIds(depempIdList);
        Map<Long, List<Long>> ret = new HashMap<Long, List<Long>>(16);
        for (Map.Entry<Long, Long> personProcEntry : personProcMap.entrySet()) {
            // For type "3" the chain is process, record id, evalobj id, depempId, users. For
            // example, process 11 → 501 → 900 → depemp 7001 → [u1, u2]. Any missing link stores
            // null for the process, which dealUserEffectiveAndRemoveDuplicate skips.
            if ("3".equals(workflowType)) {
                ret.put(personProcEntry.getKey(),
                        personUserMap.get(actevaobjDepempMap.get(inteObjActevaObjMap.get(personProcEntry.getValue()))));
            } else {
                ret.put(personProcEntry.getKey(), personUserMap.get(actevaobjDepempMap.get(personProcEntry.getValue())));
            }
        }
        return ret;
    }



    private Map<Long, List<Long>> getInDirectSuperior(HandlerParamsBo handerParamsBo) {
        // Indirect-superior resolver. It follows the same process-to-evaluation-object-to-depempId
        // chain as getSuperior, asks the work role service for indirect superiors per depempId,
        // and converts them to enabled, distinct users keyed by process id.
        List<Long> flowRuProcIds = handerParamsBo.getFlowRuProcIds();
        DynamicObject[] flowRuProcs = handerParamsBo.getRuProcDyns();
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        if(null == flowRuProcs || flowRuProcs.length < 1){
            flowRuProcs = flowRuProcEntityService.queryProcByPkIds(flowRuProcIds);
        }
        List<Long> actEvaobjIdList = Arrays.stream(flowRuProcs).map(
                pro -> pro.getLong("actevalobj")
        ).distinct().collect(Collectors.toList());

        String workflowType = flowRuProcs[0].getString("workflowtype");

        Map<Long, Long> inteObjActevaObjMap = new HashMap<Long, Long>(16);
        // The workflow type again comes from the first process only.
        if ("3".equals(workflowType)) {
            DynamicObject[] interviewDyns = new EPAActevalobjServiceImpl().getInterviewobjArrayById(actEvaobjIdList);
            actEvaobjIdList = Arrays.stream(interviewDyns).map(
                    o1 -> o1.getLong("evalobj.id")
            ).collect(Collectors.toList());

            for (DynamicObject interObj : interviewDyns) {
                // Keyed by evalobj.id with the record id as value, so it can be used to step back
                // from a converted id to the id stored on the process.
                inteObjActevaObjMap.put(interObj.getLong("evalobj.id"), interObj.getLong("id"));
            }
        }

        // Keyed by the process's actevalobj; when two processes share an evaluation object, the
        // first one wins.
        Map<Long, Long> actEvaObjProcMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(
                y -> y.getLong("actevalobj"),
                x -> x.getLong("id"),
                (e1, e2) -> e1
        ));
        Map<Long, Map<String, Object>> perfFileInfoMap = new EPAActevalobjServiceImpl().getActevaobjPerfFileInfo(actEvaobjIdList);
        List<Long> depempIdList = new ArrayList<Long>(10);
        Map<Long, Long> actevaobjDepempMap = new HashMap<Long, Long>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : perfFileInfoMap.entrySet()) {
            // Entries without a depempId, or with an empty string value, are skipped, so those
            // processes get no handler.
            if (null != entry.getValue() && null != entry.getValue().get("depempId") && !HRStringUtils.isEmpty(entry.getValue().get("depempId").toString())) {
                Long depempId = (Long) (entry.getValue().get("depempId"));
                depempIdList.add(depempId);
                actevaobjDepempMap.put(entry.getKey(), depempId);
            }
        }
        Map<Long, Long> depempProcMap = new HashMap<Long, Long>(16);
        // Keyed by depempId; when two evaluation objects share a depempId, the last one iterated
        // overwrites the process mapping. Example for type "3": evalobj 900 with depemp 7001 maps
        // through record 501 to process 11, giving {7001: 11}.
        actevaobjDepempMap.forEach((k, v) -> {
            if ("3".equals(workflowType)) {
                depempProcMap.put(
                        v,
                        actEvaObjProcMap.get(inteObjActevaObjMap.get(k)));
            } else {
                depempProcMap.put(
                        v,
                        actEvaObjProcMap.get(k));
            }
        });

        IHRPIWorkRoleService ihrpiWorkRoleService =
                new HRPIWorkRoleServiceImpl();
        // Result maps each depempId to a list of rows that carry the superior's "person.id".
        Map<Long, List<Map<String, Object>>> depempMap = ihrpiWorkRoleService.getInDirectSuperior(depempIdList);
        LOG.info("【OPMC】-getInDirectSuperior,depempMap is[{}]", SerializationUtils.toJsonString(depempMap));
        Map<Long, List<Long>> indPersonIdsMap = new HashMap<Long, List<Long>>(16);
        for (Map.Entry<Long, List<Map<String, Object>>> indPersonIdsEntry : depempMap.entrySet()) {
            List<Map<String, Object>> personIdList = indPersonIdsEntry.getValue();
            List<Long> pIds = new ArrayList<Long>(10);
            for (Map<String, Object> pmap : personIdList) {
                // The value is parsed through its string form, so any numeric type the service
                // returns is accepted.
                pIds.add(Long.parseLong(String.valueOf(pmap.get("person.id"))));
            }

            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(pIds);
            // A HashSet removes duplicate users across superiors, and list order is not preserved.
            Set<Long> userIds = new HashSet<Long>(16);
            for (Map.Entry<Long, Long> userMap : superiorUserMap.entrySet()) {
                userIds.add(userMap.getValue());
            }
            indPersonIdsMap.put(indPersonIdsEntry.getKey(), new ArrayList<Long>(userIds));
        }

        Map<Long, List<Long>> ret = new HashMap<Long, List<Long>>(16);
        for (Map.Entry<Long, List<Long>> personUserEntry : indPersonIdsMap.entrySet()) {
            // Only depempIds that were mapped to a process reach the result; a depempId returned
            // by the service without a process is ignored.
            if (depempProcMap.containsKey(personUserEntry.getKey())) {
                ret.put(depempProcMap.get(personUserEntry.getKey()), personUserEntry.getValue());
            }
        }
        LOG.info("【OPMC】-getInDirectSuperior,ret is[{}]",SerializationUtils.toJsonString(ret));
        return ret;
    }

    /**
     * Reads direct superiors for the given depemp ids, then converts every superior person to an
     * enabled user in one batch. Each key keeps only those superiors that resolved to an enabled
     * user. Keys with no superior rows are left out, and a null service result gives an empty map.
     */
    private Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> depempIdList) {
        LOG.info("【OPMC】-getSuperiorIdsByPersonIds,personIds is[{}]",SerializationUtils.toJsonString(depempIdList));
        Map<Long, List<Long>> retMap = new HashMap<Long, List<Long>>(16);
        IHRPIWorkRoleService ihrpiWorkRoleService =
                new HRPIWorkRoleServiceImpl();
        Map<Long, List<Map<String, Object>>> directSuperior = ihrpiWorkRoleService.getDirectSuperiorByDepempId(depempIdList);
        if (directSuperior != null) {
            Map<Long, List<Long>> personSuperiorMap = new HashMap<Long, List<Long>>(16);
            List<Long> superiorIds = new ArrayList<Long>(10);
            // Iterates the requested ids instead of the service result, so extra keys in the
            // service result are ignored.
            for (Long personId : depempIdList) {
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (!HRObjectUtils.isEmpty(superiorList)) {
                    List<Long> superiorListPer = new ArrayList<>(16);
                    for (Map<String, Object> superiorInfo : superiorList) {
                        // Superior rows with an empty person id are skipped.
                        Long superiorId = (Long) superiorInfo.get("person.id");
                        if (!HRObjectUtils.isEmpty(superiorId)) {
                            superiorListPer.add(superiorId);
                            superiorIds.add(superiorId);
                        }
                    }
                    personSuperiorMap.put(personId, superiorListPer);
                }
            }
            LOG.info("【OPMC】-getSuperiorIdsByPersonIds,superiorIds is[{}]",SerializationUtils.toJsonString(superiorIds));
            // One conversion call for all superiors avoids a per-person lookup.
            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
            LOG.info("【OPMC】-getSuperiorIdsByPersonIds- getUserIdsByPersonIds,superiorUserMap is[{}]",SerializationUtils.toJsonString(superiorUserMap));
            for (Map.Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()) {
                List<Long> superiorPerson = personSuperiorEntry.getValue();
                List<Long> superiorUser = new ArrayList<Long>(10);
                for (Long user : superiorPerson) {
                    // A superior without an enabled user is dropped; a key whose superiors all
                    // drop keeps an empty list.
                    if (superiorUserMap.containsKey(user)) {
                        superiorUser.add(superiorUserMap.get(user));
                    }
                }
                retMap.put(personSuperiorEntry.getKey(), superiorUser);
            }
        }

        LOG.info("【OPMC】-getSuperiorIdsByPersonIds ,retMap is : {}", SerializationUtils.toJsonString(retMap));
        return retMap;
    }

    private Map<Long, List<Long>> getSelf(HandlerParamsBo handerParamsBo) {
        // Self resolver: each process's own person becomes its handler, converted to an enabled
        // user.
        DynamicObject[] flowRuProcs = handerParamsBo.getRuProcDyns();
        if(null == flowRuProcs || flowRuProcs.length <1){
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            flowRuProcs = flowRuProcEntityService.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
        }
        List<Long> personIds = Arrays.stream(flowRuProcs).map(
                pro -> pro.getLong("person.id")
        ).distinct().collect(Collectors.toList());
        Map<Long, Long> personUserMap = getUserIdsByPersonIds(personIds);

        // Keyed by person; when two processes share a person, only the first process in the array
        // is kept, so the other gets no handler from this resolver.
        Map<Long, Long> personProcMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(
                dy -> dy.getLong("person.id"),
                dy -> dy.getLong("id"),
                (e1, e2) -> e1
        ));

        Map<Long, List<Long>> ret = new HashMap<Long, List<Long>>(16);
        // A process whose person has no enabled user gets no entry. Each value is a one-element
        // immutable list.
        for (Map.Entry<Long, Long> personUserEntry : personUserMap.entrySet()) {
            ret.put(personProcMap.get(personUserEntry.getKey()), Collections.singletonList(personUserEntry.getValue()));
        }
        return ret;
    }

    /**
     * Converts person ids to user ids through the person service, keyed by person id, keeping only
     * enabled users. For example, persons [1, 2] with data {1: {user: 10}, 2: {user: 20}} and user
     * 20 disabled give {1: 10}. A person with no user, or a disabled user, is absent from the
     * result.
     */
    private Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        //根据人员id获取用户id
        Map<Long, Long> retMap = new HashMap<Long, Long>(16);
        Map<String, List<Long>> personIdMap = new HashMap<String, List<Long>>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<String, Object>(16);
        try {
            IHRPIPersonService ihrpiPersonService =
                    new HRPIPersonService();
            // The request map uses the single key "person"; the reply is expected to carry
            // "success" and "data" entries.
            userIdByPersonInfo = ihrpiPersonService.getUserIdByPersonInfo(personIdMap);

        } catch (Exception e) {
            // A failed call is logged and leaves the reply empty, which makes the method return an
            // empty map below.
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}", personIds);
            LOG.error(e);
        }
        LOG.info("【OPMC】-getUserIdsByPersonIds,param personIds : {},userIdByPersonInfo : {}", personIds, userIdByPersonInfo);
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        Boolean success = (Boolean) userIdByPersonInfo.get("success");
        // Only a successful reply is read; otherwise the result stays empty.
        if (success) {
            Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get("data");
            //验证用户是否被禁用
            List<Long> userIds = new ArrayList<Long>(personIds.size());
            for(Long personId : personIds){
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if(user != null){
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);


            for(Long personId : personIds){
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if(user != null){
                    Long userId = user.get("user");
                    // A user missing from the enable result is treated as disabled.
                    if(userIsEnableMap.getOrDefault(userId,false)){
                        retMap.put(personId,userId);
                    }
                }
            }
        }
        return retMap;
    }

    /*--------------------------get handler by role id --------------------------------*/

    public Map<Long, List<DynamicObject>> queryHandlerByRuleIds(List<Long> roleIds) {
        // Splits the role ids into groups whose size comes from the "CONCURRENT_QUERY_ROLECOUNT"
        // batch config ("num"), defaulting to 500 when the config is absent or not positive.
        // Groups are resolved one after another with executeQueryHandlerByRuleIds and merged. An
        // empty input produces no group and an empty map.
        long start = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> retMap = new ConcurrentHashMap<Long, List<DynamicObject>>(16);
        List<List<Long>> roleIdGroupList = new ArrayList<List<Long>>(10);
        int roleSize = roleIds.size();
        List<Long> roleTmpList = new ArrayList<Long>(10);

        BatchDataConfigApplicationService batchDataConfigApplicationService = new BatchDataConfigApplicationService();
        DynamicObject batchDataConfigDy = batchDataConfigApplicationService.getBatchDataConfigByKey("CONCURRENT_QUERY_ROLECOUNT");
        int concurrentQueryPerCount = 500;
        if (null != batchDataConfigDy && batchDataConfigDy.getInt("num") > 0) {
            concurrentQueryPerCount = batchDataConfigDy.getInt("num");
        }
        // Grouping example with 1200 ids and a group size of 500: the group closes at sizes 500
        // and 500, and the last 200 are added when the final index is reached. With exactly 1000
        // ids, the modulo check closes both groups and the empty list left over is never added.
        for (int i = 0; i < roleSize; i++) {
            roleTmpList.add(roleIds.get(i));
            if (roleTmpList.size() % concurrentQueryPerCount == 0) {
                roleIdGroupList.add(roleTmpList);
                roleTmpList = new ArrayList<Long>(10);
            } else {
                if (i == roleSize - 1) {
                    if (roleTmpList.size() > 0) {
                        roleIdGroupList.add(roleTmpList);
                    }
                }

            }
        }

        int count = roleIdGroupList.size();
        for (int j = 0; j < count; j++) {
            List<Long> roleList = roleIdGroupList.get(j);
            // Later groups cannot overwrite earlier ones, because each role id appears in only one
            // group.
            Map<Long, List<DynamicObject>> handlerMap = executeQueryHandlerByRuleIds(roleList);
            for (Entry<Long, List<DynamicObject>> entry : handlerMap.entrySet()) {
                retMap.put(entry.getKey(), entry.getValue());
            }
        }
        long end = System.currentTimeMillis();
        LOG.info("【OPMC】-FlowHandlerDomainService.queryHandlerByRuleIds({}) takes time :{}", roleIds,
                (end - start) + "ms");
        return retMap;
    }

    public Map<Long, List<DynamicObject>> executeQueryHandlerByRuleIds(List<Long> roleIds) {
        // Builds the handler objects for each role instance from three sources. Roles without
        // issethandler and without any task are resolved live by
        // FlowBatchHandlerDomainService.getUnConfirmHandler. Roles with issethandler or with tasks
        // are read from their tasks. Cross roles of not-active processes are read from cross role
        // configuration. Each source's putAll overwrites the earlier sources for the same role id,
        // and each list is capped at 100 handlers.
        long start = System.currentTimeMillis();
        // 根据角色实例id，查询所有角色实例信息
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        String properties =
                "id, issethandler, iscrossrole, flowrunode.handlertype, flowrunode.appointemp, flowruproc_id, flowdefrole_id,flowdefrole,flowrunode.id,flowruproc.actevaobj,flowrunode.flownodedef.id";

        DynamicObject[] roles = flowRuRoleEntityService.query(properties, new QFilter("id", "in", roleIds).toArray());

        //如果角色下是否有任务或者角色设定处理人，以及流程是自动流程，则查询生效处理人
        //任务表和角色表上有数据 以任务表为准
        Set<Long> hasTaskRuroleIdSet = getHasTaskRuroleIds(roleIds);
        // Process ids are collected only from roles without issethandler, so flowRuProcs, and
        // later noActiveProcIds, cover only those roles' processes.
        List<Long> flowRuProcIds = Arrays.stream(roles).filter(e -> !e.getBoolean("issethandler"))
                .map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
        // A role that already has a task is excluded from live resolution even when issethandler
        // is false; tasks take precedence over the role flag.
        List<DynamicObject> autoQueryHandlerRoles = Arrays.stream(roles)
                .filter(e -> (!e.getBoolean("issethandler") && !hasTaskRuroleIdSet.contains(e.getLong("id"))))
                .collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] flowRuProcs = flowRuProcEntityService.query("id, procstatus, settingmode,person,actevalobj,flowv,defproc,workflowtype",
                new QFilter("id", "in", flowRuProcIds).toArray());


        FlowBatchHandlerDomainService flowBatchHandlerDomainService = new FlowBatchHandlerDomainService();
        // The live resolution is delegated with the roles and processes just loaded; the map it
        // returns is keyed by role instance id.
        Map<Long, List<DynamicObject>> retMap = flowBatchHandlerDomainService.getUnConfirmHandler(autoQueryHandlerRoles.toArray(new DynamicObject[0]), flowRuProcs);


        //角色下有设定处理人的任务
        List<Long> setHadlerflowRuProcIds = Arrays.stream(roles).filter(e -> e.getBoolean("issethandler") || hasTaskRuroleIdSet.contains(e.getLong("id")))
                .map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
        // Exactly the complement of the live-resolution set, so every role lands in one of the two
        // groups.
        List<DynamicObject> hasSetHandlerRoles = Arrays.stream(roles).filter(e -> e.getBoolean("issethandler") || hasTaskRuroleIdSet.contains(e.getLong("id")))
                .collect(Collectors.toList());


        // These processes are loaded with fewer fields because getConfirmHandler reads only the
        // tasks.
        DynamicObject[] hasSetHandlerRuProcs = flowRuProcEntityService.query("id, procstatus, settingmode,person,actevalobj", new QFilter("id", "in", setHadlerflowRuProcIds).toArray());
        Map<Long, List<DynamicObject>> map = getConfirmHandler(hasSetHandlerRoles.toArray(new DynamicObject[0]), hasSetHandlerRuProcs);
        retMap.putAll(map);

        // Not-active processes are detected among flowRuProcs only, as noted above.
        Set<Long> noActiveProcIds = Arrays.stream(flowRuProcs)
                .filter(e -> FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(e.getString("procstatus")))
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> crossNoActRoles = Arrays.stream(roles)
                .filter(e -> e.getBoolean("iscrossrole") && noActiveProcIds.contains(e.getLong("flowruproc_id")))
                .collect(Collectors.toList());
        // Applied last, so configured cross role handlers replace any task-based or live result
        // for the same role id.
        retMap.putAll(getCrocssUnActiveRolesHandlers(crossNoActRoles));

        long end = System.currentTimeMillis();
        LOG.info("【OPMC】-FlowHandlerDomainService.queryHandlerByRuleIds({}) takes time :{}", roleIds,
                (end - start) + "ms");
        if (null != retMap) {
            for (Entry<Long, List<DynamicObject>> entry : retMap.entrySet()) {
                // Lists longer than 100 are replaced by a subList view of their first 100
                // elements; for example, 150 handlers become handlers 0 to 99. Replacing the value
                // of an existing key while iterating does not change the map's structure.
                if (null != entry.getValue() && entry.getValue().size() > 100) {
                    List handlerList = entry.getValue();
                    handlerList = handlerList.subList(0, 100);
                    retMap.put(entry.getKey(), handlerList);
                }
            }
        }

        return retMap;
    }

    /**
     * Returns the role instance ids that have at least one task of any status, as loaded by
     * queryTasksByRunRoleIds.
     */
    protected Set<Long> getHasTaskRuroleIds(List<Long> roleIds) {
        Set<Long> hasTaskRuroleIdSet = new HashSet<Long>(16);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDynsTmp = flowRuTaskEntityService.queryTasksByRunRoleIds(roleIds);
        for (DynamicObject taskDyn : taskDynsTmp) {
            hasTaskRuroleIdSet.add(taskDyn.getLong("flowrurole.id"));
        }
        return hasTaskRuroleIdSet;
    }

    /**
     * Reads handlers from the cross role set configuration for cross roles whose process is not
     * active. An empty input returns an empty map without querying, and roles whose definition
     * yields no configured handler are left out of the result.
     */
    private Map<Long, List<DynamicObject>> getCrocssUnActiveRolesHandlers(List<DynamicObject> crossNoActRoles) {
        if (CollectionUtils.isEmpty(crossNoActRoles)) {
            return new HashMap<>(0);
        }
        List<Long> defRoleIds = crossNoActRoles.stream().map(e -> e.getLong("flowdefrole_id"))
                .collect(Collectors.toList());
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        DynamicObject[] roleConfig = crossRoleSetEntityService.queryByDefRoleIds(defRoleIds);

        Map<Long, DynamicObjectCollection> defMap = Arrays.stream(roleConfig).collect(Collectors.groupingBy(
                k -> k.getLong("defroleid_id"),
                Collectors.mapping(e -> e.getDynamicObjectCollection("entryentity"),
                        Collectors.reducing(new DynamicObjectCollection(),
                                (k1, k2) -> {
                                    DynamicObjectCollection merged = new DynamicObjectCollection();
                                    merged.addAll(k1);
                                    merged.addAll(k2);
                                    return merged;
                                })))
        );
        Map<Long, List<DynamicObject>> defHandlerMap = defMap.entrySet().stream().collect(Collectors
                .toMap(Entry::getKey,
                        v -> v.getValue().stream().map(e -> e.getDynamicObject("handlerid"))
                                .collect(Collectors.toList())
                )
        );
        // Keyed by role instance id; the toMap without a merge function throws
        // IllegalStateException if the same role instance appears twice in the input.
        return crossNoActRoles.stream()
                .filter(e -> !CollectionUtils.isEmpty(defHandlerMap.get(e.getLong("flowdefrole_id"))))
                .collect(Collectors.toMap(k -> k.getLong("id"),
                        v -> defHandlerMap.get(v.getLong("flowdefrole_id"))));
    }

    /**
     * 获取已经设定处理人的处理人
     *
     * @param roles        需要评估的角色实例
     * @param flowRuProcs  流程实例
     * @return
     */
    private Map<Long, List<DynamicObject>> getConfirmHandler(DynamicObject[] roles, DynamicObject[] flowRuProcs) {
        // Handlers taken from the roles' existing tasks. Handlers of open tasks (neither EXPIRED
        // nor PROCESSED) come first, then handlers of PROCESSED tasks; co-tasks and expired tasks
        // never contribute. An empty role array returns an empty map without querying.
        if (0 == roles.length) {
            return new HashMap<Long, List<DynamicObject>>(0);
        }
        List<Long> aRoleIds = Arrays.stream(roles).map(e -> e.getLong("id"))
                .collect(Collectors.toList());


        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.query(
                "id, flowrurole_id, handler.id, handler.name, handler.number,taskstatus,iscotask",
                new QFilter("flowrurole", "in", aRoleIds).toArray());

        // The groupingBy lists are mutable ArrayLists, which is what allows the processed handlers
        // to be appended below.
        Map<Long, List<DynamicObject>> resultMap = Arrays.stream(tasks)
                .filter(e -> !(e.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode()))
                        && !(e.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode()))
                        && !e.getBoolean("iscotask"))

                .collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),
                        Collectors.mapping(v -> v.getDynamicObject("handler"), Collectors.toList())));


        //已完成的任务
        Map<Long, List<DynamicObject>> completedHandlerMap = Arrays.stream(tasks)
                .filter(e -> e.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())
                        && !e.getBoolean("iscotask"))
                .collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),
                        Collectors.mapping(v -> v.getDynamicObject("handler"), Collectors.toList())));
        // Merge example: role 5 with an open task for A and a processed task for B gives [A, B]; a
        // role with only a processed task for B gives [B]; a role with only expired tasks is
        // absent.
        for (Entry<Long, List<DynamicObject>> entry : completedHandlerMap.entrySet()) {
            List<DynamicObject> userList = resultMap.get(entry.getKey());
            if (!CollectionUtils.isEmpty(userList) && !CollectionUtils.isEmpty(entry.getValue())) {
                userList.addAll(entry.getValue());
                resultMap.put(entry.getKey(), userList);
            } else {
                if (!CollectionUtils.isEmpty(entry.getValue())) {
                    resultMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return resultMap;

    }

    /**
     * 获取未设定处理人的角色处理人
     *
     * @param roles        需要评估的未设定处理人的角色实例
     * @param flowRuProcs  流程实例
     * @return
     */
    @Deprecated
    protected Map<Long,List<DynamicObject>> getUnConfirmHandler(DynamicObject[] roles, DynamicObject[] flowRuProcs) {
        // Live handler resolution for roles that have no fixed handler. Only processes whose
        // settingmode equals "10" take part. Roles are grouped by role definition and each process
        // is resolved on its own. When a role gets nothing, it is retried through the node's
        // handler type. User ids are then loaded as bos_user objects with id, name and number,
        // keyed by role instance id.
        if (0 == roles.length) {
            return new HashMap<Long, List<DynamicObject>>(0);
        }
        // With no process in settingmode "10", nothing is resolved and the result is empty, even
        // when roles were passed.
        Set<Long> autoIds = Arrays.stream(flowRuProcs).filter(e -> "10".equals(e.getString("settingmode")))
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (0 == autoIds.size()) {
            return new HashMap<Long, List<DynamicObject>>(0);
        }
        // Roles of other processes are dropped here, so they get no entry in the result.
        Map<Long, List<DynamicObject>> roleDefMap = Arrays.stream(roles).filter(e -> autoIds.contains(e.getLong("flowruproc_id")))
                .collect(Collectors.groupingBy(k -> k.getLong("flowdefrole_id"), Collectors.toList()));

        // Used to hand each process object to batchQueryFlowRoleHandler so the resolvers skip
        // reloading it.
        Map<Long, DynamicObject> procMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Map<Long, List<Long>> roleHandleMap = new HashMap<Long, List<Long>>(roleDefMap.size());
        for (Entry<Long, List<DynamicObject>> entry : roleDefMap.entrySet()) {
            Long roleDefId = entry.getKey();
            List<DynamicObject> autoRoles = entry.getValue();
            List<Long> proIds = autoRoles.stream().map(e -> e.getLong("flowruproc_id")).distinct()
                    .collect(Collectors.toList());
            Map<Long, List<Long>> procHandlerMap = new HashMap<Long, List<Long>>(proIds.size());

            for (Long procId : proIds) {
                // One call per process, with a single-element id list. Resolvers that fill only
                // ruProcDyns[0] therefore still give every process its own handlers.
                procHandlerMap.putAll(this.batchQueryFlowRoleHandler(Collections.singletonList(procId), roleDefId, procMap.get(procId)));
            }
            for (DynamicObject ruRole : autoRoles) {
                DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");

                List<Long> handlerIds = procHandlerMap.get(ruRole.getLong("flowruproc_id"));

                //角色未取到处理人时按节点的处理人类型查询
                if (CollectionUtils.isEmpty(handlerIds)) {
                    // Fallback when the role definition found nobody: the node's handlertype_id is
                    // resolved as a replacement lookup for the same process, and the result is
                    // cached per process for other roles of that process.
                    List<Long> nodeHandlerList = this.queryReplaceFlowRoleHandler(ruRole.getLong("flowruproc_id"),
                            ruNode.getLong("handlertype_id"), ruRole);
                    procHandlerMap.put(ruRole.getLong("flowruproc_id"), nodeHandlerList);
                }
                List<Long> handlers = procHandlerMap.get(ruRole.getLong("flowruproc_id"));
                // A null from the fallback becomes an empty list, so every auto role gets an
                // entry, possibly empty.
                handlers = null == handlers ? new ArrayList<Long>(0) : handlers;
                roleHandleMap.put(ruRole.getLong("id"), handlers);
            }
        }
        // Total handler count; zero skips the user info query.
        int personSize = roleHandleMap.values().stream().filter(Objects::nonNull).mapToInt(List::size).sum();
        List<Map<String, Object>> userInfo;
        if (0 == personSize) {
            userInfo = new ArrayList<>(0);
        } else {
            // Flattens every list into one; the sequential stream adds into the same identity
            // list.
            List<Long> userIds = roleHandleMap.values().stream().filter(Objects::nonNull).reduce(new ArrayList<>(personSize), (a, b) -> {
                a.addAll(b);
                return a;
            });
            // Null and non-positive ids are removed before querying, and distinct() avoids loading
            // a user twice.
            userIds = userIds.stream().filter(Objects::nonNull).filter(e -> 0L < e).distinct().collect(Collectors.toList());
            userInfo = SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", "name", "number"});
        }


        // A sub entity type restricted to id, name and number, matching the fields loaded from the
        // user info.
        DynamicObjectType userType = EntityMetadataCache.getSubDataEntityType("bos_user",
                Arrays.asList("id", "name", "number"));
        // toMap without a merge function relies on the user info holding one row per id.
        Map<Long, DynamicObject> personMap = userInfo.stream().map(e -> {
            DynamicObject aPerson = new DynamicObject(userType);
            aPerson.set("id", e.get("id"));
            aPerson.set("name", e.get("name"));
            aPerson.set("number", e.get("number"));
            return aPerson;
        }).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Map<Long, List<DynamicObject>> retMap = new HashMap<Long, List<DynamicObject>>(roleHandleMap.size());
        for (Entry<Long, List<Long>> entry : roleHandleMap.entrySet()) {
            // Ids without loaded info still produce a bos_user object carrying only that id as its
            // primary key.
            List<DynamicObject> persons = entry.getValue().stream().filter(Objects::nonNull)
                    .map(e -> personMap.getOrDefault(e, new DynamicObject(userType, e))).collect(Collectors.toList());
            retMap.put(entry.getKey(), persons);
        }

        return retMap;
    }

    /**
     * 生成流程处理人入口
     * 先生成角色，创建流程生成任务之前
     * @param roleIds
     * @param handlerIds
     * @return
     */
    public List<AssignHandlerVO> assignHandlerBeforeStartProcess(List<Long> roleIds, List<Long> handlerIds) {
        // Assignment used before the process starts. Every role gets one task per handler, all
        // forced to NOT_ACTIVE. Inside one transaction, all earlier tasks of those roles are
        // deleted, the new ones saved, the roles updated, pending roles reactivated and process
        // info created. Empty role or handler lists return an empty result without touching data.
        if (CollectionUtils.isEmpty(roleIds) || CollectionUtils.isEmpty(handlerIds)) {
            return new ArrayList<AssignHandlerVO>(0);
        }

        DynamicObject[] roles = queryRolesByIds(roleIds);
        // Capacity is roles × handlers, one task per pair.
        List<DynamicObject> tasks = new ArrayList<DynamicObject>(roles.length * handlerIds.size());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        for (DynamicObject role : roles) {
            tasks.addAll(flowRuTaskEntityService.generateTaskByRuRole(role, handlerIds, false));
        }


        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();

        // Sets the roles' handler flag in memory; it is persisted by the update inside the
        // transaction.
        flowRuRoleEntityService.setRoleIsSetHander(roles);

        for (DynamicObject task : tasks) {
            // Overrides whatever status generateTaskByRuRole assigned, so nothing becomes
            // actionable before the process starts.
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        }

        //保存，事务控制
        TXHandle required = TX.required();
        boolean rolledBack = false;
        try {
            // Deleting first ensures each role ends up with exactly the newly generated task set,
            // with no leftovers from an earlier assignment.
            flowRuTaskEntityService.deleteByFilter(new QFilter("flowrurole_id", "in", roleIds).toArray());
            flowRuTaskEntityService.save(tasks.toArray(new DynamicObject[0]));
            flowRuRoleEntityService.update(roles);

            //激活被挂起的角色、节点和流程
            activeRolesIfPending(tasks);

            //创建流程信息
            List<Long> procIdList = Arrays.stream(roles).map(e1 -> e1.getLong("flowruproc.id"))
                    .distinct().collect(Collectors.toList());

            // Process info is created once per distinct process of the roles, inside the same
            // transaction.
            new ProcessInfoDomainService().createProcessInfo(procIdList);
        } catch (Exception e) {
            LOG.error("assignHandlerAfterStartProcess 1 fail:", e);
            // Any failure marks the transaction for rollback; close() in finally ends it either
            // way.
            required.markRollback();
            rolledBack = true;
        } finally {
            required.close();
        }
        boolean success = !rolledBack;
        // The result lists every generated task, successful unless the transaction was rolled
        // back, built from the in-memory tasks after the transaction block.
        return tasks.stream().map(e1 -> {
            AssignHandlerVO vo = new AssignHandlerVO();
            vo.setRoleId(e1.getLong("flowrurole.id"));
            vo.setHandlerId(e1.getLong("handler_id"));
            vo.setTaskId(e1.getLong("id"));
            vo.setSucess(success);
            return vo;
        }).collect(Collectors.toList());
    }

    /**
     * 生成流程处理人入口
     * 先启动流程，启动之后之后才可以设置角色处理人
     * @param roleIds
     * @param handlerIds
     * @return
     */
    public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<Long> roleIds, List<Long> handlerIds) {
        // Assignment used after the process has started. Existing tasks of the roles are loaded,
        // and getHandTasks decides which are reactivated, expired or newly created. Only roles
        // touched by at least one of those tasks are flagged and updated. Saving and reactivation
        // run in one transaction, and the result also reports existing tasks that could not be
        // changed.
        if (CollectionUtils.isEmpty(roleIds) || CollectionUtils.isEmpty(handlerIds)) {
            return new ArrayList<AssignHandlerVO>(0);
        }

        DynamicObject[] roles = queryRolesByIds(roleIds);

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();

        String properties =
                "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole, flowrunode, flowruproc, handler";
        DynamicObject[] tasks = flowRuTaskEntityService.query(properties,
                new QFilter("flowrurole_id", "in", roleIds).toArray());
        // Tasks grouped by role instance id; roles without tasks have no key, which getHandTasks
        // uses to generate tasks for every handler.
        Map<Long, List<DynamicObject>> roleIdTaskMap = Arrays.stream(tasks)
                .collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        // Only tasks whose status is in this set may be reassigned or expired.
        HashSet<String> canTaskStatus = getCanTaskStatus();

        List<DynamicObject> handlerTask = getHandTasks(handlerIds, roles, roleIdTaskMap, canTaskStatus);

        // Roles are flagged as having a handler only when a task of theirs is being saved.
        Set<Long> handRoleIds = handlerTask.stream().map(e1 -> e1.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] handRoles = Arrays.stream(roles)
                .filter(e1 -> handRoleIds.contains(e1.getLong("id")))
                .toArray(DynamicObject[]::new);

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        flowRuRoleEntityService.setRoleIsSetHander(handRoles);

        //事务控制
        TXHandle required = TX.required();
        try {
            // Tasks with id 0 were generated in memory and not yet stored; nonzero ids are
            // existing rows. Both groups go through save, one call each.
            DynamicObject[] updateTask = handlerTask.stream().filter(e1 -> 0 != e1.getLong("id"))
                    .toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(updateTask);
            DynamicObject[] addTask = handlerTask.stream().filter(e1 -> 0 == e1.getLong("id"))
                    .toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(addTask);
            flowRuRoleEntityService.update(handRoles);

            //激活被挂起的角色、节点和流程
            activeRolesIfPending(handlerTask);
        } catch (Exception e) {
            LOG.error("assignHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
            List<AssignHandlerVO> failRes = buildRes(roles, roleIdTaskMap, canTaskStatus, handlerTask);
            failRes.forEach(vo -> vo.setSucess(false));
            return failRes;
        } finally {
            required.close();
        }
        // The result combines handled tasks (success) and existing tasks in non-assignable
        // statuses (failure with a message).
        return buildRes(roles, roleIdTaskMap, canTaskStatus, handlerTask);
    }

    /**
     * A fresh set on each call, so callers may modify it freely. Tasks in these four statuses can
     * still have their handler changed or be expired.
     */
    protected HashSet<String> getCanTaskStatus() {
        return new HashSet<String>(Arrays.asList(
                FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.BE_WAITTING.getCode()
                ));
    }

    /**
     * Loads the role instances with the fixed field list that task generation and the assignment
     * steps read; id is always part of the loaded object.
     */
    protected DynamicObject[] queryRolesByIds(List<Long> roleIds) {
        String properties =
                "rolestatus,flowruproc,flowrunode,flowdefrole.id,assessyear,assessperiod,activity,"
                        + "perforg,updatestatustime,issethandler,crossroleset.id,turnoversort,setno,iscrossrole,"
                        + "modifier,modifytime,flowdefrole.outflow,flowdefrole.minnum";
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        return flowRuRoleEntityService.query(properties, new QFilter("id", "in", roleIds).toArray());
    }

    @Deprecated
    protected List<DynamicObject> getHandTasks(List<Long> handlerIds, DynamicObject[] roles,
                                               Map<Long, List<DynamicObject>> roleIdTaskMap, HashSet<String> canTaskStatus) {
        // Per role: without existing tasks, a task is generated for every handler. Otherwise,
        // assignable tasks are set to WAITING when their handler is requested and to EXPIRED when
        // not, and tasks are generated only for requested handlers with no task of that role. For
        // example, with tasks A (WAITING) and B (PROCESSED) and handlers {A, C}: A becomes
        // WAITING, B is left alone, and C gets a new task.
        List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>(roles.length * handlerIds.size());
        Set<Long> handlerIdSet = new HashSet<Long>(handlerIds);


        // Keyed by running node id; it decides whether new tasks start as BE_WAITTING.
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        for (DynamicObject role : roles) {
            List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));
            if (CollectionUtils.isEmpty(aTasks)) {
                List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role, handlerIds, false);
                updateTaskStatus(tasks, manualopMap);
                retHandlerTask.addAll(tasks);
            } else {
                retHandlerTask.addAll(handlerExistTasks(aTasks, handlerIdSet, canTaskStatus));
                // Counts handlers with a task of any status, so a handler whose task was already
                // processed does not get a second task.
                Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id"))
                        .collect(Collectors.toSet());
                List<Long> noTaskHanders = handlerIdSet.stream().filter(e -> !hasTaskHandlers.contains(e))
                        .collect(Collectors.toList());
                List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role, noTaskHanders, false);
                updateTaskStatus(tasks, manualopMap);
                retHandlerTask.addAll(tasks);

            }
        }
        return retHandlerTask;
    }

    private void updateTaskStatus(List<DynamicObject> tasks, Map<Long, Boolean> manualopMap) {

        // Current node per process, used to decide between WAITING and NOT_ACTIVE.
        Map<Long, Long> procCurNodeMap = getProcCurNodeMap(tasks);
        // 设置人工控制任务的状态
        for (DynamicObject task : tasks) {
            // Nodes whose definition has manualop set hold their tasks in BE_WAITTING until
            // started through startProcessAfterWaiting.
            if (manualopMap.get(task.getLong("flowrunode_id"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
            } else {
                // A task on its process's current node becomes WAITING, and any other task becomes
                // NOT_ACTIVE. The comparison is numeric because the right side is a primitive
                // long, and an unknown process defaults to node 0, which never matches a real
                // node.
                if (procCurNodeMap.getOrDefault(task.getLong("flowruproc_id"), 0L)
                        == task.getLong("flowrunode_id")) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                } else {
                    task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                }
            }
        }
    }

    protected List<AssignHandlerVO> buildRes(DynamicObject[] roles, Map<Long, List<DynamicObject>> roleIdTaskMap,
                                             HashSet<String> canTaskStatus, List<DynamicObject> handlerTask) {
        // Success entries are one per handled task, using the task's own role, id and handler.
        List<AssignHandlerVO> ret = new ArrayList<AssignHandlerVO>(handlerTask.size());
        for (DynamicObject aTask : handlerTask) {
            AssignHandlerVO vo = new AssignHandlerVO();
            vo.setRoleId(aTask.getLong("flowrurole_id"));
            vo.setTaskId(aTask.getLong("id"));
            vo.setHandlerId(aTask.getLong("handler_id"));
            vo.setSucess(true);
            ret.add(vo);
        }
        // Every existing task whose status is not assignable is reported as a failure, whether or
        // not its handler was in the request.
        for (DynamicObject role : roles) {
            List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));
            if (!CollectionUtils.isEmpty(aTasks)) {
                for (DynamicObject aTask : aTasks) {
                    if (canTaskStatus.contains(aTask.getString("taskstatus"))) {
                        continue;
                    }
                    AssignHandlerVO vo = new AssignHandlerVO();
                    vo.setRoleId(aTask.getLong("flowrurole_id"));
                    vo.setTaskId(aTask.getLong("id"));
                    vo.setHandlerId(aTask.getLong("handler_id"));
                    vo.setSucess(false);
                    // The message names the task's handler and status, with "制定人" as the role
                    // label in the text.
                    vo.setErrorMessage(getReSultMessage(aTask, ResManager.loadKDString("制定人", "FlowHandlerDomainService_0", "opmc-pbs-business")));
                    ret.add(vo);
                }
            }
        }
        return ret;
    }

    @Deprecated
    protected List<DynamicObject> handlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
                                                    HashSet<String> canTaskStatus) {
        // Returns only the assignable tasks, each after its status has been set through
        // FlowRunSupDomainService; tasks in other statuses are skipped entirely.
        List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>(tasks.size());
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        for (DynamicObject task : tasks) {
            if (!canTaskStatus.contains(task.getString("taskstatus"))) {
                continue;
            }
            if (handlerIdSet.contains(task.getLong("handler_id"))) {
                // A requested handler keeps the task, which becomes WAITING; an unrequested
                // handler's task becomes EXPIRED.
                flowRunSupDomainService.updateTaskStatus(new DynamicObject[] {task}, FlowRuTaskStatusEnum.WAITING.getCode());
            } else {
                flowRunSupDomainService.updateTaskStatus(new DynamicObject[] {task}, FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            retHandlerTask.add(task);
        }
        return retHandlerTask;
    }

    protected String getReSultMessage(DynamicObject task, String personType) {
        // The task must have its handler loaded with name and number for the message arguments.
        String taskStatus = task.getString("taskstatus");
        DynamicObject handler = task.getDynamicObject("handler");
        // The default label matches PROCESSED, so any status not listed below is reported with
        // that same label.
        String handlerStatus = ResManager.loadKDString("已处理", "FlowHandlerDomainService_1", "opmc-pbs-business");
        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
            handlerStatus = ResManager.loadKDString("已处理", "FlowHandlerDomainService_1", "opmc-pbs-business");
        } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
            handlerStatus = ResManager.loadKDString("已退回", "FlowHandlerDomainService_2", "opmc-pbs-business");
        } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
            handlerStatus = ResManager.loadKDString("已失效", "FlowHandlerDomainService_3", "opmc-pbs-business");
        } else if (FlowRuTaskStatusEnum.REJECTED.getCode().equals(taskStatus)) {
            handlerStatus = ResManager.loadKDString("已拒绝", "FlowHandlerDomainService_4", "opmc-pbs-business");
        } else if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
            handlerStatus = ResManager.loadKDString("已挂起", "FlowHandlerDomainService_5", "opmc-pbs-business");
        }

        // Argument order matches the template: handler name, handler number, status label, role
        // label.
        Object[] args = {handler.getString("name"), handler.getString("number"), handlerStatus, personType};
        return ResManager.loadKDString("{0}（{1}）：“{2}”数据不能修改{3}。", "FlowHandlerDomainService_6", "opmc-pbs-business", args);
    }

    @Deprecated
    public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<AssignHandlerDTO> dtos) {
        // DTO form of assignment. Each DTO's handType is 0 to create tasks for a role, 1 to put a
        // new handler on an existing task, or 2 to expire an existing task. Types 1 and 2 only act
        // on tasks in an assignable status. Expiries that would leave a role with no effective
        // task are withdrawn and reported as errors. Saving, reactivation and process advancement
        // share one transaction.
        if (CollectionUtils.isEmpty(dtos)) {
            return new ArrayList<AssignHandlerVO>(0);
        }
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        List<Long> roleIds = dtos.stream().map(AssignHandlerDTO::getRoleId).collect(Collectors.toList());
        DynamicObject[] roles = queryRolesByIds(roleIds);
        Map<Long, DynamicObject> roleIdMap =
                Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));


        // DTOs that create tasks may carry no task id; null ids are filtered out before querying.
        List<Long> taskIds = dtos.stream().map(AssignHandlerDTO::getTaskId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        String properties =
                "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole, flowrunode, flowruproc, handler";
        DynamicObject[] tasks =
                flowRuTaskEntityService.query(properties, new QFilter("id", "in", taskIds).toArray());

        HashSet<String> canTaskStatus = getCanTaskStatus();

        //是否可以设定处理人
        Map<Boolean, List<DynamicObject>> handTypeTasks =
                Arrays.stream(tasks).collect(Collectors
                        .groupingBy(k -> canTaskStatus.contains(k.getString("taskstatus"))));

        // true groups assignable tasks, which can be handled; false groups the rest, which become
        // error results. getOrDefault covers groups that are absent.
        List<DynamicObject> handlerTask =
                handTask(dtos, roleIdMap, handTypeTasks.getOrDefault(true, new ArrayList<DynamicObject>(0)));
        // Derived before getRoleOnlyErrorTasks, so a role whose tasks are withdrawn later is still
        // flagged and updated.
        Set<Long> handRoleIds = handlerTask.stream().map(e1 -> e1.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] handRoles = Arrays.stream(roles)
                .filter(e1 -> handRoleIds.contains(e1.getLong("id")))
                .toArray(DynamicObject[]::new);
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        flowRuRoleEntityService.setRoleIsSetHander(handRoles);

        // Must run before saving: it removes from handlerTask every task of a role that would end
        // with no effective task, so those expiries are never saved.
        List<DynamicObject> errorTask = getRoleOnlyErrorTasks(handlerTask);
        //事务控制
        TXHandle required = TX.required();
        try {
            DynamicObject[] updateTask = handlerTask.stream().filter(e1 -> 0 != e1.getLong("id"))
                    .toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(updateTask);
            DynamicObject[] addTask = handlerTask.stream().filter(e1 -> 0 == e1.getLong("id"))
                    .toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(addTask);
            flowRuRoleEntityService.update(handRoles);

            //激活被挂起的角色、节点和流程
            activeRolesIfPending(handlerTask);


            // Each task being expired triggers FlowRuProcDomainService.runProcess with its role,
            // node, process and evaluation object ids, inside the same transaction.
            List<DynamicObject> deleteTasks = handlerTask.stream()
                    .filter(e -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(e.getString("taskstatus"))).collect(
                            Collectors.toList());
            FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
            for (DynamicObject task : deleteTasks) {
                flowRuProcDomainService.runProcess(task.getLong("flowrurole_id"), task.getLong("flowrunode_id"),
                        task.getLong("flowruproc_id"), task.getLong("flowruproc.actevalobj"));
            }

        } catch (Exception e) {
            LOG.error("assignHandlerAfterStartProcess fail:", e);
            required.markRollback();
        } finally {
            required.close();
        }

        // The result is built from the DTOs, so every request gets exactly one entry.
        return buildRes(dtos, handTypeTasks.getOrDefault(false, new ArrayList<DynamicObject>(0)), errorTask);
    }

    protected List<DynamicObject> getRoleOnlyErrorTasks(List<DynamicObject> handlerTask) {
        List<DynamicObject> retTasks = new ArrayList<DynamicObject>(0);
        // Only roles that lose at least one task through expiry need the count check.
        Set<Long> handRoleIds = handlerTask.stream()
                .filter(e -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(e.getString("taskstatus")))
                .map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(handRoleIds)) {
            return retTasks;
        }
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] effectTasks = flowRuTaskEntityService.queryEffectTasksByRoleIds(handRoleIds);
        // When the roles have no effective task at all, nothing is withdrawn.
        if (0 == effectTasks.length) {
            return retTasks;
        }
        Set<Long> deleteTaskIds = handlerTask.stream()
                .filter(e -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(e.getString("taskstatus")))
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
        // New tasks (id 0) count toward what will remain for the role.
        List<DynamicObject> addTasks = handlerTask.stream().filter(e -> 0 == e.getLong("id")).collect(Collectors.toList());
        addTasks.addAll(Arrays.asList(effectTasks));
        // Remaining count per role: new tasks plus effective tasks, minus those being expired. For
        // example, role 5 has effective tasks 1 and 2, both are expired, and nothing is added, so
        // the count is 0 and both expiries are withdrawn.
        Map<Long, Long> roleCounts = addTasks.stream()
                .filter(e -> !deleteTaskIds.contains(e.getLong("id")))
                .collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.counting()));

        for (Long handRoleId : handRoleIds) {
            // All handled tasks of such a role, new ones included, move from handlerTask to the
            // error list; the caller relies on this mutation of its list.
            if (0 == roleCounts.getOrDefault(handRoleId, 0L)) {
                retTasks.addAll(
                        handlerTask.stream().filter(e -> handRoleId == e.getLong("flowrurole_id")).collect(
                                Collectors.toList()));
                handlerTask.removeIf(e -> handRoleId == e.getLong("flowrurole_id"));
            }
        }
        return retTasks;
    }


    /**
     * 挂起处理人不可用的任务
     *
     * @param tasks
     * @return
     */
    public List<DynamicObject> pendingInvalidUsers(List<DynamicObject> tasks) {
        // Tasks whose handler user is disabled are suspended together with their roles, nodes and
        // processes, and the suspended tasks are returned.
        List<DynamicObject> unableTask = checkInvalidUsers(tasks);

        pendingByTasks(unableTask);
        return unableTask;
    }

    /**
     * 查询处理人不可用的任务
     *
     * @param tasks
     * @return
     */
    public List<DynamicObject> checkInvalidUsers(List<DynamicObject> tasks) {
        // Tasks without a handler (id 0) are left out of the user query.
        List<Long> userIds = tasks.stream().map(e -> e.getLong("handler_id"))
                .filter(e -> 0 < e).collect(Collectors.toList());
        Map<Long, Boolean> enableMap = batchQueryUserIsEnable(userIds);
        // A handler missing from the enable result counts as enabled, so only users reported as
        // disabled make a task invalid.
        Predicate<DynamicObject> unablePre = e -> !enableMap.getOrDefault(e.getLong("handler_id"), true);

        return tasks.stream().filter(unablePre).collect(Collectors.toList());
    }

    /**
     * After tasks are handled, their pending roles are reactivated, but only roles with no other
     * PENDING task besides the given ones. A reactivated role becomes RUNNING when its process
     * lists it among its current roles and NOT_ACTIVE otherwise, and the check then moves up to
     * nodes. Empty input, or no pending role, stops the cascade early.
     */
    public void activeRolesIfPending(List<DynamicObject> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        List<Long> roleIds = tasks.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toList());
        DynamicObject[] pendingRoles = flowRuRoleEntityService.queryPendingRoleByIds(roleIds);
        if (0 == pendingRoles.length) {
            return;
        }

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        Set<Long> pendingRolesIds = Arrays.stream(pendingRoles).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Looks for PENDING tasks of the pending roles, including tasks that are not part of this
        // call.
        QFilter filter = new QFilter("flowrurole", "in", pendingRolesIds);
        filter.and("taskstatus", "=", FlowRuTaskStatusEnum.PENDING.getCode());
        DynamicObject[] pendingTask =
                flowRuTaskEntityService.query("id,flowrurole_id", filter.toArray());
        Set<Long> handTaskIds = tasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // The given tasks are excluded from the count because they are the ones being handled. For
        // example, role 7 with PENDING tasks 1 and 2, where only task 1 is given, keeps a count of
        // 1 and stays pending.
        Map<Long, Long> roleCount = Arrays.stream(pendingTask).filter(e -> !handTaskIds.contains(e.getLong("id")))
                .collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.counting()));
        List<DynamicObject> updateRoles =
                Arrays.stream(pendingRoles)
                        .filter(e -> 0 == roleCount.getOrDefault(e.getLong("id"), 0L))
                        .collect(Collectors.toList());

        // Current role ids per process come from the process's "entryentity" rows.
        Map<Long, Set<Long>> procCurRoleMap = getProcCurRolesMap(updateRoles);
        //流程当前角色根据角色设定为进行中或者等待中
        Map<Boolean, List<DynamicObject>> roles = updateRoles.stream().collect(
                Collectors.groupingBy(e -> procCurRoleMap
                        .getOrDefault(e.getLong("flowruproc_id"), Collections.emptySet()).contains(e.getLong("id")))
        );
        WorkflowUtils.updateRoleStatus(roles.getOrDefault(true, Collections.emptyList()),
                FlowRuRoleStatusEnum.RUNNING.getCode());
        WorkflowUtils.updateRoleStatus(roles.getOrDefault(false, Collections.emptyList()),
                FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());

        // Only reactivated roles are saved, and only those feed the node-level check.
        flowRuRoleEntityService.update(updateRoles.toArray(new DynamicObject[0]));

        activeNodesIfPending(updateRoles);
    }

    /**
     * Node-level step of the cascade. A pending node of the reactivated roles is reactivated only
     * when no other pending role remains under it. It becomes RUNNING when it is its process's
     * current node and NOT_ACTIVE otherwise, then the process-level check runs.
     */
    public void activeNodesIfPending(List<DynamicObject> roles) {
        if (CollectionUtils.isEmpty(roles)) {
            return;
        }

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        Set<Long> nodeIds = roles.stream().map(e -> e.getLong("flowrunode_id")).collect(Collectors.toSet());
        DynamicObject[] pendingNodes = flowRuNodeEntityService.queryPendingNodeByIds(nodeIds);
        if (0 == pendingNodes.length) {
            return;
        }
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        List<Long> pendingNodeIds = Arrays.stream(pendingNodes).map(e -> e.getLong("id")).collect(Collectors.toList());
        DynamicObject[] pendingRoles = flowRuRoleEntityService.queryPendingRoleByNodeIds(pendingNodeIds);

        Set<Long> handRoleIds = roles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // The roles just reactivated are excluded, since their status changed in memory.
        Map<Long, Long> nodeCount = Arrays.stream(pendingRoles).filter(e -> !handRoleIds.contains(e.getLong("id")))
                .collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.counting()));
        List<DynamicObject> updateNodes =
                Arrays.stream(pendingNodes)
                        .filter(e -> 0 == nodeCount.getOrDefault(e.getLong("id"), 0L))
                        .collect(Collectors.toList());

        Map<Long, Long> procCurNodeMap = getProcCurNodeMap(updateNodes);
        Map<Boolean, List<DynamicObject>> nodes = updateNodes.stream().collect(
                Collectors.groupingBy(e -> procCurNodeMap
                        .getOrDefault(e.getLong("flowruproc_id"), 0L) == e.getLong("id"))
        );
        WorkflowUtils.updateNodeStatus(nodes.getOrDefault(true, Collections.emptyList()),
                FlowRuNodeStatusEnum.RUNNING.getCode());
        WorkflowUtils.updateNodeStatus(nodes.getOrDefault(false, Collections.emptyList()),
                FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        flowRuNodeEntityService.update(updateNodes.toArray(new DynamicObject[0]));

        activeProcIfPending(updateNodes);
    }

    /**
     * Maps process id to its current node id; empty input returns an immutable empty map without
     * querying.
     */
    private Map<Long, Long> getProcCurNodeMap(List<DynamicObject> dycs) {
        List<Long> procIds = dycs.stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(procIds)) {
            return Collections.emptyMap();
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procIds);
        return Arrays.stream(procs).collect(Collectors.toMap(
                k -> k.getLong("id"),
                v -> v.getLong("currentnode_id")
        ));
    }

    /**
     * Maps process id to the set of role instance ids in its "entryentity" rows; empty input
     * returns an immutable empty map.
     */
    private Map<Long, Set<Long>> getProcCurRolesMap(List<DynamicObject> dycs) {
        List<Long> procIds = dycs.stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(procIds)) {
            return Collections.emptyMap();
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procIds);
        return Arrays.stream(procs).collect(Collectors.toMap(
                k -> k.getLong("id"),
                v -> v.getDynamicObjectCollection("entryentity").stream()
                        .map(e -> e.getLong("ruroleid_id")).collect(Collectors.toSet())
        ));
    }

    /**
     * Last step of the cascade: a pending process becomes RUNNING only when none of its pending
     * nodes remain apart from the nodes just reactivated.
     */
    public void activeProcIfPending(List<DynamicObject> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        Set<Long> procIds = nodes.stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toSet());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] pendingProcs = flowRuProcEntityService.queryPendingProcByIds(procIds);
        if (0 == pendingProcs.length) {
            return;
        }
        Set<Long> pendingProcIds = Arrays.stream(pendingProcs).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] pendingNodes = flowRuNodeEntityService.queryPendingNodeByProcIds(pendingProcIds);

        Set<Long> handNodeIds = nodes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Counts pending nodes per process, excluding the given nodes, in the same way as the role
        // and node steps.
        Map<Long, Long> procCount = Arrays.stream(pendingNodes).filter(e -> !handNodeIds.contains(e.getLong("id")))
                .collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.counting()));
        List<DynamicObject> updateProcs = Arrays.stream(pendingProcs)
                .filter(e -> 0 == procCount.getOrDefault(e.getLong("id"), 0L))
                .collect(Collectors.toList());
        WorkflowUtils.updateProcStatus(updateProcs, FlowRuProcStatusEnum.RUNNING.getCode());
        flowRuProcEntityService.update(updateProcs.toArray(new DynamicObject[0]));
    }

    protected List<AssignHandlerVO> buildRes(List<AssignHandlerDTO> dtos, List<DynamicObject> errorTasks,
                                             List<DynamicObject> errorTask) {
        List<AssignHandlerVO> ret = new ArrayList<AssignHandlerVO>(dtos.size());
        // The first list holds tasks that were not in an assignable status; the second holds tasks
        // withdrawn by getRoleOnlyErrorTasks. Both are keyed by task id.
        Map<Long, DynamicObject> errorTaskMap =
                errorTasks.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> errorRoleTaskMap =
                errorTask.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<Long> procIds =
                errorRoleTaskMap.values().stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Processes are loaded with their person so the "at least one" message can name the
        // evaluated person.
        DynamicObject[] procs = flowRuProcEntityService.queryPersonByPkIds(procIds);
        Map<Long, DynamicObject> procMap = Arrays.stream(procs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (AssignHandlerDTO dto : dtos) {
            AssignHandlerVO vo = new AssignHandlerVO();
            ret.add(vo);
            vo.setHandlerId(dto.getHandlerId());
            vo.setTaskId(dto.getTaskId());
            vo.setRoleId(dto.getRoleId());
            // A non-assignable task takes priority over a withdrawn one. A DTO with a null task id
            // matches neither map and counts as successful.
            if (null != errorTaskMap.get(dto.getTaskId())) {
                vo.setSucess(false);
                vo.setErrorMessage(
                        getReSultMessage(errorTaskMap.get(dto.getTaskId()),
                                ResManager.loadKDString("评估人", "FlowHandlerDomainService_7", "opmc-pbs-business")));
            } else if (null != errorRoleTaskMap.get(dto.getTaskId())) {
                vo.setSucess(false);
                DynamicObject task = errorRoleTaskMap.get(dto.getTaskId());
                DynamicObject proc = procMap.get(task.getLong("flowruproc_id"));
                // The message arguments are the process person's name and number plus the role
                // name read from the task.
                DynamicObject person = proc.getDynamicObject("person");
                Object[] args = {person.getString("name"), person.getString("number"),
                        task.getString("flowrurole.name")};
                vo.setErrorMessage(
                        ResManager.loadKDString("{0}（{1}）：角色 {2} 至少保留一个评估人。", "FlowHandlerDomainService_8", "opmc-pbs-business",
                                args));
            } else {
                vo.setSucess(true);
            }
        }
        return ret;
    }

    protected List<DynamicObject> handTask(List<AssignHandlerDTO> dtos, Map<Long, DynamicObject> roleIdMap,
                                           List<DynamicObject> handlerTasks) {
        // Ids of tasks currently in an assignable status.
        Set<Long> canHandTasksIds = handlerTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // handType 0 DTOs always pass. Types 1 and 2 pass only when their task is assignable, and
        // any other handType is dropped. The remaining DTOs are grouped by type.
        Map<Short, List<AssignHandlerDTO>> markType = dtos.stream().filter(e ->
                (0 == e.getHandType()) || ((1 == e.getHandType() || 2 == e.getHandType())
                        && canHandTasksIds.contains(e.getTaskId())))
                .collect(Collectors.groupingBy(AssignHandlerDTO::getHandType, Collectors.toList()));

        // Roles are passed here, so manual-operation flags are read through each role's node
        // reference.
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(roleIdMap.values());
        List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>(handlerTasks.size());
        Date date = new Date();
        // The current user and one timestamp are stamped on every modified task.
        long userId = UserServiceHelper.getCurrentUserId();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        for (Entry<Short, List<AssignHandlerDTO>> entry : markType.entrySet()) {
            // Creation: handler ids are grouped by role, and tasks are generated per role with
            // their initial status set by updateTaskStatus.
            if (0 == entry.getKey()) {
                //0: 生成任务
                Map<Long, List<Long>> roleHanderMap = entry.getValue().stream().collect(
                        Collectors.groupingBy(AssignHandlerDTO::getRoleId,
                                Collectors.mapping(AssignHandlerDTO::getHandlerId, Collectors.toList())));
                for (Entry<Long, List<Long>> roleEntry : roleHanderMap.entrySet()) {
                    DynamicObject role = roleIdMap.get(roleEntry.getKey());

                    List<DynamicObject> tasks =
                            flowRuTaskEntityService.generateTaskByRuRole(role, roleEntry.getValue(), false);
                    updateTaskStatus(tasks, manualopMap);
                    retHandlerTask.addAll(tasks);
                }
            } else if (1 == entry.getKey()) {
                //1: 任务下指定处理人
                Map<Long, DynamicObject> handTaskMap =
                        handlerTasks.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                List<DynamicObject> tasks = entry.getValue().stream()
                        .map(e -> handTaskMap.get(e.getTaskId())).collect(Collectors.toList());
                // The status of each reassigned task is recomputed from manual operation and the
                // current node before its handler is changed.
                updateTaskStatus(tasks, manualopMap);
                for (AssignHandlerDTO dto : entry.getValue()) {
                    DynamicObject task = handTaskMap.get(dto.getTaskId());
                    if (null == task) {
                        continue;
                    }
                    // Only the handler reference changes; the task keeps its id and is saved as an
                    // update.
                    task.set("handler", dto.getHandlerId());
                    task.set("modifier", userId);
                    task.set("modifytime", date);
                    task.set("updatestatustime", date);
                    retHandlerTask.add(task);
                }
            } else if (2 == entry.getKey()) {
                //2: 将任务置为过期
                Map<Long, DynamicObject> handTaskMap =
                        handlerTasks.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                for (AssignHandlerDTO dto : entry.getValue()) {
                    DynamicObject task = handTaskMap.get(dto.getTaskId());
                    if (null == task) {
                        continue;
                    }
                    // Expiry marks the task EXPIRED; getRoleOnlyErrorTasks may still withdraw it,
                    // and surviving expiries trigger runProcess.
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    task.set("modifier", userId);
                    task.set("modifytime", date);
                    task.set("updatestatustime", date);
                    retHandlerTask.add(task);
                }

            }
        }
        return retHandlerTask;
    }

    protected Map<Long, Boolean> getManualOpMapByRoles(Collection<DynamicObject> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return Collections.emptyMap();
        }
        // Reads the node definition id of each role's running node.
        List<Long> nodeDefIds = nodes.stream().map(e -> e.getLong("flowrunode.flownodedef_id"))
                .collect(Collectors.toList());
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        DynamicObject[] flowDefNodes = flowDefNodeEntityService.getFlowDefNode(nodeDefIds);
        Map<Long, Boolean> manualop = Arrays.stream(flowDefNodes)
                .collect(Collectors.toMap(
                        k -> k.getLong("id"),
                        v -> v.getBoolean("manualop")
                ));
        // Keyed by running node id; a missing node definition counts as not manual, and repeated
        // node ids keep the first value.
        return nodes.stream().collect(Collectors.toMap(
                k -> k.getLong("flowrunode_id"),
                v -> manualop.getOrDefault(v.getLong("flowrunode.flownodedef_id"), false),
                (a, b) -> a
        ));
    }

    public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
        // Starts tasks held in BE_WAITTING. Only requested tasks still in that status are loaded.
        // Tasks whose handler is enabled are started and messaged, while the rest are suspended.
        // Every requested id appears in the result, false unless its start message succeeded.
        if (taskIds.isEmpty()) {
            return Collections.emptyMap();
        }
        String selectFields =
                "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode, handler_id, flowruproc,flowrunode.id,flowrurole.id";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.query(selectFields, qFilter.toArray());
        // With no waiting task, every requested id maps to false and nothing is written.
        if (0 == tasks.length) {
            return taskIds.stream().collect(Collectors.toMap(k -> k, v -> false));
        }

        TXHandle required = TX.required();
        Map<Long, Boolean> ret = taskIds.stream().collect(Collectors.toMap(k -> k, v -> false));
        try {
            List<Long> handlerIds = Arrays.stream(tasks).map(e1 -> e1.getLong("handler_id"))
                    .filter(e1 -> 0 < e1).distinct().collect(Collectors.toList());
            Map<Long, Boolean> userEnable = batchQueryUserIsEnable(handlerIds);
            // Tasks without a handler, or whose handler is missing from the enable result, fall in
            // the false group and are suspended.
            Map<Boolean, List<DynamicObject>> groupTasks = Arrays.stream(tasks)
                    .collect(Collectors.groupingBy(k -> userEnable.getOrDefault(k.getLong("handler_id"), false)));
            pendingByTasks(groupTasks.get(false));
            // Message results overwrite the default false only for the started tasks.
            ret.putAll(startProcess(groupTasks.get(true)));
        } catch (Exception e) {
            LOG.error("startProcessAfterWaiting 1 fail:", e);
            required.markRollback();
            // On failure the transaction is marked for rollback and the defaults built so far are
            // returned.
            return ret;
        } finally {
            required.close();
        }

        return ret;
    }

    /**
     * Marks the tasks WAITING and saves them. It then sets RUNNING on the roles and nodes of those
     * tasks that do not appear in the tasks returned by queryAllTaskByRoleIds, and sends one
     * merged start message for all the tasks. The result maps task id to message success; empty
     * input returns an empty map.
     */
    protected Map<Long, Boolean> startProcess(List<DynamicObject> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return new HashMap<Long, Boolean>(0);
        }
        Set<Long> ruNodeSet = new HashSet<Long>(16);
        Set<Long> ruRoleSet = new HashSet<Long>(16);
        for (DynamicObject task : tasks) {
            ruNodeSet.add(task.getLong("flowrunode.id"));
            ruRoleSet.add(task.getLong("flowrurole.id"));
        }

        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.WAITING.getCode());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        flowRuTaskEntityService.save(tasks.toArray(new DynamicObject[0]));

        //更新角色与节点
        DynamicObject[] unActivetasks = flowRuTaskEntityService.queryAllTaskByRoleIds(new ArrayList<>(ruRoleSet));
        Set<Long> unActiveRuRoleSet = new HashSet<Long>(16);
        Set<Long> unActiveRuNodSet = new HashSet<Long>(16);
        for (DynamicObject unActiveTask : unActivetasks) {
            unActiveRuRoleSet.add(unActiveTask.getLong("flowrurole.id"));
            unActiveRuNodSet.add(unActiveTask.getLong("flowrunode.id"));
        }
        // Any role or node found among the returned tasks is left in its current status.
        ruRoleSet.removeAll(unActiveRuRoleSet);
        ruNodeSet.removeAll(unActiveRuNodSet);

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] updateRuRoles = flowRuRoleEntityService.queryByRuRoleIds(new ArrayList<>(ruRoleSet));
        WorkflowUtils.updateRoleStatus(updateRuRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
        flowRuRoleEntityService.save(updateRuRoles);

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] updateRuNodes = flowRuNodeEntityService.queryByRuNodeIds(new ArrayList<>(ruNodeSet));
        WorkflowUtils.updateNodeStatus(updateRuNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowRuNodeEntityService.save(updateRuNodes);

        List<Long> taskIds = tasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // The message kind comes from the first task's process, so one call sends a single kind
        // for the whole batch.
        FlowMsgMergeEnumBO bo = getFlowRuMsgEnum(tasks.get(0));
        SendMessageDTO dto = new SendMessageDTO(taskIds, bo);
        FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(dto));
    }

    /**
     * Workflow type "1" selects the START_FORMULATE single and multiple pair; any other type,
     * including null, selects the START_EVALUATE pair.
     */
    protected FlowMsgMergeEnumBO getFlowRuMsgEnum(DynamicObject task) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject proc = flowRuProcEntityService.queryRuProcByPk(task.getLong("flowruproc_id"));
        String flowType = proc.getString("workflowtype");
        FlowMsgMergeEnumBO ret;
        if ("1".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN,
                    FlowRuMsgMergeEnum.START_FORMULATE_MUL);
        } else {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN,
                    FlowRuMsgMergeEnum.START_EVALUATE_MUL);
        }
        return ret;
    }

    public Map<Long, ReminderVO> reminderProcess(List<Long> taskIds) {
        // Reminds the handlers of the requested tasks and of tasks whose host task is among them,
        // limited to WAITING and PROCESSING tasks. The result is keyed by requested id only.
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<Long, ReminderVO>(0);
        }
        // 任务实例id、任务状态、状态更新时间、修改人、修改时间、角色实例id、环节实例id、流程实例id、处理人
        String properties =
                "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, flowrunode_id, "
                        + "flowruproc, handler,iscotask";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        qFilter.or("hosttask.id", "in", taskIds);
        // 查询可用的任务信息
        qFilter.and("taskstatus", "in",
                Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode()));
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.query(properties, qFilter.toArray());
        Map<Long, ReminderVO> msgMap = sendRemindMessage(tasks);
        // A requested id with no matching reminder gets a ReminderVO with error type 1; co-task
        // results keyed by their own ids are not part of the returned map.
        return taskIds.stream().collect(Collectors.toMap(
                k -> k,
                v -> msgMap.getOrDefault(v, new ReminderVO(v, (short) 1))
                )
        );
    }

    private Map<Long, ReminderVO> sendRemindMessage(DynamicObject[] tasks) {
        // Every task starts with error type 1. Tasks whose handler is missing or disabled are
        // suspended and set to 2. Enabled tasks are messaged in two separate merged batches, main
        // tasks and co-tasks, and set to 0 on success or 1 on failure.
        if (0 >= tasks.length) {
            return new HashMap<Long, ReminderVO>(0);
        }
        Map<Long, ReminderVO> ret = Arrays.stream(tasks).map(e -> e.getLong("id"))
                .collect(Collectors.toMap(k -> k,
                        v -> new ReminderVO(v, (short) 1)));

        List<Long> handlerIds = Arrays.stream(tasks).map(e -> e.getLong("handler_id"))
                .filter(e -> 0 < e).distinct().collect(Collectors.toList());
        Map<Long, Boolean> userEnable = batchQueryUserIsEnable(handlerIds);
        Map<Boolean, List<DynamicObject>> groupTasks = Arrays.stream(tasks)
                .collect(Collectors.groupingBy(k -> userEnable.getOrDefault(k.getLong("handler_id"), false)));

        // Suspension runs before any message is sent; a null group is ignored by pendingByTasks.
        List<DynamicObject> pendingTasks = groupTasks.get(false);
        pendingByTasks(pendingTasks);
        if (!CollectionUtils.isEmpty(pendingTasks)) {
            for (DynamicObject pendingTask : pendingTasks) {
                ret.get(pendingTask.getLong("id")).setErrorType((short) 2);
            }
        }
        List<DynamicObject> remindTasks = groupTasks.get(true);
        if (!CollectionUtils.isEmpty(remindTasks)) {

            // Main and co-tasks are sent separately, so each batch gets its own message kind from
            // its own first task.
            List<DynamicObject> mainRemindTaskList = remindTasks.stream()
                    .filter(e->!e.getBoolean("iscotask"))
                    .collect(Collectors.toList());

            //给协同人员来发送消息
            List<DynamicObject> coopRemindTaskList = remindTasks.stream()
                    .filter(e->e.getBoolean("iscotask"))
                    .collect(Collectors.toList());

            if(!CollectionUtils.isEmpty(mainRemindTaskList)){
                // 给主办人发送催办信息
                sendRemindMessage(mainRemindTaskList,ret);
            }

            if(!CollectionUtils.isEmpty(coopRemindTaskList)){
                // 给协同人发送催办信息
                sendRemindMessage(coopRemindTaskList,ret);
            }
        }
        return ret;
    }

    /**
     * 催办信息消息发送
     * @param remindTasks
     * @param ret
     */
    protected void sendRemindMessage(List<DynamicObject> remindTasks,Map<Long, ReminderVO> ret){
        List<Long> taskIds = remindTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // The message kind is chosen from the first task's process, so the list is expected to
        // share one workflow type.
        FlowMsgMergeEnumBO bo = getReminderFlowRuMsgEnum(remindTasks.get(0));
        SendMessageDTO dto = new SendMessageDTO(taskIds, bo);
        // The co-task flag is set for both the main and co-task batches.
        dto.setCotaskSendMsg(Boolean.TRUE);

        FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = new FlowHandlerBatchDomainService();
        Map<Long, Boolean> msgResMap = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(dto));
        for (Entry<Long, Boolean> entry : msgResMap.entrySet()) {
            // Each returned task id must be a key of ret, which holds every task passed to the
            // array overload.
            ret.get(entry.getKey()).setErrorType(entry.getValue() ? (short) 0 : (short) 1);
        }
    }

    /**
     * Reminds all WAITING and PROCESSING tasks of the running processes of the given evaluation
     * objects. An object maps to true when at least one task of its processes reports isSucess,
     * and every requested object appears in the result.
     */
    public Map<Long, Boolean> reminderProcessByActevalObj(List<Long> actevalObjIds) {
        if (CollectionUtils.isEmpty(actevalObjIds)) {
            return new HashMap<Long, Boolean>(0);
        }
        // 查询当前评估对象下的所有未结束的流程信息
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] procs = flowRuProcEntityService.queryRunProcByEvaObjIds(actevalObjIds);
        if (0 >= procs.length) {
            return new HashMap<Long, Boolean>(0);
        }
        // 任务实例id、任务状态、状态更新时间、修改人、修改时间、角色实例id、环节实例id、流程实例id、处理人
        String properties =
                "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, flowrunode_id, flowruproc, handler,iscotask";
        // Process id to evaluation object, used to map successful processes back to the requested
        // objects.
        Map<Long, Long> procObjMap = Arrays.stream(procs).collect(Collectors.toMap(
                k -> k.getLong("id"),
                v -> v.getLong("actevalobj")
        ));
        QFilter qFilter = new QFilter("flowruproc_id", "in", procObjMap.keySet());
        // 查询可用的任务信息
        qFilter.and("taskstatus", "in",
                Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode()));
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.query(properties, qFilter.toArray());
        Map<Long, ReminderVO> sendResult = sendRemindMessage(tasks);
        Set<Long> successTaskIds =
                sendResult.entrySet().stream().filter(e -> e.getValue().isSucess()).map(Entry::getKey)
                        .collect(Collectors.toSet());
        Set<Long> successProcIds =
                Arrays.stream(tasks).filter(e -> successTaskIds.contains(e.getLong("id")))
                        .map(e -> e.getLong("flowruproc_id")).collect(Collectors.toSet());
        Map<Long, Boolean> sucessRet =
                successProcIds.stream().collect(Collectors.toMap(procObjMap::get, v -> true));
        // Objects with no running process or no successful reminder default to false.
        return actevalObjIds.stream().collect(Collectors.toMap(k -> k, v -> sucessRet.getOrDefault(v, false)));
    }

    protected FlowMsgMergeEnumBO getReminderFlowRuMsgEnum(DynamicObject task) {
        FlowMsgMergeEnumBO ret;
        // The task must have been loaded with its flowruproc reference, because the workflow type
        // is read through it.
        DynamicObject flowruProc = task.getDynamicObject("flowruproc");
        String workFlowType = flowruProc.getString("workflowtype");
        ret = new FlowMsgMergeEnumBO();
        // Types "1" to "4" choose the reminder message pair; any other type leaves both entries of
        // the BO unset.
        switch (workFlowType) {
            case "1":
                ret.setSingle(FlowRuMsgMergeEnum.URG_FORMULATE_SIN);
                ret.setMultiple(FlowRuMsgMergeEnum.URG_FORMULATE_MUL);
                break;
            case "2":
                ret.setSingle(FlowRuMsgMergeEnum.URG_EVALUATE_SIN);
                ret.setMultiple(FlowRuMsgMergeEnum.URG_EVALUATE_MUL);
                break;
            case "3":
                ret.setSingle(FlowRuMsgMergeEnum.URG_INTERVIEW_SIN);
                ret.setMultiple(FlowRuMsgMergeEnum.URG_INTERVIEW_MUL);
                break;
            case "4":
                ret.setSingle(FlowRuMsgMergeEnum.URG_CALIBRATION_SIN);
                ret.setMultiple(FlowRuMsgMergeEnum.URG_CALIBRATION_SIN);
                break;
            default:
                break;
        }
        return ret;

    }

    public void pendingByTasks(List<DynamicObject> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        // Suspension is applied unconditionally at every level: tasks, then their roles, nodes and
        // processes all become PENDING. This differs from activation, which checks what else is
        // still pending.
        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.PENDING.getCode());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        flowRuTaskEntityService.save(tasks.toArray(new DynamicObject[0]));

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        List<Long> roleIds = tasks.stream().map(e -> e.getLong("flowrurole_id")).distinct().collect(Collectors.toList());
        DynamicObject[] roles = flowRuRoleEntityService.queryByRuRoleIds(roleIds);
        WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.PENDING.getCode());
        flowRuRoleEntityService.save(roles);

        List<Long> nodeIds = tasks.stream().map(e -> e.getLong("flowrunode_id")).distinct().collect(Collectors.toList());
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] nodes = flowRuNodeEntityService.queryByRuNodeIds(nodeIds);
        WorkflowUtils.updateNodeStatus(nodes, FlowRuNodeStatusEnum.PENDING.getCode());
        flowRuNodeEntityService.save(nodes);

        List<Long> procIds = tasks.stream().map(e -> e.getLong("flowruproc_id")).distinct().collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procIds);
        WorkflowUtils.updateProcStatus(procs, FlowRuProcStatusEnum.PENDING.getCode());
        flowRuProcEntityService.save(procs);
        //流程挂起发送消息
        for(DynamicObject aProc : procs){
            //如果是面试流程，这里暂不发送提醒消息
            if(!HRStringUtils.equals("3",aProc.getString("workflowtype"))){
                // A pending message goes to the process creator for each suspended process, except
                // for workflow type "3".
                this.sendPendingMsg(aProc);
            }
        }
    }

    protected void sendPendingMsg(DynamicObject ruProc){
        // The map is replaced below by the name lookup that matches the workflow type.
        Map<Long,String> objPerffileNames = Maps.newHashMapWithExpectedSize(1);
        Map<String,String> urlParams = Maps.newHashMapWithExpectedSize(2);
        // Workflow definitions found for the process definition supply the display name used in
        // procname.
        DynamicObject[] workflows = new WorkFlowEntityService().getWorkFlowsByDefProcId(new HashSet<>(Collections.singleton(ruProc.getLong("defproc.id"))));
        urlParams.put("formId", "pbs_flowrumonitor");
        urlParams.put("pkId", ruProc.getPkValue().toString());

        long userId = ruProc.getLong("creator_id");
        //定义评估对象类
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // Type "3" processes look up names through the interview-object query; all others use the
        // evaluation-object query. Both are keyed by the process's actevalobj.
        if (HRStringUtils.equals(ruProc.getString("workflowtype"),"3")){
            objPerffileNames = iepaActevalobjService.queryInterViewObjPerffileNamesByObjIds(Collections.singletonList(ruProc.getLong("actevalobj")));
        }else{
            objPerffileNames = iepaActevalobjService.queryActEvalObjPerffileNamesByObjIds(Collections.singletonList(ruProc.getLong("actevalobj")));
        }
        // The recipient is creator_id, falling back to the creator field when that id is 0.
        if(userId == 0L){
            userId = ruProc.getLong("creator");
        }
        // actevalobj is the looked-up name or an empty string. procname is empty when the name is
        // empty; otherwise it is the name followed by the first workflow's name, or by
        // defproc.name when no workflow was found. For example, name "X" and workflow "Y" give
        // "XY".
        urlParams.put("actevalobj",
                HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ?
                        "" : objPerffileNames.get(ruProc.getLong("actevalobj")));

        //URL的参数
        urlParams.put("procname",
                HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ?
                        "" : objPerffileNames.get(ruProc.getLong("actevalobj")) +
                        (workflows.length!=0?workflows[0].getString("name"):ruProc.getString("defproc.name")));
        MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();

        // A single recipient; the template id and tag come from FlowRuMsgEnum.PENDING, and the
        // process object is passed along with the URL parameters.
        mergeMsgSendService.sendMessageWithUrl(FlowRuMsgEnum.PENDING.getTemplateId(), Collections.singletonList(userId), ruProc, urlParams,FlowRuMsgEnum.PENDING.getTag());
    }

    /**
     * 通过流程任务id查询状态可设定处理人的任务，返回任务id与任务的映射
     * @param taskIds
     * @return
     */
    public Map<Long, DynamicObject> queryEvalIdsByTaskIds(List<Long> taskIds) {
        // Returns only those requested tasks whose status is assignable, keyed by task id; ids in
        // other statuses are simply absent.
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<Long, DynamicObject>(0);
        }
        String properties = "id, taskstatus, updatestatustime, flowruproc,handler.name,handler.number";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        qFilter.and("taskstatus", "in", getCanTaskStatus());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.query(properties, qFilter.toArray());
        Map<Long,DynamicObject> ret = Arrays.stream(tasks).collect(
                Collectors.toMap(task -> task.getLong("id"), task -> task));
        return ret;
    }

    /**
     * 获取评估负责人
     * @param handerParamsBo
     * @return
     */
    private Map<Long, List<Long>> getResponsibleHandler(HandlerParamsBo handerParamsBo) {
        // Delegates to getUserIdsByRoleType with the responsible-person role type.
        return this.getUserIdsByRoleType(handerParamsBo,RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON);
    }

    /**
     * 获取考核活动创建人
     * @param handerParamsBo
     * @return
     */
    private Map<Long, List<Long>> getEvaActivityCreator(HandlerParamsBo handerParamsBo) {
        // Delegates to getUserIdsByRoleType with the activity-creator role type.
        return this.getUserIdsByRoleType(handerParamsBo,RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR);
    }

    /**
     * 获取评估方案创建人
     * @param handerParamsBo
     * @return
     */
    private Map<Long, List<Long>> getEvaSchemaCreator(HandlerParamsBo handerParamsBo) {
        // Delegates to getUserIdsByRoleType with the plan-creator role type.
        return this.getUserIdsByRoleType(handerParamsBo,RoleTypeConstants.ASSESSMENT_PLAN_CREATOR);
    }

    /**
     * 根据角色类型获取各流程实例的处理人
     * @param handerParamsBo
     * @param roleTypeId 角色类型
     * @return
     */
    private Map<Long, List<Long>> getUserIdsByRoleType(HandlerParamsBo handerParamsBo,Long roleTypeId) {
        // Handlers for role types answered by the evaluation service. Each process is mapped to an
        // evaluation object id, converted through getIntObjArrayById for workflow type "3". The
        // service result keyed by evaluation object is then re-keyed by process id. For example,
        // process 11 with actevalobj 501 whose record has evalobj.id 900 sends 900, and a result
        // {900: [u1]} becomes {11: [u1]}.
        Map<Long, List<Long>> handlerMap = new HashMap<Long, List<Long>>(16);

        DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
        if (null == ruProcDyns || ruProcDyns.length < 1) {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            ruProcDyns = flowRuProcEntityService.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
        }

        LOG.info("【OPMC】-getUserIdsByRoleType,ruProcDyns is[{}],roleTypeId is: {} ", SerializationUtils.toJsonString(ruProcDyns), roleTypeId);

        Map<Long, Long> procActevaObjMap = new HashMap<Long, Long>(16);
        List<Long> actevaObjIdList = new ArrayList<Long>(10);
        List<Long> interObjIdList = new ArrayList<Long>(10);
        // Unlike the superior resolvers, the workflow type is checked per process, so a batch may
        // mix types.
        for (DynamicObject ruProcTmp : ruProcDyns) {
            if ("3".equals(ruProcTmp.getString("workflowtype"))) {
                interObjIdList.add(ruProcTmp.getLong("actevalobj"));
            }
        }
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // Called even when no process has type "3"; the conversion map is then simply empty.
        DynamicObject[] interviewObjArr = iepaActevalobjService.getIntObjArrayById(interObjIdList);
        Map<Long, Long> interviewActevaObjMap = Arrays.stream(interviewObjArr).collect(Collectors.toMap(
                k -> k.getLong("id"),
                v -> v.getLong("evalobj.id")
        ));
        for (DynamicObject ruProc : ruProcDyns) {
            if ("3".equals(ruProc.getString("workflowtype"))) {
                // If a type "3" process's record was not found, null is used both as the key and
                // as the queried id.
                procActevaObjMap.put(
                        interviewActevaObjMap.get(ruProc.getLong("actevalobj")),
                        ruProc.getLong("id"));
                actevaObjIdList.add(interviewActevaObjMap.get(ruProc.getLong("actevalobj")));
            } else {
                procActevaObjMap.put(ruProc.getLong("actevalobj"),ruProc.getLong("id"));
                actevaObjIdList.add(ruProc.getLong("actevalobj"));
            }
            LOG.info("invoke getUserIdsByRoleType,actevaobj is[{}],roleTypeId is [{}]",ruProc.getLong("actevalobj"),roleTypeId);
        }
        RoleTypeCustomPo roleTypeCustomPo = new RoleTypeCustomPo();
        roleTypeCustomPo.setActevalobjIdList(actevaObjIdList);
        IEPARoleTypeService iepaRoleTypeService = new EPARoleTypeServiceImpl();
        Map<Long, List<Long>> evaObjPersonMap =
                iepaRoleTypeService.getUserIdByRoleTypeId(roleTypeId, roleTypeCustomPo);
        for (Entry<Long, List<Long>> entry : evaObjPersonMap.entrySet()) {
            LOG.info("invoke getUserIdByRoleTypeId,result key is :" + entry.getKey() + ",value is :"
                    + entry.getValue());
            // When two processes share one evaluation object, the later one overwrote the mapping,
            // so only that process receives the users.
            handlerMap.put(procActevaObjMap.get(entry.getKey()), entry.getValue());
        }
        LOG.info("invoke getUserIdByRoleTypeId,handlerMap is :" + handlerMap.toString());
        return handlerMap;
    }

    /**
     * Users holding the appointed positions. Positions are read from the node definition on
     * replacement and from the role definition otherwise. Persons across all positions are
     * converted to enabled users, and the whole list is given to the first process only.
     */
    private Map<Long, List<Long>> getAppointPosMultiHandler(HandlerParamsBo handerParamsBo) {
        Map<Long, List<Long>> handlerMap = new HashMap<Long, List<Long>>(16);
        DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
        if (null == ruProcDyns || ruProcDyns.length < 1) {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            ruProcDyns = flowRuProcEntityService.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
        }
        List<Long> posIds;
        if (handerParamsBo.isReplace()) {
            DynamicObject defNode = handerParamsBo.getFlowDefNode();
            posIds = getSecondF7Ids(defNode,"postentry","post","appointemp");
        } else {
            DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
            posIds = getSecondF7Ids(flowDefRole,"postentry","post","secondf7");
        }
        IHRPIPersonService ihrpiPersonService =
                new HRPIPersonService();
        // getAllUsersOfPosition returns, per position id, the person ids found for it; the first
        // argument is passed unchanged as "1".
        Map<Long, Set<Long>> posPersonMap = ihrpiPersonService.getAllUsersOfPosition("1", posIds);
        List<Long> allPersonIdList = new ArrayList<Long>(10);
        for (Entry<Long, Set<Long>> personEntry : posPersonMap.entrySet()) {
            allPersonIdList.addAll(personEntry.getValue());
        }
        // Keyed by person, so a person holding several appointed positions yields one user.
        Map<Long, Long> personUserMap = getUserIdsByPersonIds(allPersonIdList);

        List<Long> userIdList = new ArrayList<Long>(10);
        for (Entry<Long, Long> entry : personUserMap.entrySet()) {
            userIdList.add(entry.getValue());
        }
        // Only ruProcDyns[0] receives handlers; getUnConfirmHandler calls per process so each
        // process gets its own entry.
        handlerMap.put(ruProcDyns[0].getLong("id"),userIdList);
        return handlerMap;
    }

    /**
     * 通过行政组织获取主管信息
     * @param handerParamsBo
     * @return
     */
    private Map<Long, List<Long>> getAppointAdminOrgHandler(HandlerParamsBo handerParamsBo) {
        // Main persons in charge of one appointed administrative organisation, read from the
        // node's "appointemp" on replacement and from the role's "secondf7" otherwise. The enabled
        // users are given to the first process only.
        Map<Long, List<Long>> handlerMap = new HashMap<Long, List<Long>>(16);
        DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
        if (null == ruProcDyns || ruProcDyns.length < 1) {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            ruProcDyns = flowRuProcEntityService.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
        }
        long adminOrgId = 0L;
        if (handerParamsBo.isReplace()) {
            DynamicObject defNode = handerParamsBo.getFlowDefNode();
            adminOrgId = defNode.getLong("appointemp");
        } else {
            DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
            adminOrgId = flowDefRole.getLong("secondf7");

        }
        List<Map<String, Object>> orgPersonList = new ArrayList<Map<String, Object>>(10);

        try {
            IHRPIWorkRoleService ihrpiWorkRoleService =
                    new HRPIWorkRoleServiceImpl();
            // A failing charge lookup is logged and leaves the list empty, giving the process an
            // empty user list.
            orgPersonList = ihrpiWorkRoleService.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        } catch (Exception e) {
            LOG.error("【OPMC】-getAppointAdminOrgHandler error.", e);
        }

        // A set removes persons listed more than once.
        Set<Long> allPersonIdSet = new HashSet<Long>(16);
        for (Map<String, Object> orgPersonMap : orgPersonList) {
            allPersonIdSet.add((Long) orgPersonMap.get("person"));
        }
        List<Long> pIdList = allPersonIdSet.stream().collect(Collectors.toList());
        Map<Long, Long> personUserMap = getUserIdsByPersonIds(pIdList);
        List<Long> userIdList = new ArrayList<Long>(10);

        for (Entry<Long, Long> entry : personUserMap.entrySet()) {
            userIdList.add(entry.getValue());
        }
        LOG.info("【OPMC】-getAppointAdminOrgHandler,userIdList : {}", userIdList.toString());
        handlerMap.put(ruProcDyns[0].getLong("id"), userIdList);
        return handlerMap;
    }


    /**
     * 过滤没有被禁用的角色处理人，并且进行去重
     * @param handlerMap
     * @return
     */
    protected Map<Long,List<Long>> dealUserEffectiveAndRemoveDuplicate(Map<Long, List<Long>> handlerMap){
        // Per process entry: null ids are dropped, enablement is checked with one batch query per
        // entry, and enabled ids are kept in a HashSet, so duplicates vanish and order is lost.
        // Entries with an empty list or no enabled user are omitted. For example, {11: [5, 5,
        // null, 6]} with 6 disabled gives {11: [5]}.
        Map<Long, List<Long>> resultMap = new HashMap<Long, List<Long>>(16);
        if(handlerMap.isEmpty()){
            return resultMap;
        }
        for(Entry<Long,List<Long>> entry : handlerMap.entrySet()){
            List<Long> userList = entry.getValue();
            if(CollectionUtils.isEmpty(userList)){
                continue;
            }
            //验证处理人是否存在禁用状态
            Set<Long> userSet = new HashSet<Long>(16);
            List<Long> userTmpList = new ArrayList<Long>(10);
            for (Long userId : userList) {
                if (null != userId) {
                    userTmpList.add(userId);
                }
            }
            Map<Long, Boolean> userEnableMap = this.batchQueryUserIsEnable(userTmpList);
            for(Entry<Long, Boolean> userEntry : userEnableMap.entrySet()){
                if(userEntry.getValue()){
                    userSet.add(userEntry.getKey());
                }
            }

            if(!CollectionUtils.isEmpty(userSet)){
                resultMap.put(entry.getKey(),new ArrayList<Long>(userSet));
            }
        }
        return resultMap;
    }

    /**
     * 获取各个评估对象下的评估流程信息
     * @param procIdList
     * @return Map<Long,String>
     */
    public Map<Long,String> getActEvaObjProcessInfo(List<Long> procIdList){
        // Reads stored process info through ProcessInfoDomainService, the counterpart of
        // createProcessInfo.
        ProcessInfoDomainService processInfoDomainService = new ProcessInfoDomainService();
        return processInfoDomainService.getProcessInfo(procIdList);
    }

    public Map<Long,String> getDynActEvaObjProcessInfo(List<Long> procIdList){
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Builds the text live per process, in the form "NodeA（h1，h2）->NodeB（）", with nodes in
        // index order. Deprecated processes are excluded. Cross nodes list their cross handlers,
        // and other nodes list the handlers of all their roles, taken from queryHandlerByRuleIds
        // and therefore capped at 100 per role.
        DynamicObject[] ruprocDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);

        if (null == procIdList || procIdList.isEmpty()) {
            return new HashMap<>(16);
        }

        //过滤掉废弃流程
        procIdList = Arrays.stream(ruprocDyns).filter(e ->
                !e.getString("procstatus").equals(
                        FlowRuProcStatusEnum.DEPRECATED.getCode())
        ).map(rp -> rp.getLong("id")).collect(Collectors.toList());

        Map<Long,String> processMap = new HashMap<Long,String>(procIdList.size());
        QFilter ruNodeFilter = new QFilter("flowruproc", "in", procIdList);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // Nodes are read in ascending index order, which fixes their order in the text.
        DynamicObject[] ruNodeDyns = flowRuNodeEntityService.queryOriginalArray("id,name,flowruproc.id,iscrossnode,flowruproc.actevalobj,flownodedef.id,nodestatus", new QFilter[]{ruNodeFilter}, "index ASC");

        // Expired nodes are excluded from the role query, so they still appear in the text but
        // with empty parentheses.
        List<Long> ruNodeIdList = Arrays.stream(ruNodeDyns).filter(e ->
                !e.getString("nodestatus").equals(FlowRuNodeStatusEnum.EXPIRED.getCode())
        ).map(v->v.getLong("id")).collect(Collectors.toList());

        // Groups node ids by process; grouping keeps the index order of the query.
        Map<Long,List<Long>> procNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.groupingBy(
                e -> e.getLong("flowruproc.id"),
                Collectors.mapping(e -> e.getLong("id"), Collectors.toList())
        ));
        Map<Long,String> ruNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(
                k->k.getLong("id"),
                v->v.getString("name")
        ));

        Map<Long,DynamicObject> ruNodeDynMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(
                k->k.getLong("id"),
                v->v
        ));

        List<DynamicObject> crossRunodeList = Arrays.stream(ruNodeDyns)
                .filter(e -> e.getBoolean("iscrossnode")).collect(Collectors.toList());

        CrossScoreDomainService crossScoreDomainService = new CrossScoreDomainService();
        // Handlers of cross nodes come from CrossScoreDomainService, keyed by running node id.
        Map<Long,List<DynamicObject>> crossRuNodeHandlerMap = crossScoreDomainService.queryCrossNodeHandlerByRuNodes(crossRunodeList);

        QFilter ruRoleFilter = new QFilter("flowrunode", "in", ruNodeIdList);
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoleDyns = flowRuRoleEntityService.queryOriginalArray("id,flowrunode.id",new QFilter[]{ruRoleFilter});
        List<Long> ruRoleIdList = Arrays.stream(ruRoleDyns).map(v->v.getLong("id")).collect(Collectors.toList());
        Map<Long,List<Long>> ruNodeRoleMap = Arrays.stream(ruRoleDyns).collect(
                Collectors.groupingBy(
                        e -> e.getLong("flowrunode.id"),
                        Collectors.mapping(e -> e.getLong("id"),Collectors.toList())
                )
        );
        // One batch lookup for every role of every non-expired node.
        Map<Long, List<DynamicObject>> roleHandlerMap = this.queryHandlerByRuleIds(ruRoleIdList);

        for(Entry<Long,List<Long>> procNodeEntry : procNodeMap.entrySet()){

            List<Long> nodeIdList = procNodeEntry.getValue();
            StringBuilder processInfoSb = new StringBuilder();
            int nodeSize = nodeIdList.size();
            for(int k = 0 ; k< nodeSize ;k++) {
                processInfoSb.append(ruNodeMap.get(nodeIdList.get(k)));
                processInfoSb.append("（");

                //添加交叉节点的处理人
                if(ruNodeDynMap.get(nodeIdList.get(k)).getBoolean("iscrossnode")){
                    // Cross handlers that are null or have no name are skipped; the separator is
                    // omitted only before the first handler.
                    List<DynamicObject> crossNodeHandlerList = crossRuNodeHandlerMap.get(nodeIdList.get(k));
                    if(!CollectionUtils.isEmpty(crossNodeHandlerList)){
                        int crossHandlerSize = crossNodeHandlerList.size();
                        for(int ci = 0 ; ci < crossHandlerSize;ci++){
                            //跳过为空的处理人及名称
                            if(ci == 0){
                                if(null != crossNodeHandlerList.get(ci) && null != crossNodeHandlerList.get(ci).getString("name")){
                                    processInfoSb.append(crossNodeHandlerList.get(ci).getString("name"));
                                }
                            }else{
                                if(null != crossNodeHandlerList.get(ci) && null != crossNodeHandlerList.get(ci).getString("name")){
                                    processInfoSb.append("，").append(crossNodeHandlerList.get(ci).getString("name"));
                                }
                            }
                        }
                    }
                }else{
                    // Roles per node come only from non-expired nodes.
                    List<Long> roleIdList = ruNodeRoleMap.get(nodeIdList.get(k));
                    if(CollectionUtils.isEmpty(roleIdList)){
                        //环节下没有角色
                        if(k<nodeSize-1){
                            // A node without roles is closed here and the loop continues, skipping
                            // the shared closing step at the end of the iteration.
                            processInfoSb.append("）").append("->");
                        }else{
                            processInfoSb.append("）");

                        }

                        continue;
                    }
                    int roleSize = roleIdList.size();
                    if(roleSize > 0){
                        for(int i = 0 ; i< roleSize ; i++){
                            List<DynamicObject> handlerList = roleHandlerMap.get(roleIdList.get(i));
                            if(!CollectionUtils.isEmpty(handlerList)){
                                int handlerSize = handlerList.size();
                                if(handlerSize > 0 ){
                                    for(int j = 0 ; j< handlerSize;j++){
                                        if(null != handlerList.get(j)){
                                            // The separator is omitted only for the first handler
                                            // of the first role; null handlers are skipped.
                                            if(i == 0 && j == 0){
                                                processInfoSb
                                                        .append(handlerList.get(j).getString("name"));
                                            }else{
                                                processInfoSb
                                                        .append("，").append(handlerList.get(j).getString("name"));
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Every node except the last is followed by "->".
                if(k<nodeSize-1){
                    processInfoSb.append("）").append("->");
                }else{
                    processInfoSb.append("）");
                }
            }
            // Processes without any node get no entry in the map.
            processMap.put(procNodeEntry.getKey(),processInfoSb.toString());
        }
        return processMap;
    }

    private List<Long> getSecondF7Ids(DynamicObject defNodeOrDefRoleObj,String entryProperty,String multiProperty, String singleProperty) {
        // Reads the multi-value entry named by entryProperty; its rows reference the appointed
        // objects through multiProperty.
        DynamicObjectCollection secondF7Objs = defNodeOrDefRoleObj.getDynamicObjectCollection(entryProperty);
        // With entry rows present, the ids of their non-empty references are returned in row
        // order; rows whose reference is empty are skipped.
        if (secondF7Objs.size() > 0){
            return secondF7Objs.stream()
                    .filter(secondF7IdObj -> !HRObjectUtils.isEmpty(secondF7IdObj.getDynamicObject(multiProperty)))
                    .map(secondF7IdObj -> secondF7IdObj.getDynamicObject(multiProperty).getLong("id")).collect(Collectors.toList());
        }else {
            // With no rows, the single field's id is returned as a one-element immutable list; for
            // example, an empty entry and "secondf7" set to 42 give [42].
            return Collections.singletonList(defNodeOrDefRoleObj.getLong(singleProperty));
        }

    }
}
