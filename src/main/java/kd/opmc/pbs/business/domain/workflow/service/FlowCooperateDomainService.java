/*
 * Creates, reuses, expires and notifies cooperation tasks that hang off main workflow tasks in
 * pbs_flowrutask. Callers pass maps from main-task id to cooperator user ids; syncCooperator
 * instead maps main-task handler ids. setCooperator dispatches to add, adjust or delete, and
 * adjust, sync and dealCooperateTasks all funnel into generateCooperatorTask. That method decides
 * per main task whether to reuse, warn about or create cooperation tasks, saves them in one batch
 * and marks flow roles pending for disabled cooperators. sendCooperatorMessageLogic then groups
 * the tasks into batches and sends merged messages, and adjust and delete recompute role statuses
 * afterwards.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.business.model.CooperatorParamsBo;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 流程中台协办实现类
 */
public class FlowCooperateDomainService {

    /**
     * Shared logger; most methods log through OpmcLogUtils instead, and only setCooperator,
     * dealCooperateTasks' empty-input case and the message sorting and sending code use this one.
     */
    private static final Log LOGGER = LogFactory.getLog(FlowCooperateDomainService.class);

    @Deprecated
    public static FlowCooperateDomainService getInstance() {
        // Returns the instance registered with ServiceFactory rather than a new object, so callers
        // share whatever lifecycle the factory gives it.
        return ServiceFactory.getService(FlowCooperateDomainService.class);
    }

    /**
     * 新增协办任务（新增可能包含刷新）
     *
     * @param cooperatorMap
     * @return
     */
    public CommonResultBo generateCooperatorTask( Map<Long, List<Long>> cooperatorMap ) {
        // Code stays unset until one of the branches below fills it; on success it becomes 1 and
        // carries the per-main-task warning map.
        CommonResultBo resultBo = new CommonResultBo();

        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // The cooperation switch is read on every call. A null or empty value counts as enabled;
        // only a non-empty value other than "1" stops the method with code 0.
        String isenableCoop = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISENABLE_COOP");
        if (!HRStringUtils.isEmpty(isenableCoop)) {
            if (!isenableCoop.equals("1")) {
                resultBo.setCode(0);
                resultBo.setSumResult("coop is not enable,please insure sys params 'EPA_ISENABLE_COOP' is open.");
                return resultBo;
            }
        }

        // 1.判空
        if ( null == cooperatorMap ) {
            resultBo.setCode(0);
            resultBo.setSumResult(ResManager.loadKDString("入参为空","FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
            return resultBo;
        }
        // 2.拿到所有主任务id
        List<Long> mainTaskIdList = new ArrayList<>(cooperatorMap.keySet());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] mainTaskDyns = flowRuTaskEntityService.loadTasksByIds(mainTaskIdList);
        // Indexes the loaded main tasks by id so the loop below can find each one from its map
        // key.
        Map<Long, DynamicObject> mainTaskMap = Arrays.stream(mainTaskDyns).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));

