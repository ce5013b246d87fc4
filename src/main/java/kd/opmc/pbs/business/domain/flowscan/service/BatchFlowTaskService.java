/*
 * Turns queued batch workflow-start tasks into workflow process instances and reports each outcome
 * back to the evaluation objects. Callers queue task rows through batchFlowTaskWrite.
 * dealBatchFlowTask runs specific task ids on request, and batchFlowTaskScanExe picks up rows that
 * have stayed in one status longer than the configured minute limits. Both paths claim a data-lock
 * key, save the tasks as PROCESSING and hand them to processFlowTask, which works on each task's
 * entry rows, writes the new instance ids back and then sends merged messages. Tasks are then
 * saved as PROCESSED, failed ones are saved again as UNPROCESS so a later run retries them, and
 * the key is released by writing "0".
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjInfo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPACalibrationService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * Flow批量流程任务服务
 *
 */
public class BatchFlowTaskService {

    private static final Log LOG = LogFactory.getLog(BatchStartEvalEntityService.class);

    /**
     * 获得 BatchFlowTaskService 服务
     */
    @Deprecated
    public static BatchFlowTaskService getInstance() {
        // Returns whatever instance ServiceFactory holds for this class instead of creating a new
        // one.
        return ServiceFactory.getService(BatchFlowTaskService.class);
    }

    /**
     * 批量触发启动流程接口，写入Flow批量任务表
     *
     * @param flowRuProcBoList 流程参数列表
     * @param taskType 任务类型
     */
    public BatchFlowTaskResultBo batchFlowTaskWrite(List<FlowRuProcBo> flowRuProcBoList, String taskType) {
        // A null or empty list returns early with operation type "0" and a localized message, and
        // no task rows are created.
        if (CollectionUtils.isEmpty(flowRuProcBoList)) {
            return buildResultInfo("0", ResManager.loadKDString("请求数据不能为空。", "BatchFlowTaskService_0", "opmc-pbs-business", new Object[0]) );
        }
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        // Row creation is left to BatchStartEvalEntityService; this method adds only the
        // empty-input guard and passes taskType through unchanged.
        return  batchStartEvalEntityService.generateBatchFlowTaskData(flowRuProcBoList, taskType);
    }

    /**
     * Used for early exits; only operation type and detail are filled, so every other field of the
     * result keeps its default.
     */
    private BatchFlowTaskResultBo buildResultInfo(String operationType, String resultDetail) {
        BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
        batchFlowTaskResultBo.setOperationType(operationType);
        batchFlowTaskResultBo.setResultDetial(resultDetail);
        return batchFlowTaskResultBo;
    }

    /**
     * 查询未处理的Flow任务
     */
    public DynamicObject[] queryUnProcessFlowTask(int top) {
        // top is passed straight to the entity service, which decides which statuses count as
        // unprocessed.
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        return batchStartEvalEntityService.queryUnProcessFlowTask(top);
    }

