/*
 * Reads runtime workflow data (processes, nodes, tasks and participant roles) for evaluation
 * objects and activities, and moves running processes onto replacement workflow definitions. The
 * query methods fetch rows through the entity services, group them into maps keyed by process or
 * node id, and assemble business objects; no state is kept between calls. batchRefreshRunproc
 * builds old-to-new id maps for the workflow, process definition, node definition and role
 * definition. updateWorkflowData then applies them in one transaction, updating processes, nodes,
 * roles and finally cross/indicator role settings, which depend on the cross node ids gathered
 * during the node step.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;
import kd.opmc.pbs.business.external.epa.impl.EPAPerfWorkflowServiceImpl;

/**
 * Stateless domain service: every method creates the entity services it needs per call, so an
 * instance can be shared freely.
 */
public class FlowAssistDomainService {

    private static final Log LOGGER = LogFactory.getLog(FlowAssistDomainService.class);

    /**
     * Obtains the instance from ServiceFactory instead of constructing it; kept only for older
     * callers.
     */
    @Deprecated
    public static FlowAssistDomainService getInstance() {
        return ServiceFactory.getService(FlowAssistDomainService.class);
    }


    /**
     * 按考核对象组装运行中流程节点跟待办任务
     *
     * @param evaObjList
     * @return
     */
    public List<RuNodeTaskBo> getRuNodeAndTask(List<Long> evaObjList) {
        // 初始化返回实体集合
        List<RuNodeTaskBo> ruNodeTaskBoList = new ArrayList<RuNodeTaskBo>(10);

        // 获取考核对象所涉及的流程
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Each returned process row carries its own id and its evaluation object in "actevalobj";
        // one object may yield several rows.
        DynamicObject[] ruProcDyns = flowRuProcEntityService.queryEvaluateProcByEvaObjIds(evaObjList);
        // distinct() keeps the node and task queries below from receiving the same process id
        // twice when several rows share a process.
        List<Long> procIdList = Arrays.stream(ruProcDyns).map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());

        //根据ruProcId批量查询运行中流程节点
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodeDyns = flowRuNodeEntityService.queryAllNodeByProcIds(procIdList.toArray(new Long[]{}));
        //根据ruProcId批量查询运行中流程待办任务
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Only tasks returned by queryToImportScoreTasks are attached, so a node with other kinds
        // of tasks shows no task ids here.
        DynamicObject[] taskDyns = flowRuTaskEntityService.queryToImportScoreTasks(procIdList);

