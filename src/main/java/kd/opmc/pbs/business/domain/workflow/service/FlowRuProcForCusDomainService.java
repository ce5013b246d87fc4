/*
 * Drives runtime workflow records (processes, nodes, roles and tasks) through state changes
 * requested from outside the normal flow: advancing tasks, skipping chosen nodes, activating the
 * next not-active node, and resetting processes to not-active. Each public method loads
 * DynamicObject records through the entity services, changes status fields in memory, and then
 * saves them. For multi-node work, the saves are wrapped in a TX.required() transaction, which is
 * rolled back on any exception. Per-record failures are mostly logged and reported through a
 * result or detail map instead of being thrown, so one bad record does not stop the rest of the
 * batch.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPAEvalResultCalcService;
import kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAEvalResultCalcServiceImpl;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * Stateless: every method creates its own entity and domain service instances, so calls share no
 * fields except the logger.
 */
public class FlowRuProcForCusDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuProcForCusDomainService.class);

    /**
     * Returns task id to whether FlowRuProcDomainService.runProcess moved that task's process
     * forward; an empty or null input gives an empty map.
     */
    public Map<Long, Boolean> runProcessToNext(List<Long> taskIdList) {
        if (CollectionUtils.isEmpty(taskIdList)) {
            return new HashMap<>(16);
        }
        Map<Long, Boolean> resultMap = new HashMap<>(taskIdList.size());
        List<DynamicObject> runNextTasks = new ArrayList<>(taskIdList.size());
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // If none of the ids load, the method returns the empty map before any process info or
        // message work is done.
        DynamicObject[] taskDyns = flowRuTaskEntityService.loadTasksByIds(taskIdList);
        if (null == taskDyns || taskDyns.length <= 0) {
            return resultMap;
        }
        List<Long> ruProcIdList = new ArrayList<>(10);
        // Each task is advanced separately using its run role, run node, process and the process's
        // actevalobj; an exception is logged and that task gets no entry in resultMap, so callers
        // must treat a missing key as a failure.
        for(DynamicObject task:taskDyns){
            try {
                boolean isRunNext = flowRuProcDomainService.runProcess(task.getLong("flowrurole.id"),
                        task.getLong("flowrunode.id"),
                        task.getLong("flowruproc.id"),
                        task.getDynamicObject("flowruproc").getLong("actevalobj"));
                if(isRunNext){
                    runNextTasks.add(task);
                    // A process can be added more than once if several of its tasks advance in the
                    // same call.
                    ruProcIdList.add(task.getLong("flowruproc.id"));
                }
                resultMap.put(task.getLong("id"),isRunNext);
            }catch (Exception e) {
                LOG.info("【OPMC】-runProcessToNext error,task id is :  {} ",task.getLong("id") );
                OpmcLogUtils.error("FlowRuProcForCusDomainService.runProcessToNext", e);
            }
        }


        // Process info is built only for advanced processes; its failure is logged and swallowed,
        // so messages for advanced tasks are still sent.
        try {
        	if(!CollectionUtils.isEmpty(ruProcIdList)) {
        		ProcessInfoDomainService domainService = new ProcessInfoDomainService();
                domainService.createProcessInfo(ruProcIdList);
        	}
        }catch(Exception e) {
        	OpmcLogUtils.error("FlowRuProcForCusDomainService.runProcessToNext-createProcessInfo", e);
        }
        // Messages are sent only for tasks that advanced. The elapsed milliseconds and the task
        // count are logged together.
        if(!CollectionUtils.isEmpty(runNextTasks)){
            long startProcessMsg = System.currentTimeMillis();
            flowRuProcDomainService.submitTaskMessage(runNextTasks);
            long endProcessMsg = System.currentTimeMillis();
            OpmcLogUtils.info("FlowRuProcForCusDomainService.runProcessToNext-submitTaskMessage",
                    MessageFormat.format("send msg takes time :{0}," +
                            "send msg task count :{1}",(endProcessMsg - startProcessMsg),runNextTasks.size()));
        }
        return resultMap;
    }

    /**
     * needSkipNodeMap maps evaluation object id to run node id, and errors are reported per
     * evaluation object in the detail map. Code 1 means the call ran, even if some entries were
     * rejected; code 0 means empty input or a rolled-back save.
     */
    public CommonResultBo skipSpecifiedNodes(Map<Long,Long> needSkipNodeMap){
        CommonResultBo resultBo = new CommonResultBo();
        resultBo.setCode(1);
        Map<Long,String> errorMsgMap = new HashMap<>(16);
        if(null == needSkipNodeMap || needSkipNodeMap.isEmpty()){
            resultBo.setCode(0);
            resultBo.setSumResult("needSkipNodeMap is empty.");
            return resultBo;
        }
        List<Long> ruNodeIdList = new ArrayList<>(10);
        Map<Long,Long> nodeIdActevaObjMap = new HashMap<>(16);
        for(Map.Entry<Long,Long> entry:needSkipNodeMap.entrySet()){
            // A node id of 0 is reported as a reset workflow and never queried. For example, {5=0,
            // 6=42} loads only node 42 and puts 5 -> "workflow is reset." in the detail map.
            if(entry.getValue() == 0L){
                errorMsgMap.put(entry.getKey(),"workflow is reset.");
                continue;
            }
            ruNodeIdList.add(entry.getValue());
            // Reverse lookup used to key errors by evaluation object; if two objects point to the
            // same node, the later entry wins.
            nodeIdActevaObjMap.put(entry.getValue(),entry.getKey());
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] flowRuNodeDyns = flowRuNodeEntityService.queryRuNodeByIds(ruNodeIdList);
        List<Long> needSkipRuNodeIdList = new ArrayList<>(10);
        List<DynamicObject> needUpdateRuNodeList = new ArrayList<>(10);
        List<Long> ruProcIdList = new ArrayList<>(10);
        Map<Long,Long> procNodeMap = new HashMap<>(16);
        for(DynamicObject flowRuNode:flowRuNodeDyns){
            String nodeStatus = flowRuNode.getString("nodestatus");
            // Cross-environment nodes are never skipped; the error text combines the node id,
            // "#CROSSNODE#" and the current status.
            if (flowRuNode.getBoolean("iscrossnode")){
                errorMsgMap.put(nodeIdActevaObjMap.get(flowRuNode.getLong("id")),
                        flowRuNode.getLong("id")+"#CROSSNODE#"+nodeStatus);
                continue;
            }
            // Only pending or running nodes can be skipped. Any other status is reported as
            // "nodeId#status", for example "42#<status code>".
            if(nodeStatus.equals(FlowRuNodeStatusEnum.PENDING.getCode())
                    || nodeStatus.equals(FlowRuNodeStatusEnum.RUNNING.getCode())){
                needSkipRuNodeIdList.add(flowRuNode.getLong("id"));
                flowRuNode.set("nodestatus", FlowRuNodeStatusEnum.SKIPPED.getCode());
                needUpdateRuNodeList.add(flowRuNode);
                ruProcIdList.add(flowRuNode.getLong("flowruproc.id"));
                // Holds one node per process; if two skipped nodes share a process, the later node
                // id replaces the earlier one here.
                procNodeMap.put(flowRuNode.getLong("flowruproc.id"),flowRuNode.getLong("id"));
                continue;
            }
            errorMsgMap.put(nodeIdActevaObjMap.get(flowRuNode.getLong("id")),
                    flowRuNode.getLong("id")+"#"+nodeStatus);
        }
        // Role, task and process work happens only when at least one node qualified; otherwise the
        // method returns code 1 with only error details.
        if(!CollectionUtils.isEmpty(needSkipRuNodeIdList)){
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            QFilter roleFilter = new QFilter("flowrunode", "in", needSkipRuNodeIdList);
            DynamicObject[] flowRuRoleDyns = flowRuRoleEntityService.loadRuRoleByCustomFilter(roleFilter);
            List<Long> needSkipRuRoleIdList = new ArrayList<>(10);
            if(null != flowRuRoleDyns && flowRuRoleDyns.length > 0){
                // Every role under the skipped nodes is marked skipped in memory; the roles are
                // saved later inside the transaction.
                Arrays.stream(flowRuRoleDyns).forEach(rr->
                        rr.set("rolestatus", FlowRuRoleStatusEnum.SKIPPED.getCode()));
                needSkipRuRoleIdList = Arrays.stream(flowRuRoleDyns).map(rr->rr.getLong("id")).collect(Collectors.toList());
            }
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] flowRuTaskDyns = flowRuTaskEntityService.queryTasksByRunRoleIds(needSkipRuRoleIdList);
            List<DynamicObject> needUpdateRuTaskList = new ArrayList<>(10);
            if(null != flowRuTaskDyns && flowRuTaskDyns.length > 0){
                for (DynamicObject task:flowRuTaskDyns){
                    // Tasks that are already expired are left out, so they are not rewritten; all
                    // other tasks are expired and flagged with isskipexpired "1".
                    if(task.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())){
                        continue;
                    }
                    task.set("taskstatus", FlowRuRoleStatusEnum.EXPIRED.getCode());
                    task.set("isskipexpired", "1");
                    needUpdateRuTaskList.add(task);
                }
            }
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(ruProcIdList);

            // For workflowtype "2", results are recalculated before the status saves below and
            // outside their transaction. Calculation errors are only logged and do not stop the
            // skip.
            if (!CollectionUtils.isEmpty(ruProcIdList)) {
                FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
                IEPAEvalResultCalcService iepaEvalResultCalcService = new EPAEvalResultCalcServiceImpl();
                for (DynamicObject ruProc : ruProcDyns) {
                    Long ruProcId = ruProc.getLong("id");
                    Long ruNodeId = procNodeMap.get(ruProcId);
                    Long actEvalObjId = ruProc.getLong("actevalobj");

                    // 如果是多阶段评估，并且不是最后一节点，需要计算每一个环节节点分
                    if ("2".equals(ruProc.getString("workflowtype"))
                            && flowRuProcDomainService.judgeCurNodeIsEvaNodeNotLast(ruProcId, ruNodeId)) {
                        long calcNodeResultStart = System.currentTimeMillis();
                        try {
                            iepaEvalResultCalcService.calcRuNodeResult(ruNodeId, actEvalObjId);
                        }catch (Exception e){
                            LOG.error("calcRuNodeResult error:",e);
                        }
                        long calcNodeResultEnd = System.currentTimeMillis();
                        LOG.info("calcRuNodeResult takes time :"+(calcNodeResultEnd - calcNodeResultStart)+"ms");
                    }
                    if ("2".equals(ruProc.getString("workflowtype"))) {
                        long calcRuProcResultStart = System.currentTimeMillis();
                        try {
                            // Uses the process's currentnode as stored before this skip, because
                            // procstatus and currentnode are not changed in this loop.
                            iepaEvalResultCalcService.calcRuProcResult(ruProc.getLong("currentnode.id"), ruProc.getLong("id"), ruProc.getLong("actevalobj"));
                        }catch (Exception e){
                            LOG.error("calcRuProcResult error:",e);
                        }
                        long calcRuProcResultEnd = System.currentTimeMillis();
                        LOG.info("calcRuProcResult takes time :"+(calcRuProcResultEnd - calcRuProcResultStart)+"ms");
                    }
                }
            }

            List<DynamicObject> needUpdateRuProcList = new ArrayList<>(ruProcDyns.length);
            // A pending process is moved to running so the flow can continue after its node is
            // skipped; processes in any other status are left unchanged and not saved.
            for(DynamicObject ruProc:ruProcDyns){
                if(ruProc.getString("procstatus").equals(FlowRuProcStatusEnum.PENDING.getCode())){
                    ruProc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                    needUpdateRuProcList.add(ruProc);
                }
            }
            // Saves tasks, roles, nodes and processes in one transaction; any failure rolls all of
            // them back and sets code 0 with "tx is rollback.".
            TXHandle txhandle = TX.required();
            try {
                if(!CollectionUtils.isEmpty(needUpdateRuTaskList)){
                    flowRuTaskEntityService.save(needUpdateRuTaskList.toArray(new DynamicObject[]{}));
                }
                if(null != flowRuRoleDyns && flowRuRoleDyns.length > 0) {
                    flowRuRoleEntityService.save(flowRuRoleDyns);
                }
                if(!CollectionUtils.isEmpty(needUpdateRuNodeList)){
                    flowRuNodeEntityService.save(needUpdateRuNodeList.toArray(new DynamicObject[]{}));
                }
                if(!CollectionUtils.isEmpty(needUpdateRuProcList)){
                    flowRuProcEntityService.save(needUpdateRuProcList.toArray(new DynamicObject[]{}));
                }
            }catch (Exception e) {
                resultBo.setCode(0);
                resultBo.setSumResult("tx is rollback.");
                OpmcLogUtils.error("FlowRuProcForCusDomainService#skipSpecifiedNodes", e);
                txhandle.markRollback();
            }finally {
                txhandle.close();
            }
        }
        // The detail map is set on every path that reaches here, including when no node qualified.
        resultBo.setDetailMap(errorMsgMap);
        OpmcLogUtils.info("FlowRuProcForCusDomainService.skipSpecifiedNodes",
            MessageFormat.format("needSkipNodeMap={0},resultBo={1}",
                    SerializationUtils.toJsonString(needSkipNodeMap),SerializationUtils.toJsonString(resultBo)));
        return resultBo;
    }

    /**
     * For each process matching the evaluation objects and workflow type, activates its next
     * not-active node. If none remain, the process is finished and the evaluation object is
     * completed. Afterwards, merged messages are sent for waiting tasks.
     */
    public CommonResultBo activeNodes(List<Long> evaObjIdList,String workflowType){
        CommonResultBo resultBo = new CommonResultBo();
        // An empty list sets code 0 and a message, but execution continues.
        if(CollectionUtils.isEmpty(evaObjIdList)){
            resultBo.setCode(0);
            resultBo.setSumResult("evaObjIdList is empty.");
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] flowRuProcDyns = flowRuProcEntityService.loadRuProcByActEvalObjIds(evaObjIdList,workflowType);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        List<Long> procIdList = Arrays.stream(flowRuProcDyns).map(proc->proc.getLong("id")).collect(Collectors.toList());
        DynamicObject[] flowRuNodeDyns = flowRuNodeEntityService.queryNotActiveRuNodeByProcIds(procIdList);
        // Groups not-active nodes by their process; a process with no entry here has nothing left
        // to activate.
        Map<Long,List<DynamicObject>> procNodeMap = Arrays.stream(flowRuNodeDyns).collect(
                Collectors.groupingBy(rn->rn.getLong("flowruproc.id"),Collectors.mapping(rn->rn, Collectors.toList())));
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // When no process matches, resultBo keeps the code set above, or no code if the input list
        // was not empty.
        if(flowRuProcDyns.length > 0) {
            Map<Long,String> errorMsgMap = new HashMap<>(16);
            for (DynamicObject ruProc : flowRuProcDyns) {
                // If no node is left, the process is finished, and its current node and current
                // role entries are cleared. Type "2" completes the evaluation, while type "1"
                // finishes indicators for that single evaluation object.
                if(CollectionUtils.isEmpty(procNodeMap.get(ruProc.getLong("id")))){
                    ruProc.set("procstatus",FlowRuProcStatusEnum.FINISHED.getCode());
                    ruProc.set("currentnode",null);
                    ruProc.set("entryentity",null);
                    ruProc.set("updatestatustime",date);
                    if(HRStringUtils.equals(ruProc.getString("workflowtype"),"2")){
                        iepaActevalobjService.completeEvaluate(ruProc.getLong("actevalobj"));
                    }else if(HRStringUtils.equals(ruProc.getString("workflowtype"),"1")){
                        iepaActevalobjService.finishIndicator(Collections.singletonList(ruProc.getLong("actevalobj")));
                    }
                }else{
                    // Takes the first not-active node in the order the query returned; only that
                    // one node is activated per call.
                    DynamicObject ruNode = procNodeMap.get(ruProc.getLong("id")).get(0);
                    try {
                        boolean isPending = flowRunSupDomainService.activeRuNode(ruNode,ruProc);
                        // If activeRuNode returns true, the process is marked pending and noted in
                        // the detail map; in all cases the current node and run role are still set
                        // to this node.
                        if(isPending){
                            ruProc.set("procstatus",FlowRuProcStatusEnum.PENDING.getCode());
                            ruProc.set("updatestatustime",date);
                            errorMsgMap.put(ruProc.getLong("actevalobj"),"ruNode is pending.");
                        }
                    }catch (Exception e){
                        LOG.error(e);
                        errorMsgMap.put(ruProc.getLong("actevalobj"),"activeRuNode error.");
                    }
                    flowRuProcDomainService.setCurrentRunRole(ruProc,ruNode);
                    ruProc.set("currentnode",ruNode);
                }
                ruProc.set("modifier",userId);
                ruProc.set("modifytime",date);
            }
            // All matched processes are saved together without an explicit transaction, and only
            // after that are waiting tasks for them queried and messaged.
            flowRuProcEntityService.save(flowRuProcDyns);
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject[] waitingTasks = flowRuTaskEntityService.queryWaittingTasksByProcIds(new HashSet<>(procIdList));
            flowRuProcDomainService.sendMessageMerge(waitingTasks);
            // Code 1 is set whenever at least one process was loaded, even if some entries are in
            // the detail map.
            resultBo.setCode(1);
            resultBo.setDetailMap(errorMsgMap);
        }
        OpmcLogUtils.info("FlowRuProcForCusDomainService.activeNodes",
                MessageFormat.format("evaObjIdList={0},resultBo={1}",
                        SerializationUtils.toJsonString(evaObjIdList),SerializationUtils.toJsonString(resultBo)));
        return resultBo;
    }

    /**
     * 根据考核对象id列表重置流程而不重新生成实例
     *
     * @param actEvalObjIdList 考核对象id列表
     * @return FlowValidateResultBo 验证结果对象
     */
    public FlowValidateResultBo resetProcsNotReprecreatIns(List<Long> actEvalObjIdList, String workflowType){
        // The validate map is never filled here, so callers receive an empty map in every case.
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long,String> validateMap = new HashMap<>(16);
        // Empty input returns code "-1" before anything is loaded.
        if(CollectionUtils.isEmpty(actEvalObjIdList)){
            resultBo.setCode("-1");
            resultBo.setValidateMap(validateMap);
            OpmcLogUtils.error("FlowRuProcForCusDomainService#resetProcsNotReprecreatIns", "actEvalObjIdList is empty。");
            return resultBo;
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcDyns = flowRuProcEntityService.loadRuProcByActEvalObjIds(actEvalObjIdList, workflowType);
        WorkflowUtils.updateProcStatus(ruProcDyns, FlowRuProcStatusEnum.NOTACTIVE.getCode());
        // Clearing currentnode and the entryentity collection leaves each process with no current
        // node or current run role entries after the reset.
        for(DynamicObject ruProc:ruProcDyns){
            ruProc.set("currentnode",null);
            DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
            curRunRoleColl.clear();
        }
        List<Long> procIds = Arrays.stream(ruProcDyns).map(proc->proc.getLong("id")).distinct()
                .collect(Collectors.toList());
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodeDyns = flowRuNodeEntityService.loadRuNodeByProcIds(procIds);
        WorkflowUtils.updateNodeStatus(ruNodeDyns, FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryByRuProcIds(procIds);
        List<Long> ruRoleIdList =
            Arrays.stream(ruRoles).map(role->role.getLong("id")).collect(Collectors.toList());
        WorkflowUtils.updateRoleStatus(ruRoles, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Tasks are loaded by role id, reset to not-active with iscohandlerdeal 0, and reused
        // below to build indicator edit parameters.
        DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksContainSkipsByRoleIds(ruRoleIdList);
        if(null != ruTasks && ruTasks.length > 0) {
            Arrays.stream(ruTasks).forEach(task -> task.set("iscohandlerdeal", 0));
        }
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        // All four saves and the indicator update share one transaction, so an exception from any
        // of them sets code "-1" and rolls back the saves.
        TXHandle txHandle = TX.required();
        try{
            flowRuProcEntityService.save(ruProcDyns);
            flowRuNodeEntityService.save(ruNodeDyns);
            flowRuRoleEntityService.save(ruRoles);
            flowRuTaskEntityService.save(ruTasks);
            // 保存之后更新评估记录集该任务下的对应指标可编辑
            updateEvalRecordSetIndicatorCanEdit(ruTasks);
            resultBo.setCode("1");
        }catch (Exception ex){
            resultBo.setCode("-1");
            OpmcLogUtils.error("FlowRuProcForCusDomainService#resetProcsNotReprecreatIns", ex);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
        // Collectors.toMap throws on a duplicate key, so each loaded process must have a distinct
        // actevalobj. The map is built after the transaction and is returned whatever the save
        // outcome.
        Map<Long,Long> ruProcIdMap = Arrays.stream(ruProcDyns).collect(
                Collectors.toMap(k->k.getLong("actevalobj"),v->v.getLong("id")));
        resultBo.setRuProcIdMap(ruProcIdMap);
        resultBo.setValidateMap(validateMap);
        return resultBo;
    }

    /**
     * 保存时更新评估记录集对应指标字段
     */
    protected void updateEvalRecordSetIndicatorCanEdit(DynamicObject[] ruTasks) {
        // Builds one parameter map per task. For example, task 101 on a cross node with indicators
        // 7 and 8 gives {taskId=101, type="2", indicatorIds=[7,8]}.
        List<Map<String,Object>> paramList = new ArrayList<>(10);
        for (DynamicObject task : ruTasks) {
            Map<String, Object> paramMap = new HashMap<>(16);
            Long taskId = task.getLong("id");
            // Reads the task's run node to choose the record type; each task must have a
            // flowrunode.
            boolean isCrossNode = task.getDynamicObject("flowrunode").getBoolean("iscrossnode");
            paramMap.put("taskId", taskId);
            // 跨环节评估record type=2，其他=1
            paramMap.put("type", isCrossNode ? "2" : "1");
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            List<Long> indicIdsByTask = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toList());
            paramMap.put("indicatorIds", indicIdsByTask);
            paramList.add(paramMap);
        }
        // The external service is called only when at least one task was given, and all task maps
        // are sent in a single call.
        if (CollectionUtils.isNotEmpty(paramList)) {
            IEPAActEvalRecordService iepaActEvalRecordService = new EPAActEvalRecordServiceImpl();
            iepaActEvalRecordService.updateGenAreaIndicatorCanEdit(paramList);
        }
    }
}
