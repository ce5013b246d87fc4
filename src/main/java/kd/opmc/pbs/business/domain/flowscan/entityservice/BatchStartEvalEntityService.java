/*
 * Stores and maintains batch start tasks in pbs_batchstartevaobj. Each task header carries a batch
 * number, type and status, and each entryentity row holds one evaluation object with its
 * serialized FlowRuProcBo. generateBatchFlowTaskData saves a whole list as one unprocessed task;
 * the two queries let a processor pick tasks up, and updateBatchTaskStatus moves them on.
 * getActevaobjUnCompletedTask reports objects still queued and resets stalled tasks to unprocessed
 * so they are picked up again.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/*
 批量启动考核对象数据库操作
 */
public class BatchStartEvalEntityService extends OpmcEntityService {
    private static final Log LOG = LogFactory.getLog(BatchStartEvalEntityService.class);
    /**
     * Returned by getServiceHelper, so the inherited save helpers and the direct queries here work
     * on the same entity.
     */
    private static final HRBaseServiceHelper HELPER=new HRBaseServiceHelper("pbs_batchstartevaobj") ;

    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    public static BatchStartEvalEntityService getInstance () {
        return ServiceFactory.getService(BatchStartEvalEntityService.class);
    }
    /**
     *
     * @param flowRuProcBoList
     * @return 批次对象ID、日志字符串
     */
    public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> flowRuProcBoList, String tasktype) {
        // Fixed at 1 because saveBatchFlowTaskData puts every row into a single task; it only
        // feeds the log message.
        int batchSize =  1 ;
        StringBuilder msgSb = new StringBuilder();
        List<Long> batchTaskIdList =  new ArrayList<>(10);
        // An empty input or a failed save gives an empty id list here, yet the message is still
        // built and returned, so callers must check the id list to know whether anything was
        // stored.
        batchTaskIdList.addAll(saveBatchFlowTaskData(flowRuProcBoList,tasktype));
        msgSb.append(MessageFormat.format(ResManager.loadKDString("启动数据总条数：{0}，分成处理批次：{1}。",
                "BatchStartEvalEntityService_0",
                "opmc-pbs-business"),flowRuProcBoList.size(),batchSize));
        // The operation type is always "1" here, whatever the input.
        return buildResultInfo("1",msgSb.toString(),batchTaskIdList);
    }

    private BatchFlowTaskResultBo buildResultInfo(String operationType,String resultDetail,List<Long> batchTaskIdList){
        BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
        batchFlowTaskResultBo.setOperationType(operationType);
        batchFlowTaskResultBo.setResultDetial(resultDetail);
        batchFlowTaskResultBo.setBatchTaskIdList(batchTaskIdList);
        return batchFlowTaskResultBo;
    }

    // 将全部数据保存为一个批量任务，返回其ID
    private List<Long> saveBatchFlowTaskData(List<FlowRuProcBo> flowRuProcBoList,String tasktype) {
        // Any exception while building or saving is logged with the input list and task type, and
        // then an empty list is returned; nothing is rethrown.
        try{
            if(flowRuProcBoList.isEmpty()) {
                return new ArrayList<>(10);
            }
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            DynamicObject batchFlowTaskData = this.generateEmptyDynamicObject();
            batchFlowTaskData.set("creator", userId);
            batchFlowTaskData.set("createtime",date);
            batchFlowTaskData.set("modifier",userId);
            batchFlowTaskData.set("modifytime",date);
            batchFlowTaskData.set("taskstatus", TaskStatusEnum.UNPROCESS.getValue());
            batchFlowTaskData.set("tasktype", tasktype);
            // Only the first item's batch number is checked. If it is empty, a new number comes
            // from the code rule; otherwise that number is reused for the whole task.
            if(HRStringUtils.isEmpty(flowRuProcBoList.get(0).getBatchNo())){
                //批次号规则
                String batchno = this.requireBatchNo(batchFlowTaskData);
                batchFlowTaskData.set("batchno",batchno);
            }else{
                batchFlowTaskData.set("batchno",flowRuProcBoList.get(0).getBatchNo());
            }
            DynamicObjectCollection dyColl = this.generateEmptyEntryCollection(batchFlowTaskData, "entryentity");
            //存明细
            for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
                DynamicObject entryDy = this.generateEmptyEntryDynamicObject("entryentity");
                // Each item's batch number is overwritten before serialization, so the stored
                // ruprocparam JSON and the caller's own objects carry the task's number. For
                // example, items holding A and empty both end up with A.
                flowRuProcBo.setBatchNo(batchFlowTaskData.getString("batchno"));
                entryDy.set("actevaobj", flowRuProcBo.getActEvalObjId());
                entryDy.set("ruprocparam", SerializationUtils.toJsonString(flowRuProcBo));
                // Rows start unexecuted with a count of 0, the state that
                // getActevaobjUnCompletedTask treats as pending.
                entryDy.set("entrytaskstatus", EntryTaskStatusEnum.UNEXECUTE.getValue());
                entryDy.set("excutecount", 0);
                dyColl.add(entryDy);
            }
            Object pk = this.saveOne(batchFlowTaskData);
            List<Long> batchStartIdList = new ArrayList<>(1);
            // The object returned by saveOne is cast back to read its id, which gives a
            // one-element list.
            batchStartIdList.add(((DynamicObject)pk).getLong("id")) ;
            return batchStartIdList;
        }catch (Exception e){
            LOG.error(" OPMC_PBS_ERROR : saveBatchFlowTaskData flowRuProcBoList [{}] tasktype [{}] ",SerializationUtils.toJsonString(flowRuProcBoList),tasktype,e);
        }
        return new ArrayList<>(10);
    }

    /*
    生成批次号
     */
    private String requireBatchNo(DynamicObject batchFlowTaskData) {
        //批次号规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData, null);
        // The header already holds its type and status when the rule is looked up by entity name.
        String bizNum = CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
        return bizNum;
    }

    /**
     * 根据业务类型各自生成批次号
     * @param taskTypeEnum
     */
    public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum) {
        //批次号规则
        DynamicObject batchFlowTaskData = this.generateEmptyDynamicObject();
        // The type is set before the rule lookup so the code rule sees it. The empty object only
        // serves to get a number and is never saved.
        batchFlowTaskData.set("tasktype",taskTypeEnum.getValue());
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData, null);
        String bizNum = CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
        return bizNum;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    // 按创建时间查询前top条未处理的批量任务
    public DynamicObject[] queryUnProcessFlowTask(int top) {
        // At most top tasks are returned, oldest creation time first, each with the entry fields a
        // processor needs.
        return HELPER.query("id,batchno,tasktype,taskstatus,creator,createtime,modifier,modifytime,starttime,endtime," +
                "entryentity.actevaobj,entryentity.ruprocparam,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.taskmsg," +
                "entryentity.excutecount", new QFilter[]{
                new QFilter("taskstatus","=",TaskStatusEnum.UNPROCESS.getValue())
        },"createtime",top);
    }

    /**
     * 按自定义条件查询批量任务
     * @param cusFilter
     */
    public DynamicObject[] queryUnProcessFlowTaskByCusFilter(QFilter cusFilter) {
        // Uses the same field list as queryUnProcessFlowTask but applies only the caller's filter,
        // with no status condition, ordering or row limit.
        return HELPER.query("id,batchno,tasktype,taskstatus,creator,createtime,modifier,modifytime,starttime,endtime," +
                "entryentity.actevaobj,entryentity.ruprocparam,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.taskmsg," +
                "entryentity.excutecount", new QFilter[]{cusFilter});
    }

    /**
     * 批量更新任务状态
     * @param batchTaskIdList
     * @param taskStatusEnum
     */
    public void updateBatchTaskStatus(List<Long> batchTaskIdList, TaskStatusEnum taskStatusEnum) {
        // Only status and modify time are changed; ids with no matching record are skipped.
        QFilter filter = new QFilter("id","in",batchTaskIdList);
        DynamicObject[] batchTaskDyns = HELPER.query("id,taskstatus,modifytime", new QFilter[]{filter});
        Date curDate = new Date();
        for (DynamicObject batchTask : batchTaskDyns) {
            batchTask.set("taskstatus",taskStatusEnum.getValue());
            batchTask.set("modifytime",curDate);
        }
        this.save(batchTaskDyns);
    }


    /**
     * 获取actevaobj未完成任务的actevaObjId
     * @param evaObjIdList 对象Id
     * @param taskType
     */
    public List<Long> getActevaobjUnCompletedTask(List<Long> evaObjIdList , String taskType){
        // Declared before the try, so on any exception the ids gathered so far are still returned.
        // The resets are then not saved, because the save runs after the loop.
        List<Long> unCompleActevaObjIdList=new ArrayList<>(10);
        try {
            QFilter filter = new QFilter("entryentity.actevaobj", "in", evaObjIdList);
            filter.and(new QFilter("entryentity.entrytaskstatus", "not in", EntryTaskStatusEnum.COMPLETED.getValue()));
            filter.and(new QFilter("tasktype", "=", taskType));
            DynamicObject[]  batchStartDyns=  HELPER.query("id,entryentity.actevaobj,entryentity.entrytaskstatus,entryentity.excutecount,starttime,endtime,taskstatus,createtime,creator,modifier,modifytime",new QFilter[]{filter});

            //需要重置的批量任务
            List<DynamicObject>  needRestBatchTaskList  = new ArrayList<>(10);
            Date now = new Date();
            long diffTime;
            long diffTime2;
            long userId = UserServiceHelper.getCurrentUserId();
            String taskStatus;
            for (DynamicObject batchStartDy : batchStartDyns) {
                taskStatus=  batchStartDy.getString("taskstatus");

                 // Both ages are measured from the stored create and start times, before any reset
                 // below changes them.
                 diffTime  = now.getTime() - batchStartDy.getDate("createtime").getTime();
                 diffTime2   = now.getTime() - batchStartDy.getDate("starttime").getTime();
                 //未处理超过3分钟，或处理中/已推送超过5分钟的任务重置为未处理
                if(  (HRStringUtils.equals(taskStatus, TaskStatusEnum.UNPROCESS.getValue())   && (diffTime/1000/60 > 3) ) ||
                        (   (HRStringUtils.equals(taskStatus, TaskStatusEnum.PROCESSING.getValue()) || HRStringUtils.equals(taskStatus, TaskStatusEnum.PUSHED.getValue())   ) &&
                        (  diffTime2/1000/60> 5)
                )
                ){
                    // Unprocessed tasks older than 3 whole minutes are reset, and so are
                    // processing or pushed tasks started over 5 minutes ago. Division truncates,
                    // so 3 min 59 s gives 3 and is not reset, while 4 min 0 s gives 4 and is. A
                    // reset restamps the task with now and sets it back to unprocessed, so
                    // queryUnProcessFlowTask finds it again.
                    batchStartDy.set("creator",userId);
                    batchStartDy.set("createtime",now);
                    batchStartDy.set("starttime",now);
                    batchStartDy.set("modifier",userId);
                    batchStartDy.set("modifytime",now);
                    batchStartDy.set("taskstatus",TaskStatusEnum.UNPROCESS.getValue());
                    needRestBatchTaskList.add(batchStartDy);
                }

                // An unexecuted entry counts as unfinished while its task, after any reset above,
                // is not yet processed, or while the task's original age is under 3 whole minutes.
                DynamicObjectCollection batchStartEntyColl = batchStartDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : batchStartEntyColl) {
                    //未执行且任务未处理完或创建不足3分钟的明细视为未完成
                    if(EntryTaskStatusEnum.UNEXECUTE.getValue().equals(entry.getString("entrytaskstatus" )) && (!HRStringUtils.equals(batchStartDy.getString("taskstatus"), TaskStatusEnum.PROCESSED.getValue()) || diffTime/1000/60 < 3) ) {
                        unCompleActevaObjIdList.add(entry.getLong("actevaobj"));
                    }
                }
            }
            // All resets are written in one save after the scan.
            HELPER.save(needRestBatchTaskList.toArray(new DynamicObject[0]));
        }catch (Exception e){
            // Errors are logged with the request trace id and swallowed, so callers cannot tell a
            // failure from having no unfinished objects.
            LOG.error("【OPMC】-getActevaobjUnCompletedTask error,traceId={},msg is {}", RequestContext.get().getTraceId(), e.getMessage());
        }
        return unCompleActevaObjIdList;
    }
}
