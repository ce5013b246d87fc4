/*
 * Runs workflow instances at runtime. Each process owns ordered nodes, each node owns roles
 * ordered by turnoversort, and each role owns handler tasks, all read and written as
 * DynamicObjects through the entity services. startProcess builds or reuses that hierarchy and
 * activates the first node. A submit happens in two stages: submitTaskToMQ marks tasks PROCESSED
 * and publishes their ids, then dealSubmitTask and doSubmitTasks move the flow forward through
 * runProcess, checkAndRunRole, checkAndRunNode and checkAndRunProcess, and after that
 * automatically submit tasks that queryJumpTasks finds the same handler already covered. Pause,
 * restart, exit and stop rewrite statuses across process, node, role and task in batches.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.impl.mq.SubmitTaskPublisher;
import kd.opmc.pbs.business.domain.extpoint.IJumpTaskForNoAuditorService;
import kd.opmc.pbs.business.domain.extpoint.IWorkflowSupportCopyService;
import kd.opmc.pbs.business.domain.extpoint.impl.JumpTaskForNoAuditorService;
import kd.opmc.pbs.business.domain.extpoint.impl.WorkflowSupportCopyService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskProcLogEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPACalibrationService;
import kd.opmc.pbs.business.external.epa.IEPAEvalResultCalcService;
import kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPACalibrationServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAEvalResultCalcServiceImpl;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * Holds no state besides LOG. Every method creates its own entity and domain service objects and
 * reads state from the database, so instances are interchangeable, and a directly constructed one
 * behaves like the registered one.
 */