        // Nodes are grouped by owning process and tasks by owning node, so the assembly loop does
        // map lookups instead of nested scans over the arrays.
        Map<Long, List<DynamicObject>> ruNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.groupingBy(ev -> ev.getLong("flowruproc.id")));
        Map<Long, List<DynamicObject>> ruTaskMap = Arrays.stream(taskDyns).collect(Collectors.groupingBy(ev -> ev.getLong("flowrunode.id")));

        // 组装参数
        for (DynamicObject ruProc : ruProcDyns) {
            // One result object per process row, in query order. For example, process 7 of object
            // 3 with nodes 70 and 71 gives evaObj 3, ruProc 7 and two RuNodeBo entries.
            RuNodeTaskBo ruNodeTaskBo = new RuNodeTaskBo();
            ruNodeTaskBo.setEvaObj(ruProc.getLong("actevalobj"));
            ruNodeTaskBo.setRuProc(ruProc.getLong("id"));

            List<RuNodeBo> nodeBoList = new ArrayList<RuNodeBo>(10);
            for (DynamicObject ruNode : ruNodeMap.get(ruProc.getLong("id"))) {
                RuNodeBo ruNodeBo = new RuNodeBo();
                ruNodeBo.setRuNodeId(ruNode.getLong("id"));
                // The node type comes from the node definition's type reference, not from the
                // runtime node itself.
                ruNodeBo.setNodeType(ruNode.getLong("flownodedef.nodetype.id"));
                // The stored status code is converted to its enum; what an unknown code produces
                // depends on FlowRuNodeStatusEnum.
                ruNodeBo.setNodeStatus(FlowRuNodeStatusEnum.getFlowRuNodeStatusByCode(ruNode.getString("nodestatus")));

                //节点下的任务是否为空
                List<DynamicObject> ruTaskList = ruTaskMap.get(ruNode.getLong("id"));
                // When a node has no matching tasks, setRuTaskIdList is never called, so the node
                // keeps whatever default RuNodeBo gives its task list.
                if (!CollectionUtils.isEmpty(ruTaskList)) {
                    List<Long> taskIdList = ruTaskList.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
                    ruNodeBo.setRuTaskIdList(taskIdList);
                }
                nodeBoList.add(ruNodeBo);
            }

            ruNodeTaskBo.setNodeBoList(nodeBoList);
            ruNodeTaskBoList.add(ruNodeTaskBo);
        }


        return ruNodeTaskBoList;
    }

    /**
     * Returns the evaluation object of every waiting task in the activity whose process is not
     * deprecated, with one entry per task. An object with two waiting tasks therefore appears
     * twice, and the caller must de-duplicate if it needs to.
     */
    public List<Long> getBeWaittingSendActEvaObjIdListByActivity(Long activityId) {
        // 获取存在待下发任务的考核对象
        List<Long> evaObjIdList = new ArrayList<>(10);
        QFilter filter = new QFilter("activity", "=", activityId);
        filter.and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode()));
        filter.and(new QFilter("flowruproc.procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode()));
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Only the three listed fields are loaded, which is enough to read "flowruproc.actevalobj"
        // below.
        DynamicObject[] ruTaskDynArr = flowRuTaskEntityService.queryOriginalArray("id,flowruproc.id,flowruproc.actevalobj", new QFilter[]{filter});
        evaObjIdList = Arrays.stream(ruTaskDynArr).map(dy -> dy.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        return evaObjIdList;
    }

    /**
     * Formulation variant: passes workflow type "1" to the shared check.
     */
    public Map<Long, Boolean> hasToBeSendTaskFormulate(List<Long> actEvalObjs) {
        return this.hasToBeSendTaskByActEvalObjs(actEvalObjs, "1");
    }

    /**
     * Evaluation variant: passes workflow type "2" to the shared check.
     */
    public Map<Long, Boolean> hasToBeSendTaskEvaluate(List<Long> actEvalObjs) {
        return this.hasToBeSendTaskByActEvalObjs(actEvalObjs, "2");
    }

    /**
     * Returns exactly one entry per requested object, telling whether it has at least one waiting
     * task in the given workflow type.
     */
    private Map<Long, Boolean> hasToBeSendTaskByActEvalObjs(List<Long> actEvalObjs, String workflowType) {
        // 先组装全部返回false
        Map<Long, Boolean> resultMap = actEvalObjs.stream().collect(Collectors.toMap(k -> k, v -> Boolean.FALSE));
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.queryBeWattingTaskByActevalObj(actEvalObjs, workflowType);
        Map<Long, List<DynamicObject>> actObjWattingTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"), Collectors.toList()));

        // computeIfPresent only flips keys that were requested, so task rows for other objects
        // never add entries. Example: input [1,2,3] with tasks only for 2 gives {1=false, 2=true,
        // 3=false}.
        actObjWattingTaskMap.forEach((key, value) -> resultMap.computeIfPresent(key, (k, v) -> Boolean.TRUE));

        return resultMap;
    }

    /**
     * 批量刷新运行中流程关联的审批流定义、节点及角色
     *
     * @param fomulateInsIdList
     * @param evalflowInsIdList
     * @param epaWorkflowId
     * @return
     */
    public boolean batchRefreshRunproc(List<Long> fomulateInsIdList, List<Long> evalflowInsIdList, Long epaWorkflowId) {
        // Any exception while the maps are built is logged and turned into a false return.
        // Failures inside updateWorkflowData are rolled back there and then reach this catch.
        try {
            LOGGER.info("【OPMC】-fomulateInsIdList :{},evalflowInsIdList : {},epaWorkflowId : {}", fomulateInsIdList, evalflowInsIdList, epaWorkflowId);

            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // Formulation and evaluation instances are loaded separately because
            // updateWorkflowData applies a different handler setting mode to each group.
            DynamicObject[] fomulateRuProcDyns = flowRuProcEntityService.queryProcByPkIds(fomulateInsIdList);
            DynamicObject[] evaluRuProcDyns = flowRuProcEntityService.queryProcByPkIds(evalflowInsIdList);

            //获取运行中流程关联的参数审批流定义id和评价审批流定义id
            List<Long> pbsflowIds = new ArrayList<>(10);
            for (DynamicObject fomulateRuProc : fomulateRuProcDyns) {
                // The "flowv" ids are the source definitions currently in use; duplicates are
                // possible when several processes share one definition.
                pbsflowIds.add(fomulateRuProc.getLong("flowv.id"));
            }
            for (DynamicObject evaluRuProc : evaluRuProcDyns) {
                pbsflowIds.add(evaluRuProc.getLong("flowv.id"));
            }

            //获取到需要刷新的目标审批流定义
            List<Long> targetWorkflowIdList = new ArrayList<>(10);
            IEPAPerfWorkflowService iepaPerfWorkflowService = new EPAPerfWorkflowServiceImpl();
            // Only the first workflow returned for epaWorkflowId is used. Each row of its
            // "flowentry" gives a target definition id through "flowvid".
            DynamicObject[] perfWorkflowDynColl = iepaPerfWorkflowService.getPerfWorkflowsByVid(Collections.singletonList(epaWorkflowId));
            if (perfWorkflowDynColl.length > 0) {
                DynamicObjectCollection targetWorkflowColl = perfWorkflowDynColl[0].getDynamicObjectCollection("flowentry");
                for (DynamicObject targetWorkflow : targetWorkflowColl) {
                    targetWorkflowIdList.add(targetWorkflow.getLong("flowvid"));
                }
            }
            LOGGER.info("【OPMC】-targetWorkflowIdList : {}", targetWorkflowIdList);

            //根据审批流定义id获取源审批流定义&目标审批流定义实体
            FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
            // Target definitions are loaded first. Each one records in "sourceflowid" the source
            // definition it replaces, which links source and target below.
            List<WorkflowBo> targetWorkflowBoList = flowDefProcDomainService.getPbsWorkflowCollByIds(targetWorkflowIdList);
            Map<Long, Long> pbsWorkflowMap = new HashMap<>(16);
            Map<Long, Long> flowdefProcMap = new HashMap<>(16);
            Map<Long, Long> flowdefNodeMap = new HashMap<>(16);
            Map<Long, Long> flowdefRoleMap = new HashMap<>(16);

            List<WorkflowBo> sourceWorkflowBoList = flowDefProcDomainService.getPbsWorkflowCollByIds(pbsflowIds);
            // Indexes the source definitions by their own id so that each target's "sourceflowid"
            // can find its source.
            Map<Long, WorkflowBo> sourceWorkflowBoMap = sourceWorkflowBoList.stream().collect(Collectors.toMap(ko -> ko.getWorkflowDyn().getLong("id"), vo -> vo));

            Map<Long, List<FlowDefNodeBo>> targetFlowDefNodeBoMap = new HashMap<>(16);
            Map<Long, List<FlowDefNodeBo>> sourceFlowDefNodeBoMap = new HashMap<>(16);

            //给pbsWorkflowMap、flowdefProcMap、targetFlowDefNodeBoMap添加数据
            for (WorkflowBo workflowBo : targetWorkflowBoList) {
                DynamicObject pbsWorkflowDy = workflowBo.getWorkflowDyn();
                LOGGER.info("【OPMC】-pbsWorkflowMap,sourceflowid is  : {},new flowid is ：{}", pbsWorkflowDy.getLong("sourceflowid"), pbsWorkflowDy.getLong("id"));
                // pbsWorkflowMap is filled for every target, even when its source was not loaded.
                // Example: target 900 with sourceflowid 500 gives 500 -> 900.
                pbsWorkflowMap.put(pbsWorkflowDy.getLong("sourceflowid"), pbsWorkflowDy.getLong("id"));
                DynamicObjectCollection targetPbsflowEntryColl = pbsWorkflowDy.getDynamicObjectCollection("entryentity");
                WorkflowBo sourceWorkflowBo = sourceWorkflowBoMap.get(pbsWorkflowDy.getLong("sourceflowid"));
                if (null != sourceWorkflowBo) {
                    DynamicObjectCollection sourcePbsflowEntryColl = sourceWorkflowBo.getWorkflowDyn().getDynamicObjectCollection("entryentity");
                    // Only the first "entryentity" row of each definition is read, so the process
                    // definition mapping assumes that row exists and holds the relevant
                    // "flowdefproc".
                    Long sourceFlowDefProcId = ((DynamicObject) sourcePbsflowEntryColl.get(0)).getLong("flowdefproc");
                    Long targetFlowDefProcId = ((DynamicObject) targetPbsflowEntryColl.get(0)).getLong("flowdefproc");
                    flowdefProcMap.put(sourceFlowDefProcId, targetFlowDefProcId);
                    // Node lists are keyed by process definition id so the next loop can pair each
                    // source process definition with its target's nodes through flowdefProcMap.
                    targetFlowDefNodeBoMap.put(targetFlowDefProcId, workflowBo.getFlowdefNodeBoList());
                    sourceFlowDefNodeBoMap.put(sourceFlowDefProcId, sourceWorkflowBo.getFlowdefNodeBoList());
                }
            }

            //给flowdefNodeMap、flowdefRoleMap添加数据
            for (Map.Entry<Long, List<FlowDefNodeBo>> flowDefNodeEntry : sourceFlowDefNodeBoMap.entrySet()) {
                List<FlowDefNodeBo> sourceFlowDefNodeBoList = flowDefNodeEntry.getValue();
                List<FlowDefNodeBo> targetFlowDefNodeBoList = targetFlowDefNodeBoMap.get(flowdefProcMap.get(flowDefNodeEntry.getKey()));
                for (FlowDefNodeBo sourceDefNodeBo : sourceFlowDefNodeBoList) {
                    DynamicObject sourceFlowDefNodeDyn = sourceDefNodeBo.getFlowdefNodeDyn();
                    targetFlowDefNodeBoList.forEach(targetDefNodeBo -> {
                        DynamicObject targetFlowDefNodeDyn = targetDefNodeBo.getFlowdefNodeDyn();
                        if (sourceFlowDefNodeDyn.getString("nodename").equals(targetFlowDefNodeDyn.getString("nodename"))) {
                            flowdefNodeMap.put(sourceFlowDefNodeDyn.getLong("id"), targetFlowDefNodeDyn.getLong("id"));
                            //组装角色数据  防止角色乱序(使用名称取数到正确的值)
                            DynamicObjectCollection sourceDefRoleDynColl = sourceDefNodeBo.getFlowdefRoleDynColl();
                            DynamicObjectCollection targetDefRoleDynColl = targetDefNodeBo.getFlowdefRoleDynColl();
                            // Role matching runs only inside a matched node pair and uses
                            // "rolename" rather than position, so a target whose roles are in a
                            // different order still maps correctly.
                            for (DynamicObject sourceDefRole : sourceDefRoleDynColl) {
                                for (DynamicObject targetDefRole : targetDefRoleDynColl) {
                                    if (sourceDefRole.getString("rolename").equals(targetDefRole.getString("rolename"))) {
                                        flowdefRoleMap.put(sourceDefRole.getLong("id"), targetDefRole.getLong("id"));
                                    }
                                }
                            }
                        }
                    });
                }
            }

            //根据查询到的map数据集批量更新运行中流程实体
            this.updateWorkflowData(fomulateInsIdList, evalflowInsIdList, epaWorkflowId, fomulateRuProcDyns, evaluRuProcDyns, pbsWorkflowMap, flowdefProcMap, flowdefNodeMap, flowdefRoleMap);

        } catch (Exception e) {
            LOGGER.error("【OPMC】-batchRefreshRunproc error.", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 根据map集合批量更新运行中流程实体
     *
     * @param fomulateInsIdList
     * @param evalflowInsIdList
     * @param epaWorkflowId
     * @param fomulateRuProcDyns
     * @param evaluRuProcDyns
     * @param pbsWorkflowMap
     * @param flowdefProcMap
     * @param flowdefNodeMap
     * @param flowdefRoleMap
     */
    protected void updateWorkflowData(List<Long> fomulateInsIdList, List<Long> evalflowInsIdList, Long epaWorkflowId, DynamicObject[] fomulateRuProcDyns, DynamicObject[] evaluRuProcDyns, Map<Long, Long> pbsWorkflowMap, Map<Long, Long> flowdefProcMap, Map<Long, Long> flowdefNodeMap, Map<Long, Long> flowdefRoleMap) {
        //获取处理人设置模式 初始取数
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // The mode is looked up with the codes "1" and "4" for the formulation and evaluation
        // groups respectively; the same value is written to every remapped process in that group.
        String fomulateSettingMode = flowDefProcDomainService.getHandlerSettingMode(epaWorkflowId, "1");
        String evaluSettingMode = flowDefProcDomainService.getHandlerSettingMode(epaWorkflowId, "4");

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] fomulateRuNodeDyns = flowRuNodeEntityService.queryByProcIds(fomulateInsIdList);
        DynamicObject[] evaluRuNodeDyns = flowRuNodeEntityService.queryByProcIds(evalflowInsIdList);
        DynamicObject[] fomulateRuRoleDyns = flowRuRoleEntityService.queryByRuProcIds(fomulateInsIdList);
        DynamicObject[] evaluRuRoleDyns = flowRuRoleEntityService.queryByRuProcIds(evalflowInsIdList);

        // Filled by updateRuNodeData and read by updateCrossRoleSetData, so the node updates must
        // run before the cross-role update.
        List<Long> crossNodeIdList = new ArrayList<>(10);

        //开启事务  之前更新pbs结果  后更新多角色设置数据
        TXHandle txhandle = TX.required();
        try {
            //更新流程PBS_FlowRuProc
            this.updateRuProcData(fomulateRuProcDyns, pbsWorkflowMap, flowdefProcMap, fomulateSettingMode);
            this.updateRuProcData(evaluRuProcDyns, pbsWorkflowMap, flowdefProcMap, evaluSettingMode);
            //更新待办节点PBS_FlowRuNode
            this.updateRuNodeData(crossNodeIdList, fomulateRuNodeDyns, flowdefNodeMap);
            this.updateRuNodeData(crossNodeIdList, evaluRuNodeDyns, flowdefNodeMap);
            //更新待办流程参与角色PBS_FlowRuRole
            this.updateRuRoleData(fomulateRuRoleDyns, flowdefRoleMap);
            this.updateRuRoleData(evaluRuRoleDyns, flowdefRoleMap);
            //更新跨角色&指标角色 PBS_CrossRoleSet&PBS_IndicatorRoleSet
            this.updateCrossRoleSetData(flowdefNodeMap, flowdefRoleMap, crossNodeIdList);
        } catch (Exception e1) {
            txhandle.markRollback();
            LOGGER.error("【OPMC】-updateWorkflowData error.", e1);
            throw e1;
        } finally {
            //注销事务
            txhandle.close();
        }
    }

    /**
     * 更新运行中流程实体
     *
     * @param ruProcDyns
     * @param pbsWorkflowMap
     * @param flowdefProcMap
     * @param settingMode
     */
    protected void updateRuProcData(DynamicObject[] ruProcDyns, Map<Long, Long> pbsWorkflowMap, Map<Long, Long> flowdefProcMap, String settingMode) {
        // A process is changed only when its current workflow version has a replacement. Its
        // process definition is then taken from flowdefProcMap and its setting mode is
        // overwritten.
        for (DynamicObject ruProc : ruProcDyns) {
            if (null != pbsWorkflowMap.get(ruProc.getLong("flowv.id"))) {
                LOGGER.info("【OPMC】-updateRuProcData,ruProcId is : {} ,sourceFlowVid is  : {},new flowvid is ：{}", ruProc.getLong("id"), ruProc.getLong("flowv.id"), pbsWorkflowMap.get(ruProc.getLong("flowv.id")));
                // Assigning the new id rebinds the reference field; the log above still shows the
                // old "flowv.id" because it is read before the set.
                ruProc.set("flowv", pbsWorkflowMap.get(ruProc.getLong("flowv.id")));
                ruProc.set("defproc", flowdefProcMap.get(ruProc.getLong("defproc.id")));
                ruProc.set("settingmode", settingMode);
            }
        }
        if (ruProcDyns.length > 0) {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            // The whole array is saved, including processes that were not remapped.
            flowRuProcEntityService.save(ruProcDyns);
        }
    }

    /**
     * 更新待办节点实体
     *
     * @param ruNodeDyns
     * @param flowdefNodeMap
     */
    protected void updateRuNodeData(List<Long> crossNodeIdList, DynamicObject[] ruNodeDyns, Map<Long, Long> flowdefNodeMap) {

        // Nodes whose definition is not in flowdefNodeMap are left as they are but still saved
        // below.
        for (DynamicObject ruNode : ruNodeDyns) {
            if (null != flowdefNodeMap.get(ruNode.getLong("flownodedef.id"))) {
                LOGGER.info("【OPMC】-updateRuNodeData,ruNodeId is : {} ,sourceDefNode is  : {},new defNode is ：{}", ruNode.getLong("id"), ruNode.getLong("flownodedef.id"), flowdefNodeMap.get(ruNode.getLong("flownodedef.id")));
                // Cross nodes are also recorded so their cross-role and indicator-role settings
                // can be remapped afterwards. The id is read before the reference is reassigned.
                if (ruNode.getBoolean("iscrossnode")) {
                    crossNodeIdList.add(ruNode.getLong("flownodedef.id"));
                }
                ruNode.set("flownodedef", flowdefNodeMap.get(ruNode.getLong("flownodedef.id")));
            }
        }

        if (ruNodeDyns.length > 0) {
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            flowRuNodeEntityService.save(ruNodeDyns);
        }
    }

    /**
     * 更新待办节点参与角色
     *
     * @param ruRoleDyns
     * @param flowdefRoleMap
     */
    protected void updateRuRoleData(DynamicObject[] ruRoleDyns, Map<Long, Long> flowdefRoleMap) {
        // Rebinds each runtime role to the target role definition matched by name in
        // batchRefreshRunproc; unmatched roles keep their old definition.
        for (DynamicObject ruRole : ruRoleDyns) {
            if (null != flowdefRoleMap.get(ruRole.getLong("flowdefrole.id"))) {
                LOGGER.info("【OPMC】-updateRuRoleData,ruRoleId is : {} ,sourceDefRole is  : {},new defRole is ：{}", ruRole.getLong("id"), ruRole.getLong("flowdefrole.id"), flowdefRoleMap.get(ruRole.getLong("flowdefrole.id")));
                ruRole.set("flowdefrole", flowdefRoleMap.get(ruRole.getLong("flowdefrole.id")));
            }
        }

        if (ruRoleDyns.length > 0) {
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            flowRuRoleEntityService.save(ruRoleDyns);
        }
    }

    /**
     * 更新跨角色&&指标角色设置
     *
     * @param flowdefNodeMap
     * @param flowdefRoleMap
     * @param crossNodeIdList
     */
    protected void updateCrossRoleSetData(Map<Long, Long> flowdefNodeMap, Map<Long, Long> flowdefRoleMap, List<Long> crossNodeIdList) {
        // Both setting tables are selected by node definition id using the ids collected from
        // cross nodes.
        CrossRoleSetEntityService crossRoleSetEntityService = new CrossRoleSetEntityService();
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        DynamicObject[] crossRoleSetDys = crossRoleSetEntityService.queryCrossRoleSetByDefNodeIds(crossNodeIdList);
        QFilter cusFilter = new QFilter("nodedef", "in", crossNodeIdList);
        DynamicObject[] indicatorRoleSetDys = indicatorRoleSetEntityService.queryCrossRoleSetByCusFilter(cusFilter);

        for (DynamicObject crossRoleSetDy : crossRoleSetDys) {
            // The node and the role of a cross-role row are remapped independently, so a row can
            // end up with only one of them changed when only one is mapped.
            if (null != flowdefNodeMap.get(crossRoleSetDy.getLong("nodedef"))) {
                LOGGER.info("【OPMC】-updateCrossRoleSetData,crossRoleSet Id is : {} ,sourceNodeDef is  : {},new nodeDef is ：{}", crossRoleSetDy.getLong("id"), crossRoleSetDy.getLong("nodedef"), flowdefNodeMap.get(crossRoleSetDy.getLong("nodedef")));
                crossRoleSetDy.set("nodedef", flowdefNodeMap.get(crossRoleSetDy.getLong("nodedef")));
            }
            if (null != flowdefRoleMap.get(crossRoleSetDy.getLong("defroleid"))) {
                LOGGER.info("【OPMC】-updateCrossRoleSetData,crossRoleSet Id is : {} ,sourceDefRole is  : {},new defRole is ：{}", crossRoleSetDy.getLong("id"), crossRoleSetDy.getLong("defroleid"), flowdefRoleMap.get(crossRoleSetDy.getLong("defroleid")));
                crossRoleSetDy.set("defroleid", flowdefRoleMap.get(crossRoleSetDy.getLong("defroleid")));
            }
        }
        if (crossRoleSetDys.length > 0) {
            crossRoleSetEntityService.save(crossRoleSetDys);
        }

        // Indicator role settings carry only a node reference, so only flowdefNodeMap applies to
        // them.
        for (DynamicObject indicatorRoleSetDy : indicatorRoleSetDys) {
            if (null != flowdefNodeMap.get(indicatorRoleSetDy.getLong("nodedef"))) {
                LOGGER.info("【OPMC】-updateCrossRoleSetData,indicatorRoleSet Id is : {} ,sourceNodeDef is  : {},new nodeDef is ：{}", indicatorRoleSetDy.getLong("id"), indicatorRoleSetDy.getLong("nodedef"), flowdefNodeMap.get(indicatorRoleSetDy.getLong("nodedef")));
                indicatorRoleSetDy.set("nodedef", flowdefNodeMap.get(indicatorRoleSetDy.getLong("nodedef")));
            }
        }

        if (indicatorRoleSetDys.length > 0) {
            indicatorRoleSetEntityService.save(indicatorRoleSetDys);
        }
    }

    /**
     * 处理人有效性校验
     *
     * @return
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIdList, UserTypeEnum userTypeEnum) {
        // Returns one result per user, with code "1" and "SUCCESS" for valid users and "-1" with a
        // localized message for invalid ones. Other values of userTypeEnum return an empty list.
        List<FlowCommonResultBo> resultList = new ArrayList<>(10);

        if (CollectionUtils.isEmpty(userIdList)) {
            // An empty or null list is logged with the request trace id and answered with an empty
            // result.
            LOGGER.error("【OPMC】-invoke verifyUserIsValid, userIdList is null,tracId={}", RequestContext.get().getTraceId());
            return resultList;
        }

        String inValidMsg = ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "FlowAssistDomainService_1", "opmc-pbs-business");

        FlowBatchHandlerDomainService flowBatchHandlerDomainService = new FlowBatchHandlerDomainService();

        if (userTypeEnum.getCode().equals(UserTypeEnum.PLATFORM_USER.getCode())) {
            // For platform users, the result follows the entries of the returned map, so its size
            // and order come from batchQueryUserIsEnable, not from the input list.
            Map<Long, Boolean> userValidMap = flowBatchHandlerDomainService.batchQueryUserIsEnable(userIdList);

            for (Map.Entry<Long, Boolean> entry : userValidMap.entrySet()) {
                FlowCommonResultBo resultBo = new FlowCommonResultBo();
                resultBo.setDataId(entry.getKey());
                resultBo.setCode(entry.getValue() ? "1" : "-1");
                resultBo.setMessage(entry.getValue() ? "SUCCESS" : inValidMsg);
                resultList.add(resultBo);
            }

        } else if (userTypeEnum.getCode().equals(UserTypeEnum.HRPI_PERSON.getCode())) {
            // For persons, each person that maps to a user is valid. Its id is removed from the
            // caller's list, so that list must be modifiable and the caller will see it shrink.
            Map<Long, Long> validUserMap = flowBatchHandlerDomainService.getUserIdsByPersonIds(userIdList);
            if (null != validUserMap) {
                for (Map.Entry<Long, Long> entry : validUserMap.entrySet()) {
                    FlowCommonResultBo resultBo = new FlowCommonResultBo();
                    resultBo.setDataId(entry.getKey());
                    resultBo.setCode("1");
                    resultBo.setMessage("SUCCESS");
                    resultList.add(resultBo);
                    // remove(Object) deletes only the first occurrence. If an id appears twice,
                    // one copy stays and is later reported as invalid.
                    userIdList.remove(entry.getKey());
                }
            }

            // Whatever remains after the removals is invalid. Example: input [10,20,30] where
            // persons 10 and 30 map to users gives 10 and 30 as "1", then 20 as "-1".
            if (!CollectionUtils.isEmpty(userIdList)) {

                for (Long userId : userIdList) {
                    FlowCommonResultBo resultBo = new FlowCommonResultBo();
                    resultBo.setDataId(userId);
                    resultBo.setCode("-1");
                    resultBo.setMessage(inValidMsg);
                    resultList.add(resultBo);
                }
            }
        }


        return resultList;
    }

    /**
     * 组装根据基础任务id集合 退回到第一个节点的参数
     *
     * @param taskIds
     * @param reason
     * @return
     */
    public List<RollbackParamBo> assembleRollbackToFirstNodeParams(List<Long> taskIds, String reason, String rollbackType) {
        // Builds one rollback request per input task id, in input order. Each request sends its
        // task's process back to the process's first node.
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDyns = flowRuTaskEntityService.queryTaskByPks(taskIds);
        // Indexes the loaded tasks by id; ids that were not found are still turned into requests
        // below, carrying only the reason and rollback type.
        Map<Long, DynamicObject> rutaskMap = Arrays.stream(taskDyns).collect(Collectors.toMap(tk -> tk.getLong("id"), tk -> tk));

        List<Long> procIdList = Arrays.stream(taskDyns).map(tk -> tk.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // The query returns first nodes and cross nodes together, and the filter below keeps only
        // nodes whose "index" is 1.
        DynamicObject[] ruNodeDyns = flowRuNodeEntityService.queryFirstNodeOrCrossNodeByProcIds(procIdList);

        List<DynamicObject> firstRuNodeList = Arrays.stream(ruNodeDyns).filter(rn -> rn.getInt("index") == 1).collect(Collectors.toList());
        // Assumes one node with index 1 per process; a second one would make Collectors.toMap
        // throw IllegalStateException.
        Map<Long, Long> ruProcNodeMap = firstRuNodeList.stream().collect(Collectors.toMap(ruNode -> ruNode.getLong("flowruproc.id"), ruNode -> ruNode.getLong("id")));

        for (Long taskId : taskIds) {
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setReason(reason);
            rollbackParamBo.setRollbackType(rollbackType);

            // Activity, evaluation object and process come from the task row. The target node
            // comes from the first-node map, so a process without an index-1 node gets a null node
            // id.
            if (null != rutaskMap.get(taskId)) {
                rollbackParamBo.setActivityId(rutaskMap.get(taskId).getLong("activity"));
                rollbackParamBo.setActevalobjId(rutaskMap.get(taskId).getLong("flowruproc.actevalobj"));
                rollbackParamBo.setRuProcId(rutaskMap.get(taskId).getLong("flowruproc.id"));
                Long ruProcId = rutaskMap.get(taskId).getLong("flowruproc.id");
                rollbackParamBo.setRuNodeId(ruProcNodeMap.get(ruProcId));
            }

            rollbackParamBoList.add(rollbackParamBo);
        }

        return rollbackParamBoList;
    }


}