    /**
     * 获取批次号
     * @param taskTypeEnum 任务类型
     */
    public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum) {
        // The batch number is produced by the entity service for the given task type; this class
        // adds no logic of its own.
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        return  batchStartEvalEntityService.requireBatchNoByBatchTask(taskTypeEnum);
    }


    /**
     * Flow执行Flow发起的批量任务 扫描超时的任务
     * @param requestContext 请求上下文
     * @param specialData 含超时时间（分钟）的参数
     */
    public void batchFlowTaskScanExe(RequestContext requestContext, Map<String, Object> specialData) {
        // Holds every task found past its time limit, whether or not this run later manages to
        // lock it.
        List<DynamicObject> needAutoCompensationTaskList = new ArrayList<>(10);

        // Only the three in-flight statuses are loaded, so PROCESSED rows never enter the scan.
        QFilter cusFilter = new QFilter("taskstatus", "in",
                Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PROCESSING.getValue(), TaskStatusEnum.PUSHED.getValue()
                ));
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        DynamicObject[] taskDyArry = batchStartEvalEntityService.queryUnProcessFlowTaskByCusFilter(cusFilter);

        // 获取超时没有处理的任务
        int handleLimitTime = Integer.parseInt(specialData.get("handleLimitTime").toString());
        int unHandleLimitTime = Integer.parseInt(specialData.get("unHandleLimitTime").toString());
        Date now = new Date();
        for (DynamicObject batchTask : taskDyArry) {
            String taskStatus = batchTask.getString("taskstatus");
            // diffTime is the age since creation. diffTime2 is the age since the last PROCESSING
            // mark, because setTaskDyStatus stamps starttime when it sets that status.
            long diffTime =  now.getTime() - batchTask.getDate("createtime").getTime();
            long diffTime2 =  now.getTime() - batchTask.getDate("starttime").getTime();
            // UNPROCESS rows are judged by createtime against unHandleLimitTime, and PROCESSING or
            // PUSHED rows by starttime against handleLimitTime. Example: with unHandleLimitTime
            // 30, an UNPROCESS row created 45 minutes ago gives 45 > 30 and is picked. Integer
            // division drops the seconds, so 30 min 59 s counts as 30 and is not picked yet.
            if ((HRStringUtils.equals(taskStatus,TaskStatusEnum.UNPROCESS.getValue())&& (diffTime/1000/60) > unHandleLimitTime)
                    || ((HRStringUtils.equals(taskStatus,TaskStatusEnum.PROCESSING.getValue()) ||  HRStringUtils.equals(taskStatus,TaskStatusEnum.PUSHED.getValue()))
                    && (diffTime2/1000/60) > handleLimitTime )
                    ) {
                // 把超时时间的任务捞出来
                needAutoCompensationTaskList.add(batchTask);
            }
        }

        // 从这些超时任务中获取数据锁，拿到锁的任务才执行
        List<DynamicObject> canAutoCompensationTaskList = new ArrayList<>(needAutoCompensationTaskList.size());
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        for (DynamicObject autoTaskDyn : needAutoCompensationTaskList) {
            // The lock key is the task id alone, so it matches a dealBatchFlowTask key only when
            // that call was made for this single id.
            String dataKey = String.valueOf(autoTaskDyn.getLong("id"));
            // A task is run only if getDataLock returns true for its key. Writing "1" right after
            // marks the key as taken, so a concurrent scan that checks the same key passes over
            // the task.
            Boolean isGetDataLock = flowRuProcBatchDomainService.getDataLock(dataKey);
            if (isGetDataLock) {
                flowRuProcBatchDomainService.setDataLock(dataKey, "1");
                canAutoCompensationTaskList.add(autoTaskDyn);
            }
        }

        // 执行任务
        if(canAutoCompensationTaskList.size() > 0){
            // 执行前置为处理中
            setTaskDyStatus(requestContext,canAutoCompensationTaskList.toArray(new DynamicObject[0]),TaskStatusEnum.PROCESSING);

            // The PROCESSING save stamps a fresh starttime first, so a run that dies midway is
            // found again only after handleLimitTime minutes. processFlowTask catches errors task
            // by task and returns the failed tasks instead of throwing.
            List<DynamicObject> failedTaskList = this.processFlowTask(canAutoCompensationTaskList.toArray(new DynamicObject[0]));

            // Every claimed task is saved as PROCESSED, which also stamps endtime. The failed
            // subset is then saved again as UNPROCESS, so those rows end as UNPROCESS and are
            // picked up by a later scan once their createtime age passes unHandleLimitTime.
            setTaskDyStatus(requestContext,canAutoCompensationTaskList.toArray(new DynamicObject[0]),TaskStatusEnum.PROCESSED);
            if (!CollectionUtils.isEmpty(failedTaskList)) {
                setTaskDyStatus(requestContext, failedTaskList.toArray(new DynamicObject[0]), TaskStatusEnum.UNPROCESS);
            }
        }
        // Writing "0" releases the key of each task this scan claimed so that a later scan can
        // claim it again; keys held by another scan stay set.
        for (DynamicObject autoTaskDyn : canAutoCompensationTaskList) {
            String dataKey = String.valueOf(autoTaskDyn.getLong("id"));
            flowRuProcBatchDomainService.setDataLock(dataKey,"0");
        }
    }

    /**
     * 处理Flow批量任务
     *
     * @param taskDyArry 批量任务
     * @return List<DynamicObject> 处理失败的任务对象
     */
    private List<DynamicObject> processFlowTask(DynamicObject[] taskDyArry) {

        // Collects only tasks whose entry processing or write-back threw; message-sending failures
        // are never added.
        List<DynamicObject> failedTaskList = new ArrayList<>(taskDyArry.length);
        // 仅用于日志统计
        long processStartTime = System.currentTimeMillis();
        // processCount is a running total of entry rows across all tasks and is used only in log
        // lines, so each per-task log shows the count so far, not that task's own count.
        int processCount = 0;
        for (DynamicObject dy : taskDyArry) {
            try {
                // 仅用于日志统计
                DynamicObjectCollection entryEntityColl = dy.getDynamicObjectCollection("entryentity");
                if (null != entryEntityColl) {
                    processCount = processCount + entryEntityColl.size();
                }
                String taskType =   dy.getString("tasktype");
                String batchNo =   dy.getString("batchno");
                // A task with no type is logged and skipped. It is not added to failedTaskList, so
                // the callers still save it as PROCESSED.
                if (HRStringUtils.isEmpty(taskType)) {
                    LOG.info("batchFlowTaskScanExe : batchno[{}] - task's taskType is empty.",batchNo);
                    continue;
                }

                // 循环单据
                ReWriteEvalObjRequest reWriteEvalObjRequest = new ReWriteEvalObjRequest();
                // One request object per task gathers each entry's outcome during
                // processFlowTaskWithEntry, and reWriteStatus2Invoker reads it afterwards, so this
                // order must be kept.
                processFlowTaskWithEntry(dy,reWriteEvalObjRequest,taskType,batchNo);
                // 任务处理完成
                dy.set("taskstatus",TaskStatusEnum.PROCESSED.getValue());
                Date date = new Date();
                dy.set("endtime",date);
                // 将流程实例id回写给调用方
                long startReWrite = System.currentTimeMillis();
                // Write-back runs before any message is sent. If it throws, the task goes to
                // failedTaskList even though its entry rows already carry the new statuses in
                // memory.
                reWriteStatus2Invoker(dy, reWriteEvalObjRequest);
                long endReWrite = System.currentTimeMillis();
                OpmcLogUtils.info("processFlowTask-reWriteStatus2Invoker", MessageFormat.format("reWriteStatus2Invoker process data count {0},takes time {1} ms", processCount, (endReWrite - startReWrite)));

            } catch (Exception e) {
                // Any exception in entry processing or write-back marks the whole task as failed,
                // and the loop moves on to the next task.
                LOG.error("【OPMC】-processFlowTask error,batchNo is {},message is {}",dy.getString("batchno"),e);
                failedTaskList.add(dy);
            }
        }
        // 发送消息
        int msgTaskCount = 0;
        // The second pass covers every task, including those that failed in the first pass, and a
        // send error is only logged.
        for (DynamicObject dy : taskDyArry) {
            try {
                // 仅用于日志统计
                DynamicObjectCollection entryEntityColl = dy.getDynamicObjectCollection("entryentity");
                if (null != entryEntityColl) {
                    msgTaskCount = msgTaskCount + entryEntityColl.size();
                }
                String taskType = dy.getString("tasktype");
                String batchNo =  dy.getString("batchno");
                // Only the four start types send messages; pre-instantiation types skip this step.
                // batchSendMsg2Handler checks the same condition again.
                if (HRStringUtils.equals(taskType,TaskTypeEnum.INDICATOR_START.getValue())
                        || HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue()) || HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())
                        || HRStringUtils.equals(taskType, TaskTypeEnum.CALIBRATION_START.getValue()) ) {

                    long startSendMsgTime = System.currentTimeMillis();
                    batchSendMsg2Handler(dy,batchNo);
                    long endSendMsgTime = System.currentTimeMillis();
                    OpmcLogUtils.info("processFlowTask-batchSendMsg2Handler",
                            MessageFormat.format("batchSendMsg2Handler process data count {0},takes time {1} ms", msgTaskCount, (endSendMsgTime-startSendMsgTime)));

                }
            } catch (Exception e) {
                LOG.error("【OPMC】-processFlowTask-batchSendMsg2Handler error,batchNo is {},message is {}",dy.getString("batchno"),e);
            }
        }

        // 仅用于日志统计
        long processEndTime = System.currentTimeMillis();
        // failed count is the size of failedTaskList, so tasks skipped for an empty type are not
        // included in it.
        OpmcLogUtils.info("processFlowTask", MessageFormat.format("process data count {0},total takes time {1} ms,failed count is {2}", processCount, (processEndTime-processStartTime), failedTaskList.size()));

        return failedTaskList;
    }

    /**
     * 处理批量任务表单据明细活动数据
     * @param batchTaskDyn 批量任务数据
     * @param reWriteEvalObjRequest 回写数据参数
     * @param taskType 任务类型
     * @param batchNo 批次号
     */
    private void processFlowTaskWithEntry(DynamicObject batchTaskDyn, ReWriteEvalObjRequest reWriteEvalObjRequest, String taskType, String batchNo) {
        // Entry rows are read and changed in place; they are persisted along with their task when
        // the caller saves it.
        DynamicObjectCollection entryEntityColl = batchTaskDyn.getDynamicObjectCollection("entryentity");

        reWriteEvalObjRequest.setTaskType(taskType);
        reWriteEvalObjRequest.setBatchNo(batchNo);

        long processStartTime = System.currentTimeMillis();
        int failureCount = 0;
        int suspendCount = 0;
        // A task has one type, so all of its usable entries land in just one of these two lists.
        List<FlowRuProcBo> preFlowRuProcBoList = new ArrayList<>(10);
        List<FlowRuProcBo> startFlowRuProcBoList = new ArrayList<>(10);
        List<Long> allActEvaObjIdList = new ArrayList<>(10);

        for (DynamicObject entryEntityDy : entryEntityColl) {
            // Every entry's evaluation object id is gathered first so that existence is checked
            // with one bulk query.
            allActEvaObjIdList.add(entryEntityDy.getLong("actevaobj"));
        }
        DynamicObject[] existActEvaObjDyns = null;
        List<Long> existActEvaObjIdList = new ArrayList<>(10);
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        //校验对应活动是否存在
        Set<Long> flowRuprocIdSet = new HashSet<>(16);
        //针对单实例，map中key放的对象id，value是对应的ruprocid
        Map<Long, Long> evaObjFomulateInsIdMap = new HashMap<>(16);
        Map<Long, Long> evaObjEvaluateInsIdMap = new HashMap<>(16);
        Map<Long, Long> evaObjInterviewInsIdMap = new HashMap<>(16);

        // Calibration tasks skip the existence lookup, so existActEvaObjIdList stays empty for
        // them and the existence test further down excludes calibration explicitly.
        if(!TaskTypeEnum.CALIBRATION_START.getValue().equals(taskType)){
            // Interview types look up interview objects and their interflowins instance. Every
            // other type looks up evaluation objects with both their formulate and evaluation
            // instances.
            if (TaskTypeEnum.INT_PRE_INSTANTIATION.getValue().equals(taskType) || TaskTypeEnum.INTERVIEW_START.getValue().equals(taskType)){
                existActEvaObjDyns = iepaActevalobjService.getIntObjArrayById(allActEvaObjIdList);

                if (null != existActEvaObjDyns) {
                    for (DynamicObject actEvalObjDy : existActEvaObjDyns) {
                        flowRuprocIdSet.add(actEvalObjDy.getLong("interflowins.id"));
                        evaObjInterviewInsIdMap.put(actEvalObjDy.getLong("id"), actEvalObjDy.getLong("interflowins.id"));
                    }
                }
            }else{
                existActEvaObjDyns = iepaActevalobjService.getActevalobjArrayById(allActEvaObjIdList);
                if (null != existActEvaObjDyns) {
                    for (DynamicObject actEvalObjDy : existActEvaObjDyns) {
                        flowRuprocIdSet.add(actEvalObjDy.getLong("formulateflowins.id"));
                        flowRuprocIdSet.add(actEvalObjDy.getLong("evalflowins.id"));
                        evaObjFomulateInsIdMap.put(actEvalObjDy.getLong("id"), actEvalObjDy.getLong("formulateflowins.id"));
                        evaObjEvaluateInsIdMap.put(actEvalObjDy.getLong("id"), actEvalObjDy.getLong("evalflowins.id"));
                    }
                }
            }
            if (null != existActEvaObjDyns) {
                // Only ids that the lookup returned end up here; entries whose object was not
                // found are failed further down.
                existActEvaObjIdList = Arrays.stream(existActEvaObjDyns).map(o -> o.getLong("id")).collect(Collectors.toList());
            }
        }

        // 查询流程实例状态
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        Map<Long,String> procStatusMap =new HashMap<>(16);
        // Instance statuses are loaded in one query. procStatusMap maps instance id to procstatus
        // and stays empty when no instance ids were collected.
        if(!CollectionUtils.isEmpty(flowRuprocIdSet)){
            DynamicObject[] ruProcDyns  =  flowRuProcEntityService.queryRuProcByIds(new ArrayList<>(flowRuprocIdSet));
            procStatusMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(
                    ruProc -> ruProc.getLong("id"),
                    ruProc -> ruProc.getString("procstatus"))
            );
        }

        for (DynamicObject entryEntityDy : entryEntityColl) {
            Long actEvaObjId = entryEntityDy.getLong("actevaobj");
            // 已完成的跳过
            if (entryEntityDy.getString("entrytaskstatus").equals(EntryTaskStatusEnum.COMPLETED.getValue())) {
                continue;
            }
            // 执行次数已经大于3次跳过
            if (entryEntityDy.getInt("excutecount") > 3) {
                continue;
            }
            // 如果单据已经发起流程并且不是未激活状态，则跳过
            if (HRStringUtils.equals( taskType,TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue())) {
                String procStatus = procStatusMap.get(evaObjFomulateInsIdMap.get(actEvaObjId));
                if(null!= procStatus && !procStatus.equals(FlowRuProcStatusEnum.NOTACTIVE.getCode())) {
                    continue;
                }
            }else if (HRStringUtils.equals(taskType,TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue())) {
                String procStatus = procStatusMap.get(evaObjEvaluateInsIdMap.get(actEvaObjId));
                if(null!= procStatus && !procStatus.equals(FlowRuProcStatusEnum.NOTACTIVE.getCode())) {
                    continue;
                }
            }else if (HRStringUtils.equals(taskType,TaskTypeEnum.INT_PRE_INSTANTIATION.getValue())) {
                String procStatus = procStatusMap.get(evaObjInterviewInsIdMap.get(actEvaObjId));
                if(null!= procStatus && !procStatus.equals(FlowRuProcStatusEnum.NOTACTIVE.getCode())) {
                    continue;
                }
            }
            String ruProcParam = entryEntityDy.getString("ruprocparam");
            FlowRuProcBo flowRuProcBo = null;
            try{
                // A parse failure is only logged and leaves flowRuProcBo null, which the check
                // below treats as a failed entry.
                flowRuProcBo = formJsonStr2FlowRuProBo(ruProcParam);
            } catch (Exception e) {
                LOG.error("【OPMC】-processFlowTaskWithEntry，formJsonStr2FlowRuProBo error,traceId is {},message is {}", RequestContext.get().getTraceId(), e.getMessage());
            }
            // 流程参数为空或被评人不存在时，明细置为失败
            if (Objects.isNull(flowRuProcBo) || (!existActEvaObjIdList.contains(actEvaObjId) && !TaskTypeEnum.CALIBRATION_START.getValue().equals(taskType))) {
                entryEntityDy.set("ruprocid", null);
                entryEntityDy.set("entrytaskstatus", EntryTaskStatusEnum.FAILED.getValue());
                entryEntityDy.set("taskmsg", " Flow's flowRuProcBo is null.");
                failureCount ++;
                reWriteEvalObjRequest.setReWriteEvalObjInfoList(entryEntityDy.getLong("actevaobj"), null, false);
                LOG.error("【OPMC】-batchFlowTaskScanExe error: batchno[{}] - task's flowRuProcBo is null or actevaobj is not exist.",batchNo);
                continue;
            }

            // The four start types go to the start list and every other type goes to the
            // pre-instantiation list.
            if (HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue()) || HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue()) || HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue()) || HRStringUtils.equals(taskType, TaskTypeEnum.CALIBRATION_START.getValue())) {
                startFlowRuProcBoList.add(flowRuProcBo);
            } else {
                preFlowRuProcBoList.add(flowRuProcBo);
            }
        }
        CommonResultBo resultBo = new CommonResultBo();
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        // At most one batch call runs. If both lists are empty, resultBo stays a new
        // CommonResultBo, and the loop below treats every entry not yet completed whose id is
        // missing from its map as failed.
        if (!CollectionUtils.isEmpty(preFlowRuProcBoList)) {
            resultBo = flowRuProcBatchDomainService.preCreateProcessInstance(preFlowRuProcBoList,null);
        } else if (!CollectionUtils.isEmpty(startFlowRuProcBoList)) {
            resultBo = flowRuProcBatchDomainService.startBatchProcess(startFlowRuProcBoList);
        }
        // Maps evaluation object id to the id of the created or started process instance.
        Map<Long, Long> actevaobjProcMap = resultBo.getResultMap();

        for (DynamicObject entryEntityDy : entryEntityColl) {
            Long actEvaObjId = entryEntityDy.getLong("actevaobj");
            // 已完成的跳过
            if (entryEntityDy.getString("entrytaskstatus").equals(EntryTaskStatusEnum.COMPLETED.getValue())) {
                continue;
            }
            // 处理成功
            if (null != actevaobjProcMap && null != actevaobjProcMap.get(actEvaObjId)) {
                Long ruProcId = actevaobjProcMap.get(actEvaObjId);
                entryEntityDy.set("taskmsg", MessageFormat.format("actEvaObjId={0},deal data success.", actEvaObjId));
                entryEntityDy.set("entrytaskstatus", EntryTaskStatusEnum.COMPLETED.getValue());
                entryEntityDy.set("ruprocid", ruProcId);
                reWriteEvalObjRequest.setReWriteEvalObjInfoList(entryEntityDy.getLong("actevaobj"), entryEntityDy.getLong("ruprocid"), true);
                LOG.info("batchFlowTaskScanExe : batchno[{}] -actEvaObjId={},traceId={},process data sucess.", batchNo, actEvaObjId, RequestContext.get().getTraceId());
            } else {
                // 处理失败
                LOG.error("batchFlowTaskScanExe error: batchno[{}] -actEvaObjId={},traceId={}.", batchNo, actEvaObjId, RequestContext.get().getTraceId());
                failureCount ++;
                entryEntityDy.set("ruprocid", null);
                // The new message puts the earlier taskmsg after its own text, so a reason set
                // earlier, such as the null-parameter text, is kept.
                entryEntityDy.set("taskmsg", MessageFormat.format("actEvaObjId={0},process data failure.{1}", actEvaObjId, entryEntityDy.get("taskmsg")));
                entryEntityDy.set("entrytaskstatus", EntryTaskStatusEnum.FAILED.getValue());
                reWriteEvalObjRequest.setReWriteEvalObjInfoList(entryEntityDy.getLong("actevaobj"), null, false);
            }
            // The increment applies to every entry not yet completed on every run and feeds the
            // excutecount guard above.
            entryEntityDy.set("excutecount", entryEntityDy.getInt("excutecount") + 1);
        }
        // Passes total entries, failures, suspended entries and a success count equal to total
        // minus failures.
        reWriteEvalObjRequest.setCount(entryEntityColl.size(),failureCount,suspendCount, entryEntityColl.size() - failureCount );

        // 仅用于日志统计
        long processEndTime = System.currentTimeMillis();
        OpmcLogUtils.debug("processFlowTaskWithEntry", MessageFormat.format("process data count {0},taskType is {1},take time {2} ms", entryEntityColl.size(), taskType, (processEndTime - processStartTime)));
    }

    /**
     * Json字符串转为流程参数对象
     * @param ruProcParam 流程参数Json
     */
    private FlowRuProcBo formJsonStr2FlowRuProBo(String ruProcParam) {

        // A null or malformed string throws here, and the callers catch it. Numeric values can
        // arrive as Integer or Long, which dataType2Long accepts.
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(ruProcParam, Map.class);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_person");
        // person is an empty hrpi_person object in which only the id is set, and only when the
        // JSON has a person entry.
        DynamicObject person = hrBaseServiceHelper.generateEmptyDynamicObject();
        if (null != map.get("person")) {
            person.set("id", ((Map<String, Object>) map.get("person")).get("id"));
        }
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(dataType2Long(map.get("flowVid")))
                .person(person)
                .perfOrgId(dataType2Long(map.get("perfOrgId")))
                .adminOrgId(dataType2Long(map.get("adminOrgId")))
                .assessYear((Integer)map.get("assessYear"))
                .assessPeriod((String)map.get("assessPeriod"))
                .actEvalObjId(dataType2Long(map.get("actEvalObjId")))
                .activityId(dataType2Long(map.get("activityId")))
                .empPosRelId(dataType2Long(map.get("empPosRelId")))
                .settingMode((String)map.get("settingMode"))
                .workflowType((String)map.get("workflowType"))
                .batchNo((String)map.get("batchNo"))
                .build();
        return  flowRuProcBo;
    }

    /**
     * Integer and Long become Long and everything else becomes null instead of throwing. Example:
     * Integer 5 gives 5L, while the string "5" gives null.
     */
    private Long dataType2Long (Object obj) {
        if (Objects.isNull(obj)) {
            return null;
        }
        if (obj instanceof Integer) {
            return ((Integer)obj).longValue();
        }
        if (obj instanceof Long) {
            return (Long)obj;
        }
        return null;
    }

    /**
     * 批量发送消息给相应的Handler，异常不中断主流程，可以接受没有成功的情况。
     *
     * @param batchNo 批次号
     */
    private void batchSendMsg2Handler(DynamicObject dy,String batchNo) {
        String taskType = dy.getString("tasktype");
        // Repeats the caller's start-type check so that this method sends nothing for
        // pre-instantiation tasks whoever calls it.
        if (!(HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())
                || HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue()) || HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())
                || HRStringUtils.equals(taskType, TaskTypeEnum.CALIBRATION_START.getValue()) )) {
            return;
        }
        // 聚合条件。同批次相同类型发相同类型的消息
        FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN, FlowRuMsgMergeEnum.START_EVALUATE_MUL);
        // 按照任务类型发送
        if (HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())) {
            flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.START_FORMULATE_MUL);
        }
        if (HRStringUtils.equals(taskType, TaskTypeEnum.INTERVIEW_START.getValue())) {
            flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_INTERVIEW_SIN, FlowRuMsgMergeEnum.START_INTERVIEW_MUL);
        }
        if (HRStringUtils.equals(taskType, TaskTypeEnum.CALIBRATION_START.getValue())) {
            flowMsgMergeEnumBO = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_CALIBRATION_SIN, FlowRuMsgMergeEnum.START_CALIBRATION_SIN);
        }
        // One DTO per batch number is sent; FlowHandlerBatchDomainService does the merging for the
        // batch.
        SendMessageDTO sendMessageDTO = new SendMessageDTO(batchNo,flowMsgMergeEnumBO);
        FlowHandlerBatchDomainService flowHandlerBatchDomainService = new FlowHandlerBatchDomainService();
        flowHandlerBatchDomainService.sendMessageMerge(Collections.singletonList(sendMessageDTO));
    }

    /**
     * 回写状态数据给调用方
     *
     * @param reWriteEvalObjRequest 回写数据参数
     */
    private void reWriteStatus2Invoker(DynamicObject dy, ReWriteEvalObjRequest reWriteEvalObjRequest) {
        // taskType cannot be null or empty here, since processFlowTask skips such tasks before it
        // calls this method.
        String taskType = dy.getString("tasktype");
        List<ReWriteEvalObjInfo> reWriteEvalObjInfoList = reWriteEvalObjRequest.getReWriteEvalObjInfoList();
        //针对单实例
        Map<Long,Long> updateFormulateInsMap = new HashMap<>(16);
        Map<Long,Long> updateEvalInsMap = new HashMap<>(16);
        Map<Long,Long> updateIntInsMap = new HashMap<>(16);
        Map<Long,Long> updateCalibrationInsMap = new HashMap<>(16);

        // Failed entries carry a null instance id, so those objects are written back with null. A
        // later record for the same object id overwrites an earlier one.
        for (ReWriteEvalObjInfo reWriteEvalObjInfo : reWriteEvalObjInfoList) {

            if (taskType.equals(TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue()) || taskType.equals(TaskTypeEnum.INDICATOR_START.getValue())) {
                updateFormulateInsMap.put( reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }

            if (taskType.equals(TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue()) || taskType.equals(TaskTypeEnum.EVAL_START.getValue())) {
                updateEvalInsMap.put( reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }

            if (taskType.equals(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue()) || taskType.equals(TaskTypeEnum.INTERVIEW_START.getValue())) {
                updateIntInsMap.put( reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }
            if (taskType.equals(TaskTypeEnum.CALIBRATION_START.getValue())) {
                updateCalibrationInsMap.put( reWriteEvalObjInfo.getEvalObjId(), reWriteEvalObjInfo.getRuProcId());
            }
        }

    	// INT_PRE_INSTANTIATION goes to the interview update and CALIBRATION_START to the
    	// calibration service. Every other type goes to updateActEvaObjFlowInstance with the
    	// formulate and evaluation maps.
    	IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
    	//面谈
    	if(taskType.equals(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue())){

    		LOG.info("【OPMC】-reWriteStatus2Invoker,begin updateIntObjFlowInstance,updateIntInsMap is {}", SerializationUtils.toJsonString(updateIntInsMap));
    		iepaActevalobjService.updateIntObjFlowInstance(updateIntInsMap);

    	}else if(taskType.equals(TaskTypeEnum.CALIBRATION_START.getValue())){
            LOG.info("【OPMC】-reWriteStatus2Invoker,begin updateCalibrationFlowInstance,updateCalibrationInsMap is {}",SerializationUtils.toJsonString(updateCalibrationInsMap));
            IEPACalibrationService.getInstance().updateCalibrationFlowInstance(updateCalibrationInsMap);
        }else{
            LOG.info("【OPMC】-reWriteStatus2Invoker,begin updateActEvaObjFlowInstance,updateFormulateInsMap is {},updateEvalInsMap is {}", SerializationUtils.toJsonString(updateFormulateInsMap),SerializationUtils.toJsonString(updateEvalInsMap));
            iepaActevalobjService.updateActEvaObjFlowInstance(updateFormulateInsMap, updateEvalInsMap);
        }



        // 评估发起后，通过扩展插件更新自定义数据
        try{

            // Only EVAL_START tasks reach the extension point, which receives the evaluation
            // instance map built above.
            if (TaskTypeEnum.EVAL_START.getValue().equals(taskType)) {
                IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
                HRPluginProxy<IWorkflowCommonService> initCusParamPluginProxy = HRPlugInProxyFactory.create(iWorkflowCommonService,IWorkflowCommonService.class,
                        "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#updateCustomDataAfterStartProcess",(PluginFilter) null);

                initCusParamPluginProxy.callReplaceIfPresent(item ->{
                    return item.updateCustomDataAfterStartProcess(updateEvalInsMap);
                });
            }

        }catch (Exception e) {
            // Plugin errors are only logged, so they never fail the task, while errors in the
            // update calls above reach processFlowTask and fail it.
            OpmcLogUtils.error("BatchFlowTaskService.reWriteStatus2Invoker-updateCustomDataAfterStartProcess",e);
        }
    }


    /**
     * 设置任务状态
     *
     * @param requestContext 请求上下文
     * @param taskDyArry 批量任务
     * @param taskStatusEnum 任务状态
     */
    private void setTaskDyStatus(RequestContext requestContext, DynamicObject[] taskDyArry, TaskStatusEnum taskStatusEnum){
        // The modifier is the current user from the passed context, so scan runs and direct runs
        // record whoever made the request.
        long userId = requestContext.getCurrUserId();
        Date date = new Date();
        for (DynamicObject dy : taskDyArry) {
            dy.set("taskstatus", taskStatusEnum.getValue());
            dy.set("modifier", userId);
            dy.set("modifytime", date);

            // starttime is stamped only for PROCESSING and endtime only for PROCESSED. UNPROCESS
            // leaves both unchanged, so a reset task keeps the times of its last run.
            if (taskStatusEnum == TaskStatusEnum.PROCESSING) {
                dy.set("starttime", date);
            }

            if (taskStatusEnum == TaskStatusEnum.PROCESSED) {
                dy.set("endtime", date);
            }
        }
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        // All given tasks are saved in one call together with the in-memory field changes made to
        // them earlier.
        batchStartEvalEntityService.save(taskDyArry);
    }

    /**
     * 执行具体的正执行批量开始流程
     *
     * @param batchStartIdList 批量任务id
     */
    public void dealBatchFlowTask(List<Long> batchStartIdList) {
        if (CollectionUtils.isEmpty(batchStartIdList)) {
            return;
        }

        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        // The lock key is the comma-joined ids in list order. Example: [3, 1] gives "3,1", so the
        // same ids in another order produce a different key.
        String batchStartIds =  "";
        if (!CollectionUtils.isEmpty(batchStartIdList)) {
            batchStartIds = batchStartIdList.stream().map(Object::toString).collect(Collectors.joining(","));
        }

        // 获取数据锁，拿到锁才执行
        Boolean isGetDataLock = flowRuProcBatchDomainService.getDataLock(batchStartIds);
        if (isGetDataLock) {
            // Writing "1" claims the key so that a concurrent call with the same id list skips
            // this batch.
            flowRuProcBatchDomainService.setDataLock(batchStartIds,"1");

            LOG.info("【OPMC】-dealBatchFlowTask,batchStartIdList is {}", batchStartIdList.toString());
            RequestContext requestContext  = RequestContext.get();
            // Only PUSHED or UNPROCESS rows among the given ids are run; rows already PROCESSING
            // are left to the timeout scan.
            QFilter cusFilter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.PUSHED.getValue(),TaskStatusEnum.UNPROCESS.getValue()));
            cusFilter.and(new QFilter("id", "in", batchStartIdList));

            BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
            DynamicObject[] taskDyArry = batchStartEvalEntityService.queryUnProcessFlowTaskByCusFilter(cusFilter);

            // 没有需要执行的批次此处直接返回
            if (null == taskDyArry || taskDyArry.length <= 0) {
                LOG.info("dealBatchFlowTask : Haven't Task to execute.");
                flowRuProcBatchDomainService.setDataLock(batchStartIds,"0");
                return;
            }
            // 流程提交状态事务控制
            try (TXHandle txHandle = TX.required()) {
                try {
                    // 执行前置为处理中
                    setTaskDyStatus(requestContext,taskDyArry,TaskStatusEnum.PROCESSING);
                    List<DynamicObject> failedTaskList = this.processFlowTask(taskDyArry);

                    // 任务处理完成
                    setTaskDyStatus(requestContext,taskDyArry,TaskStatusEnum.PROCESSED);
                    if (!CollectionUtils.isEmpty(failedTaskList)) {
                        setTaskDyStatus(requestContext, failedTaskList.toArray(new DynamicObject[0]), TaskStatusEnum.UNPROCESS);
                    }
                } catch (Exception e) {
                    LOG.error("【OPMC】-dealBatchFlowTask,error", e);
                    txHandle.markRollback();
                }
            }
            // 更新缓存
            updateCache(taskDyArry);

            // Writing "0" releases the joined key so the same id list can be run again.
            flowRuProcBatchDomainService.setDataLock(batchStartIds,"0");

        } else {
            OpmcLogUtils.info("dealBatchFlowTask", "cannot get data lock,batchStartIdList is : " + batchStartIdList.toString());
        }

    }

    /**
     * 发起流程后，从缓存中移除已处理成功的被评人id，只保留未成功的
     *
     * @param taskDyArry 任务本体
     */
    protected void updateCache(DynamicObject[] taskDyArry) {
        // Holds object ids as strings, because the cached list stores strings and removeAll
        // compares by equals.
        List<String> successedEvaObjIdList = new ArrayList<>(10);
        String activityId = null;

        for (DynamicObject dy : taskDyArry) {
            String taskType = dy.getString("tasktype");
            //目前只处理指标制定开始
            if (HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())) {
                DynamicObjectCollection entryEntityColl = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryEntityDy : entryEntityColl) {
                    // activityId is declared outside the task loop, so it comes from the first
                    // entry that parses and is reused for every later task. A parse failure leaves
                    // it null for the next entry to try.
                    if (null == activityId) {
                        try{
                            String ruProcParam = entryEntityDy.getString("ruprocparam");
                            FlowRuProcBo flowRuProcBo = formJsonStr2FlowRuProBo(ruProcParam);
                            activityId = flowRuProcBo.getActivityId().toString();
                        }catch(Exception e){
                            OpmcLogUtils.error("BatchFlowTaskService#updateCache",e);
                        }
                    }
                    // 处理成功
                    if (entryEntityDy.getString("entrytaskstatus").equals(EntryTaskStatusEnum.COMPLETED.getValue())) {
                        successedEvaObjIdList.add(String.valueOf(entryEntityDy.getLong("actevaobj")));
                    }
                }
                // Example key: "STARTFLOW" followed by the task type value and the activity id.
                String cacheKey = "STARTFLOW"+taskType+activityId;
                // A distributed lock on the same key keeps the read, remove and re-add steps below
                // from interleaving with another node's update of this list.
                DLock lock = DLock.create(cacheKey);

                try{
                    lock.lock();

                    DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                            OpmcCacheUtils.getPBSCacheKey("OpmcRegion"));

                    // Example: the cache holds 11, 12 and 13 and 12 succeeded, so 11 and 13 are
                    // written back with a 1200-second expiry. If every id succeeded, the key is
                    // only removed.
                    String[] existsIds = commonRegionCache.getList(cacheKey);
                    List<String> existsIdTmpList = new ArrayList<>(Arrays.asList(existsIds));
                    Set<String>  existsIdSet = new HashSet<>(existsIdTmpList);
                    // 取差集
                    existsIdSet.removeAll(successedEvaObjIdList);
                    commonRegionCache.remove(cacheKey);
                    String[] cacheValue = existsIdSet.stream().map(Object::toString).toArray(String[]::new);

                    if(null != cacheValue && cacheValue.length > 0 ){
                        // 20分钟过期
                        commonRegionCache.addList(cacheKey,cacheValue,20*60);
                    }

                }catch(Exception e){
                    OpmcLogUtils.error("BatchFlowTaskService#updateCache",e);
                } finally{
                    // Unlocking in finally frees the lock even when a cache call throws.
                    lock.unlock();
                }
            }
        }
    }

}