public class FlowRuProcDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuProcDomainService.class);

    /**
     * Returns the instance registered with ServiceFactory for this class. Because the class has no
     * fields, the methods give the same results on any instance.
     */
    @Deprecated
    public static FlowRuProcDomainService getInstance() {
        return ServiceFactory.getService(FlowRuProcDomainService.class);
    }

    //启动流程
    public FlowRuResultBo startProcess(FlowRuProcBo flowRuProcBo) {

        // Starts the runtime process for one FlowRuProcBo and may be called again for the same
        // object and definition. An existing process row is reused, and if it has already left
        // NOTACTIVE the method only reports its id and pending flag. Otherwise it activates the
        // first node, records the current roles, stamps every task with the batch number and
        // creates processing info. The returned FlowRuResultBo carries the process id, the handler
        // get mode copied from getSettingMode, and whether activation left the process PENDING.
        LOG.error("begin startProcess,actevaObjId is [{}],flowvid is [{}],traceId is [{}]", flowRuProcBo.getActEvalObjId(),
                flowRuProcBo.getFlowVid(), RequestContext.get().getTraceId());
        long procStart = System.currentTimeMillis();

        FlowRuResultBo resultBo = new FlowRuResultBo();
        // initializWorkflowMap fills this map keyed by id, and both the workflow (by getFlowVid)
        // and the definition (by getFlowDefId) are read back from it, so it holds entries under
        // both ids.
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        // 初始化工作流流程和流程定义
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowMap(Collections.singletonList(flowRuProcBo), workflowMap);

        Long flowDefId = flowRuProcBo.getFlowDefId();
        DynamicObject workflow = workflowMap.get(flowRuProcBo.getFlowVid());
        DynamicObject flowDef = workflowMap.get(flowDefId);

        // 生成流转主记录
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        List<DynamicObject> ruNodeList = new ArrayList<>(10);
        // For workflow type "4", process instances are pre-created through
        // FlowRuSecondDomainService before the lookup below runs.
        if (flowRuProcBo.getWorkflowType().equals("4")) {
            //预生成流程
            preCreateProcessInstance(flowRuProcBo);
        }
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        // When no runtime process exists for this object and definition, the process, its nodes
        // and their roles are generated in that order, because each generator takes the previous
        // step's output; ruNodeList then holds the new nodes. When one exists, the first match is
        // reused and its nodes are reloaded by process id.
        DynamicObject[] runProcDyns = flowRuProcEntityService.queryProcByEvaObjIdAndDefprocId(flowRuProcBo.getActEvalObjId(), flowDefId);
        DynamicObject ruProc;
        if (runProcDyns.length < 1) {
            ruProc = flowRuProcEntityService.generateRuProcess(flowRuProcBo, flowDef, workflow.getString("name"), Boolean.TRUE, null);
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            ruNodeList = flowRuNodeEntityService.generateRuNode(ruProc, flowDef, Boolean.TRUE);
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            flowRuRoleEntityService.generateRuRole(ruNodeList, flowDef, false, flowRuProcBo, Boolean.TRUE);
        } else {
            ruProc = runProcDyns[0];
            Collections.addAll(ruNodeList, flowRunSupDomainService.queryAllNodeByProcId(ruProc.getLong("id")));
        }

        // Any status other than NOTACTIVE means the process was started before, so its existing
        // state is reported and nothing is activated a second time. PENDING maps to pending=true;
        // every other started status maps to false.
        if (!ruProc.getString("procstatus").equals(FlowRuProcStatusEnum.NOTACTIVE.getCode())) {
            resultBo.setRuProcId(ruProc.getLong("id"));
            resultBo.setHandlerGetMode(flowRuProcBo.getSettingMode());
            if (ruProc.getString("procstatus").equals(FlowRuProcStatusEnum.PENDING.getCode())) {
                resultBo.setPending(Boolean.TRUE);
            } else {
                resultBo.setPending(Boolean.FALSE);
            }
            return resultBo;
        }

        // 交叉评估时处理节点
        if (flowRuProcBo.getWorkflowType().equals("2")) {
            // For workflow type "2", the cross-evaluation handling may adjust ruProc and
            // ruNodeList before the first node is chosen below.
            new CrossScoreDomainService().dealCrossNodeForStartProc(flowRuProcBo, ruProc, ruNodeList);
        }

        // 流转评估前节点
        Long ruNodeId = ruNodeList.get(0).getLong("id");
        // The first element of ruNodeList is taken as the starting node and reloaded by id, so
        // activation works on a freshly loaded node; the list is expected to hold at least one
        // node.
        DynamicObject ruNode = new FlowRuNodeEntityService().loadRuNodeByIds(Collections.singletonList(ruNodeId))[0];
        Long ruProcId = (Long) ruProc.getPkValue();
        // updateProc is a separate load of the same process row. The status, current node and
        // current roles are written through it, not through ruProc, and majorproc is pointed at
        // the process's own id.
        DynamicObject updateProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);
        updateProc.set("majorproc", ruProcId);
        updateProc.set("currentnode", ruNode);
        updateProc.set("updatestatustime", new Date());
        // 执行节点下角色
        boolean isPending = flowRunSupDomainService.activeRuNode(ruNode, ruProc);
        if (isPending) {
            updateProc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
        } else {
            updateProc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        }

        //设置当前流程在执行的角色（可能多个角色同时在执行）
        setCurrentRunRole(updateProc, ruNode);
        // setCurrentRunRole only fills the entry collection in memory, so this save must come
        // after it for the current roles to be stored.
        flowRuProcEntityService.saveOne(updateProc);

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Every task of the process, including those just created by activation, gets the caller's
        // batch number, and all of them are saved in one batch.
        DynamicObject[] ruTaskDyns = flowRuTaskEntityService.queryAllTasksByProcId(ruProcId);
        for (DynamicObject ruTask : ruTaskDyns) {
            ruTask.set("batchno", flowRuProcBo.getBatchNo());
        }
        flowRuTaskEntityService.save(ruTaskDyns);

        resultBo.setRuProcId(ruProcId);
        resultBo.setHandlerGetMode(flowRuProcBo.getSettingMode());
        resultBo.setPending(isPending);

        long procEnd = System.currentTimeMillis();
        LOG.info("procEnd-procStart takes time : {} ms", procEnd - procStart);
        //创建受理信息
        new ProcessInfoDomainService().createProcessInfo(Collections.singletonList(ruProcId));
        return resultBo;
    }

    /**
     * Delegates to FlowRuSecondDomainService and returns its id list as is.
     */
    public List<Long> preCreateProcessInstance(FlowRuProcBo flowRuProcBo) {
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.preCreateProcessInstance(flowRuProcBo);
    }

    public void resetProcess() {

    }

    //结束流程
    public boolean endProcess(Long ruProcId) {
        // Null or zero ids return false without any query. Otherwise the process is set
        // DEPRECATED, with modifier and times stamped, and every task of the process is set
        // EXPIRED; nodes and roles keep their current statuses. Any non-zero id leads to true.
        if (null == ruProcId || ruProcId.equals(0L)) {
            return false;
        }

        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        ruProc.set("procstatus", FlowRuProcStatusEnum.DEPRECATED.getCode());
        ruProc.set("updatestatustime", date);
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);
        flowRuProcEntityService.saveOne(ruProc);

        //更新所有的流程任务为过期状态
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskArray = flowRuTaskEntityService.loadTasksByProcIds(Collections.singletonList(ruProcId));
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        flowRunSupDomainService.updateTaskStatus(taskArray, FlowRuTaskStatusEnum.EXPIRED.getCode());
        flowRuTaskEntityService.save(taskArray);
        return true;
    }

    //暂停流程
    public void pauseProcess(List<Long> ruProcIds, String pauseType, String describe) {
        // Pauses every listed process. Each process goes to STOP with a PAUSE op record carrying
        // pauseType and describe, then each process's current node goes to STOP. The processes and
        // op records are saved before the nodes are looked up.
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();

        DynamicObject[] ruProcs = flowRuProcEntityService.queryProcByPkIds(ruProcIds);
        List<Long> ruNodeIds = new ArrayList<>(ruProcs.length);
        List<DynamicObject> opRecords = new ArrayList<>(ruProcs.length);

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject ruProc : ruProcs) {
            // The current node id of each process is collected so that all nodes can be loaded in
            // one query below.
            ruNodeIds.add(ruProc.getLong("currentnode.id"));

            ruProc.set("procstatus", FlowRuProcStatusEnum.STOP.getCode());
            ruProc.set("updatestatustime", date);
            ruProc.set("modifier", userId);
            ruProc.set("modifytime", date);

            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("pausetype", pauseType);
            opRecord.set("optype", FLowOpEnum.PAUSE.getValue());
            opRecord.set("description", describe);
            opRecords.add(opRecord);
        }

        flowRuProcEntityService.save(ruProcs);
        flowRuOpEntityService.save(opRecords.toArray(new DynamicObject[0]));

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // One running node is expected per process. A shorter array means some current node is not
        // RUNNING, or two processes share a node, and the call ends with KDException before any
        // node is changed.
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryRunningNodeByPks(ruNodeIds);
        if (ruNodes.length != ruProcs.length) {
            String msg = String.format("pauseProcess: runtime node status is invalid, ruNodeIds:%s", ruNodeIds.toString());
            LOG.error(msg);
            throw new KDException(new ErrorCode("pauseProcess", msg));
        }
        for (DynamicObject ruNode : ruNodes) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.STOP.getCode());
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
        }

        flowRuNodeEntityService.save(ruNodes);
    }

    //重启流程
    public void restartProcess(List<Long> ruProcIds) {
        // Resumes paused or pending processes. Processes go back to RUNNING with a START op
        // record, and their current nodes, which must be PENDING or STOP, go to RUNNING. Nodes
        // that were PENDING are passed on to restartPendingNode; for nodes that were STOP, the
        // handlers of their tasks receive a RESTART notice.
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcs = flowRuProcEntityService.queryProcByPkIds(ruProcIds);
        List<Long> ruNodeIds = new ArrayList<>(ruProcs.length);
        List<DynamicObject> opRecords = new ArrayList<>(ruProcs.length);

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // procMap lets the pending-node restart and the RESTART notices find each task's process
        // by id without another query.
        Map<Long, DynamicObject> procMap = Maps.newHashMapWithExpectedSize(ruProcs.length);
        FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
        for (DynamicObject ruProc : ruProcs) {
            procMap.put((Long) ruProc.getPkValue(), ruProc);
            ruNodeIds.add(ruProc.getLong("currentnode.id"));

            ruProc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            ruProc.set("updatestatustime", date);
            ruProc.set("modifier", userId);
            ruProc.set("modifytime", date);

            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.START.getValue());
            opRecords.add(opRecord);
        }

        flowRuProcEntityService.save(ruProcs);
        flowRuOpEntityService.save(opRecords.toArray(new DynamicObject[0]));

        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryPendingOrStopNodeByPks(ruNodeIds);
        // As in pauseProcess, fewer found nodes than requested ids ends the call with KDException;
        // at that point the processes and op records are already saved.
        if (ruNodes.length != ruNodeIds.size()) {
            String msg = String.format("restartProcess: runtime node status is invalid, ruNodeIds:%s", ruNodeIds.toString());
            LOG.error(msg);
            throw new KDException(new ErrorCode("restartProcess", msg));
        }

        List<Long> pendingNodeIds = new ArrayList<>();
        List<Long> stopNodeIds = new ArrayList<>(ruNodeIds.size());
        for (DynamicObject ruNode : ruNodes) {
            // The original node status is read before the lines below overwrite it with RUNNING,
            // and it decides which follow-up the node gets.
            if (FlowRuNodeStatusEnum.PENDING.getCode().equals(ruNode.getString("nodestatus"))) {
                pendingNodeIds.add((Long) ruNode.getPkValue());
            } else {
                stopNodeIds.add((Long) ruNode.getPkValue());
            }

            ruNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
        }

        flowRuNodeEntityService.save(ruNodes);

        if (pendingNodeIds.size() > 0) {
            restartPendingNode(procMap, pendingNodeIds);
        }

        if (stopNodeIds.size() > 0) {
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            // queryTaskHandlersByNodeIds returns the tasks of the stopped nodes. Each task is
            // notified with RESTART, using its process looked up in procMap by flowruproc.id.
            DynamicObject[] tasks = flowRuTaskEntityService.queryTaskHandlersByNodeIds(stopNodeIds);
            if (tasks.length > 0) {
                FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
                for (DynamicObject task : tasks) {
                    flowRunSupDomainService.notifyHandler(procMap.get(task.getLong("flowruproc.id")), task, FlowRuMsgEnum.RESTART);
                }
            }
        }
    }

    /**
     * Delegates to FlowRuSecondDomainService and returns its answer unchanged.
     */
    public boolean notPrepareRestart(Long ruProcId) {
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.notPrepareRestart(ruProcId);
    }

    private void restartPendingNode(Map<Long, DynamicObject> procMap, List<Long> pendingNodeIds) {
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        flowRuSecondDomainService.restartPendingNode(procMap, pendingNodeIds);
    }

    //处理流程任务，将任务从待处理改成处理中
    public boolean processTask(Long taskId) {
        // Moves a WAITING task to PROCESSING, stamps the current user and time, and returns true.
        // A task in any other status is left alone and false is returned, so a second call on the
        // same task returns false.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryTaskByPk(taskId);
        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
            flowRunSupDomainService.updateTaskStatus(task, FlowRuTaskStatusEnum.PROCESSING.getCode(), new Date(), UserServiceHelper.getCurrentUserId());
            flowRuTaskEntityService.saveOne(task);
            return true;
        }
        return false;
    }

    public boolean resetRollBackedMark(List<Long> taskIds) {
        // Sets isrollbacked to 1 on the tasks that are still WAITING or PROCESSING, and returns
        // true when at least one was saved. Null input, empty input, or tasks all in other
        // statuses return false and save nothing.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskObjs = flowRuTaskEntityService.queryTaskByPks(taskIds);
        if (taskObjs != null && taskObjs.length > 0) {
            List<DynamicObject> resetRollBackTasks = Arrays.stream(taskObjs).filter(e -> {
                String taskStatus = e.getString("taskstatus");
                return FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus);
            }).collect(Collectors.toList());
            if (!resetRollBackTasks.isEmpty()) {
                Long userId = UserServiceHelper.getCurrentUserId();
                Date date = new Date();
                for (DynamicObject taskObj : resetRollBackTasks) {
                    taskObj.set("isrollbacked", 1);
                    taskObj.set("modifier", userId);
                    taskObj.set("modifytime", date);
                }
                flowRuTaskEntityService.save(resetRollBackTasks.toArray(new DynamicObject[0]));
                return true;
            }
        }
        return false;
    }

    //处理流程任务，将任务从待处理改成处理中,并返回
    public DynamicObject processTaskAndGetTask(Long taskId) {
        // Makes the same WAITING to PROCESSING move as processTask, but always returns the loaded
        // task, changed or not, so callers read its status to learn whether the move happened.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryTaskByPk(taskId);
        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
            flowRunSupDomainService.updateTaskStatus(task, FlowRuTaskStatusEnum.PROCESSING.getCode(), new Date(), UserServiceHelper.getCurrentUserId());
            flowRuTaskEntityService.saveOne(task);
        }
        return task;
    }

    //根据流程任务id，查询流程实例
    public DynamicObject getTaskProcDynamicObj(Long taskId) {
        // A null id and an id with no task both return null. Otherwise the flowruproc reference
        // loaded with the task is returned.
        if (taskId == null) {
            return null;
        }

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryTaskByPk(taskId);
        if (task != null) {
            return task.getDynamicObject("flowruproc");
        }

        return null;
    }

    //查询指定任务id的任务
    public DynamicObject getTaskById(Long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTaskByPk(taskId);
    }

    //获取提交中的流程任务
    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.getSubmitTaskStatus(taskIds);
    }

    //提交单个流程任务
    public boolean submitTask(Long taskId) {
        // Unboxes the single entry of the batch result. submitTaskToMQ puts every requested id
        // into its map as TRUE or FALSE, so the lookup finds a value.
        return submitTask(Collections.singletonList(taskId)).get(taskId);
    }

    protected FlowMsgMergeEnumBO getFlowRuMsgEnum(DynamicObject task) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        // Chooses the single and multiple message-merge enums from the workflowtype of the task's
        // process. "1", "2", "3" and "4" each map to their own START_* pair, and any other type
        // yields null. The process is re-read by flowruproc_id on every call.
        DynamicObject proc = flowRuProcEntityService.queryRuProcByPk(task.getLong("flowruproc_id"));
        String flowType = proc.getString("workflowtype");
        FlowMsgMergeEnumBO ret = null;
        if ("1".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.START_FORMULATE_MUL);
        } else if ("2".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN, FlowRuMsgMergeEnum.START_EVALUATE_MUL);
        } else if ("3".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_INTERVIEW_SIN, FlowRuMsgMergeEnum.START_INTERVIEW_MUL);
        } else if ("4".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_CALIBRATION_SIN, FlowRuMsgMergeEnum.START_CALIBRATION_SIN);
        }
        return ret;
    }

    //提交多个流程任务
    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        // The multi-task submit only goes through the queue path. Callers of either submitTask
        // overload get the queue-stage result, not the outcome of moving the flow forward.
        return submitTaskToMQ(taskIds);
    }

    //提交任务进入MQ队列
    public Map<Long, Boolean> submitTaskToMQ(List<Long> taskIds) {
        // First stage of a two-stage submit. Tasks that pass getValidSubmitTasks get a flow log,
        // are marked PROCESSED and saved here, and their ids are published through
        // SubmitTaskPublisher. Moving roles, nodes and the process forward is left to whatever
        // handles the published ids.
        long startSubmitTime = System.currentTimeMillis();
        LOG.info("submitTaskToMQ start taskIds={}", taskIds);
        // Null or empty input returns an empty map before any query runs.
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<>(0);
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.loadTasksByIds(taskIds);
        List<Long> procIds = Arrays.stream(tasks).map(e -> e.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        DynamicObject[] ruProcs = flowRuProcEntityService.queryProcByPkIds(procIds);
        // procIds was made distinct above, so each process appears once and toMap meets no
        // duplicate key.
        Map<Long, DynamicObject> procMap = Arrays.stream(ruProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Only tasks whose process is RUNNING or PENDING and whose own status is WAITING,
        // PROCESSING or BE_WAITTING go on; all other requested ids are reported as FALSE below.
        List<DynamicObject> submitTasks = getValidSubmitTasks(tasks, procMap);
        //生成流转日志
        FlowRuTaskProcLogEntityService flowRuTaskProcLogEntityService = new FlowRuTaskProcLogEntityService();
        flowRuTaskProcLogEntityService.generateRuTaskLog(submitTasks);
        //更改任务属性
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        for (DynamicObject submitTask : submitTasks) {
            flowRunSupDomainService.updateTaskStatus(submitTask, FlowRuTaskStatusEnum.PROCESSED.getCode(), new Date(), UserServiceHelper.getCurrentUserId());
        }

        flowRuTaskEntityService.save(submitTasks.toArray(new DynamicObject[0]));

        // The result starts with TRUE for each accepted task, then gets FALSE for every requested
        // id that was filtered out. Example: ids [11, 12] where task 12 is EXPIRED gives {11=TRUE,
        // 12=FALSE}.
        Map<Long, Boolean> resultMap = submitTasks.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toMap(k -> k, v -> Boolean.TRUE));
        for (Long taskId : taskIds) {
            if (null == resultMap.get(taskId)) {
                resultMap.put(taskId, Boolean.FALSE);
            }
        }

        // 提交处理任务到MQ队列
        SubmitTaskPublisher.publish(submitTasks.stream().map(k -> k.getLong("id")).collect(Collectors.toList()));

        long endSubmitTime = System.currentTimeMillis();
        long takeTime = endSubmitTime - startSubmitTime;
        OpmcLogUtils.info("FlowRuProcDomainService.submitTaskToMQ", MessageFormat.format("FlowRuProcDomainService.submitTaskToMQ takes time :{0},task count :{1}", takeTime, taskIds.size()));
        return resultMap;
    }

    /**
     * 递推处理当前节点的下一个节点(可能存在并行)
     */
    public void cyclicDealSubmitTask(List<Long> taskIdList) {
        // Handles the task ids one at a time. dealSubmitTask is tried once, the ids it reports as
        // failed are tried a second time, and whatever still fails is set back to PROCESSING. The
        // task's flow log is then updated with the last result map. runNextTaskAll gathers
        // next-step tasks from every call made here, retries included, and messages are sent for
        // them once, after the loop.
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        FlowRuTaskProcLogEntityService flowRuTaskProcLogEntityService = new FlowRuTaskProcLogEntityService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        //下个节点存在流程状态为wait状态的任务
        List<DynamicObject> runNextTaskAll = new ArrayList<>(10);
        Map<Long, Boolean> resultMap;
        for (Long taskId : taskIdList) {
            resultMap = flowRuProcDomainService.dealSubmitTask(Collections.singletonList(taskId), Boolean.FALSE, runNextTaskAll);
            List<Long> firstSubmitFaildTaskIdList = new ArrayList<>(10);
            for (Map.Entry<Long, Boolean> entry : resultMap.entrySet()) {
                if (!entry.getValue()) {
                    firstSubmitFaildTaskIdList.add(entry.getKey());
                }
            }
            // A failed id gets exactly one retry. With one id per iteration, that is at most one
            // extra dealSubmitTask call per task.
            if (!CollectionUtils.isEmpty(firstSubmitFaildTaskIdList)) {
                resultMap = flowRuProcDomainService.dealSubmitTask(firstSubmitFaildTaskIdList, Boolean.FALSE, runNextTaskAll);
                List<Long> submitFaildTaskIdList = new ArrayList<>(10);
                for (Map.Entry<Long, Boolean> entry : resultMap.entrySet()) {
                    if (!entry.getValue()) {
                        submitFaildTaskIdList.add(entry.getKey());
                    }
                }
                // Only the fields being changed are queried. Tasks that failed twice are moved to
                // PROCESSING, whatever status the failed submits left them in.
                QFilter taskFilter = new QFilter("id", "in", submitFaildTaskIdList);
                DynamicObject[] ruTaskDyns = flowRuTaskEntityService.query("taskstatus,updatestatustime,modifier,modifytime", new QFilter[]{taskFilter});
                if ((null != ruTaskDyns) && (ruTaskDyns.length > 0)) {
                    flowRunSupDomainService.updateTaskStatus(ruTaskDyns, FlowRuTaskStatusEnum.PROCESSING.getCode());
                    flowRuTaskEntityService.save(ruTaskDyns);
                }
            }
            // resultMap holds the retry result when a retry happened and the first result
            // otherwise, so the log records the final outcome for taskId.
            flowRuTaskProcLogEntityService.updateRuTaskProcLog(Collections.singletonList(taskId), resultMap);
        }
        // Messages go out once for all collected tasks after every id was handled, so processes
        // reached by several ids are queried together.
        if (!CollectionUtils.isEmpty(runNextTaskAll)) {
            long startProcessMsg = System.currentTimeMillis();
            flowRuProcDomainService.submitTaskMessage(runNextTaskAll);
            long endProcessMsg = System.currentTimeMillis();
            OpmcLogUtils.info("SubmitTaskConsumer.onMessage", MessageFormat.format("send msg takes time :{0},send msg task count :{1}", endProcessMsg - startProcessMsg, runNextTaskAll.size()));
        }
    }

    //提交处理流程任务
    public Map<Long, Boolean> dealSubmitTask(List<Long> taskIds, Boolean isAutoSubmit, List<DynamicObject> runNextTaskAll) {
        // Second stage of a submit. It moves the flow forward for the given tasks, then, as long
        // as queryJumpTasks finds tasks the same handler already covered, submits those by calling
        // itself with isAutoSubmit TRUE. The returned map covers exactly taskIds. Ids that failed,
        // were EXPIRED or were not loaded are false, and results of the auto-submitted tasks are
        // not merged in.
        LOG.info("submitTask start taskIds={}", taskIds);
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<>(0);
        }
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.queryTaskByPks(taskIds);
        List<Long> procIds = Arrays.stream(tasks).map(e -> e.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        DynamicObject[] ruProcs = flowRuProcEntityService.queryProcByPkIds(procIds);
        Map<Long, DynamicObject> procMap = Arrays.stream(ruProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Only EXPIRED tasks are dropped here. A PROCESSED status is let through, because the
        // queue stage may already have set it.
        List<DynamicObject> submitTasks = Arrays.stream(tasks).filter(tk -> !tk.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())).collect(Collectors.toList());
        // If doSubmitTasks throws, submitResult stays empty, and every id then reports false
        // through getOrDefault at the end.
        Map<Long, Boolean> submitResult = new ConcurrentHashMap<>(16);
        List<DynamicObject> runNextTasks = new CopyOnWriteArrayList<>();
        try {
            submitResult.putAll(doSubmitTasks(procMap, submitTasks, runNextTasks));
            // Next-step tasks are collected only for calls from outside (isAutoSubmit FALSE).
            // Tasks moved forward by an automatic jump submit add nothing to runNextTaskAll.
            if (!isAutoSubmit) {
                runNextTaskAll.addAll(runNextTasks);
            }
        } catch (Exception exception) {
            LOG.error(exception);
        }

        //查询判断是否有符合自动提交的流程任务
        Map<Long, Long> soureOfJumpTaskMap = new HashMap<>(16);
        // The workflow type of the first loaded process is used for all tasks, so the tasks passed
        // in are expected to belong to processes of one workflow type. queryJumpTasks fills
        // soureOfJumpTaskMap with a source id per jump task, which is read when evaluation records
        // are generated below.
        List<Long> needAutoSubmitTaskIds = queryJumpTasks(ruProcs, ruProcs[0].getString("workflowtype"), soureOfJumpTaskMap, tasks);
        LOG.info("【OPMC】-dealSubmitTask-queryJumpTasks,traceId={},taskIds={},needAutoSubmitTaskIds={}", RequestContext.get().getTraceId(), taskIds, needAutoSubmitTaskIds);
        if (needAutoSubmitTaskIds.size() > 0) {
            // For workflow type "2", each jump task first needs an evaluation record from
            // genEvalRecordForJump; a false return or an exception drops the id, so that task is
            // not auto-submitted.
            if ("2".equals(ruProcs[0].getString("workflowtype"))) {
                QFilter taskFilter = new QFilter("id", "in", needAutoSubmitTaskIds);
                DynamicObject[] jumpTaskDyns = flowRuTaskEntityService.queryOriginalArray("id,flowrunode.id,handler.id,flowruproc.id", new QFilter[]{taskFilter});
                Map<Long, List<Long>> jumpProcTaskMap = Arrays.stream(jumpTaskDyns).collect(Collectors.groupingBy(e -> e.getLong("flowruproc.id"), Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
                IEPAActEvalRecordService iepaActEvalRecordService = new EPAActEvalRecordServiceImpl();
                for (Map.Entry<Long, List<Long>> jumpProcTaskEntry : jumpProcTaskMap.entrySet()) {
                    Long procTmpId = jumpProcTaskEntry.getKey();
                    List<Long> jumpTaskValues = jumpProcTaskEntry.getValue();
                    for (Long jumpTaskId : jumpTaskValues) {
                        try {
                            //生成跳过任务的评估记录，失败则不自动提交该任务
                            boolean genEvaRecordResult = iepaActEvalRecordService.genEvalRecordForJump(soureOfJumpTaskMap.get(jumpTaskId), procMap.get(procTmpId).getLong("actevalobj"), Collections.singletonList(jumpTaskId));
                            if (!genEvaRecordResult) {
                                // jumpTaskId is a Long, so this call resolves to
                                // List.remove(Object) and deletes by value, not by index.
                                needAutoSubmitTaskIds.remove(jumpTaskId);
                            }
                        } catch (Exception e) {
                            needAutoSubmitTaskIds.remove(jumpTaskId);
                            LOG.error("【OPMC】-genEvalRecordForJump error,message is {0}", e);
                        }
                    }
                }
            }
            // The recursion ends once queryJumpTasks finds no candidates. Each level runs its own
            // doSubmitTasks, so a jump task moves the flow forward like a normal submit.
            dealSubmitTask(needAutoSubmitTaskIds, Boolean.TRUE, runNextTaskAll);
        }
        // taskIds must not repeat an id, since Collectors.toMap throws IllegalStateException on
        // duplicate keys. Each value is the doSubmitTasks result, or false when that result has no
        // entry.
        return taskIds.stream().collect(Collectors.toMap(k -> k, v -> submitResult.getOrDefault(v, false)));
    }

    /**
     * Keeps a task only if its process is RUNNING or PENDING and the task is WAITING, PROCESSING
     * or BE_WAITTING. Example: a PROCESSING task in a STOP process is dropped, and so is a
     * PROCESSED task in a RUNNING process. Every task's process must be present in procMap.
     */
    protected List<DynamicObject> getValidSubmitTasks(DynamicObject[] submitTasks, Map<Long, DynamicObject> procMap) {
        List<DynamicObject> retTasks = new ArrayList<>(submitTasks.length);
        for (DynamicObject task : submitTasks) {
            DynamicObject ruProc = procMap.get(task.getLong("flowruproc.id"));
            String procStatus = ruProc.getString("procstatus");
            boolean isProcStatusValid = FlowRuProcStatusEnum.RUNNING.getCode().equals(procStatus) || FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
            String taskStatus = task.getString("taskstatus");
            boolean isTaskStatusValid = FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) ||
                    FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus);
            if (isProcStatusValid && isTaskStatusValid) {
                retTasks.add(task);
            }
        }

        return retTasks;
    }

    //提交处理多个流程任务
    protected Map<Long, Boolean> doSubmitTasks(Map<Long, DynamicObject> procMap, List<DynamicObject> submitTasks, List<DynamicObject> runNextTasks) {
        // Every task starts as true in the result and is set to false only when its own handling
        // throws, so one failing task does not stop the others.
        if (CollectionUtils.isEmpty(submitTasks)) {
            return new HashMap<>(0);
        }
        Map<Long, Boolean> result = submitTasks.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> true));
        final String SUBMIT_LOG_LABEL = "doSubmitTasks";
        LOG.info("{} start", SUBMIT_LOG_LABEL);
        long start = System.currentTimeMillis();
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        for (DynamicObject task : submitTasks) {
            long submitStart = System.currentTimeMillis();
            DynamicObject ruProc = procMap.get(task.getLong("flowruproc.id"));
            LOG.info("{} start taskId={},traceId={}", SUBMIT_LOG_LABEL, task.getLong("id"), RequestContext.get().getTraceId());
            long updateTaskStart = System.currentTimeMillis();
            // Each task gets its own TX.required handle. On an exception, markRollback is set
            // before close in finally, and the task's id is reported as false.
            TXHandle txhandle = TX.required();
            // 引入事务，保证一个事务中的代码要么同时成功要么同时失败
            try {
                FlowCooperateRuProcDomainService flowCooperateRuProcDomainService = new FlowCooperateRuProcDomainService();
                // The submitted task's own status is updated through
                // FlowCooperateRuProcDomainService before any role, node or process check runs.
                flowCooperateRuProcDomainService.dealTaskStatusForSubmit(task);
                long updateTaskStartEnd = System.currentTimeMillis();
                LOG.info(SUBMIT_LOG_LABEL + "-updateTask takes time :" + (updateTaskStartEnd - updateTaskStart) + "ms");
                //指标自评提交时会出现一个任务被两个角色认领问题，提交时过期掉其他角色的任务
                Long nodeDefId = task.getLong("flowrunode.flownodedef.id");
                QFilter nodeFilter = new QFilter("id", "=", nodeDefId);
                DynamicObject nodeDefDyn = flowDefNodeEntityService.queryOne("nodetype.id", new QFilter[]{nodeFilter});
                if (((!task.getBoolean("iscotask") && "1".equals(ruProc.getString("workflowtype"))) && !NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDefDyn.get("nodetype.id")))
                        || ("3".equals(ruProc.getString("workflowtype")) && NodeTypeConstants.INTERVIEW_WRITE.equals(nodeDefDyn.get("nodetype.id")))) {
                    FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                    DynamicObject[] taskDynArr = flowRuTaskEntityService.queryTasksByRunRoleId(task.getLong("flowrurole.id"));
                    List<DynamicObject> taskList = new ArrayList<>(10);
                    for (DynamicObject taskObj : taskDynArr) {
                        // Other tasks of the same role become EXPIRED unless they are PENDING or
                        // PROCESSED, and only the status field is set. Example: for a role with
                        // tasks A (submitted), B (WAITING) and C (PROCESSED), B is expired and C
                        // is kept.
                        if ((task.getLong("id") != taskObj.getLong("id")) && (!FlowRuTaskStatusEnum.PENDING.getCode().equals(taskObj.getString("taskstatus"))) && (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskObj.getString("taskstatus")))) {
                            taskObj.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                            taskList.add(taskObj);
                        }
                    }
                    if (taskList.size() > 0) {
                        flowRuTaskEntityService.save(taskList.toArray(new DynamicObject[0]));
                    }
                }

                //任务归工作流流程管理时，执行流程流转
                IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
                // The IWorkflowCommonService extension decides whether this task drives the flow.
                // Only the first Boolean of the returned list counts; an empty list or false means
                // the task is submitted without moving roles, nodes or the process.
                HRPluginProxy<IWorkflowCommonService> ruprocessPluginProxy =
                        HRPlugInProxyFactory.create(iWorkflowCommonService, IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#isRuProcess", (PluginFilter) null);
                List<Boolean> extResult = ruprocessPluginProxy.callReplaceIfPresent(service -> service.isRuProcess(task));
                if (!ObjectUtils.isEmpty(extResult) && extResult.get(0)) {
                    // runProcess returns true when the flow moved on, that is, next roles were
                    // activated or the node was closed and the process checked. Only then is the
                    // task kept for next-step messages.
                    boolean isRunNext = runProcess(task.getLong("flowrurole.id"), task.getLong("flowrunode.id"), task.getLong("flowruproc.id"), ruProc.getLong("actevalobj"));
                    //若允许跳过，则执行跳过的逻辑
                    IJumpTaskForNoAuditorService iJumpTaskForNoAuditorService = new JumpTaskForNoAuditorService();
                    HRPluginProxy<IJumpTaskForNoAuditorService> pluginProxy =
                            HRPlugInProxyFactory.create(iJumpTaskForNoAuditorService, IJumpTaskForNoAuditorService.class, "kd.opmc.pbs.business.domain.extpoint.IJumpTaskForNoAuditorService#needJumpTasks", (PluginFilter) null);
                    // The jump extension returns maps keyed by a Boolean. When the first map's
                    // first key is TRUE, the flow is also run for the task stored under true, and
                    // the result of that run replaces isRunNext.
                    List<Map<Boolean, DynamicObject>> needJumpTasks = pluginProxy.callReplaceIfPresent(service -> service.needJumpTasks(task));
                    if (CollectionUtils.isNotEmpty(needJumpTasks)) {
                        Map<Boolean, DynamicObject> jumpTaskMap = needJumpTasks.get(0);
                        if (!jumpTaskMap.isEmpty()) {
                            Boolean canJump = jumpTaskMap.keySet().stream().findFirst().orElse(false);
                            if (Boolean.TRUE.equals(canJump)) {
                                DynamicObject jumpTask = jumpTaskMap.get(true);
                                isRunNext = runProcess(jumpTask.getLong("flowrurole.id"), jumpTask.getLong("flowrunode.id"), jumpTask.getLong("flowruproc.id"), ruProc.getLong("actevalobj"));
                            }
                        }
                    }
                    // runNextTasks is the caller's list, so tasks added here reach dealSubmitTask,
                    // in the order they were processed.
                    if (isRunNext) {
                        runNextTasks.add(task);
                    }
                }
            } catch (Exception exc) {
                LOG.error(SUBMIT_LOG_LABEL + " fail:" + task.getLong("id"), exc);
                result.put(task.getLong("id"), false);
                txhandle.markRollback(); // 标记事务失败，则整个事务都会回滚
            } finally {
                txhandle.close();
            }
            long submitEnd = System.currentTimeMillis();
            LOG.info(SUBMIT_LOG_LABEL + " takes time :" + (submitEnd - submitStart) + "ms");
        }
        try {
            // Processing info is refreshed for every process in procMap once all tasks are done,
            // including processes whose task failed. An exception here is only logged and leaves
            // the result map unchanged.
            if (!CollectionUtils.isEmpty(procMap.keySet())) {
                new ProcessInfoDomainService().createProcessInfo(new ArrayList(procMap.keySet()));
            }
        } catch (Exception e) {
            OpmcLogUtils.error("FlowRuProcDomainService.doSubmitTasks-createProcessInfo", e);
        }

        long processTasks = System.currentTimeMillis();
        LOG.info("{} process tasks :{}", SUBMIT_LOG_LABEL, (processTasks - start) + "ms");
        return result;
    }

    /**
     * Messages go to the waiting tasks of every process touched by runNextTasks, not to
     * runNextTasks themselves. A null or empty list sends nothing.
     */
    public void submitTaskMessage(List<DynamicObject> runNextTasks) {
        if (CollectionUtils.isEmpty(runNextTasks)) {
            return;
        }
        //获取所有的待处理流程待发消息的任务
        Set<Long> sendProcIds = runNextTasks.stream().map(e -> e.getLong("flowruproc.id")).collect(Collectors.toSet());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] waitingTasks = flowRuTaskEntityService.queryWaittingTasksByProcIds(sendProcIds);
        sendMessageMerge(waitingTasks);
    }

    /**
     * All waiting task ids go into one SendMessageDTO. The merge enums come from the first task's
     * process only, so tasks of processes with other workflow types share that choice; for a type
     * outside "1" to "4", the DTO carries null.
     */
    protected void sendMessageMerge(DynamicObject[] waitingTasks) {
        if (null == waitingTasks || waitingTasks.length == 0) {
            return;
        }
        List<Long> waitingTaskIds = Arrays.stream(waitingTasks).map(e -> e.getLong("id")).collect(Collectors.toList());
        //消息合并
        FlowMsgMergeEnumBO bo = getFlowRuMsgEnum(waitingTasks[0]);
        SendMessageDTO dto = new SendMessageDTO(waitingTaskIds, bo);
        FlowHandlerBatchDomainService flowHandlerBatchDomainService = new FlowHandlerBatchDomainService();
        flowHandlerBatchDomainService.sendMessageMerge(Collections.singletonList(dto));
    }

    /**
     * Returns the waiting tasks minus those cross-evaluation tasks whose role set number matches
     * none of the submitted cross roles on the same node. Example: submitted cross tasks on node N
     * use roles with setno A. A waiting cross task on N whose role has setno B is removed, one
     * with setno A stays, and waiting tasks on other nodes are all kept.
     */
    @Deprecated
    protected List<DynamicObject> submitCorssTasks(List<DynamicObject> submitRunNextTasks, DynamicObject[] waitingTasks) {
        List<DynamicObject> msgTasks = Arrays.stream(waitingTasks).collect(Collectors.toList());
        //判断待发的交叉角色属于有任务处理的流程角色
        Map<Long, Set<Long>> crossNodeRoleIdsMap = submitRunNextTasks.stream().filter(e -> e.getBoolean("iscrossevaluate")).collect(Collectors.groupingBy(e -> e.getLong("flowrunode.id"), Collectors.mapping(e -> e.getLong("flowrurole.id"), Collectors.toSet())));
        List<DynamicObject> waitingCrossTasks = Arrays.stream(waitingTasks).filter(e -> e.getBoolean("iscrossevaluate")
                && crossNodeRoleIdsMap.containsKey(e.getLong("flowrunode.id"))).collect(Collectors.toList());
        Set<Long> roleIds = submitRunNextTasks.stream().map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet());
        roleIds.addAll(waitingCrossTasks.stream().map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet()));
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] roles = flowRuRoleEntityService.loadRuRoleByIds(new ArrayList<>(roleIds));
        Map<Long, String> roleSetNoMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("setno")));
        //剔除套号不一致的交叉任务
        for (DynamicObject crossTask : waitingCrossTasks) {
            if (crossNodeRoleIdsMap.containsKey(crossTask.getLong("flowrunode.id"))) {
                String crossRoleSetNo = roleSetNoMap.get(crossTask.getLong("flowrurole.id"));
                Set<Long> nodeRoleIds = crossNodeRoleIdsMap.get(crossTask.getLong("flowrunode.id"));
                boolean setNoEquals = nodeRoleIds.stream().anyMatch(e -> crossRoleSetNo.equals(roleSetNoMap.get(e)));
                if (!setNoEquals) {
                    // removeIf compares by reference, so only this exact object is removed, even
                    // when another entry has the same id.
                    msgTasks.removeIf(e -> e == crossTask);
                }
            }
        }
        return msgTasks;
    }

    //执行流程
    protected boolean runProcess(Long ruRoleId, Long ruNodeId, Long ruProcId, Long actEvalObjId) {

        //查询节点上下角色
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // Moves the flow forward after a task of ruRoleId was handled. It returns false when the
        // role cannot move on yet: the role check fails, a concurrent role is still open, or the
        // node still has open roles. It returns true when it activated the next roles, or when it
        // closed the node and checked the process.
        DynamicObject ruNode = flowRuNodeEntityService.queryRuNodeByPk(ruNodeId);
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject ruRole = flowRuRoleEntityService.queryRuRoleByPk(ruRoleId);

        //已执行，已失效角色报错
        if (checkAndRunRole(ruRoleId, ruRole)) {
            // checkAndRunRole returns true both when the role is already FINISHED, EXPIRED,
            // PENDING or NOT_ACTIVE and when its turnover condition is not met yet; either way
            // nothing further runs.
            return false;
        }
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        // isExistUnHandleTask is read before the concurrent-role check. While it is true, neither
        // the next roles nor the next node are activated below.
        boolean isExistUnHandleTask = flowRunSupDomainService.isExistUnHandleTask(ruRole, ruNode, ruProcId);

        //若存在并行的角色，需要等待全部角色完成后才执行节点上的下个角色
        boolean isAllConcurrentRoleFinshed = Boolean.TRUE;
        // Concurrent roles are queried by node, role and turnoversort, and all of them must be
        // FINISHED or EXPIRED before the flow moves past this sort level.
        DynamicObject[] concurrentRuRoles = flowRuRoleEntityService.queryConcurrentRuRole(ruNodeId, ruRoleId, ruRole.getInt("turnoversort"));
        isAllConcurrentRoleFinshed = judgeIsAllConcurrentRuRolesFinshed(concurrentRuRoles);
        if (!isAllConcurrentRoleFinshed) {
            return false;
        }

        boolean isPending = Boolean.FALSE;
        //查询该节点下待执行并行角色中转序最小值
        DynamicObject[] nextRoles = flowRuRoleEntityService.queryNextNeedActiveRunRole(ruNodeId, ruRole.getInt("turnoversort"), "");
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        if (nextRoles.length > 0 && !isExistUnHandleTask) {
            DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);
            List<DynamicObject> nextToActiveRoleList = new ArrayList<>(nextRoles.length);
            for (DynamicObject nextRole : nextRoles) {
                if (!FlowRuRoleStatusEnum.PENDING.getCode().equals(nextRole.getString("rolestatus"))) {
                    nextToActiveRoleList.add(nextRole);
                }
            }
            if (nextToActiveRoleList.size() > 0) {
                isPending = flowRunSupDomainService.activeRuRole(ruNode, ruProc, nextToActiveRoleList.toArray(new DynamicObject[0]));
            }
            // A pending activation marks both the node and the process PENDING. The node is saved
            // at once; the process is saved below, together with its current roles.
            if (isPending) {
                WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
                flowRuNodeEntityService.saveOne(ruNode);
                WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.PENDING.getCode());
            }

            //更新流程执行的当前角色
            setCurrentRunRole(ruProc, ruNode);
            flowRuProcEntityService.saveOne(ruProc);
            return true;
        } else {
            //非并行角色才执行节点判断（因为节点下非并行角色为最后一个角色，不存在节点下其他角色）
            if (checkAndRunNode(ruNodeId, ruNode)) {
                // checkAndRunNode throws for a FINISHED or EXPIRED node and returns true while the
                // node still has unhandled roles. Otherwise it saves the node as FINISHED and
                // returns false, so the process step below runs.
                return false;
            }

            DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);

            IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
            HRPluginProxy<IWorkflowCommonService> ruprocessPluginProxy =
                    HRPlugInProxyFactory.create(iWorkflowCommonService, IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#isCalcRuNodeResult", (PluginFilter) null);
            // Node results are calculated only when the isCalcRuNodeResult extension returns true,
            // the workflow type is "2", and judgeCurNodeIsEvaNodeNotLast holds. A calculation
            // error is logged and does not stop the flow.
            List<Boolean> extResult = ruprocessPluginProxy.callReplaceIfPresent(service -> service.isCalcRuNodeResult(ruNodeId, actEvalObjId));
            IEPAEvalResultCalcService iepaEvalResultCalcService = new EPAEvalResultCalcServiceImpl();
            if (!ObjectUtils.isEmpty(extResult) && extResult.get(0)) {
                if ("2".equals(ruProc.getString("workflowtype")) && judgeCurNodeIsEvaNodeNotLast(ruProcId, ruNodeId)) {
                    //计算节点结果
                    long calcNodeResultStart = System.currentTimeMillis();
                    try {
                        iepaEvalResultCalcService.calcRuNodeResult(ruNodeId, actEvalObjId);
                    } catch (Exception e) {
                        LOG.error("calcRuNodeResult error:", e);
                    }
                    long calcNodeResultEnd = System.currentTimeMillis();
                    LOG.info("calcRuNodeResult takes time :" + (calcNodeResultEnd - calcNodeResultStart) + "ms");
                }
            }

            HRPluginProxy<IWorkflowCommonService> isCalcRuprocResultPluginProxy =
                    HRPlugInProxyFactory.create(iWorkflowCommonService, IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#isCalcRuProcResult", (PluginFilter) null);
            // Process results follow the same pattern but require judgeCurrentNodeIsLastEvaNode.
            // For a given node the two checks exclude each other, so at most one of the two
            // calculations runs.
            List<Boolean> isCalcRuprocResult = isCalcRuprocResultPluginProxy.callReplaceIfPresent(service -> service.isCalcRuProcResult(ruNodeId, ruProcId, actEvalObjId));
            if (!ObjectUtils.isEmpty(isCalcRuprocResult) && isCalcRuprocResult.get(0)) {
                if ("2".equals(ruProc.getString("workflowtype")) && judgeCurrentNodeIsLastEvaNode(ruProcId, ruNodeId)) {
                    //计算流程结果
                    long calcRuProcResultStart = System.currentTimeMillis();
                    try {
                        iepaEvalResultCalcService.calcRuProcResult(ruNodeId, ruProcId, actEvalObjId);
                    } catch (Exception e) {
                        LOG.error("calcRuProcResult error:", e);
                    }
                    long calcRuProcResultEnd = System.currentTimeMillis();
                    LOG.info("calcRuProcResult takes time :" + (calcRuProcResultEnd - calcRuProcResultStart) + "ms");
                }
            }

            // For workflow type "4", calibration scores and levels are synchronised for the object
            // each time a node completes here; errors are only logged.
            if ("4".equals(ruProc.getString("workflowtype"))) {
                try {
                    IEPACalibrationService calibrationService = new EPACalibrationServiceImpl();
                    calibrationService.synCalibTaskScoreAndLevel(Collections.singletonList(ruProc.getLong("actevalobj")));
                } catch (Exception e) {
                    OpmcLogUtils.error("runProcess", e);
                }
            }
            // The process moves to its next node, or finishes, only when no unhandled task
            // remains. Otherwise true is returned and the process stays on this node.
            if (!isExistUnHandleTask) {
                //查询是否存在下个节点
                checkAndRunProcess(ruProcId, ruProc);
            }
            return true;
        }
    }

    /**
     * True when every concurrent role is FINISHED or EXPIRED; an empty array gives true. The loop
     * never stops early, but that does not change the result.
     */
    private boolean judgeIsAllConcurrentRuRolesFinshed(DynamicObject[] concurrentRuRoles) {
        boolean isAllConcurrentRoleFinshed = Boolean.TRUE;
        for (DynamicObject concurrentRole : concurrentRuRoles) {
            if (!FlowRuRoleStatusEnum.FINISHED.getCode().equals(concurrentRole.getString("rolestatus"))
                    && !FlowRuRoleStatusEnum.EXPIRED.getCode().equals(concurrentRole.getString("rolestatus"))) {
                isAllConcurrentRoleFinshed = Boolean.FALSE;
            }
        }
        return isAllConcurrentRoleFinshed;
    }

    /**
     * True when ruNodeId is an EVALUATE_SCORE or BATCH_EVALUSUMSCORE node and either no node
     * follows the process's current index or the node that follows is not of those types. The
     * position comes from the process's currentnode.index, not from ruNodeId. Example: nodenum 4,
     * an evaluation node at current index 2 and another node type at index 3 gives true; with
     * EVALUATE_SCORE at index 3 it gives false.
     */
    private boolean judgeCurrentNodeIsLastEvaNode(Long ruProcId, Long ruNodeId) {
        //判断当前流程运行节点是否为最后一个评估节点
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);
        int currentNodeIndex = ruProc.getInt("currentnode.index");
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject currentRuNode = flowRuNodeEntityService.queryRuNodeByPk(ruNodeId);
        if (ruProc.getInt("nodenum") > currentNodeIndex) {
            DynamicObject nextRuNode = flowRuNodeEntityService.queryRuNodeByIndex(ruProcId, currentNodeIndex + 1);
            if (NodeTypeConstants.EVALUATE_SCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id"))) {
                if (NodeTypeConstants.EVALUATE_SCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id"))
                        || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id"))) {
                    return Boolean.FALSE;
                } else {
                    return Boolean.TRUE;
                }
            } else {
                return Boolean.FALSE;
            }
        } else {
            if (NodeTypeConstants.EVALUATE_SCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id"))) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }

    /**
     * True only when ruNodeId is an evaluation-type node and the node at currentnode.index + 1 is
     * also of evaluation type. Example: nodenum 3 with current index 3 gives false, because no
     * next node exists. Together with judgeCurrentNodeIsLastEvaNode, this splits evaluation nodes
     * into those followed by another evaluation node and those that end their run.
     */
    public boolean judgeCurNodeIsEvaNodeNotLast(Long ruProcId, Long ruNodeId) {
        //判断当前流程节点是否为评估节点 && 不是最后一个节点 && 下一节点也是评估节点
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(ruProcId);
        int currentNodeIndex = ruProc.getInt("currentnode.index");
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject currentRuNode = flowRuNodeEntityService.queryRuNodeByPk(ruNodeId);
        if (NodeTypeConstants.EVALUATE_SCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id"))) {
            if (ruProc.getInt("nodenum") > currentNodeIndex) {
                DynamicObject nextRuNode = flowRuNodeEntityService.queryRuNodeByIndex(ruProcId, currentNodeIndex + 1);
                if (NodeTypeConstants.EVALUATE_SCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id"))) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            } else {
                return Boolean.FALSE;
            }
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * isRoleCanRun becomes true when the status is FINISHED, EXPIRED, PENDING or NOT_ACTIVE, and
     * that true is returned, stopping runProcess. An unmet turnover condition also returns true.
     * Only a role with none of those statuses whose condition is met is saved as FINISHED, and
     * false is returned.
     */
    private boolean checkAndRunRole(long ruRoleId, DynamicObject ruRole) {
        //已执行，已失效角色报错
        Boolean isRoleCanRun = Boolean.FALSE;
        if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(ruRole.getString("rolestatus")) || FlowRuRoleStatusEnum.EXPIRED.getCode().equals(ruRole.getString("rolestatus"))
                || FlowRuRoleStatusEnum.PENDING.getCode().equals(ruRole.getString("rolestatus")) || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(ruRole.getString("rolestatus"))) {
            String msg = String.format("checkAndRunRole: runtime role status is invalid, ruRoleId:%s", ruRoleId);
            LOG.error(msg);
            isRoleCanRun = Boolean.TRUE; // 该角色不应该执行，但启动流转还是要判断其下的任务是否被处理完成。
        }

        // The turnover condition is checked even for a role with one of those statuses, because
        // the check can expire or count tasks. An unmet condition returns before any change to the
        // role.
        if (!checkIsMetTurnOverCondition(ruRoleId, ruRole)) {//轮转条件未满足
            return true;
        }

        if (!isRoleCanRun) {
            //将角色状态修改为已执行
            Date date = new Date();
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", UserServiceHelper.getCurrentUserId());
            ruRole.set("modifytime", date);
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            flowRuRoleEntityService.saveOne(ruRole);
        }

        return isRoleCanRun;
    }

    //判断轮转条件是否经过了
    public boolean checkIsMetTurnOverCondition(long ruRoleId, DynamicObject ruRole) {
        // Reads the role definition's outflow rule and reports whether the role may hand over.
        // FIRST_SUBMIT needs one processed task, SET_OUT_NUM needs flowdefrole.minnum processed
        // tasks, and ALL_HANDLER needs no unhandled task left. Cross roles always use ALL_HANDLER,
        // and any other rule returns true.
        String outFlow = ruRole.getString("flowdefrole.outflow");
        FlowDefRoleOutEnum outEnum = FlowDefRoleOutEnum.getOutEnumByCode(outFlow);

        //如果是交叉评估，轮转条件为全部处理后执行下个角色
        if (ruRole.getBoolean("iscrossrole")) {
            outEnum = FlowDefRoleOutEnum.ALL_HANDLER;
        }

        switch (outEnum) {
            case FIRST_SUBMIT:
                //第一次提交
                if (runSetOutNumRole(ruRoleId, 1)) {
                    // runSetOutNumRole returns true while the threshold is not reached, which is
                    // the unmet case here.
                    return false;
                }
                break;
            case SET_OUT_NUM:
                //指定人数
                int minNum = ruRole.getInt("flowdefrole.minnum");
                if (runSetOutNumRole(ruRoleId, minNum)) {
                    return false;
                }
                break;
            case ALL_HANDLER:
                //全部处理
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                if (flowRuTaskEntityService.countUnhandTaskByRoleId(ruRoleId) > 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Counts PROCESSED tasks among the role's valid tasks. When every task is processed or minNum
     * is reached, all other non-PENDING tasks are saved as EXPIRED, and false is returned unless
     * some task is PENDING. Otherwise true is returned and the expiry is not saved. Example:
     * minNum 2 with PROCESSED, PROCESSED, WAITING expires the WAITING task and returns false;
     * PROCESSED, WAITING returns true. A role with no valid tasks returns false, since 0 equals
     * tasks.length.
     */
    private boolean runSetOutNumRole(Long ruRoleId, int minNum) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject[] tasks = flowRuTaskEntityService.queryValidTaskByRoleId(ruRoleId);
        int processedCount = 0;   //有效任务中已处理的任务
        List<DynamicObject> needExpiredTasks = new ArrayList<>();   //需要置为过期的任务
        Date date = new Date();
        boolean isExistHandsUpTask = false;
        // Tasks that are neither PROCESSED nor PENDING are marked EXPIRED in memory as they are
        // met, before the threshold outcome is known.
        for (DynamicObject task : tasks) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                processedCount++;
            } else {
                //不是已处理、挂起转态的改为过期
                if (!FlowRuTaskStatusEnum.PENDING.getCode().equals(task.getString("taskstatus"))) {
                    flowRunSupDomainService.updateTaskStatus(task, FlowRuTaskStatusEnum.EXPIRED.getCode(), date, UserServiceHelper.getCurrentUserId());
                    needExpiredTasks.add(task);
                }
            }

            // 存在挂起不算已处理
            if (FlowRuTaskStatusEnum.PENDING.getCode().equals(task.getString("taskstatus"))) {
                isExistHandsUpTask = true;
            }
        }

        //满足执行下个角色的轮转条件
        if (processedCount == tasks.length || processedCount >= minNum) {
            if (needExpiredTasks.size() > 0) {
                flowRuTaskEntityService.save(needExpiredTasks.toArray(new DynamicObject[0]));
            }
            if (!isExistHandsUpTask) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws KDException for a node that is already FINISHED or EXPIRED. Returns true while
     * countUnhandRoleByNodeId reports open roles; otherwise it saves the node as FINISHED and
     * returns false, which runProcess takes as the signal to go on.
     */
    private boolean checkAndRunNode(Long ruNodeId, DynamicObject ruNode) {
        //角色处理完成或者过期的节点应该没办法被执行
        String nodeStatus = ruNode.getString("nodestatus");
        boolean isNodeStatusValid = FlowRuNodeStatusEnum.FINISHED.getCode().equals(nodeStatus) || FlowRuNodeStatusEnum.EXPIRED.getCode().equals(nodeStatus);
        if (isNodeStatusValid) {
            String msg = String.format("checkAndRunNode: runtime node status is invalid, ruNodeId:%s", ruNodeId);
            LOG.error(msg);
            throw new KDException(new ErrorCode("checkAndRunNode", msg));
        }

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        if (flowRuRoleEntityService.countUnhandRoleByNodeId(ruNodeId) > 0) {
            return true;
        }

        //节点状态置为已处理
        Date date = new Date();
        ruNode.set("nodestatus", FlowRuNodeStatusEnum.FINISHED.getCode());
        ruNode.set("updatestatustime", date);
        ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
        ruNode.set("modifytime", date);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        flowRuNodeEntityService.saveOne(ruNode);
        return false;
    }

    /**
     * Moves a RUNNING or PENDING process to its next unfinished node, or finishes it when the
     * current node is the last one, then saves it and offers it to the copy extension for workflow
     * types "1" and "2". Any other status throws KDException. Returns whether the process
     * finished.
     */
    private boolean checkAndRunProcess(Long ruProcId, DynamicObject ruProc) {
        //流程状态校验，非“执行中”或非“已挂起”流程报错
        if (!(FlowRuProcStatusEnum.RUNNING.getCode().equals(ruProc.getString("procstatus")) || FlowRuProcStatusEnum.PENDING.getCode().equals(ruProc.getString("procstatus")))) {
            String msg = String.format("checkAndRunProcess: runtime process status is invalid, ruProcId:%s", ruProcId);
            LOG.error(msg);
            throw new KDException(new ErrorCode("checkAndRunProcess", msg));
        }

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        //计算节点实际流程，存在被删除和禁用情况导致流程不连续
        //根据当前流程的序号计算得当前处于第几个节点运行
        int currentNodeIndex = ruProc.getInt("currentnode.index");
        // The real position is the number of nodes whose index is at most the current index, so
        // gaps in the index sequence are not counted. Example: nodes at indexes 1, 2 and 3, with
        // current index 3 and nodenum 3, give a real position of 3, which finishes the process.
        QFilter cusFilter = new QFilter("flowruproc", "in", ruProcId);
        cusFilter.and("index", "<=", currentNodeIndex);
        DynamicObject[] ruNodeDyns = new FlowRuNodeEntityService().queryRuNodeByCustomFilter(cusFilter, "id");

        int currentNodeRealSeq = ruNodeDyns.length;
        boolean isProcFinished;
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        if (ruProc.getInt("nodenum") > currentNodeRealSeq) {
            isProcFinished = false;   //流程未结束
            LOG.info("**************flow checkAndRunProcess: ruProcId {} actevalobj {} **************", ruProcId, ruProc.getLong("actevalobj"));
            //存在下个节点，流转到下个节点
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            // The node at index + 1 is the candidate; checkNodeStatus then skips forward from
            // index + 2 past FINISHED nodes.
            DynamicObject ruNode = flowRuNodeEntityService.queryRuNodeByIndex(ruProcId, currentNodeIndex + 1);
            //若节点已经处理，则执行下个节点
            ruNode = checkNodeStatus(ruProc, ruNode, currentNodeIndex + 2);

            //更新流程的当前节点
            ruProc.set("currentnode", ruNode);
            // Activating the new node can leave it pending, which marks the process PENDING;
            // otherwise procstatus keeps its current value.
            if (flowRunSupDomainService.activeRuNode(ruNode, ruProc)) {
                ruProc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
                ruProc.set("updatestatustime", date);
            }

            //更新流程执行的当前角色
            setCurrentRunRole(ruProc, ruNode);
        } else {
            LOG.info("=============flow checkAndRunProcess: ruProcId {} actevalobj {} ==============", ruProcId, ruProc.getLong("actevalobj"));
            isProcFinished = true;   //流程结束，修改流程状态
            //不存在下个节点，流程结束，修改流程状态
            ruProc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
            // On finish, the current node and the current-role entries are cleared. This is why
            // dealProcessStatus later reports a finished process as having no current node.
            ruProc.set("currentnode", null);
            ruProc.set("entryentity", null);
            ruProc.set("updatestatustime", date);

            // Each workflow type closes its object through its own external call: "2"
            // completeEvaluate, "1" finishIndicator, "3" finishIntview, and "4" finishCalibGroup.
            // Other types only get the status change.
            if (HRStringUtils.equals(ruProc.getString("workflowtype"), "2")) {
                iepaActevalobjService.completeEvaluate(ruProc.getLong("actevalobj"));
            } else if (HRStringUtils.equals(ruProc.getString("workflowtype"), "1")) {
                iepaActevalobjService.finishIndicator(Collections.singletonList(ruProc.getLong("actevalobj")));
            } else if (HRStringUtils.equals(ruProc.getString("workflowtype"), "3")) {
                iepaActevalobjService.finishIntview(Collections.singletonList(ruProc.getLong("actevalobj")));
            } else if (HRStringUtils.equals(ruProc.getString("workflowtype"), "4")) {
                IEPACalibrationService calibrationService = new EPACalibrationServiceImpl();
                calibrationService.finishCalibGroup(Collections.singletonList(ruProc.getLong("actevalobj")));
            }
        }
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        flowRuProcEntityService.saveOne(ruProc);
        // The copy extension receives the saved process and isProcFinished, so it runs on every
        // node step and on the finish, for types "1" and "2" only; its return value is discarded.
        if (HRStringUtils.equals(ruProc.getString("workflowtype"), "2") || HRStringUtils.equals(ruProc.getString("workflowtype"), "1")) {
            //流程流转或结束时，支持抄送
            IWorkflowSupportCopyService iWorkflowSupportCopyService = new WorkflowSupportCopyService();
            HRPluginProxy<IWorkflowSupportCopyService> pluginProxy =
                    HRPlugInProxyFactory.create(iWorkflowSupportCopyService, IWorkflowSupportCopyService.class, "kd.opmc.pbs.business.domain.extpoint.IWorkflowSupportCopyService#supportCopy", (PluginFilter) null);
            pluginProxy.callReplaceIfPresent(service -> {
                service.supportCopy(ruProc, isProcFinished);
                return null;
            });
        }
        return isProcFinished;
    }

    /**
     * Returns ruNode unless it is FINISHED. In that case it scans indexes from nextNodeIndex up to
     * nodenum and returns the first node that is not FINISHED; if every later node is FINISHED
     * too, the original ruNode is returned. Example: nodes at 3 and 4 FINISHED and node 5 RUNNING,
     * called with the node at 3 and nextNodeIndex 4, returns node 5.
     */
    private DynamicObject checkNodeStatus(DynamicObject ruProc, DynamicObject ruNode, int nextNodeIndex) {
        if (HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(), ruNode.getString("nodestatus"))) {
            int nodenum = ruProc.getInt("nodenum");
            long ruProcId = ruProc.getLong("id");
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            for (int i = nextNodeIndex; i <= nodenum; i++) {
                DynamicObject tempRuNode = flowRuNodeEntityService.queryRuNodeByIndex(ruProcId, i);
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(), tempRuNode.getString("nodestatus"))) {
                    return tempRuNode;
                }
            }
        }
        return ruNode;
    }

    /**
     * True only for a WAITING or PROCESSING task.
     */
    public boolean isAllowedChangeHandler(Long ruTaskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject task = flowRuTaskEntityService.queryTaskByPk(ruTaskId);
        String taskStatus = task.getString("taskstatus");
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus);
    }

    public void pauseProcessForChangeHandler(Long ruProcId) {
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        flowRuSecondDomainService.pauseProcessForChangeHandler(ruProcId);
    }

    //判断指标自评任务是否只有一个
    public boolean isFormulateLastTask(Long taskId) {
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.isFormulateLastTask(taskId);
    }

    public boolean changeHandler(Long ruTaskId, Long newHandlerId) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.changeHandler(ruTaskId, newHandlerId);
    }

    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> actEvalObjIds) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.verifyHandlerBeforeStartProcess(actEvalObjIds);
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> actEvalObjIds) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        return flowRuProcEntityService.queryProcByEvaObjIds(actEvalObjIds);
    }

    /**
     * Builds one EXIT parameter per id: process DEPRECATED, current node and current roles
     * EXPIRED, tasks EXPIRED. The remark, loaded from resources, is written to each process, and
     * reason goes into the op record.
     */
    public List<FlowCommonResultBo> batchExitProcess(List<Long> ruProcId, String reason) {
        List<FlowParamBo> paramBos = Lists.newArrayListWithCapacity(ruProcId.size());
        for (Long procId : ruProcId) {
            FlowParamBo flowParamBo = new FlowParamBo();
            String remark = ResManager.loadKDString("退出流程", "FlowRuProcDomainService_0", "opmc-pbs-business", new Object[0]);
            flowParamBo.setRemark(remark);
            flowParamBo.setRuProcId(procId);
            flowParamBo.setOpType(FLowOpEnum.EXIT.getValue());
            flowParamBo.setProcStatus(FlowRuProcStatusEnum.DEPRECATED.getCode());
            flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.EXPIRED.getCode());
            flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.EXPIRED.getCode());
            flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.EXPIRED.getCode());
            paramBos.add(flowParamBo);
        }
        return dealProcessStatus(paramBos, reason, FLowOpEnum.EXIT.getValue());
    }

    //退出流程
    public FlowCommonResultBo exitProcess(Long ruProcId, String reason) {
        // Single-id form of batchExitProcess. dealProcessStatus adds exactly one result per
        // parameter, so get(0) is this id's result.
        FlowParamBo flowParamBo = new FlowParamBo();
        String remark = ResManager.loadKDString("退出流程", "FlowRuProcDomainService_0", "opmc-pbs-business", new Object[0]);
        flowParamBo.setRemark(remark);
        flowParamBo.setRuProcId(ruProcId);
        flowParamBo.setOpType(FLowOpEnum.EXIT.getValue());
        flowParamBo.setProcStatus(FlowRuProcStatusEnum.DEPRECATED.getCode());
        flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.EXPIRED.getCode());
        flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.EXPIRED.getCode());
        flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.EXPIRED.getCode());
        return dealProcessStatus(Collections.singletonList(flowParamBo), reason, FLowOpEnum.EXIT.getValue()).get(0);
    }

    //结束流程
    public List<FlowCommonResultBo> stopProcess(List<Long> ruProcIdList, String reason) {
        // STOP targets differ from EXIT: the process, current node and current roles go to
        // FINISHED, tasks not yet processed go to EXPIRED, and processed tasks keep their status.
        // dealProcessStatus also expires the other unfinished nodes.
        List<FlowParamBo> flowParamBoList = new ArrayList(10);
        for (Long ruProcId : ruProcIdList) {
            FlowParamBo flowParamBo = new FlowParamBo();
            String remark = ResManager.loadKDString("结束流程", "FlowRuProcDomainService_1", "opmc-pbs-business", new Object[0]);
            flowParamBo.setRemark(remark);
            flowParamBo.setRuProcId(ruProcId);
            flowParamBo.setOpType(FLowOpEnum.STOP.getValue());
            flowParamBo.setProcStatus(FlowRuProcStatusEnum.FINISHED.getCode());
            flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.FINISHED.getCode());
            flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.FINISHED.getCode());
            flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.EXPIRED.getCode());
            flowParamBoList.add(flowParamBo);
        }
        return dealProcessStatus(flowParamBoList, reason, FLowOpEnum.STOP.getValue());
    }

    //处理流程状态
    private List<FlowCommonResultBo> dealProcessStatus(List<FlowParamBo> flowParamBoList, String reason, String opType) {
        // Applies EXIT or STOP to a batch. All the data is loaded up front: processes, their
        // current nodes, those nodes' roles and tasks, the non-PROCESSED tasks of each process,
        // and all nodes of each process. Each parameter is then checked and changed in memory, and
        // everything is saved in one pass at the end. The list gets one FlowCommonResultBo per
        // parameter: code "-1" with a message for a failed check, code "1" with "success" after a
        // successful save.
        List<FlowCommonResultBo> resultBoList = new ArrayList(10);
        //获取所有的流程实例数据集合
        List<Long> ruProcIdList = flowParamBoList.stream().filter(e -> null != e.getRuProcId() && 0L != e.getRuProcId()).map(FlowParamBo::getRuProcId).collect(Collectors.toList());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(ruProcIdList);
        List<DynamicObject> needUpdateProcList = new ArrayList<>(flowParamBoList.size());
        List<DynamicObject> needUpdateFlowRuNodeList = new ArrayList<>(10);
        List<DynamicObject> needUpdateRuRoleList = new ArrayList<>(10);
        List<DynamicObject> needUpdateRuTaskList = new ArrayList<>(10);
        List<DynamicObject> needUpdateOpRecordList = new ArrayList<>(10);
        Map<Long, DynamicObject> ruProcMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(rp -> rp.getLong("id"), proc -> proc));
        //获取所有当前阶段对象数据集合
        List<Long> currentRuNodeIdList = Arrays.stream(ruProcDyns).filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode"))).map(dy -> dy.getDynamicObject("currentnode").getLong("id")).collect(Collectors.toList());
        // Processes without a current node add nothing here, so ruNodeMap and ruRoleListMap only
        // hold current nodes and their roles.
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] currentRuNodeDyns = flowRuNodeEntityService.loadRuNodeByIds(currentRuNodeIdList);
        Map<Long, DynamicObject> ruNodeMap = Arrays.stream(currentRuNodeDyns).collect(Collectors.toMap(rn -> rn.getLong("id"), runode -> runode));

        //获取所有阶段角色实体数据集合
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryRolesByNodeIds(currentRuNodeIdList.toArray(new Long[0]));
        Map<Long, List<DynamicObject>> ruRoleListMap = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id"), Collectors.mapping(role -> role, Collectors.toList())));
        List<Long> ruRoleIdList = Arrays.stream(ruRoles).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        //获取所有流程任务实体数据集合
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Tasks are grouped by role id for the STOP branch, which expires them role by role.
        QFilter qFilter = new QFilter("flowrurole", "in", ruRoleIdList);
        DynamicObject[] ruTaskDyns = flowRuTaskEntityService.loadTasksByCusFilter(qFilter);
        Map<Long, List<DynamicObject>> ruTaskListMap = Arrays.stream(ruTaskDyns).collect(Collectors.groupingBy(rt -> rt.getLong("flowrurole.id"), Collectors.mapping(task -> task, Collectors.toList())));

        List<Long> ruProcIdForBtachList = new ArrayList<>(10);
        for (FlowParamBo flowParamBo : flowParamBoList) {
            if (flowParamBo == null) {
                continue;
            }

            Long ruProcId = flowParamBo.getRuProcId();
            if (null == ruProcId || 0L == ruProcId) {
                continue;
            }
            ruProcIdForBtachList.add(ruProcId);
        }

        //获取所有待处理中流程任务+提交中流程任务实体数据集合
        QFilter ruQfilter = new QFilter("flowruproc", "in", ruProcIdForBtachList);
        // Non-PROCESSED tasks of each process are grouped by process id, so STOP can expire them
        // across all nodes, not only the current one.
        ruQfilter.and("taskstatus", "!=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] toBeExpiredTasksForPerf = flowRuTaskEntityService.loadTasksByCusFilter(ruQfilter);
        Map<Long, List<DynamicObject>> notProcessedMap = new HashMap<>(16);
        if (toBeExpiredTasksForPerf != null) {
            for (DynamicObject expiredTask : toBeExpiredTasksForPerf) {
                if (expiredTask == null) {
                    continue;
                }

                long procId = expiredTask.getLong("flowruproc.id");
                List<DynamicObject> ruTaskList = notProcessedMap.get(procId) == null ? new ArrayList<>(10) : notProcessedMap.get(procId);
                ruTaskList.add(expiredTask);
                notProcessedMap.put(procId, ruTaskList);
            }
        }

        //流程下所有节点数据集合
        Map<Long, List<DynamicObject>> ruNodeProcMap = new HashMap<>(16);
        // Holding all nodes per process lets STOP expire every node that is neither the current
        // node nor FINISHED.
        DynamicObject[] ruNodeDynObjs = flowRuNodeEntityService.loadAllRuNodeByProcIds(ruProcIdForBtachList);
        if (ruNodeDynObjs != null) {
            for (DynamicObject ruNodeDyn : ruNodeDynObjs) {
                if (ruNodeDyn == null) {
                    continue;
                }

                long flowruProcId = ruNodeDyn.getLong("flowruproc.id");
                List<DynamicObject> ruNodeDyList = ruNodeProcMap.get(flowruProcId) == null ? new ArrayList<>(10) : ruNodeProcMap.get(flowruProcId);
                ruNodeDyList.add(ruNodeDyn);
                ruNodeProcMap.put(flowruProcId, ruNodeDyList);
            }
        }

        // evaObjStartedMap is keyed by each process's actevalobj, so the start check below looks
        // up by that value, not by process id.
        Map<Long, Boolean> evaObjStartedMap = judgeWorkflowFlowIsStarted(ruProcIdList);
        for (FlowParamBo flowParamBo : flowParamBoList) {
            FlowCommonResultBo resultBo = new FlowCommonResultBo();
            Long ruProcId = flowParamBo.getRuProcId();
            if (null == ruProcId || 0L == ruProcId) {
                String message = ResManager.loadKDString("流程实例ID：“{0}”不存在，请联系管理员或稍后再试。", "FlowRuProcDomainService_2", "opmc-pbs-business", new Object[]{ruProcId});
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }

            DynamicObject ruProc = ruProcMap.get(ruProcId);
            if (HRObjectUtils.isEmpty(ruProc)) {
                getFlowCommonResultBo(ResManager.loadKDString("流程不存在，请检查。", "FlowRuProcDomainService_3", "opmc-pbs-business", new Object[0]), resultBo);
                resultBoList.add(resultBo);
                continue;
            }

            // A process still NOTACTIVE is refused with a retry message instead of being changed.
            if (!evaObjStartedMap.get(ruProc.getLong("actevalobj"))) {
                String message = ResManager.loadKDString("评估对象的流程尚未启动，请稍后再试。", "FlowRuProcDomainService_4", "opmc-pbs-business", new Object[0]);
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }

            ruProc.set("remark", flowParamBo.getRemark());
            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            // The op record is built before the remaining checks but is only kept once the process
            // passes them, so refused processes leave no op record.
            DynamicObject opRecord = flowRuOpEntityService.generateOpRecord(ruProc);
            opRecord.set("optype", flowParamBo.getOpType());
            opRecord.set("description", reason);

            //非“已启动”或“没有当前阶段”流程
            if (HRObjectUtils.isEmpty(ruProc.getDynamicObject("currentnode"))) {
                String message = ResManager.loadKDString("流程“已启动”或“已结束”，当前节点已失效。", "FlowRuProcDomainService_5", "opmc-pbs-business", new Object[0]);
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }

            // currentnode is known to be present here. The status check that follows refuses
            // DEPRECATED and FINISHED processes before anything is changed.
            long currentNodeId = ruProc.getDynamicObject("currentnode").getLong("id");
            //判断流程状态
            String procStatus = ruProc.getString("procstatus");
            if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus) || FlowRuProcStatusEnum.FINISHED.getCode().equals(procStatus)) {
                String message = ResManager.loadKDString("无法操作“已废弃”或“已完成”的流程。", "FlowRuProcDomainService_6", "opmc-pbs-business", new Object[0]);
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }

            // From here the process has passed every check: its op record is kept, and the process
            // and current-node statuses are set in memory to the parameter's values.
            needUpdateOpRecordList.add(opRecord);
            WorkflowUtils.updateStatus(ruProc, "procstatus", flowParamBo.getProcStatus());
            DynamicObject flowRuNode = ruNodeMap.get(currentNodeId);
            WorkflowUtils.updateStatus(flowRuNode, "nodestatus", flowParamBo.getNodeStatus());

            //当前执行角色
            List<Long> currentRoleIds = new ArrayList<>(10);
            // Only roles listed in the process's entryentity, as filled by setCurrentRunRole, are
            // changed; other roles on the current node keep their status.
            DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : curRunRoleColl) {
                currentRoleIds.add(entity.getDynamicObject("ruroleid").getLong("id"));
            }

            List<DynamicObject> ruRoleList = ruRoleListMap.get(currentNodeId);
            List<DynamicObject> needToUpdateStatusTaskList = new ArrayList<>(10);
            for (DynamicObject ruRole : ruRoleList) {
                if (currentRoleIds.contains(ruRole.getLong("id"))) {
                    WorkflowUtils.updateStatus(ruRole, "rolestatus", flowParamBo.getRoleStatus());
                    flowParamBo.getRuRoleColl().add(ruRole);

                    // For STOP, each changed role's non-PROCESSED tasks get the parameter's task
                    // status and join getRuTaskColl. The working list is cleared after each role,
                    // so the next role starts empty.
                    if (HRStringUtils.equals(FLowOpEnum.STOP.getValue(), opType)) {
                        //获取任务
                        List<DynamicObject> flowRuTaskList = ruTaskListMap.get(ruRole.getLong("id"));
                        if (null == flowRuTaskList || CollectionUtils.isEmpty(flowRuTaskList)) {
                            continue;
                        }

                        for (DynamicObject tempTask : flowRuTaskList) {
                            //保留已处理任务状态，其它任务变成过期
                            if (!tempTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                                needToUpdateStatusTaskList.add(tempTask);
                            }
                        }

                        if (needToUpdateStatusTaskList.size() > 0) {
                            //更新任务状态
                            WorkflowUtils.updateTaskStatus(needToUpdateStatusTaskList, flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().addAll(needToUpdateStatusTaskList);
                            needToUpdateStatusTaskList.clear();
                        }
                    }
                }
            }

            // EXIT expires every task of the process, processed ones included, loaded fresh by
            // process id.
            if (HRStringUtils.equals(FLowOpEnum.EXIT.getValue(), opType)) {
                //获取所有流程任务数据
                DynamicObject[] ruTasks = flowRuTaskEntityService.loadTasksByProcIds(Collections.singletonList(ruProcId));
                //更新任务状态
                WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                flowParamBo.getRuTaskColl().addAll(Arrays.stream(ruTasks).collect(Collectors.toList()));
            }

            // STOP also expires the process's remaining non-PROCESSED tasks from the preloaded
            // map, and sets every other node that is not FINISHED to EXPIRED; the current node
            // keeps the status set above.
            if (HRStringUtils.equals(FLowOpEnum.STOP.getValue(), opType)) {
                // 流程下所有非已处理任务置为过期
                List<DynamicObject> toBeExpiredTaskList = notProcessedMap.get(ruProcId) == null ? new ArrayList<>(10) : notProcessedMap.get(ruProcId);
                DynamicObject[] toBeExpiredTasks = toBeExpiredTaskList.toArray(new DynamicObject[0]);
                WorkflowUtils.updateTaskStatus(toBeExpiredTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                flowParamBo.getRuTaskColl().addAll(Arrays.asList(toBeExpiredTasks));

                // 设置节点状态
                List<DynamicObject> ruNodeDyns = ruNodeProcMap.get(ruProcId) == null ? new ArrayList<>(10) : ruNodeProcMap.get(ruProcId);
                for (DynamicObject ruNode : ruNodeDyns) {
                    if (HRObjectUtils.equals(ruNode.getLong("id"), currentNodeId)) {
                        continue;
                    }

                    if (!ruNode.getString("nodestatus").equals(FlowRuNodeStatusEnum.FINISHED.getCode())) {
                        WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.EXPIRED.getCode());
                        needUpdateFlowRuNodeList.add(ruNode);
                    }
                }
            }

            // The process, its current node, and the roles and tasks gathered on the parameter are
            // queued for the batch save below.
            needUpdateProcList.add(ruProc);
            needUpdateFlowRuNodeList.add(flowRuNode);
            DynamicObjectCollection ruRoleColl = flowParamBo.getRuRoleColl(); // 使用角色聚合标示 处理
            needUpdateRuRoleList.addAll(ruRoleColl);

            DynamicObjectCollection ruTaskColl = flowParamBo.getRuTaskColl(); // 使用任务聚合标志 处理
            needUpdateRuTaskList.addAll(ruTaskColl);
        }

        // Saves run in this order: processes, nodes, roles, tasks, op records. If any of them
        // throws, every process that passed the checks gets a "-1" result naming its remark,
        // instead of "success".
        try {
            flowRuProcEntityService.save(needUpdateProcList.toArray(new DynamicObject[0]));
            flowRuNodeEntityService.save(needUpdateFlowRuNodeList.toArray(new DynamicObject[0]));
            flowRuRoleEntityService.save(needUpdateRuRoleList.toArray(new DynamicObject[0]));

            long l1 = System.currentTimeMillis();
            flowRuTaskEntityService.save(needUpdateRuTaskList.toArray(new DynamicObject[0]));
            long l2 = System.currentTimeMillis();
            LOG.info("ssss save_needUpdateRuTaskList use time:" + (l2 - l1));

            FlowRuOpEntityService flowRuOpEntityService = new FlowRuOpEntityService();
            flowRuOpEntityService.save(needUpdateOpRecordList.toArray(new DynamicObject[0]));

            for (DynamicObject ruProc : needUpdateProcList) {
                FlowCommonResultBo resultBo = new FlowCommonResultBo();
                resultBo.setMessage("success");
                resultBo.setCode("1");
                resultBo.setDataId(ruProc.getLong("id"));
                resultBoList.add(resultBo);
            }
        } catch (Exception exc) {
            LOG.error("dealProcessStatus fail: message is {0}", exc);
            for (DynamicObject ruProc : needUpdateProcList) {
                FlowCommonResultBo resultBo = new FlowCommonResultBo();
                String message = ResManager.loadKDString("“{0}”操作异常，请联系管理员。", "FlowRuProcDomainService_7", "opmc-pbs-business", new Object[]{ruProc.get("remark")});
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProc.getLong("id"));
                resultBoList.add(resultBo);
            }
        }

        // Processing info is rebuilt for every requested non-zero id, whatever the outcome.
        new ProcessInfoDomainService().createProcessInfo(ruProcIdList);
        return resultBoList;
    }

    /**
     * Deprecates the object's current non-deprecated process and starts it again inside one
     * TX.required handle. Any exception marks the handle for rollback and returns null instead of
     * throwing.
     */
    @Deprecated
    public FlowRuResultBo reStartProcess(FlowRuProcBo flowRuProcBo) {
        TXHandle txhandle = TX.required();
        try {
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            DynamicObject[] runProcDyns = flowRuProcEntityService.queryNoDeprecatedProcByEvaObjIds(Collections.singletonList(flowRuProcBo.getActEvalObjId()));
            expiredAllProcStatus(runProcDyns);
            return startProcess(flowRuProcBo);
        } catch (Exception e) {
            LOG.error("reStartProcess fail:" + flowRuProcBo.toString(), e);
            txhandle.markRollback();
            return null;
        } finally {
            txhandle.close();
        }
    }

    /**
     * Only the first process in runProcDyns is deprecated; its nodes, roles and tasks are all set
     * to EXPIRED with the current user and time. An empty array does nothing.
     */
    protected void expiredAllProcStatus(DynamicObject[] runProcDyns) {
        if (runProcDyns.length == 0) {
            return;
        }
        DynamicObject ruProc = runProcDyns[0];
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);
        ruProc.set("updatestatustime", date);
        ruProc.set("procstatus", FlowRuProcStatusEnum.DEPRECATED.getCode());
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        flowRuProcEntityService.saveOne(ruProc);

        Long procId = ruProc.getLong("id");
        List<Long> procIdList = Collections.singletonList(procId);
        new QFilter("flowruproc", "=", procId);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.queryByProcIds(procIdList);
        for (DynamicObject ruNode : ruNodes) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.EXPIRED.getCode());
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
        }
        flowRuNodeEntityService.save(ruNodes);
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] ruRoles = flowRuRoleEntityService.queryByRuProcIds(procIdList);
        for (DynamicObject ruRole : ruRoles) {
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode());
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
        }
        flowRuRoleEntityService.save(ruRoles);

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.queryTasksByProcId(procId);
        for (DynamicObject task : tasks) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            task.set("updatestatustime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
        }
        flowRuTaskEntityService.save(tasks);
    }


    public DynamicObject getEvalTask(long taskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTaskByPk(taskId);
    }

    public DynamicObject[] getEvalTasks(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryTaskByPks(taskIds);
    }

    public Long queryDefNodeByTaskId(Long taskId) {
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        return flowRuNodeEntityService.queryDefNodeByTaskId(taskId);
    }

    //设置当前执行的角色
    public DynamicObjectCollection setCurrentRunRole(DynamicObject ruProc, DynamicObject curNode) {
        //当前执行的流程角色
        DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
        // Rebuilds the process's current-role entries from the roles of curNode that are PENDING
        // or RUNNING; clearing first drops roles that are no longer active. Nothing is saved here,
        // so callers save ruProc afterwards, as startProcess, runProcess and checkAndRunProcess
        // do.
        curRunRoleColl.clear();
        QFilter qFilter = new QFilter("flowrunode", "=", curNode.getLong("id"));
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.PENDING.getCode(), FlowRuRoleStatusEnum.RUNNING.getCode())));
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] runRoleArr = flowRuRoleEntityService.queryRuRoleByCusFilter(qFilter);
        for (DynamicObject ruRole : runRoleArr) {
            DynamicObject roleDy = curRunRoleColl.addNew();
            roleDy.set("ruroleid", ruRole);
        }
        return curRunRoleColl;
    }

    // 根据流程阶段记录获取阶段顺序号
    public Integer getIndexByRUNodeId(Long nodeId) {
        // Returns the node's index, or 0 when no node has this id, so 0 also stands for not found.
        List<Long> nodeIds = new ArrayList<>();
        nodeIds.add(nodeId);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] dynamicObjects = flowRuNodeEntityService.loadRuNodeByIds(nodeIds);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0].getInt("index");
        }
        return 0;
    }

    public String getTaskStateCode(Long taskId) {
        // 根据任务ID获取任务状态码
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Returns null when no task has this id.
        DynamicObject dynamicObject = flowRuTaskEntityService.queryTaskByPk(taskId);
        if (dynamicObject != null) {
            return dynamicObject.getString("taskstatus");
        }
        return null;
    }

    public DynamicObject[] queryNoOperateTasksById(List<Long> ids) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryNoOperateTasksById(ids);
    }

    public Map<Long, String> queryRoleStatusByIds(List<Long> taskIds) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.queryRoleStatusByIds(taskIds);
    }

    /**
     * 根据taskId获取index
     */
    public Map<Long, Integer> getTaskIdIndexMap(List<Long> taskIds) {
        // Maps task id to node id to node index with two queries. Example: tasks 7 and 8 on node
        // 50, which has index 2, give {7=2, 8=2}. A task whose node is not loaded maps to null.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDys = flowRuTaskEntityService.loadTasksByIds(taskIds);
        Map<Long, Long> taskIdNodeIdMap = Arrays.stream(taskDys).collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrunode.id")));
        List<Long> nodeIds = Arrays.stream(taskDys).map(dy -> dy.getLong("flowrunode.id")).collect(Collectors.toList());
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodes = flowRuNodeEntityService.loadRuNodeByIds(nodeIds);
        Map<Long, Integer> nodeIdIndexMap = Arrays.stream(ruNodes).collect(Collectors.toMap(node -> node.getLong("id"), node -> node.getInt("index")));
        Map<Long, Integer> taskIdIndexMap = new HashMap<>();
        taskIdNodeIdMap.forEach((taskId, nodeId) -> taskIdIndexMap.put(taskId, nodeIdIndexMap.get(nodeId)));
        return taskIdIndexMap;
    }

    //查询相邻评估节点同评估人是否有可跳过的节点
    protected List<Long> queryJumpTasks(DynamicObject[] ruProcs, String workflowType, Map<Long, Long> soureOfJumpTaskMap, DynamicObject[] submitTasks) {
        // Finds tasks the same handler already covered, for workflow types "1" and "2" only; any
        // other type returns an empty list, because no branch adds ids. Candidates are WAITING,
        // BE_WAITTING or RETURNED tasks on nodes whose definition has sameauditjump set.
        List<Long> needAutoSubmitTaskIds = new ArrayList(10);
        //根据工作流查询流程实例节点
        List<Long> procIds = Arrays.stream(ruProcs).filter(e -> e.getString("workflowtype").equals(workflowType)).map(v -> v.getLong("id")).collect(Collectors.toList());
        //返回得列必须查id,index否则最终结果会为空
        String selectedFields = "id,flownodedef.id,flownodedef.nodetype.id,flownodedef.sameauditjump,flowruproc.id,index,nodestatus";
        // Nodes are limited to INDICATOR_AUDIT for type "1", and to EVALUATE_SCORE or
        // BATCH_EVALUSUMSCORE for type "2", so the maps below only hold nodes of those types.
        QFilter filter = new QFilter("flowruproc", "in", procIds);
        if (workflowType.equals("1")) {
            filter.and("flownodedef.nodetype.id", "=", NodeTypeConstants.INDICATOR_AUDIT);
        } else if (workflowType.equals("2")) {
            filter.and("flownodedef.nodetype.id", "in", Arrays.asList(NodeTypeConstants.EVALUATE_SCORE, NodeTypeConstants.BATCH_EVALUSUMSCORE));
        }
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        DynamicObject[] ruNodeDyns = flowRuNodeEntityService.queryOriginalArray(selectedFields, new QFilter[]{filter});
        Map<Long, DynamicObject> ruNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // ruNodeIndexMap is keyed by index alone, so the queried nodes are expected to come from
        // one process; nodes of several processes sharing an index would make toMap throw
        // IllegalStateException.
        Map<Integer, DynamicObject> ruNodeIndexMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(k -> k.getInt("index"), v -> v));
        List<Long> ruNodeIdList = Arrays.stream(ruNodeDyns).map(v -> v.getLong("id")).collect(Collectors.toList());
        //获取可处理的任务
        QFilter taskFilter = new QFilter("flowrunode.id", "in", ruNodeIdList);
        taskFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),FlowRuTaskStatusEnum.BE_WAITTING.getCode(),FlowRuTaskStatusEnum.RETURNED.getCode()));
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDyns = flowRuTaskEntityService.queryOriginalArray("id,flowrunode.id,handler.id,flowrurole.id,flowrurole.turnoversort,iscotask", new QFilter[]{taskFilter});
        if (workflowType.equals("1")) {
            for (DynamicObject runTask : taskDyns) {
                DynamicObject ruNode = ruNodeMap.get(runTask.getLong("flowrunode.id"));
                if (NodeTypeConstants.INDICATOR_AUDIT.equals(ruNode.getLong("flownodedef.nodetype.id")) && ruNode.getBoolean("flownodedef.sameauditjump")) {
                    // For type "1", a task jumps when queryHasSameHandlerCompleteTask finds that
                    // its handler already completed a task for this node.
                    boolean isPreAuditorHandled = flowRuTaskEntityService.queryHasSameHandlerCompleteTask(ruNode, runTask.getLong("handler.id"));
                    if (isPreAuditorHandled) {
                        needAutoSubmitTaskIds.add(runTask.getLong("id"));
                    }
                }
            }
        } else if (workflowType.equals("2")) {
            for (DynamicObject runTask : taskDyns) {
                DynamicObject ruNode = ruNodeMap.get(runTask.getLong("flowrunode.id"));
                if ((NodeTypeConstants.EVALUATE_SCORE.equals(ruNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(ruNode.getLong("flownodedef.nodetype.id"))) && ruNode.getBoolean("flownodedef.sameauditjump")) {
                    //判断前面是否有相同处理人处理过
                    boolean isPreSameHandled = flowRuTaskEntityService.queryHasSameHandlerCompleteTaskForEvalWorkflow(ruNode, runTask, soureOfJumpTaskMap);
                    // For type "2", the same-handler query also records a source id for each jump
                    // task in soureOfJumpTaskMap, which dealSubmitTask passes to
                    // genEvalRecordForJump.
                    if (isPreSameHandled) {
                        boolean taskNeedJump = true;
                        for (DynamicObject submitTask : submitTasks) {
                            // A candidate that is a co-task is held back when any of the
                            // just-submitted tasks lies on the same node.
                            if (submitTask.getLong("flowrunode.id") == ruNode.getLong("id") && runTask.getBoolean("iscotask")) {
                                taskNeedJump = false;
                                break;
                            }
                        }
                        // 判断是否有跳过的条件-前一个节点是否完成
                        Long ruNodeId = runTask.getLong("flowrunode.id");
                        DynamicObject ruNodeFromMap = ruNodeMap.get(ruNodeId);
                        int ruNodeIndex = ruNodeFromMap.getInt("index");
                        // The previous node is looked up at index - 1 among evaluation-type nodes
                        // only. If it exists, it must be FINISHED for the jump; if it is absent
                        // (first node, or another node type at that index), the task jumps at
                        // once. Example: evaluation nodes at 2 and 3 with node 2 FINISHED add a
                        // candidate on node 3; with node 2 RUNNING they do not.
                        DynamicObject preRuNode = ruNodeIndexMap.get(ruNodeIndex - 1);
                        if (taskNeedJump) {
                            //非首轮
                            if (null != preRuNode) {
                                //判断下一轮是否可以跳转
                                String preNodeStatus = preRuNode.getString("nodestatus");
                                if (FlowRuNodeStatusEnum.FINISHED.getCode().equals(preNodeStatus)) {
                                    needAutoSubmitTaskIds.add(runTask.getLong("id"));
                                }
                            } else {
                                needAutoSubmitTaskIds.add(runTask.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
        return needAutoSubmitTaskIds;
    }

    //判断业务评估对象的工作流是否已启动
    public Map<Long, Boolean> judgeWorkflowFlowIsStarted(List<Long> procIdList) {
        // Maps each process's actevalobj to false when the process is NOTACTIVE, and to true
        // otherwise. The key is the object id, not the process id, and Collectors.toMap throws
        // IllegalStateException if two of the processes share an object.
        Map<Long, Boolean> evaObjStartedMap = new HashMap<>(16);
        DynamicObject[] ruProDyns = new FlowRuProcEntityService().loadRuProcByIds(procIdList);
        Map<Long, String> actEvaObjProcStatusMap = Arrays.stream(ruProDyns).collect(Collectors.toMap(k -> k.getLong("actevalobj"), v -> v.getString("procstatus")));
        for (Map.Entry<Long, String> evaObjProcEntry : actEvaObjProcStatusMap.entrySet()) {
            if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(evaObjProcEntry.getValue())) {
                evaObjStartedMap.put(evaObjProcEntry.getKey(), Boolean.FALSE);
            } else {
                evaObjStartedMap.put(evaObjProcEntry.getKey(), Boolean.TRUE);
            }
        }
        return evaObjStartedMap;
    }

    /**
     * Fills only the message and code "-1"; dataId stays unset, unlike the other refusals in
     * dealProcessStatus.
     */
    private FlowCommonResultBo getFlowCommonResultBo(String message, FlowCommonResultBo resultBo) {
        resultBo.setMessage(message);
        resultBo.setCode("-1");
        return resultBo;
    }

    // 获取进度中和已完成的流程
    public DynamicObject[] procsProgressingOrFinishByProdefActivity(Long activityId, Long procDefId) {
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        return flowRuProcEntityService.procsProgressingOrFinishByProdefActivity(activityId, procDefId);
    }
}