        // 3.查对应的协办任务
        DynamicObject[] coopTaskDyns = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(mainTaskIdList);
        // Groups existing cooperation tasks by their host task id. A main task with no cooperation
        // tasks gets no key at all, not an empty list, which is why the null-tolerant isEmpty
        // checks follow.
        Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns).collect(Collectors.groupingBy(ct -> ct.getLong("hosttask.id"), Collectors.mapping(ov -> ov, Collectors.toList())));

        // Per main task, a map from cooperator user id to the reason that user got no new task; it
        // is returned to the caller only on success.
        Map<Long, Map<Long, String>> erroMsgMap = new HashMap<>();
        String existCoopTaskMsg = ResManager.loadKDString("已存在协办任务。","FlowCooperateDomainService_6", "opmc-pbs-business", new Object[0]);
        try {
            //主任务状态为（未激活、待开始、已处理、过期、退回、待处理）时不进行调整；
            List<DynamicObject> coopDynList = new ArrayList<>(10);
            List<DynamicObject> needSendMsgCoopDynList = new ArrayList<>(10);
            // If the main task is in any of these statuses, none of its cooperation tasks are
            // touched or created. Every requested cooperator is reported with the main task status
            // text instead.
            List<String> canNotAdjustCoopTaskStatusList = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode()
                , FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode(),
                    FlowRuTaskStatusEnum.PENDING.getCode());
            // Collects main tasks whose new cooperation task went PENDING because the cooperator
            // is disabled. generateCoopTask fills this list and pendingRole consumes it after the
            // save.
            List<DynamicObject> needPendingRoleTaskList = new ArrayList<>(10);
            for (Map.Entry<Long, List<Long>> coopEntry : cooperatorMap.entrySet()) {
                DynamicObject mainTask = mainTaskMap.get(coopEntry.getKey());
                if(canNotAdjustCoopTaskStatusList.contains(mainTask.getString("taskstatus"))){
                    // 主任务状态不允许调整，按协办人记录主任务状态作为原因。
                    Map<Long,String> unValidCoopMap = new HashMap<>(16);
                    List<Long> coopHandlerList = cooperatorMap.get(mainTask.getLong("id"));
                    for(Long coHandlerId : coopHandlerList){
                        unValidCoopMap.put(coHandlerId, FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(mainTask.getString("taskstatus")).getText());
                    }
                    erroMsgMap.put(mainTask.getLong("id"),unValidCoopMap);
                    continue;
                }
                Map<Long, String> existCoopMap = new HashMap<>();
                // 判断是否有已存在的协办任务（主任务id下的），有则返回警告信息，不生成任务，否则直接生成了。
                List<DynamicObject> existCoopTaskDyns = coopTaskMap.get(mainTask.getLong("id"));
                // A non-empty list means add or refresh cooperators. An empty or null list means
                // cancel cooperation, handled in the else branch by realigning all existing
                // cooperation tasks.
                if (!CollectionUtils.isEmpty(coopEntry.getValue())) {
                    // 2、协办不为空，查询协办下是否存在同样人员。
                    List<Long> coopUserIdList = coopEntry.getValue();
                    // Working copy of the requested users, so the removals below never change the
                    // caller's list. Whatever is left after the loop gets a brand-new task.
                    List<Long> needAddCoopTaskUserIdList = new ArrayList<>(coopUserIdList);
                    if (!CollectionUtils.isEmpty(existCoopTaskDyns)) {
                        // The flag is true exactly when any of the existing cooperation tasks is
                        // RETURNED; only RETURNED tasks are then reused and EXPIRED ones are skipped.
                        boolean hasReturnedTask = Boolean.FALSE;
                        //筛选存在退回数据。
                        List<DynamicObject> returnedTaskList = existCoopTaskDyns.stream().filter(ct -> ct.getString("taskstatus").equals(FlowRuTaskStatusEnum.RETURNED.getCode())).collect(Collectors.toList());
                        if(!CollectionUtils.isEmpty(returnedTaskList)){
                            hasReturnedTask = Boolean.TRUE;
                        }
                        for (DynamicObject existCoopTask : existCoopTaskDyns) {
                            // 3、如能查询协办存在同样人员，判断状态。
                            if ( hasReturnedTask && existCoopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode()) || !coopUserIdList.contains(existCoopTask.getLong("handler.id")) && !existCoopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.RETURNED.getCode())) {
                                // 跳过无需调整的协办任务
                                continue;
                            }
                            // Only EXPIRED and RETURNED tasks are reused. Any other status of a
                            // requested user's task is treated as an already active duplicate.
                            if (existCoopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode()) || existCoopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.RETURNED.getCode()) ) {
                                if(existCoopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.RETURNED.getCode()) ){
                                    // 当中存在退回的，则屏蔽新增数据，只取退回
                                    needAddCoopTaskUserIdList = new ArrayList<>(10);
                                    hasReturnedTask = Boolean.TRUE;
                                }
                                // 4、状态为过期或退回，复用已有协办任务并按主任务调整状态。
                                setCoopTaskStatus(mainTask, existCoopTask);
                                coopDynList.add(existCoopTask);
                            } else {
                                // 5、协办下存在同样人员，状态不为（过期 退回），存在警告。
                                existCoopMap.put(existCoopTask.getLong("handler.id"), existCoopTaskMsg);
                            }
                            // When the main task is live, every task that reaches here, duplicates
                            // included, is forced to WAITING and queued for a notification.
                            if(mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode()) || mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSING.getCode())){
                                // 需要发消息给待办人
                                existCoopTask.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                                coopDynList.add(existCoopTask);
                                needSendMsgCoopDynList.add(existCoopTask);
                            }
                            // Removes by value, the Long overload, not by index, so a user who
                            // already has a handled task does not get a second one.
                            needAddCoopTaskUserIdList.remove(existCoopTask.getLong("handler.id"));
                        }
                    }
                    // Runs even when the add list is empty, in which case it creates nothing.
                    generateCoopTask(needAddCoopTaskUserIdList, mainTask, needPendingRoleTaskList, coopDynList, needSendMsgCoopDynList);
                    if (existCoopMap.size() > 0) {
                        erroMsgMap.put(mainTask.getLong("id"), existCoopMap);
                    }
                } else {
                    // 协办为空（取消协办，需要调整已经存在的协办）
                    List<DynamicObject> noCoopHandlerTaskDyns = coopTaskMap.get(mainTask.getLong("id"));
                    if(!CollectionUtils.isEmpty(noCoopHandlerTaskDyns)){
                        for(DynamicObject noCoopHandlerTask : noCoopHandlerTaskDyns){
                            setCoopTaskStatus(mainTask, noCoopHandlerTask);
                            coopDynList.add(noCoopHandlerTask);
                            if(mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode()) || mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSING.getCode())){
                                // 需要发消息给待办人
                                needSendMsgCoopDynList.add(noCoopHandlerTask);
                            }
                        }
                    }
                }
            }
            // One batch save covers both the newly generated tasks and the existing tasks whose
            // status changed.
            if (coopDynList.size() > 0) {
                //保存协办任务（新增、状态调整）
                flowRuTaskEntityService.save(coopDynList.toArray(new DynamicObject[0]));
            }

            // 协办人不可用时生成的待处理任务，其流程角色置为待处理
            pendingRole(needPendingRoleTaskList);

            // 消息
            if (needSendMsgCoopDynList.size() > 0) {
                // The workflow type of the first loaded main task decides the message templates
                // for all queued tasks in this call.
                String workflowType = mainTaskDyns[0].getString("flowruproc.workflowtype");
                FlowMsgMergeEnumBO flowMsgMergeEnumBO = assembleFlowMsgMergeEnumBO(workflowType);
                // Per-task send outcome filled by sendCooperatorMessageLogic; it is not read
                // afterwards in this method.
                Map<Long, Boolean> ret = new HashMap<>();
                // When the workflow type string contains "3", no cooperation message is sent; the
                // saved tasks are unaffected.
                if(!workflowType.contains("3")) {
                    List<Long> coopIdList = needSendMsgCoopDynList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    OpmcLogUtils.info("sendCooperatorMessageLogic", "needSendMsgCoopDynList is :" + SerializationUtils.toJsonString(coopIdList));
                    sendCooperatorMessageLogic(needSendMsgCoopDynList.toArray(new DynamicObject[0]), flowMsgMergeEnumBO, ret);
                }
            }

            resultBo.setCode(1);
            resultBo.setErroMsgMap(erroMsgMap);
            resultBo.setSumResult(ResManager.loadKDString("协办任务调整成功。","FlowCooperateDomainService_7", "opmc-pbs-business", new Object[0]));
        }catch (Exception e){
            // Any failure is logged and turns the result into code 0 without a summary, and the
            // collected warnings are dropped. Saves already made here are not undone by this
            // method itself.
            OpmcLogUtils.error("generateCooperatorTask", e.getMessage());
            resultBo.setCode(0);
        }

        return resultBo;
    }

    /**
     * Sets the flow role of every listed main task to PENDING. Several main tasks may share one
     * role, and the query returns each role once.
     */
    protected void pendingRole(List<DynamicObject> needPendingRoleTaskList) {
        if (needPendingRoleTaskList.size() > 0) {
            // The list holds main tasks, so the role id is read through each main task's
            // flowrurole reference.
            List<Long> ruRoleIdList = needPendingRoleTaskList.stream().map(e -> e.getLong("flowrurole.id")).collect(Collectors.toList());
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] ruRoleDyns = flowRuRoleEntityService.queryByRuRoleIds(ruRoleIdList);
            if (null != ruRoleDyns && ruRoleDyns.length > 0) {
                for (DynamicObject ruRole : ruRoleDyns) {
                    ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                }
            }
            flowRuRoleEntityService.save(ruRoleDyns);
        }
    }

    /**
     * Builds one new cooperation task per remaining user by copying the main task. Results go into
     * the caller's lists; nothing is saved here.
     */
    protected void generateCoopTask(List<Long> needAddCoopTaskUserIdList, DynamicObject mainTask, List<DynamicObject> needPendingRoleTaskList, List<DynamicObject> coopDynList, List<DynamicObject> needSendMsgCoopDynList) {
        Date now = new Date();
        FlowHandlerBatchDomainService flowHandlerBatchDomainService = new FlowHandlerBatchDomainService();
        // Looks up enablement for all users at once. The status choice below reads this map for
        // each user.
        Map<Long, Boolean> userEnableMap = flowHandlerBatchDomainService.batchQueryUserIsEnable(needAddCoopTaskUserIdList);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        for (Long coopUserId : needAddCoopTaskUserIdList) {
            // 复制主任务生成协办任务。
            DynamicObject coopTaskDy = flowRuTaskEntityService.generateEmptyDynamicObject();
            // These fields must not come from the main task: id, link, cooperation flags, handler
            // and timestamps are set below for the copy.
            Set<String> ignoreKeys = new HashSet<>();
            ignoreKeys.add("id");
            ignoreKeys.add("hosttask");
            ignoreKeys.add("iscotask");
            ignoreKeys.add("iscohandlerdeal");
            ignoreKeys.add("handler");
            ignoreKeys.add("createtime");
            ignoreKeys.add("modifytime");
            HRDynamicObjectUtils.copy(mainTask, coopTaskDy, ignoreKeys);
            coopTaskDy.set("hosttask", mainTask);
            coopTaskDy.set("iscotask", Boolean.TRUE);
            coopTaskDy.set("iscohandlerdeal", Boolean.FALSE);
            // The handler is loaded as a user object carrying only id, name and number.
            coopTaskDy.set("handler", UserServiceHelper.getUserInfoByID(coopUserId, "id,name,number"));
            // 协办任务生成时，需要判断经办人是否可用，决定协办任务是否 待处理。
            if(!userEnableMap.get(coopUserId)){
                coopTaskDy.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                needPendingRoleTaskList.add(mainTask);
            } else {
                coopTaskDy.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
            }

            // A fresh primary key is generated up front so the task can be saved in the caller's
            // batch along with updated existing tasks.
            coopTaskDy.set("id", ORM.create().genLongId("pbs_flowrutask"));
            coopTaskDy.set("createtime", now);
            coopTaskDy.set("modifytime", now);
            coopDynList.add(coopTaskDy);
            // Notifications are queued only for live main tasks, even when the new task itself is
            // PENDING.
            if (mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode()) || mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                needSendMsgCoopDynList.add(coopTaskDy);
            }
        }
    }

    /**
     * 设置、删除协办(统一由domin层来统一设置)
     *
     * @param cooperatorMap
     * @param cooperatorEnum
     * @return
     */
    public CommonResultBo setCooperator( Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum ) {
        // Any exception inside a handler is logged, and whatever this object held at that point is
        // returned, possibly with no code set.
        CommonResultBo resultBo = new CommonResultBo();

        try {
            // 1.判空
            if ( null == cooperatorMap ) {
                resultBo.setCode(0);
                resultBo.setSumResult(ResManager.loadKDString("入参为空","FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
                return resultBo;
            }

            CooperatorParamsBo cooperatorParamsBo = new CooperatorParamsBo();
            cooperatorParamsBo.setCooperatorMap(cooperatorMap);
            cooperatorParamsBo.setCooperatorEnum(cooperatorEnum);
            // The table is rebuilt on each call. The enum's code selects add, adjust or delete,
            // and an unknown code yields code 0 with an error summary.
            Map<String, Function<CooperatorParamsBo, CommonResultBo>> cooperatorOpMap = initCooperatorOpMap();
            if (null != cooperatorOpMap.get(cooperatorParamsBo.getCooperatorEnum().getCode())) {
                resultBo = cooperatorOpMap.get(cooperatorParamsBo.getCooperatorEnum().getCode()).apply(cooperatorParamsBo);
            } else {
              resultBo.setCode(0);
              resultBo.setSumResult(ResManager.loadKDString("参数错误，找不到协办任务处理器。","FlowCooperateDomainService_9", "opmc-pbs-business", new Object[0]));
            }
        }catch (Exception e){
            LOGGER.error("【OPMC】-setCooperator error,message is : {}", e.getMessage());
        }
        return resultBo;
    }

    /**
     * 初始化操作类型处理方法
     *
     * @return
     */
    private Map<String, Function<CooperatorParamsBo, CommonResultBo>> initCooperatorOpMap() {
        // Maps each FlowCooperatorEnum code to the public method for that operation. Every handler
        // receives only the cooperator map from the params object.
        Map<String, Function<CooperatorParamsBo, CommonResultBo>> cooperatorOpMap = new HashMap<>(16);
        cooperatorOpMap.put(FlowCooperatorEnum.ADD_COOPERATOR.getCode(), (Function<CooperatorParamsBo, CommonResultBo>) coopParamsBo -> {
            return this.generateCooperatorTask(coopParamsBo.getCooperatorMap());
        });
        cooperatorOpMap.put(FlowCooperatorEnum.ADJUST_COOPERATOR.getCode(), (Function<CooperatorParamsBo, CommonResultBo>) coopParamsBo -> {
            return this.adjustCooperator(coopParamsBo.getCooperatorMap());
        });
        cooperatorOpMap.put(FlowCooperatorEnum.DEL_COOPERATOR.getCode(), (Function<CooperatorParamsBo, CommonResultBo>) coopParamsBo -> {
            return this.deleteCooperator(coopParamsBo.getCooperatorMap());
        });
        return cooperatorOpMap;
    }

    /**
     * 调整协办(直接将所有相关的作废，之后进行新增)
     *
     * @param cooperatorMap
     * @return
     */
    public CommonResultBo adjustCooperator( Map<Long, List<Long>> cooperatorMap ) {
        // Adjusting means expiring every existing cooperation task of the given main tasks and
        // then generating again. Role statuses are corrected afterwards.
        CommonResultBo resultBo = new CommonResultBo();
        // 1.拿到所有主任务id 判空
        if ( null == cooperatorMap ) {
            resultBo.setCode(0);
            resultBo.setSumResult(ResManager.loadKDString("入参为空","FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
            return resultBo;
        }
        List<Long> mainTaskIdList = new ArrayList<>(cooperatorMap.keySet());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] mainTaskDyns = flowRuTaskEntityService.loadTasksByIds(mainTaskIdList);
        // 2.查对应的协办任务
        DynamicObject[] coopTaskDyns = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(mainTaskIdList);
        // The expire save, the generation and the role updates share this transaction. An
        // exception caught here marks it for rollback, and close in finally ends it.
        TXHandle txhandle = TX.required();
        try {
            // 3.将查询出来的协办改为（过期）
            for (DynamicObject coopTask : coopTaskDyns) {
                coopTask.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            flowRuTaskEntityService.save(coopTaskDyns);
            // 4.调用新增逻辑，生成新任务
            CommonResultBo genResultBo = this.generateCooperatorTask(cooperatorMap);
            if (genResultBo.getCode() != 1) {
                txhandle.markRollback();
                return genResultBo;
            }
            // 待处理角色调整
            Set<Long> ruroleIdSet = Arrays.stream(mainTaskDyns).map(e1 -> e1.getLong("flowrurole.id")).collect(Collectors.toSet());
            FlowCooperateRuProcDomainService flowCooperateRuProcDomainService = new FlowCooperateRuProcDomainService();
            // For each role id, tells whether that role still has a pending task after
            // regeneration.
            Map<Long, Boolean> rolePendingMap =  flowCooperateRuProcDomainService.judeIsRoleHasPendingTask(new ArrayList<>(ruroleIdSet));
            // 查询状态为待处理的角色，恢复为进行中
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] ruRoleDyns = flowRuRoleEntityService.queryRoleByIdsAndStatus(new ArrayList<>(ruroleIdSet),FlowRuRoleStatusEnum.PENDING.getCode());
            List<DynamicObject> needUpdatRuroleList = new ArrayList<>(10);
            for (DynamicObject ruRole : ruRoleDyns) {
                // A PENDING role goes back to RUNNING only when no pending task remains for it. A
                // disabled cooperator's new PENDING task keeps the role pending.
                if(ruRole.getString("rolestatus").equals(FlowRuRoleStatusEnum.PENDING.getCode()) && !rolePendingMap.get(ruRole.getLong("id"))){
                    ruRole.set("rolestatus",FlowRuRoleStatusEnum.RUNNING.getCode());
                    needUpdatRuroleList.add(ruRole);
                }
            }
            if(needUpdatRuroleList.size() > 0 ){
                flowRuRoleEntityService.save(needUpdatRuroleList.toArray(new DynamicObject[0]));
            }
            resultBo.setCode(1);
            resultBo.setSumResult(ResManager.loadKDString("协办任务调整成功。","FlowCooperateDomainService_7", "opmc-pbs-business", new Object[0]));
        } catch (Exception e ) {
            // Marks the shared transaction for rollback and returns a result whose code was never
            // set.
            txhandle.markRollback();
            OpmcLogUtils.error("adjustCooperator", e);
            return resultBo;
        } finally {
            txhandle.close();
        }
        return resultBo;
    }

    /**
     * 删除协办
     *
     * @param cooperatorMap
     * @return
     */
    public CommonResultBo deleteCooperator( Map<Long, List<Long>> cooperatorMap ) {
        // Deleting expires all cooperation tasks of the given main tasks; the cooperator lists in
        // the map are ignored, only the keys matter.
        CommonResultBo resultBo = new CommonResultBo();
        // 1.拿到所有主任务id 判空
        if ( null == cooperatorMap ) {
            resultBo.setCode(0);
            resultBo.setSumResult(ResManager.loadKDString("入参为空","FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
            return resultBo;
        }
        List<Long> mainTaskIdList = new ArrayList<>(cooperatorMap.keySet());
        // 2.查对应的协办任务
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] coopTaskDyns = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(mainTaskIdList);
        // The expire save and the role updates share one transaction, rolled back on any exception
        // caught here.
        TXHandle txhandle = TX.required();
        try {
            // 3.将查询出来的协办改为（过期）
            for (DynamicObject coopTask : coopTaskDyns) {
                coopTask.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            flowRuTaskEntityService.save(coopTaskDyns);

            // 待处理角色判断
            DynamicObject[] mainTaskDyns = flowRuTaskEntityService.queryTaskByPks(mainTaskIdList);
            Map<Long,DynamicObject> roleMainTaskMap = Arrays.stream(mainTaskDyns).collect(Collectors.toMap(mo -> mo.getLong("flowrurole.id"), mv -> mv, (v1,v2)->v1));
            List<Long> ruRoleIdList = Arrays.stream(mainTaskDyns).map(tk -> tk.getLong("flowrurole.id")).collect(Collectors.toList());
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            DynamicObject[] ruRoleDyns = flowRuRoleEntityService.queryByRuRoleIds(ruRoleIdList);
            // Only roles currently PENDING have their tasks queried below.
            List<Long> needUpdateRuRoleIdList = Arrays.stream(ruRoleDyns).filter(r -> r.getString("rolestatus").equals(FlowRuRoleStatusEnum.PENDING.getCode())).map(rr -> rr.getLong("id")).collect(Collectors.toList());
            Map<Long,DynamicObject> ruRoleMap = Arrays.stream(ruRoleDyns).collect(Collectors.toMap(ro -> ro.getLong("id"), rv -> rv));
            DynamicObject[] roleTaskDyns = flowRuTaskEntityService.queryTasksByRoleIds(needUpdateRuRoleIdList);
            // Maps each pending role to the ids of its tasks still in PENDING status; roles
            // without such tasks get no key.
            Map<Long,List<Long>> needUpdateRoleMap = Arrays.stream(roleTaskDyns).filter(rt -> rt.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())).collect(Collectors.groupingBy(tk -> tk.getLong("flowrurole.id"), Collectors.mapping(rtk -> rtk.getLong("id"), Collectors.toList())));
            List<DynamicObject> tobeUpdatRuroles = new ArrayList<>(10);
            // Every PENDING role with no PENDING task left gets its status recomputed. Example: a
            // PENDING role whose main task is PROCESSED becomes NOT_ACTIVE.
            for (DynamicObject ruRole : ruRoleDyns) {
                if(needUpdateRuRoleIdList.contains(ruRole.getLong("id")) && !needUpdateRoleMap.containsKey(ruRole.getLong("id"))){
                    // 按主任务状态恢复角色状态
                    String mainTaskStatus = roleMainTaskMap.get(ruRole.getLong("id")).getString("taskstatus");
                    // A live main task, WAITING or PROCESSING, makes the role RUNNING; any other
                    // status makes it NOT_ACTIVE.
                    if(mainTaskStatus.equals(FlowRuTaskStatusEnum.WAITING.getCode()) || mainTaskStatus.equals(FlowRuTaskStatusEnum.PROCESSING.getCode())){
                      ruRole.set("rolestatus",FlowRuRoleStatusEnum.RUNNING.getCode());
                    } else{
                      ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                    }
                    tobeUpdatRuroles.add(ruRole);
                }
            }
            if(tobeUpdatRuroles.size() > 0){
                flowRuRoleEntityService.save(tobeUpdatRuroles.toArray(new DynamicObject[0]));
            }
          resultBo.setCode(1);
          resultBo.setSumResult(ResManager.loadKDString("协办任务删除成功。","FlowCooperateDomainService_5", "opmc-pbs-business", new Object[0]));
        } catch (Exception e ) {
            // Marks the shared transaction for rollback and returns a result with no code set.
            txhandle.markRollback();
          OpmcLogUtils.error("FlowCooperateDomainService.deleteCooperator", e.getMessage());
          return resultBo;
        } finally {
            txhandle.close();
        }
        return resultBo;
    }

    /**
     * Copies the main task's live state onto a cooperation task: WAITING or PROCESSING give
     * WAITING, NOT_ACTIVE gives NOT_ACTIVE, and any other status leaves the task untouched. The
     * callers in this class run only after the blocked-status filter, which already excludes
     * NOT_ACTIVE main tasks.
     */
    protected void setCoopTaskStatus(DynamicObject mainTask, DynamicObject existTaskDyn) {
        if (mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode()) || mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            existTaskDyn.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        } else {
            if (mainTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                existTaskDyn.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            }
        }
    }

    public Map<Long, List<DynamicObject>> getCooperatorByMainTaskIds( List<Long> mainTaskIdList ) {
        // 根据主任务id集合 查询协办任务 返回map形式（key：主任务id）
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] coopTaskDyns = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(mainTaskIdList);
        // Main tasks without cooperation tasks are absent from the result rather than mapped to
        // empty lists.
        Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns).collect(Collectors.groupingBy(ct -> ct.getLong("hosttask.id"), Collectors.mapping(ov -> ov, Collectors.toList())));
        return coopTaskMap;
    }

    /**
     * 根据待发送消息中的主任务生成协办任务
     *
     * @param msgDtoList
     */
    public void dealCooperateTasks( List<SendMessageDTO> msgDtoList ) {

        // Same cooperation switch as generateCooperatorTask: nothing happens only when the value
        // is non-empty and not "1".
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        String isenableCoop = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISENABLE_COOP");
        if (!HRStringUtils.isEmpty(isenableCoop)) {
            if (!isenableCoop.equals("1")) {
                return;
            }
        }


        if ( CollectionUtils.isEmpty(msgDtoList) ) {
            LOGGER.error("【OPMC】-dealCooperateTasks , param msgDtoList is null.");
            return;
        }

        try {
            List<Long> mainTaskIdList = new ArrayList<>(10);
            // DTOs flagged as cooperation-task messages are ignored, so cooperation tasks do not
            // spawn further cooperation tasks.
            for (SendMessageDTO dto : msgDtoList) {
                if ( !dto.isCotaskSendMsg() && !CollectionUtils.isEmpty(dto.getTasks())) {
                    mainTaskIdList.addAll(dto.getTasks());
                }
            }

            if ( mainTaskIdList.size() > 0 ) {
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                DynamicObject[] mainTaskDyns = flowRuTaskEntityService.queryTaskByPks(mainTaskIdList);
                // Keeps only main tasks that are not themselves cooperation tasks and are not
                // PROCESSED.
                List<DynamicObject> mainTaskList = Arrays.stream(mainTaskDyns).filter(mt -> !mt.getBoolean("iscotask") && !mt.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
                // Activity and workflow type come from the first remaining task and are used for
                // the whole cooperator lookup.
                Long activityId = mainTaskList.get(0).getLong("activity");
                String businessType = mainTaskList.get(0).getString("flowruproc.workflowtype");
                Set<Long> userIdSet = mainTaskList.stream().map(mt -> mt.getLong("handler.id")).collect(Collectors.toSet());
                // 调用epa接口查询协办人
                Map<Long, List<Long>> cooperatorMap =  new EPAActevalobjServiceImpl().getCooperator(activityId, new ArrayList<>(userIdSet), businessType);
                Map<Long, List<Long>> mainTaskCoopMap = new HashMap<>(16);
                for (DynamicObject mainTask : mainTaskList) {
                    mainTaskCoopMap.put(mainTask.getLong("id"), cooperatorMap.get(mainTask.getLong("handler.id")));
                }

                this.generateCooperatorTask(mainTaskCoopMap);
            }
        }catch (Exception e){
            // Any failure, including an empty filtered list, is logged and swallowed, so the
            // message sending that called this is not interrupted.
            OpmcLogUtils.error("FlowCooperateDomainService.dealCooperateTasks",e);
        }

    }

    /**
     * Sends one merged message per batch of cooperation tasks, and records in ret, per task id,
     * whether the send succeeded.
     */
    protected void sendCooperatorMessageLogic(DynamicObject[] coopTaskDyns, FlowMsgMergeEnumBO msgEnumBO, Map<Long, Boolean> ret) {
        // 查询考核对象对应的档案名称，用于消息链接参数
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // Maps each evaluation object id to its performance file name. This is later passed as the
        // actevalobj URL parameter.
        Map<Long,String> actevalObjPerffileNames = iepaActevalobjService.queryActEvalObjPerffileNamesByObjIds(Arrays.stream(coopTaskDyns).map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList()));
        // 1.按角色定义分组
        Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns).collect(Collectors.groupingBy(tk -> tk.getLong("flowrurole.flowdefrole.id"), Collectors.mapping(task -> task, Collectors.toList())));
        // 2.取考核对象 在跑流程数据
        List<Long> evaObjIdList = Arrays.stream(coopTaskDyns).map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList());
        // Each element is a single-entry map from cooperation handler to that batch's tasks. One
        // batch id and one message are produced per element.
        List<Map<Long, List<DynamicObject>>> handlerBatchTasksList = new ArrayList<>(10);
        // 3.分组层级：角色定义 -》 同一处理人 -》 主任务处理人
        List<Map<Long, List<DynamicObject>>> firstMergeBatchTasksList = new ArrayList<>(10);
        // Grouping is role definition, then cooperation handler, then main-task handler. Example:
        // T1 and T2 for role definition 10, user 5, host handler 7; T3 for 10, 5, 8; T4 for 11, 5,
        // 7. This gives batches [T1,T2], [T3] and [T4], three messages to user 5.
        coopTaskMap.forEach((roleDefId, roleDefTasks) -> {
            firstMergeBatchTasksList.add(roleDefTasks.stream().collect(Collectors.groupingBy(tk -> tk.getLong("handler.id"), Collectors.toList())));
        });

        for(Map<Long, List<DynamicObject>> taskMap : firstMergeBatchTasksList){
            for(Map.Entry<Long, List<DynamicObject>> taskEntry : taskMap.entrySet()){
                List<DynamicObject> sameHandlerTaskList = taskEntry.getValue();
                Map<Long, List<DynamicObject>> sameHostTaskMap = sameHandlerTaskList.stream().collect(Collectors.groupingBy(tk -> tk.getLong("hosttask.handler.id"), Collectors.toList()));
                for(Map.Entry<Long, List<DynamicObject>> sameHostTaskEntry : sameHostTaskMap.entrySet()){
                    Map<Long, List<DynamicObject>> mergeTaskMap = new HashMap<>(16);
                    mergeTaskMap.put(taskEntry.getKey(),sameHostTaskEntry.getValue());
                    handlerBatchTasksList.add(mergeTaskMap);
                }
            }
        }

        // 4.获取批量任务id 用来记录
        int sum = 0;
        // Since every element holds exactly one entry, sum equals the number of batches.
        for (Map<Long, List<DynamicObject>> handlerBatchTasks : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> entry : handlerBatchTasks.entrySet()) {
                sum += 1;
            }
        }

        // All batch ids are generated in one call. The two loops below walk handlerBatchTasksList
        // in the same order, so batchIdIndex pairs each batch with the same id both times.
        long[] newBatchIds = ORM.create().genLongIds("pbs_batchtaskmap", sum);

        // 5.批量任务id计数标志
        int batchIdIndex = 0;
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        FlowHandlerBatchDomainService flowHandlerBatchDomainService = new FlowHandlerBatchDomainService();
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // 6.批量任务分录
        List<DynamicObject> batchTaskMapDyList = new ArrayList<>(10);
        Map<Long, Long> taskActevaObjMap = Arrays.stream(coopTaskDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowruproc.actevalobj")));
        // 分录生成
        List<Long> allUserIdList = new ArrayList<>(10);
        for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
              allUserIdList.add(aHandlerEntry.getKey());
              // 批量任务分录
              List<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
              // Records which tasks belong to this batch id, tagged with their evaluation objects,
              // before any message is sent.
              long newBatchId = newBatchIds[batchIdIndex++];
              batchTaskMapDyList.addAll(flowRuSecondDomainService.generateBatchTaskDetails(newBatchId, aTaskIds, taskActevaObjMap));
            }
        }
        BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
        batchTaskmapEntityService.save(batchTaskMapDyList.toArray(new DynamicObject[0]));
        // 7.查询考核对象信息
        DynamicObject[] actEvaObjDyns = (DynamicObject[]) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa", "IEPAActevalobjService", "getActevalobjArrayById", evaObjIdList);
        Map<Long, DynamicObject> actEvaObjMap = Arrays.stream(actEvaObjDyns).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
        // 发送消息
        Map<Long, Boolean> userEnableMap = flowHandlerBatchDomainService.batchQueryUserIsEnable(allUserIdList);
        // Restarts the index so the second pass reuses the ids from the first, in the same order.
        batchIdIndex = 0;
        for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> taskEntry : handlerBatchTasksMap.entrySet()) {
              // 批量任务分录
              List<Long> taskIdList = taskEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
              long newBatchId = newBatchIds[batchIdIndex++];

              // 按创建时间正序排序
              taskEntry.getValue().sort((o1, o2) -> {
              try {
                  Date time1 = o1.getDate("createtime");
                  Date time2 = o2.getDate("createtime");
                  return time1.compareTo(time2);
                } catch (Exception e) {
                  LOGGER.error(e.getMessage(), e);
                  return 0;
                }
              });
              // 取第一个任务对应的考核对象
              long actevalobjId = taskEntry.getValue().get(0).getLong("flowruproc.actevalobj");
              DynamicObject actEvaObj = actEvaObjMap.get(actevalobjId);
              // 判断是否多个考核对象的任务，区分单人、多人合并消息
              long procCount = taskEntry.getValue().stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().count();
              // Tasks from more than one evaluation object use the multiple template; a single
              // evaluation object uses the single one.
              FlowRuMsgMergeEnum msgEnum = procCount > 1 ? msgEnumBO.getMultiple() : msgEnumBO.getSingle();
              Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
              urlParams.put("formId", flowHandlerBatchDomainService.getMessageFormId(msgEnum, taskEntry.getValue(), flowRuNodeEntityService.queryDefNodeByTaskId(taskEntry.getValue().get(0).getLong("id"))));
              urlParams.put("batchTaskId", String.valueOf(newBatchId));
              urlParams.put("mask", String.valueOf(actevalobjId));
              List<Long> userIds = Collections.singletonList(taskEntry.getKey());
              // 仅给可用用户发送
              if(userEnableMap.get(taskEntry.getKey())!=null && userEnableMap.get(taskEntry.getKey())){
                try {
                    // 协办消息
                    urlParams.put("actevalobj",actevalObjPerffileNames.get(actevalobjId));
                    MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
                    mergeMsgSendService.sendMessageWithUrl(msgEnum.getTemplateId(), userIds, actEvaObj, urlParams, msgEnum.getTag());
                    // Marks every task in the batch as sent; a failed send marks them all false
                    // instead.
                    taskIdList.forEach(e -> {
                        Boolean b = ret.put(e, true);
                    });
                } catch (Exception exp) {
                    LOGGER.error(exp.getMessage(), exp);
                    taskIdList.forEach(e -> {
                        Boolean b = ret.put(e, false);
                    });
                }
              }
            }
        }

    }

    /**
     * Default and type "1" both give the indicator-formulation cooperation templates, and type "2"
     * gives the evaluation ones; the single and multiple pair is chosen per batch later.
     */
    protected FlowMsgMergeEnumBO assembleFlowMsgMergeEnumBO(String workflowType) {
        FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP, FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP_MUL);
        if (HRStringUtils.equals(workflowType, "1")) {
          flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP, FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP_MUL);
        }
        if (HRStringUtils.equals(workflowType, "2")) {
          flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.PBS_EVALUATION_COOP, FlowRuMsgMergeEnum.PBS_EVALUATION_COOP_MUL);
        }
        return flowMsgMergeEnumBO;
    }

    /**
     * 协办任务同步接口
     *
     * @param activityId
     * @param cooperatorMap
     * @param workflowType
     * @return
     */
    public CommonResultBo syncCooperator( Long activityId, Map<Long, List<Long>> cooperatorMap, String workflowType ) {
        // Starts at code 0, so an empty input or a failure reports failure. On success the code
        // comes from generateCooperatorTask.
        CommonResultBo resultBo = new CommonResultBo();
        resultBo.setCode(0);

        if (null == cooperatorMap || cooperatorMap.isEmpty()) {
            OpmcLogUtils.error("syncCooperator","【OPMC】-dealCooperateTasks , param cooperatorMap is null.");
            return resultBo;
        }

        List<Long> mainTaskIdList = new ArrayList<>(10);
        TXHandle txhandle = TX.required();
        try {
            List<Long> mainTaskHandlerIdList = new ArrayList<>(10);
            // Here the keys are main-task handler ids, not task ids. They are resolved to main
            // tasks for the given activity and workflow type.
            mainTaskHandlerIdList.addAll(cooperatorMap.keySet());
            if (mainTaskHandlerIdList.size() > 0) {
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                DynamicObject[] mainTaskDyns = flowRuTaskEntityService.queryMainTasks(mainTaskHandlerIdList,activityId,workflowType);
                Map<Long,List<Long>> mainTaskCoopMap = new HashMap<>(16);
                for (DynamicObject mainTask : mainTaskDyns) {
                    // Each main task takes its handler's cooperator list. Several main tasks with
                    // the same handler share one list.
                    mainTaskCoopMap.put(mainTask.getLong("id"), cooperatorMap.get(mainTask.getLong("handler.id")));
                }
                resultBo = this.generateCooperatorTask(mainTaskCoopMap);
                mainTaskIdList = Arrays.stream(mainTaskDyns).map(mt -> mt.getLong("id")).collect(Collectors.toList());
                // Reloads every cooperation task of these main tasks, whatever its status, and
                // sends messages for all of them.
                DynamicObject[] coopTaskDyns = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(mainTaskIdList);
                FlowMsgMergeEnumBO flowMsgMergeEnumBO = assembleFlowMsgMergeEnumBO(workflowType);
                Map<Long, Boolean> ret = new HashMap<>();
                // As in generateCooperatorTask, a workflow type containing "3" sends no messages.
                if(!workflowType.contains("3")) {
                    sendCooperatorMessageLogic(coopTaskDyns, flowMsgMergeEnumBO, ret);
                }
            }
        }catch (Exception e ){
          // Only exceptions escaping generateCooperatorTask's own catch reach here, such as
          // failures in the reload or message sending. They roll back the shared transaction.
          txhandle.markRollback();
          resultBo.setCode(0);
          OpmcLogUtils.error("syncCooperator", e.getMessage());
          return resultBo;
        }finally {
          txhandle.close();
        }

        return resultBo;
    }


}
