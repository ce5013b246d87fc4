/*
 * Turns batches of workflow launch rules into runtime process, node, role and task records and
 * starts them, spreading the work over a static thread pool whose concurrency is capped by one
 * static six-permit semaphore shared by every concurrent method here. preCreateProcessInstance
 * splits the input into fixed groups and runs preCreateProcessInstanceNoTx for each group in its
 * own transaction. That method resolves workflow and process definitions through
 * initializWorkflowMap, skips pairs that already have an instance, then generates and saves
 * processes, nodes, roles and tasks in that order. Task generation resolves handlers concurrently,
 * falls back to replacement handlers, and finally to a placeholder handler that leaves the role
 * pending. startBatchProcess hands each group to another service that fills shared lists, then
 * saves everything in one transaction; the remaining methods maintain the process-wide
 * WORKFLOW_MAP cache and small flags and id lists in distributed caches.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 工作流发起领域服务
 */
public class FlowRuProcBatchDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuProcBatchDomainService.class);

    /**
     * 线程池
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("FlowRuProcBatchDomainService#&", 2, 6 );

    /**
     * 信号量
     */
    private static final Semaphore SEMAPHORE = new Semaphore(6);

    /**
     * 获取当前领域模型服务
     * @return FlowRuProcBatchDomainService 当前领域模型服务
     */
    @Deprecated
    public static FlowRuProcBatchDomainService getInstance(){
        // Resolves the instance through ServiceFactory; the class has no instance fields, and
        // other code here creates instances directly with new.
        return ServiceFactory.getService(FlowRuProcBatchDomainService.class);
    }

    /**
     * 生成工作流业务的batch规则转换为流程业务数据,若已存在，则不产生新的
     * @param flowRuProcBoList batch工作流业务规则
     * @return 处理结果
     */
    public CommonResultBo preCreateProcessInstance(List<FlowRuProcBo> flowRuProcBoList, String flowOpType){

        // Always ends with code 1: a failure inside a group is logged and that group's transaction
        // is rolled back, so its entries are simply absent from resultMap and idList. An empty
        // input yields zero groups, a latch of zero and an empty successful result.
        CommonResultBo commonResultBo = new CommonResultBo();

        //按500一组行分组
        List<List<FlowRuProcBo>> flowGroupList = new ArrayList<>(10);
        // Splits the input into consecutive groups of 500 in input order. A group closes when it
        // reaches 500, and the trailing partial group is added only at the last index. Example:
        // 1201 rules give groups of 500, 500 and 201; exactly 1000 rules give two groups, and the
        // fresh empty list left over is never added.
        List<FlowRuProcBo> flowTmpList = new ArrayList<>(10);
        int flowRuProcSize = flowRuProcBoList.size();
        for (int i = 0; i < flowRuProcSize; i++) {
            flowTmpList.add(flowRuProcBoList.get(i));
            if(flowTmpList.size() % 500 == 0){
                flowGroupList.add(flowTmpList);
                flowTmpList = new ArrayList<>(10);
            }else if(i == flowRuProcSize - 1){
                if(flowTmpList.size() > 0) {
                    flowGroupList.add(flowTmpList);
                }
            }
        }

        //多线程执行
        int count = flowGroupList.size();
        // One count per group; every worker counts down in its finally block, so the await below
        // returns only after all submitted groups have finished, whether they succeeded or failed.
        final CountDownLatch countDownLatch = new CountDownLatch(count);

        // Concurrent collections because several workers merge their partial results into them at
        // the same time.
        Map<Long, Long> resultMap = new ConcurrentHashMap<>(16);
        List<Long> idList = new CopyOnWriteArrayList<>();

        for(int j = 0; j < count; ++j) {
            final List<FlowRuProcBo> flowRuBoList = flowGroupList.get(j);
            try {
                // The semaphore is static and shared with the other concurrent methods of this
                // class, so at most six tasks submitted through it run at once across all callers;
                // the submitting thread blocks here until a permit is free, and the worker returns
                // the permit in its finally block.
                SEMAPHORE.acquire();
                THREAD_POOL.execute(() -> {
                    // Each group runs in its own transaction on the worker thread, so a failing
                    // group is rolled back without affecting the groups that already finished.
                    TXHandle txHandle = TX.required();
                    try {
                        CommonResultBo commonResultBoTmp = this.preCreateProcessInstanceNoTx(flowRuBoList, flowOpType);

                        resultMap.putAll(commonResultBoTmp.getResultMap());
                        idList.addAll(commonResultBoTmp.getIdList());
                    } catch (Exception ex) {
                        OpmcLogUtils.error("1-FlowRuProcBatchDomainService.preCreateProcessInstance", ex);
                        //异常处理
                        txHandle.markRollback();
                    } finally {
                        txHandle.close();
                        SEMAPHORE.release();
                        countDownLatch.countDown();
                    }
                },RequestContext.get());
            }catch (InterruptedException interruptedException){
                // An interrupted wait for a permit is logged and its count released; that group is
                // not submitted and the loop moves on to the next one.
                OpmcLogUtils.error("2-FlowRuProcBatchDomainService.preCreateProcessInstance", interruptedException);
                countDownLatch.countDown();
            }
        }
        try {
            countDownLatch.await();
        }catch (InterruptedException e){
            OpmcLogUtils.error("3-FlowRuProcBatchDomainService.preCreateProcessInstance", e);
        }

        // Code 1 is set unconditionally; callers learn which evaluation objects got a process only
        // through resultMap (evaluation object id to process id) and idList.
        commonResultBo.setCode(1);
        commonResultBo.setIdList(idList);
        commonResultBo.setResultMap(resultMap);
        return commonResultBo;
    }

    /**
     * 生成工作流业务的batch规则转换为流程业务数据,若已存在，则不产生新的
     * 不启用事务，由客户端本身管理
     * @param flowRuProcBoList batch工作流业务规则
     * @return 处理结果
     */
    public CommonResultBo preCreateProcessInstanceNoTx(List<FlowRuProcBo> flowRuProcBoList, String flowOpType){
        LOG.error("begin preCreateProcessInstanceNoTx,traceId is [{}]",RequestContext.get().getTraceId());

        // Start time for the duration logged once the records are built.
        long preCreateStart = System.currentTimeMillis();

        //若为空返回-成功
        if(CollectionUtils.isEmpty(flowRuProcBoList)){
            // A null or empty list returns a fresh result without setting a code.
            return new CommonResultBo();
        }

        // Rules with a null or zero workflow version id are dropped before any lookup, so they
        // produce no records and do not appear in the result; if nothing remains, an empty result
        // is returned as well.
        List<FlowRuProcBo> flowRuProcBoListTmp = new ArrayList<>(flowRuProcBoList.size());
        for(FlowRuProcBo flowRuprocBo : flowRuProcBoList){
            if(null == flowRuprocBo.getFlowVid() || flowRuprocBo.getFlowVid() == 0){
                continue;
            }
            flowRuProcBoListTmp.add(flowRuprocBo);
        }
        flowRuProcBoList = flowRuProcBoListTmp;

        //若为空返回-成功
        if(CollectionUtils.isEmpty(flowRuProcBoList)){
            return new CommonResultBo();
        }

        CommonResultBo commonResultBo = new CommonResultBo();
        List<DynamicObject> ruProcResultList = new ArrayList<>(10);
        Map<Long, FlowRuProcBo> flowRuProcBoMap = new HashMap<>(flowRuProcBoList.size());

        List<Long> procIdList = new ArrayList<>(flowRuProcBoList.size());
        List<Long> actEvalObjIdList = new ArrayList<>(flowRuProcBoList.size());
        List<Long> flowDefIdList = new ArrayList<>(flowRuProcBoList.size());
        List<FlowRuProcBo> needPreInstanceFlowRuProcBoList = new ArrayList<>(10);

        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        // Must run before the loop below: it fills workflowMap, keyed by both workflow id and
        // process definition id, and writes each rule's flowDefId, which the loop then copies into
        // flowDefIdList.
        this.initializWorkflowMap(flowRuProcBoList, workflowMap);
        // needPreInstanceFlowRuProcBoList starts as every rule and is pruned below.
        // flowRuProcBoMap is keyed by evaluation object id, so when two rules share one, the later
        // rule is the one used for role and task generation.
        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            actEvalObjIdList.add(flowRuProcBo.getActEvalObjId());
            needPreInstanceFlowRuProcBoList.add(flowRuProcBo);

            flowDefIdList.add(flowRuProcBo.getFlowDefId());

            flowRuProcBoMap.put(flowRuProcBo.getActEvalObjId(), flowRuProcBo);
        }

        //非重置操作时先查询实例已存在的流程，已存在的不做处理
        if(!HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType)) {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            DynamicObject[] runProcDyns = flowRuProcEntityService.queryOriginalProcByEvaObjAndDefprocIdList(actEvalObjIdList, flowDefIdList);
            for (FlowRuProcBo ruProcBo : flowRuProcBoList) {
                for (DynamicObject ruProcDyn : runProcDyns) {
                    // Both the evaluation object and the definition must match; the same
                    // evaluation object under another definition still gets a new process.
                    if (ruProcBo.getActEvalObjId().equals(ruProcDyn.getLong("actevalobj"))
                            && ruProcBo.getFlowDefId().equals(ruProcDyn.getLong("defproc.id"))) {
                        //已存在的不做处理
                        needPreInstanceFlowRuProcBoList.remove(ruProcBo);

                        procIdList.add(ruProcDyn.getLong("id"));
                        ruProcResultList.add(ruProcDyn);
                    }
                }
            }
        }

        //生成工作流业务流程
        List<DynamicObject> ruProcList = batchGenerateRuProcess(needPreInstanceFlowRuProcBoList);
        // Processes, then nodes, then roles: each step reads ids from the previous one, and
        // processes and nodes are saved inside their generate methods before the next step runs.
        // Collectors.toMap throws on a duplicate key, so these ids must be unique.
        Map<Long, DynamicObject> procMap = ruProcList.stream().collect(Collectors.toMap(proc -> proc.getLong("id"), proc -> proc));
        //生成工作流业务节点
        List<DynamicObject> ruNodeList = batchGenerateRuNode(ruProcList, workflowMap);
        // The process and node lookups by id let task generation reach each role's process and
        // node without another query.
        Map<Long, DynamicObject> ruNodeMap = ruNodeList.stream().collect(Collectors.toMap(node -> node.getLong("id"), node -> node));
        LOG.info("begin batchGenerateRuRole,ruNodeList.size={}", ruNodeList.size());
        //生成工作流业务角色
        List<DynamicObject> ruRoleList = batchGenerateRuRole(ruNodeList, workflowMap, flowRuProcBoMap, Boolean.TRUE);
        LOG.info("after batchGenerateRuRole,ruRoleList.size={}", ruRoleList.size());

        // During a normal pre-creation only processes in setting mode "20" get tasks; their roles
        // are picked out by each role's flowruproc.id.
        Set<Long> handModeProcIdSet = ruProcList.stream().filter(proc -> proc.getString("settingmode").equals("20")).map(proc -> proc.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> handModeRuRoleList = new ArrayList<>(10);
        if(!CollectionUtils.isEmpty(handModeProcIdSet)){
            for (DynamicObject ruRole : ruRoleList) {
                if(handModeProcIdSet.contains(ruRole.getLong("flowruproc.id"))){
                    handModeRuRoleList.add(ruRole);
                }
            }
        }

        // On reset every new role gets tasks; otherwise only the roles of mode "20" processes do,
        // and all other roles are left without tasks.
        if(HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType)) {
            //生成工作流业务任务
            this.batchGenerateRuTask(flowRuProcBoMap, ruRoleList, procMap, ruNodeMap, Boolean.TRUE);
        }else{
            //生成工作流业务任务
            this.batchGenerateRuTask(flowRuProcBoMap, handModeRuRoleList, procMap, ruNodeMap, Boolean.TRUE);
        }

        // Roles are saved only after task generation, because batchGenerateRuTask may set
        // issethandler on these same role objects and this save persists that flag with the roles.
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        //保存流程业务角色
        flowRuRoleEntityService.save(ruRoleList.toArray(new DynamicObject[0]));

        commonResultBo.setCode(1);
        // idList holds only the processes created in this call, deduplicated; pre-existing
        // processes appear only in resultMap.
        procIdList = ruProcList.stream().map(e -> e.getLong("id")).distinct().collect(Collectors.toList());
        commonResultBo.setIdList(procIdList);
        ruProcResultList.addAll(ruProcList);
        // resultMap merges pre-existing and new processes by evaluation object id; when two
        // processes share one evaluation object, the first one is kept.
        commonResultBo.setResultMap(ruProcResultList.stream().collect(Collectors.toMap(proc -> proc.getLong("actevalobj"), proc -> proc.getLong("id"), (first, second) -> first)));

        long preCreateEnd = System.currentTimeMillis();
        LOG.info("【OPMC】-FlowRuProcBatchDomainService.preCreateProcessInstanceNoTx,deal [{}] data, takes time [{}] ms。", flowRuProcBoList.size(), preCreateEnd - preCreateStart);

        // Process info is generated for pre-existing and new processes alike, and only after all
        // records of this group are built.
        List<Long> ruProcIdList = ruProcResultList.stream().map(e->e.getLong("id")).collect(Collectors.toList());
        //生成流程提报信息
        ProcessInfoDomainService processInfoDomainService = new ProcessInfoDomainService();
        processInfoDomainService.createProcessInfo(ruProcIdList);

        return commonResultBo;
    }


    /**
     * 生成工作流业务流程
     * @param flowRuProcBoList 工作流流程实例列表
     * @return 工作流业务流程
     */
    protected List<DynamicObject> batchGenerateRuProcess(List<FlowRuProcBo> flowRuProcBoList){
        // An empty work list, for example when every rule already has an instance, skips
        // generation and saving and returns an empty list, which turns the node, role and task
        // steps into no-ops.
        if(CollectionUtils.isEmpty(flowRuProcBoList)){
            return new ArrayList<>(10);
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        List<DynamicObject> ruProcList = flowRuProcEntityService.batchGenerateRuProcess(flowRuProcBoList);

        //保存流程业务流程
        flowRuProcEntityService.save(ruProcList.toArray(new DynamicObject[0]));
        // The processes are saved here, so callers receive persisted objects whose ids the nodes
        // can reference.
        return ruProcList;
    }

    /**
     * 生成工作流业务节点
     * @param ruProcList 工作流业务流程
     * @return 工作流业务节点
     */
    protected List<DynamicObject> batchGenerateRuNode(List<DynamicObject> ruProcList, Map<Long, DynamicObject> workflowMap){
        // No processes means no nodes. The node service receives workflowMap, which
        // initializWorkflowMap must have filled first.
        if(CollectionUtils.isEmpty(ruProcList)){
            return new ArrayList<>(10);
        }

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        List<DynamicObject> ruNodeList = flowRuNodeEntityService.batchGenerateRuNode(ruProcList, workflowMap);
        //保存工作流业务节点
        flowRuNodeEntityService.save(ruNodeList.toArray(new DynamicObject[0]));
        // Nodes are saved before roles are generated from them.
        return ruNodeList;
    }

    /**
     * 生成工作流业务角色
     * @param ruNodeList 工作流实例节点
     * @param workflowMap 工作流缓存数据
     * @param isPreInstance 是否预提报
     * @return 工作流业务角色
     */
    protected List<DynamicObject> batchGenerateRuRole(List<DynamicObject> ruNodeList, Map<Long, DynamicObject> workflowMap, Map<Long, FlowRuProcBo> flowRuProcBoMap, Boolean isPreInstance){
        if(CollectionUtils.isEmpty(ruNodeList)){
            return new ArrayList<>(10);
        }

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Unlike processes and nodes, roles are not saved here; the caller saves them after task
        // generation may have changed them.
        List<DynamicObject> ruRoleList = flowRuRoleEntityService.batchGenerateRuRole(ruNodeList, workflowMap, flowRuProcBoMap, isPreInstance);

        return ruRoleList;
    }

    /**
     * 初始化工作流缓存数据
     * @param flowRuProcBoList 工作流业务规则
     * @param workflowMap 工作流缓存数据
     */
    protected void initializWorkflowMap(List<FlowRuProcBo> flowRuProcBoList, Map<Long, DynamicObject> workflowMap){

        // Each cache entry has two tiers: the workflow, then its process definition. Entries
        // already in WORKFLOW_MAP are copied into workflowMap directly; the rest are loaded from
        // the database in two queries and cached.
        List<Long> unCachedFlowVidList = new ArrayList<>(10);
        List<Long> unCachedDefprocIdList = new ArrayList<>(10);
        Map<Long, Long> flowDefWorkflowMap = new HashMap<>(16);
        Map<Long, CommonWorkflowCacheBo> newWorkflowCacheMap = new HashMap<>(16);

        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            // Cache hit: the definition id is taken from the first row of the workflow's
            // entryentity and written onto the rule, and both objects go into workflowMap; the
            // entry's visit time is refreshed and the entry put back so the shared map holds the
            // new timestamp.
            if(null != WorkFlowRuConstants.WORKFLOW_MAP.get(flowRuProcBo.getFlowVid())){
                DynamicObject workflow = (((CommonWorkflowCacheBo)WorkFlowRuConstants.WORKFLOW_MAP.get(flowRuProcBo.getFlowVid())).getWorkflow());
                workflowMap.put(flowRuProcBo.getFlowVid(), workflow);
                //设置工作流 业务规则中没有传流程业务模版id,设置流程业务模型id
                Long flowDefId = ((DynamicObject)workflow.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
                flowRuProcBo.setFlowDefId(flowDefId);
                workflowMap.put(flowDefId,(((CommonWorkflowCacheBo)WorkFlowRuConstants.WORKFLOW_MAP.get(flowRuProcBo.getFlowVid())).getFlowDef()));

                CommonWorkflowCacheBo workflowCacheBo = (CommonWorkflowCacheBo)WorkFlowRuConstants.WORKFLOW_MAP.get(workflow.getLong("id"));
                workflowCacheBo.setLastVistedTime(System.currentTimeMillis());
                WorkFlowRuConstants.WORKFLOW_MAP.put(workflow.getLong("id"), workflowCacheBo);
                // continue keeps cached workflows out of the database query below.
                continue;
            }

            unCachedFlowVidList.add(flowRuProcBo.getFlowVid());
        }

        // Every rule with an uncached version id goes into one IN query, repeats of the same id
        // included.
        QFilter filter = new QFilter("id", "in", unCachedFlowVidList);

        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject[] workflowDyns = workFlowEntityService.loadDynamicObjectArray(new QFilter[]{filter});

        // Each loaded workflow gets a new entry holding its first tier, and every rule with a
        // matching version id gets the definition id from the workflow's first entry row, the same
        // rule as on the cache-hit path.
        for(DynamicObject workflow : workflowDyns){
            CommonWorkflowCacheBo workflowCacheBo = new CommonWorkflowCacheBo();
            workflowCacheBo.setWorkflow(workflow);
            workflowMap.put(workflow.getLong("id"),workflow);
            Long flowDefId = ((DynamicObject)workflow.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
            unCachedDefprocIdList.add(flowDefId);
            //加入流程定义信息对应的流程信息，以便修改缓存对象
            flowDefWorkflowMap .put(flowDefId, workflow.getLong("id"));
            // First tier only: the entry is cached below, once its definition is attached.
            newWorkflowCacheMap.put(workflow.getLong("id"), workflowCacheBo);

            // Nested scan over all rules for each loaded workflow, so the cost grows with rules
            // times workflows.
            for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
                //设置工作流业务流程规则中的业务流程模型id
                if(flowRuProcBo.getFlowVid().equals(workflow.getLong("id"))){
                    flowRuProcBo.setFlowDefId(flowDefId);
                }
            }
        }

        // The second query loads the process definitions; each is added to workflowMap and
        // attached to the cache entry of the workflow that referenced it. flowDefWorkflowMap keeps
        // one workflow per definition id, so when two loaded workflows share a definition, only
        // the last one seen gets its second tier here.
        QFilter defProcFilter = new QFilter("id", "in", unCachedDefprocIdList);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        DynamicObject[] flowDefProcDyns = flowDefProcEntityService.loadDynamicObjectArray(new QFilter[]{defProcFilter});

        for (DynamicObject flowDefProc : flowDefProcDyns) {
            workflowMap.put(flowDefProc.getLong("id"),flowDefProc);
            //修改缓存数据，新增第二级
            CommonWorkflowCacheBo workflowCacheBo = newWorkflowCacheMap.get(flowDefWorkflowMap .get(flowDefProc.getLong("id")));
            // For newly cached entries the visit time is first set here, together with the second
            // tier.
            workflowCacheBo.setFlowDef(flowDefProc);
            workflowCacheBo.setLastVistedTime(System.currentTimeMillis());
            WorkFlowRuConstants.WORKFLOW_MAP.put(flowDefWorkflowMap .get(flowDefProc.getLong("id")), workflowCacheBo);
        }
    }

    /**
     * 生成工作流业务任务
     * @param ruRoleList 工作流业务角色
     * @return 工作流业务任务
     */
    protected List<DynamicObject> batchGenerateRuTask(Map<Long, FlowRuProcBo> flowRuProcBoMap, List<DynamicObject> ruRoleList, Map<Long, DynamicObject> procMap, Map<Long, DynamicObject> ruNodeMap, Boolean isPreInstance){
        // An empty role list returns at once, without loading or updating any pending roles or
        // nodes.
        if(CollectionUtils.isEmpty(ruRoleList)){
            return new ArrayList<>(10);
        }
        List<DynamicObject> ruTaskList = new ArrayList<>(10);

        // Maps each role id to its process through the role's flowruproc_id, because the handler
        // queries need the process of every role.
        Map<Long, DynamicObject> ruRoleProcMap = new HashMap<>(16);
        for (DynamicObject ruRole : ruRoleList) {
            ruRoleProcMap.put(ruRole.getLong("id"), procMap.get(ruRole.get("flowruproc_id")));
        }

        // Roles left with no handler at all, and their nodes, collected so they can be marked
        // pending and not active once the tasks are saved.
        List<DynamicObject> pendingRoleList = new ArrayList<>(10);
        List<DynamicObject> pendingNodeList = new ArrayList<>(10);

        List<DynamicObject> needQueryReplaceHandlerRoleList = new ArrayList<>(10);
        Map<Long, DynamicObject> needQueryReplaceProcMap = new HashMap<>(16);

        //计算节点和角色的处理人,设置角色是否已设置处理人
        Map<Long, List<Long>> roleHandlerMap = this.batchConcurrentQueryFlowRoleHandler(ruRoleList, ruRoleProcMap, Boolean.FALSE);
        // roleHandlerMap holds the normal lookup's handlers by role id; a role missing from it,
        // for example because its chunk failed, is treated as having no handlers.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        for (DynamicObject ruRole : ruRoleList) {
            // Starts true; only the mode "10" branch below, reached when raw roles were passed but
            // no handler was set for this role, turns it off, and then the role gets neither a
            // task nor a replacement lookup.
            boolean isNeedPreInstHandler = Boolean.TRUE;
            // The rule is found through the role's process and that process's evaluation object,
            // which is why flowRuProcBoMap is keyed by evaluation object id.
            FlowRuProcBo flowRuProcBo = flowRuProcBoMap.get(procMap.get( ruRole.get("flowruproc_id")).getLong("actevalobj"));
            List<Long> handlerList = roleHandlerMap.get(ruRole.getLong("id"));

            LOG.info("【OPMC】-FlowRuProcBatchDomainService.batchGenerateRuTask,traceId is {},ruroleId={},handlerList={}",RequestContext.get().getTraceId(),ruRole.getLong("id"),handlerList);

            //接口传入了原始角色时，使用原始角色和原始任务的处理人
            if(flowRuProcBo.getRawRoles() != null){
                // Raw roles passed by the caller, cross roles excluded, grouped by role definition
                // id; only the first raw role of each definition is checked for issethandler.
                Map<Long, List<DynamicObject>> rawRoleDefRoleMap = flowRuProcBo.getRawRoles().stream().filter(e-> e.getBoolean("iscrossrole") == false).collect(Collectors.groupingBy(k -> k.getLong("flowdefrole.id"), Collectors.toList()));
                //第一种情况：编制模式为20或者接口设置了处理人,根据角色定义id取接口任务的数据
                if(flowRuProcBo.getSettingMode().equals("20")
                        ||
                        (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null
                                && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                                && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))
                ) {
                    //根据接口角色id获取对应角色id的人员
                    if(flowRuProcBo.getRawTasks() != null){
                        //获取接口非跨节点的任务数据
                        Map<Long, List<DynamicObject>> rawRoleDefTaskMap = flowRuProcBo.getRawTasks().stream().filter(e-> e.getBoolean("flowrunode.iscrossnode") == false).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));
                        // Case 1 override: in mode "20", or when the caller marked the role as
                        // having handlers, the handler list becomes the handler_id of every
                        // non-cross-node raw task under the same role definition, replacing the
                        // looked-up list. Without raw tasks for that definition the looked-up list
                        // stays.
                        if (rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id"))!= null) {
                            //设置当前角色对应的处理人
                            handlerList = rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")).stream().map(k -> k.getLong("handler_id")).collect(Collectors.toList());
                        }
                    }
                }

                //第二种情况：非预提报,编制模式为10，且接口没有设置处理人
                if(flowRuProcBo.getSettingMode().equals("10")
                        && (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) == null
                            || rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                            || !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))){
                    //非预提报修改处理人为空-（系统自动获取）
                    isNeedPreInstHandler = Boolean.FALSE;
                }

                //(预提报方式) 编制模式为10，且接口设置处理人了-设置属性值为true
                if(flowRuProcBo.getSettingMode().equals("10")
                        && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null
                        && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                        && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")){
                    // Case 3: mode "10" with caller-set handlers marks the role, whose handlers
                    // case 1 has already replaced. The flag reaches the database when the caller
                    // saves the roles.
                    ruRole.set("issethandler", 1);

                }
            }

            // Worked cases: handlers [7, 9] produce tasks through generateTaskByRuRole with FALSE
            // as its last argument; an empty list queues the role for the replacement lookup; a
            // role whose flag was turned off gets neither.
            if(!CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler){
                List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(ruRole.getDynamicObject("flowrunode"), ruRole, handlerList, Boolean.FALSE);
                ruTaskList.addAll(tasks);
            }
            if(CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler) {
                //没有处理人的角色，后续查询替代处理人
                needQueryReplaceHandlerRoleList.add(ruRole);
                needQueryReplaceProcMap.put(ruRole.getLong("id"), procMap.get(ruRole.get("flowruproc_id")));
            }
        }

        // The second concurrent lookup, for replacement handlers, runs only over the queued roles;
        // an empty queue gives no chunks and an empty map.
        Map<Long, List<Long>> nodeReplaceHandlerMap = this.batchConcurrentQueryFlowRoleHandler(needQueryReplaceHandlerRoleList, needQueryReplaceProcMap, Boolean.TRUE);
        for (DynamicObject ruRole : needQueryReplaceHandlerRoleList) {
            List<Long> replaceHandlerList = nodeReplaceHandlerMap.get(ruRole.getLong("id"));
            LOG.info("【OPMC】-FlowRuProcBatchDomainService.batchGenerateRuTask,traceId is {},ruroleId={},replaceHandlerList={}",RequestContext.get().getTraceId(),ruRole.getLong("id"),replaceHandlerList);
            if(!CollectionUtils.isEmpty(replaceHandlerList)){
                List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(ruRole.getDynamicObject("flowrunode"), ruRole, replaceHandlerList, Boolean.TRUE);
                ruTaskList.addAll(tasks);
            }else{
                // No replacement either: one task is still created with handler id 0 so the role
                // has a task record, and the role and its node are queued for the status changes
                // below.
                List<Long> defaultHandlerList = new ArrayList<>(1);
                defaultHandlerList.add(0L);
                ruTaskList.addAll(flowRuTaskEntityService.generateTaskByRuRole(ruRole.getDynamicObject("flowrunode"), ruRole, defaultHandlerList, Boolean.TRUE));
                pendingRoleList.add(ruRole);
                pendingNodeList.add(ruNodeMap.get(ruRole.getLong("flowrunode.id")));
            }
        }

        //保存任务
        flowRuTaskEntityService.save(ruTaskList.toArray(new DynamicObject[0]));

        // Tasks are saved first; the pending roles are then reloaded by id and set to PENDING, and
        // their nodes set to NOT_ACTIVE, each saved only when the reload returned something. A
        // node holding several such roles appears several times in the id list.
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] pendRuRoles = flowRuRoleEntityService.loadRuRoleByIds(pendingRoleList.stream().map(role->role.getLong("id")).collect(Collectors.toList()));
        for (DynamicObject ruRole : pendRuRoles) {
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
        }
        if(!HRObjectUtils.isEmpty(pendRuRoles)) {
            flowRuRoleEntityService.save(pendRuRoles);
        }

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] pendRuNodes = flowRuNodeEntityService.loadRuNodeByIds(pendingNodeList.stream().map(rn->rn.getLong("id")).collect(Collectors.toList()));

        for (DynamicObject ruNode : pendRuNodes) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        }
        if(!HRObjectUtils.isEmpty(pendRuNodes)) {
            flowRuNodeEntityService.save(pendRuNodes);
        }

        // Returns the generated tasks, already saved; the calls in preCreateProcessInstanceNoTx
        // ignore this list.
        return ruTaskList;
    }

    protected void  initializWorkflowDefRoleMap(DynamicObject[] roleDefDyns, Map<Long, Long> roleDefWorkflowMap){
        // Adds each role definition to the flowRoleDefMap of its workflow's cache entry, found
        // through roleDefWorkflowMap (role definition id to workflow id). A missing entry or map
        // is created, so an entry may hold role definitions without a workflow tier.
        for (DynamicObject roleDef : roleDefDyns) {
            Long workflowId = roleDefWorkflowMap.get(roleDef.getLong("id"));
            CommonWorkflowCacheBo comWorkflowCacheBo = (CommonWorkflowCacheBo) WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId);
            if(null == comWorkflowCacheBo){
                comWorkflowCacheBo = new CommonWorkflowCacheBo();
            }

            Map<Long, DynamicObject> roleDefCacheMap = comWorkflowCacheBo.getFlowRoleDefMap();
            if(null == roleDefCacheMap){
                roleDefCacheMap = new HashMap<>(16);
            }
            roleDefCacheMap.put(roleDef.getLong("id"), roleDef);

            comWorkflowCacheBo.setFlowRoleDefMap(roleDefCacheMap);
            // Put back each time so the shared map holds the updated entry.
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflowId, comWorkflowCacheBo);
        }
    }

    /**
     * 并发批量查询工作流角色处理人id
     * @param ruRoleList 工作流实例角色列表
     * @param ruRoleProcMap Key:工作流实例角色id,Value:工作流实例流程
     * @param isNodeReplace 是否查询替代处理人
     * @return Key:工作流实例角色id,Value:工作流业务处理人
     */
    public Map<Long, List<Long>> batchConcurrentQueryFlowRoleHandler(List<DynamicObject> ruRoleList, Map<Long, DynamicObject> ruRoleProcMap, boolean isNodeReplace){

        // Concurrent map because chunk workers write into it simultaneously; a role whose chunk
        // threw is simply missing from the result.
        Map<Long, List<Long>> retMap = new ConcurrentHashMap<>(16);

        List<List<DynamicObject>> roleGroupList = new ArrayList<>(10);
        int roleSize = ruRoleList.size();
        List<DynamicObject> roleTmpList = new ArrayList<>(10);

        //获取每次查询并发角色数，缺省为500，可自配
        BatchDataConfigApplicationService batchDataConfigApplicationService = new BatchDataConfigApplicationService();
        DynamicObject batchDataConfigDy = batchDataConfigApplicationService.getBatchDataConfigByKey("CONCURRENT_QUERY_ROLECOUNT");
        // The chunk size comes from batch data config CONCURRENT_QUERY_ROLECOUNT; a missing config
        // or a num of zero or less keeps the default of 500. Example: 1200 roles with num 400 give
        // three chunks of 400.
        int concurrentQueryPerCount = 500;
        if((null != batchDataConfigDy) && (batchDataConfigDy.getInt("num") > 0)){
            concurrentQueryPerCount = batchDataConfigDy.getInt("num");
        }

        // Same closing rule as the process grouping: a full chunk closes on its size, the partial
        // one on the last index; an empty role list gives no chunks, so the latch is zero and an
        // empty map is returned.
        for (int i = 0; i < roleSize; i++) {
            roleTmpList.add(ruRoleList.get(i));
            if(roleTmpList.size() % concurrentQueryPerCount == 0){
                roleGroupList.add(roleTmpList);
                roleTmpList = new ArrayList<>(10);
            }else if(i == roleSize - 1){
                if(roleTmpList.size() > 0) {
                    roleGroupList.add(roleTmpList);
                }
            }
        }

        //多线程执行
        int count = roleGroupList.size();
        final CountDownLatch countDownLatch = new CountDownLatch(count);

        // One handler service instance is shared by all workers of this call.
        FlowBatchHandlerDomainService flowBatchHandlerDomainService = new FlowBatchHandlerDomainService();
        for(int j = 0; j < count; ++j) {
            final List<DynamicObject> roleList = roleGroupList.get(j);
            try {
                //多线程查询，使用信号量控制
                // Without a free permit the chunk runs on the calling thread, so a caller that
                // already holds a permit never waits for one held by another worker.
                final boolean pooled = SEMAPHORE.tryAcquire(0, TimeUnit.MILLISECONDS);
                // The caller's context is captured before submission and copied into the worker,
                // so the handler queries run under the caller's context.
                RequestContext mainContext = RequestContext.get();
                Runnable queryTask = ()->{
                    if(pooled) {
                        RequestContext.copyAndSet(mainContext);
                    }
                    try{
                        // Per-chunk role to process map; a role absent from ruRoleProcMap is
                        // mapped to null.
                        Map<Long, DynamicObject> roleProcTmpMap = new HashMap<>(roleList.size());
                        for (DynamicObject ruRole : roleList) {
                            roleProcTmpMap.put(ruRole.getLong("id"),ruRoleProcMap.get(ruRole.getLong("id")));
                        }
                        Map<Long, List<Long>> handlerMap = new HashMap<>(10);
                        LOG.info("【OPMC】-FlowBatchHandlerDomainService.batchConcurrentQueryFlowRoleHandler,roleList = {},traceId is {}", SerializationUtils.toJsonString(roleList),RequestContext.get().getTraceId());
                        // isNodeReplace selects the replacement-handler query; otherwise the
                        // normal handler query runs.
                        if(isNodeReplace){
                            handlerMap = flowBatchHandlerDomainService.queryReplaceFlowRoleHandler(roleList, roleProcTmpMap);
                            LOG.info("【OPMC】-FlowBatchHandlerDomainService.queryReplaceFlowRoleHandler,traceId is {},handlerMap={}",RequestContext.get().getTraceId(),handlerMap);
                        }else{
                            handlerMap = flowBatchHandlerDomainService.batchQueryFlowRoleHandler(roleList, roleProcTmpMap);
                            LOG.info("【OPMC】-FlowBatchHandlerDomainService.batchQueryFlowRoleHandler,traceId is {},handlerMap={}",RequestContext.get().getTraceId(),handlerMap);
                        }

                        // Merges the chunk's result; when the input list has no repeated roles,
                        // role ids differ across chunks and entries do not overwrite each other.
                        for (Map.Entry<Long, List<Long>> entry : handlerMap.entrySet())
                        {
                            retMap.put(entry.getKey(), entry.getValue());
                        }
                    }catch (Exception exception){
                        // A failed chunk is only logged, so its roles get no handlers and the
                        // caller falls back to replacement or placeholder handling.
                        LOG.error("FlowRuProcBatchDomainService.batchConcurrentQueryFlowRoleHandler",exception);
                    }finally {
                        if(pooled) {
                            SEMAPHORE.release();
                        }
                        countDownLatch.countDown();
                    }
                };
                if(pooled) {
                    THREAD_POOL.execute(queryTask, RequestContext.get());
                }else{
                    queryTask.run();
                }
            }catch (InterruptedException interruptedException){
                LOG.error(interruptedException);
                countDownLatch.countDown();
            }
        }
        try {
            countDownLatch.await();
        }catch (InterruptedException e){
            LOG.error(e);
        }

        return retMap;
    }

    /*********************************************************************************
     *
     * 批量发起流程
     *
     /********************************************************************************/

    /**
     * 使用BATCH规则批量发起流程，
     * 分组后多线程处理，处理完成后统一批量保存
     * @param flowRuProcBoList  BATCH规则对象
     * @return 发起结果
     */
    public CommonResultBo startBatchProcess(List<FlowRuProcBo> flowRuProcBoList){

        // An empty input returns a result without a code.
        CommonResultBo commonResultBo = new CommonResultBo();
        if(CollectionUtils.isEmpty(flowRuProcBoList)){
            return commonResultBo;
        }

        // detailMap and resultMap are written by worker threads, hence the concurrent maps; both
        // are returned as they are.
        Map<Long, String> detailMap = new ConcurrentHashMap<>(16);
        Map<Long, Long> resultMap = new ConcurrentHashMap<>(16);

        long startTime = System.currentTimeMillis();

        //按配置数量分组
        List<List<FlowRuProcBo>> flowGroupList = new ArrayList<>(10);
        List<FlowRuProcBo> flowTmpList = new ArrayList<>(10);
        int flowRuProcSize = flowRuProcBoList.size();

        //获取每组发起流程数，缺省为200，可自配
        BatchDataConfigApplicationService batchDataConfigApplicationService = new BatchDataConfigApplicationService();
        // Group size comes from STARTWORKFLOW_MQ_PERCOUNT, defaulting to 200 when the config is
        // missing or not positive; groups are built as in preCreateProcessInstance.
        DynamicObject batchDataConfigDy = batchDataConfigApplicationService.getBatchDataConfigByKey("STARTWORKFLOW_MQ_PERCOUNT");
        int startWorkflowPerCount = 200;
        if((null != batchDataConfigDy) && batchDataConfigDy.getInt("num") > 0){
            startWorkflowPerCount = batchDataConfigDy.getInt("num");
        }
        for (int i = 0; i <flowRuProcSize; i++) {
            flowTmpList.add(flowRuProcBoList.get(i));
            if(flowTmpList.size() % startWorkflowPerCount == 0){
                flowGroupList.add(flowTmpList);
                flowTmpList = new ArrayList<>(10);
            }else if(i == flowRuProcSize - 1){
                if(flowTmpList.size() > 0) {
                    flowGroupList.add(flowTmpList);
                }
            }
        }

        //存放已存在流程实例信息
        List<Long> actevaObjIdList = new ArrayList<>(10);
        List<Long> flowDefIdList = new ArrayList<>(10);

        // initializWorkflowMap runs on a fresh instance and writes flowDefId onto the rule objects
        // themselves, which the loop below reads and the workers later receive.
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();

        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        flowRuProcBatchDomainService.initializWorkflowMap(flowRuProcBoList, workflowMap);

        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            actevaObjIdList.add(flowRuProcBo.getActEvalObjId());
            flowDefIdList.add(flowRuProcBo.getFlowDefId());
        }

        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // One query up front for existing processes, keyed by the string concatenation of
        // evaluation object id and definition id, and shared read-only with all workers.
        // Collectors.toMap throws if two stored processes produce the same key.
        DynamicObject[] runProcDyns = flowRuProcEntityService.queryProcByEvaObjIdAndDefprocIds(actevaObjIdList, flowDefIdList);
        Map<String, DynamicObject> ruprocMap = Arrays.stream(runProcDyns).collect(Collectors.toMap(k -> k.getString("actevalobj") + k.getString("defproc.id"), v -> v));


        //多线程执行
        int count = flowGroupList.size();
        final CountDownLatch countDownLatch = new CountDownLatch(count);

        // Workers append to these lists concurrently; copy-on-write lists allow that, and they are
        // read only after the latch opens.
        List<DynamicObject> toSaveRuProcList = new CopyOnWriteArrayList<>();
        List<DynamicObject> toSaveRuNodeList = new CopyOnWriteArrayList<>();
        List<DynamicObject> toSaveRuRoleList = new CopyOnWriteArrayList<>();
        List<DynamicObject> toUpdateRuTaskList = new CopyOnWriteArrayList<>();
        List<DynamicObject> toAddRuTaskList = new CopyOnWriteArrayList<>();

        for(int j = 0; j < count; ++j) {
            final List<FlowRuProcBo> flowRuBoList = flowGroupList.get(j);
            try {
                //流程提报
                SEMAPHORE.acquire();
                THREAD_POOL.execute(() -> {
                    try {
                        // A new start service per group; it writes its results into the shared
                        // maps and lists.
                        FlowRuProcBatchStartDomainService flowRuProcBatchStartDomainService = new FlowRuProcBatchStartDomainService();
                        flowRuProcBatchStartDomainService.startBatchProcess(flowRuBoList, detailMap, resultMap, toSaveRuProcList, toSaveRuNodeList, toSaveRuRoleList, toUpdateRuTaskList,
                                toAddRuTaskList, ruprocMap);

                    } catch (Exception exception) {
                        OpmcLogUtils.error("startBatchProcess-startBatchProcess", exception);
                    } finally {
                        SEMAPHORE.release();
                        countDownLatch.countDown();
                    }
                }, RequestContext.get());
            }catch (InterruptedException interruptedException){
                OpmcLogUtils.error("startBatchProcess", interruptedException);
                countDownLatch.countDown();
            }
        }

        try {
            countDownLatch.await();
        }catch (InterruptedException e){
            OpmcLogUtils.error("startBatchProcess", e);
        }

        //使用事务保存数据，批量保存修改任务、新增任务
        TXHandle txHandle = TX.required();
        // All collected records are saved in one transaction once every worker has finished:
        // updated tasks, new tasks, roles, nodes, then processes. Every task gets the batch number
        // of the first input rule, so one call is expected to carry a single batch.
        try {
            if(!CollectionUtils.isEmpty(toUpdateRuTaskList)){
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                for (DynamicObject ruTask : toUpdateRuTaskList) {
                    ruTask.set("batchno", flowRuProcBoList.get(0).getBatchNo());
                }
                flowRuTaskEntityService.save(toUpdateRuTaskList.toArray(new DynamicObject[0]));
            }

            if(!CollectionUtils.isEmpty(toAddRuTaskList)){
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                for (DynamicObject ruTask : toAddRuTaskList) {
                    ruTask.set("batchno", flowRuProcBoList.get(0).getBatchNo());
                }
                flowRuTaskEntityService.save(toAddRuTaskList.toArray(new DynamicObject[0]));
            }

            if(!CollectionUtils.isEmpty(toSaveRuRoleList)){
                FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
                flowRuRoleEntityService.save(toSaveRuRoleList.toArray(new DynamicObject[0]));
            }

            if(!CollectionUtils.isEmpty(toSaveRuNodeList)){
                FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
                flowRuNodeEntityService.save(toSaveRuNodeList.toArray(new DynamicObject[0]));
            }

            // Each process's current running role is set from its currentnode just before the
            // processes are saved.
            FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
            for (DynamicObject toUpdateProc : toSaveRuProcList) {
                flowRuProcDomainService.setCurrentRunRole(toUpdateProc,toUpdateProc.getDynamicObject("currentnode"));
            }

            if(!CollectionUtils.isEmpty(toSaveRuProcList)){
                flowRuProcEntityService.save(toSaveRuProcList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // A save failure rolls back every write of this batch and is logged, not rethrown; the
            // method returns code 0 with an empty result map, so no object counts as started.
            txHandle.markRollback();
            LOG.error("startBatchProcess-saveData", e);
            commonResultBo.setCode(0);
            return commonResultBo;
        } finally {
            txHandle.close();
        }

        //生成流程提报信息
        List<Long> ruProcIdList = toSaveRuProcList.stream().map(rp->rp.getLong("id")).collect(Collectors.toList());

        // Process info is built outside the save transaction, from the saved processes; its errors
        // are logged and ignored.
        try {
            ProcessInfoDomainService processInfoDomainService = new ProcessInfoDomainService();
            processInfoDomainService.createProcessInfo(ruProcIdList);
        }catch (Exception ex){
            OpmcLogUtils.error("FlowRuProcBatchDomainService.startBatchProcess:createProcessInfo", ex);
        }

        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // Default evaluation records are generated only when the first rule's workflow type is "2"
        // and the customer parameter CREATE_DEFAULTEVADATA is "1".
        String isCreateDefaultEvaData = perfParamConfAppService.getPerfCustomerParamConfig("CREATE_DEFAULTEVADATA");
        //工作流类型为2且开启参数时，生成默认评价记录
        if(flowRuProcBoList.get(0).getWorkflowType().equals("2") && "1".equals(isCreateDefaultEvaData)){
            try {
                // Updated and new tasks alike are passed on for record generation.
                List<DynamicObject> activeTaskIdList = new ArrayList<>(10);
                if(!CollectionUtils.isEmpty(toUpdateRuTaskList)) {
                    activeTaskIdList.addAll(toUpdateRuTaskList);
                }

                if(!CollectionUtils.isEmpty(toAddRuTaskList)) {
                    activeTaskIdList.addAll(toAddRuTaskList);
                }

                if (!CollectionUtils.isEmpty(toSaveRuProcList)) {
                    // Each task is paired with the evaluation object of its process, looked up
                    // through flowruproc.id; a task whose process is not among the saved processes
                    // gets a null evaluation object id.
                    Map<Long, Long> ruProcActevaObjMap = toSaveRuProcList.stream().collect(Collectors.toMap(rp -> rp.getLong("id"), rp -> rp.getLong("actevalobj")));

                    List<Map<String, Object>> actEvalObjTaskList = new ArrayList<>(10);
                    for(DynamicObject task : activeTaskIdList){
                        Map<String, Object> evaObjTaskMap = new HashMap<>(16);
                        evaObjTaskMap.put("actEvalObjId",ruProcActevaObjMap.get(task.getLong("flowruproc.id")));
                        evaObjTaskMap.put("taskId",task.getLong("id"));

                        actEvalObjTaskList.add(evaObjTaskMap);
                    }

                    // Calls generateBatchData of IEPABatchGenEvalRecordService through
                    // LocalServiceInvokeHelper with the list of actEvalObjId/taskId maps; any
                    // failure is only logged.
                    LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa", "IEPABatchGenEvalRecordService", "generateBatchData", actEvalObjTaskList);
                }
            }catch (Exception ex){
                OpmcLogUtils.error("FlowRuProcBatchDomainService.startBatchProcess:generateBatchData", ex);
            }
        }

        commonResultBo.setCode(1);
        // idList lists every input evaluation object id whatever the outcome; per-object outcomes
        // are in detailMap and resultMap.
        commonResultBo.setIdList(flowRuProcBoList.stream().map(bo->bo.getActEvalObjId()).collect(Collectors.toList()));
        commonResultBo.setDetailMap(detailMap);
        commonResultBo.setResultMap(resultMap);

        long endTime = System.currentTimeMillis();

        String message = MessageFormat.format("startBatchProcess deal data count {0},takes time {1} ms", flowRuProcBoList.size(), endTime - startTime);
        OpmcLogUtils.info("FlowRuProcBatchDomainService.startBatchProcess", message);

        return commonResultBo;
    }

    /*********************************************************************************
     *
     * 缓存处理方法
     *
     /********************************************************************************/
    public CommonWorkflowCacheBo getWorkflowMap(Long workflowId){

        // Sets the distributed FLOWLOCK flag to "1" while the entry is read or built and back to
        // "0" afterwards; this method never checks the flag itself, getWorkflowCacheLock reports
        // it. If an exception is thrown in between, the flag stays "1" until its 10 * 60 timeout
        // lapses.
        this.setWorkflowCacheLock(workflowId, "1");

        // A hit refreshes the visit time and writes the entry back; a miss loads it, and the
        // result is null when no workflow with that id exists.
        CommonWorkflowCacheBo comWorkflowCacheBo = (CommonWorkflowCacheBo) WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId);
        if(null != comWorkflowCacheBo){
            comWorkflowCacheBo.setLastVistedTime(System.currentTimeMillis());
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflowId, comWorkflowCacheBo);
        }else{
            this.initializWorkflowMapByWorkflowId(Collections.singletonList(workflowId));
            comWorkflowCacheBo = (CommonWorkflowCacheBo) WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId);
        }

        this.setWorkflowCacheLock(workflowId, "0");

        return comWorkflowCacheBo;
    }

    protected void initializWorkflowMapByWorkflowId(List<Long> workflowIdList){

        // Same two-tier load as initializWorkflowMap but from plain workflow ids: no rules are
        // updated, nothing goes into a local map, and the visit time is set when the entry is
        // created.
        List<Long> unCachedFlowVidList = new ArrayList<>(10);
        List<Long> unCachedDefprocIdList = new ArrayList<>(10);
        Map<Long, Long> flowDefWorkflowMap = new HashMap<>(16);

        for (Long workflowId : workflowIdList) {
            if(null == WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId)){
                unCachedFlowVidList.add(workflowId);
            }
        }

        // Ids already cached are skipped; a fully cached list still runs both queries with empty
        // IN lists.
        QFilter filter = new QFilter("id", "in", unCachedFlowVidList);

        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject[] workflowDyns = workFlowEntityService.loadDynamicObjectArray(new QFilter[]{filter});

        for(DynamicObject workflow : workflowDyns){
            CommonWorkflowCacheBo workflowCacheBo = new CommonWorkflowCacheBo();
            workflowCacheBo.setWorkflow(workflow);
            workflowCacheBo.setLastVistedTime(System.currentTimeMillis());

            Long flowDefId = ((DynamicObject)workflow.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
            unCachedDefprocIdList.add(flowDefId);
            //加入流程定义信息对应的流程信息，以便修改缓存对象
            flowDefWorkflowMap .put(flowDefId, workflow.getLong("id"));
            //初始化缓存数据，只有一级
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflow.getLong("id"), workflowCacheBo);
        }

        QFilter defProcFilter = new QFilter("id", "in", unCachedDefprocIdList);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        DynamicObject[] flowDefProcDyns = flowDefProcEntityService.loadDynamicObjectArray(new QFilter[]{defProcFilter});

        for (DynamicObject flowDefProc : flowDefProcDyns) {
            //修改缓存数据，新增第二级
            CommonWorkflowCacheBo workflowCacheBo = (CommonWorkflowCacheBo)WorkFlowRuConstants.WORKFLOW_MAP.get(flowDefWorkflowMap .get(flowDefProc.getLong("id")));
            // Attaches the definition to the entry of the workflow that referenced it; as in
            // initializWorkflowMap, a definition shared by several workflows is attached only to
            // the last one mapped.
            workflowCacheBo.setFlowDef(flowDefProc);

            WorkFlowRuConstants.WORKFLOW_MAP.put(flowDefWorkflowMap .get(flowDefProc.getLong("id")), workflowCacheBo);
        }
    }


    /**
     * 获取更改缓存状态值
     * @param workflowId 工作流id
     * @return 未加锁时为true
     */
    public Boolean getWorkflowCacheLock(Long workflowId) {

        // Reads the flag written by setWorkflowCacheLock: only "1" means locked and yields FALSE,
        // while "0" or a missing or expired key yields TRUE.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcworkflow"));

        if("1".equals(cache.get("FLOWLOCK" + workflowId))){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 更改缓存状态值
     * @param workflowId 工作流id
     * @param isLock 0或为1
     */
    public void setWorkflowCacheLock(Long workflowId, String isLock){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcworkflow"));

        // The key is FLOWLOCK plus the workflow id and expires after 10 * 60, so a flag that is
        // never reset lapses on its own.
        cache.put("FLOWLOCK" + workflowId, isLock, 10 * 60);
    }

    /**
     * 更改缓存状态值
     * @param dataId 数据id
     * @param isLock 0或为1
     */
    public void setMQMessageLock(String dataId, String isLock){
        // Same flag pattern as the workflow lock, but in the opmcmsglock region under OPMCMQLOCK
        // plus the data id; getMQMessageLock treats only "1" as locked.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcmsglock"));

        cache.put("OPMCMQLOCK" + dataId, isLock, 10 * 60);
    }


    /**
     * 移除
     * @param dataId 数据id
     */
    public void removeMQMessageLock(String dataId){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcmsglock"));

        // Removing the key makes getMQMessageLock return TRUE, just as writing "0" would.
        cache.remove("OPMCMQLOCK" + dataId);
    }

    /**
     * 获取更改缓存状态值
     * @param dataId 数据id
     * @return 未加锁时为true
     */
    public Boolean getMQMessageLock(String dataId){

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcmsglock"));

        // Only "1" counts as locked; any other value or no entry returns TRUE.
        if("1".equals(cache.get("OPMCMQLOCK" + dataId))){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 更改缓存状态值
     * @param dataIds 数据id
     * @param isLock 0或为1
     */
    public void setDataLock(String dataIds, String isLock){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcdatalock"));

        // Data locks live in their own region with a shorter 2 * 60 timeout; dataIds is used as
        // one string, so the same ids in another order or format form a different key.
        cache.put("OPMCMQDATALOCK" + dataIds, isLock, 2 * 60);
    }

    /**
     * 获取更改缓存状态值
     * @param dataIds 数据id
     * @return 未加锁时为true
     */
    public Boolean getDataLock(String dataIds){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmcdatalock"));

        // Same rule as the other flags: only "1" locks.
        if("1".equals(cache.get("OPMCMQDATALOCK" + dataIds))){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 获取未缓存的考核对象id
     * @param currentEvaObjIdList 考核对象id
     * @param cacheKey 缓存key
     * @return 考核对象id
     */
    public List<Long> getUncachedActEvaObjIdList(List<Long> currentEvaObjIdList, String cacheKey){

        // Returns the ids not yet recorded under cacheKey and records them; the distributed lock
        // on cacheKey makes the read, compare and rewrite one step across nodes. Example: the
        // cache holds "1" and "2" and the input is [2, 3], so the result is [3] and the list
        // becomes 1, 2, 3 for another 20 * 60.
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("OpmcRegion"));

        DLock lock = DLock.create(cacheKey);
        List<Long> evalObjectIds = new ArrayList<>(10);
        try {
            lock.lock();
            String[] existsIds = commonRegionCache.getList(cacheKey);

            // With an existing list, the list is removed and rewritten as the union, which also
            // drops duplicate strings; an uncached id repeated in the input is returned once per
            // repeat, since only the original list is checked.
            if(null != existsIds && existsIds.length > 0){
                List<String> existsIdTmpList = new ArrayList<>(Arrays.asList(existsIds));
                List<String> existsIdNewList = new ArrayList<>(Arrays.asList(existsIds));

                Set<String> existsIdSet = new HashSet<>(existsIdNewList);
                for (Long actevaObjId : currentEvaObjIdList) {
                    if(!existsIdTmpList.contains(String.valueOf(actevaObjId))){
                        evalObjectIds.add(actevaObjId);
                        existsIdSet.add(String.valueOf(actevaObjId));
                    }
                }

                commonRegionCache.remove(cacheKey);
                String[] cacheValue = existsIdSet.stream().map(Object::toString).toArray(String[]::new);
                commonRegionCache.addList(cacheKey, cacheValue, 20 * 60);

                return evalObjectIds;
            }

            // First call for the key: all input ids are cached and the input list itself is
            // returned, repeats included.
            String[] cacheValue = currentEvaObjIdList.stream().map(Object::toString).toArray(String[]::new);
            commonRegionCache.addList(cacheKey, cacheValue, 20 * 60);

            return currentEvaObjIdList;
        }catch (Exception e){
            // On an exception the ids gathered so far are returned, possibly none; the lock is
            // released in finally either way.
            OpmcLogUtils.error("FlowRuProcBatchDomainService#getUncachedActEvaObjIdList", e);
            return evalObjectIds;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 清理缓存中存在的考核对象id
     * @param taskType 任务类型
     * @param activityId 活动id
     * @param toCleanEvaObjIdList 考核对象
     */
    public void cleanStartFlowCache(String taskType, String activityId, List<String> toCleanEvaObjIdList){

        // Uses the same region and a key of STARTFLOW plus task type and activity id, under a
        // distributed lock on that key.
        String cacheKey = "STARTFLOW" + taskType + activityId;
        DLock lock = DLock.create(cacheKey);
        try {
            lock.lock();
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("OpmcRegion"));

            String[] existsIds = commonRegionCache.getList(cacheKey);
            List<String> existsIdTmpList = new ArrayList<>(Arrays.asList(existsIds));

            Set<String> existsIdSet = new HashSet<>(existsIdTmpList);
            // The stored list is always removed first and rewritten only when ids to clean are
            // given and some ids remain, so an empty or null toCleanEvaObjIdList clears the whole
            // list. Example: stored 1, 2, 3 and clean ["2"] leave 1, 3 for 20 * 60.
            commonRegionCache.remove(cacheKey);
            if(!CollectionUtils.isEmpty(toCleanEvaObjIdList)){
                existsIdSet.removeAll(toCleanEvaObjIdList);
                String[] cacheValue = existsIdSet.stream().map(Object::toString).toArray(String[]::new);
                if(null != cacheValue && cacheValue.length > 0){
                    commonRegionCache.addList(cacheKey, cacheValue, 20 * 60);
                }
            }
        }catch (Exception e) {
            // Errors are logged and swallowed; the lock is still released in finally.
            OpmcLogUtils.error("TobeFormulateCacheCleanList.cleanStartFlowCache", e);
            return;
        }finally {
            lock.unlock();
        }
    }


    /*********************************************************************************
     *
     * 公共缓存处理方法
     *
     /********************************************************************************/
    /**
     * 存放公共的缓存信息
     * @param cacheKey 缓存key
     * @param value 数据单元
     */
    public void setCommonCache(String cacheKey, String value) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmc"));

        // Stored without a timeout argument in the opmc region; getCommonCache and
        // cleanCommonCache use the same region.
        cache.put(cacheKey, value);
    }

    /**
     * 读取公共的缓存信息
     * @param cacheKey 缓存key
     * @return 数据单元
     */
    public String getCommonCache(String cacheKey){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmc"));

        // Returns the stored value cast to String, the type setCommonCache writes.
        return (String)cache.get(cacheKey);
    }

    /**
     * 删除公共的缓存信息
     * @param cacheKey 缓存key
     */
    public void cleanCommonCache(String cacheKey){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("opmc"));

        // Removes the key written by setCommonCache.
        cache.remove(cacheKey);
    }
}
