/*
 * Facade over the workflow runtime. Each method builds a fresh domain or entity service and
 * returns its result, so the class holds no state and calls are independent. Reports and activity
 * names come from FlowRuMonitorDomainService, and plain reads of nodes, tasks, roles and instances
 * from FlowRunSupDomainService. Lifecycle actions such as pause, restart, handler change and
 * submit go to FlowRuProcDomainService, while batch handling and rollback go to
 * FlowRuSecondDomainService. Only two methods do work of their own: grouping task entities by node
 * id in memory, and a batch rollback that first offers the work to an extension plugin and falls
 * back to the default domain rollback.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.extplugin.PluginFilter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuMonitorDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

/**
 * @description: 流程节点
 */
public class FlowRuProcApplicationService {
    /**
     * Looks the instance up through ServiceFactory by class; the public constructor below also
     * lets callers create one directly.
     */
    @Deprecated
    public static FlowRuProcApplicationService getInstance() {
        return ServiceFactory.getService(FlowRuProcApplicationService.class);
    }
    public FlowRuProcApplicationService() {
    }
    /**
     * 1. 通过ruNodeId来查询
     * @param ruNodeIds ruNodeIds
     * @return Map<Long,String>
     */
    public Map<Long, String> queryActivityNameByIds(List<Long> ruNodeIds) {
        // The id-to-name map is the monitor service's result; nothing is added or removed here.
        FlowRuMonitorDomainService domainService = new FlowRuMonitorDomainService();
        return domainService.queryActivityNameByIds(ruNodeIds);
    }


    /**
     * 2. 流程运行时数据查询
     * @param procRuId procRuId
     * @return
     */
    public DataSet queryFlowRuntimeReportDataSet(Long procRuId) {
        // The DataSet is returned unread and unclosed, so consuming and closing it stays with the
        // caller.
        FlowRuMonitorDomainService domainService = new FlowRuMonitorDomainService();
        return domainService.queryFlowRuntimeReportDataSet(procRuId);
    }


    /**
     * 3. 流程执行报告数据查询
     *     3.1 流程任务执行查询
     * @param procRuId procRuId
     * @return
     */
    public DataSet queryFlowTaskReportDataSet(Long procRuId) {
        // Task-level report for one process instance; the next method gives the node-level view of
        // the same procRuId.
        FlowRuMonitorDomainService domainService = new FlowRuMonitorDomainService();
        return domainService.queryFlowTaskReportDataSet(procRuId);
    }


    /**
     * 3.2 流程节点执行查询
     * @param procRuId procRuId
     * @return
     */
    public DataSet queryFlowNodeReportDataSet(Long procRuId) {
        FlowRuMonitorDomainService domainService = new FlowRuMonitorDomainService();
        return domainService.queryFlowNodeReportDataSet(procRuId);
    }


    /**
     * 4. 运行时异常单据数据查询
     * @param procRuId procRuId
     * @return
     */
    public DataSet queryFlowRuntimeNodeReportDataSet(Long procRuId) {
        // Takes the same procRuId as the reports above and returns the rows the monitor service
        // selects for the runtime exception report.
        FlowRuMonitorDomainService domainService = new FlowRuMonitorDomainService();
        return domainService.queryFlowRuntimeNodeReportDataSet(procRuId);
    }


    /**
     * 查询全部流程节点
     * @param procId
     * @return
     */
    public DynamicObject[] queryAllNodeByProcId(Long procId) {
        // The three procId queries go to FlowRunSupDomainService and return the arrays built there
        // without change.
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        return domainService.queryAllNodeByProcId(procId);
    }

    /**
     * 查询全部流程任务
     * @param procId
     * @return
     */
    public DynamicObject[] queryAllTaskByProcId(Long procId) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        return domainService.queryAllTaskByProcId(procId);
    }

    /**
     * 查询流程全部角色
     * @param procId
     * @return
     */
    public DynamicObject[] queryAllRoleByProcId(Long procId) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        return domainService.queryAllRoleByProcId(procId);
    }


    /**
     *  流程暂停
     * @param procRuIds  流程实例id集合，单个和多个都支持
     * @param pauseType  暂停类型
     * @param reason 暂停原因
     */
    public void pauseProcess(List<Long> procRuIds, String pauseType, String reason) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // The whole id list, whether it holds one id or many, goes to the domain service in a
        // single call along with pauseType and reason.
        domainService.pauseProcess(procRuIds, pauseType,reason);
    }


    /**
     * 流程重启
     * @param procRuIds
     */
    public void restartProcess(List<Long> procRuIds) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // Restarts all listed instances in one domain call; notPrepareRestart can be asked first
        // about a single instance.
        domainService.restartProcess(procRuIds);
    }

    /**
     *判断所有与人关联任务都是取消或者准备
     * @param procRuId
     * @return
     */
    public boolean notPrepareRestart(Long procRuId) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.notPrepareRestart(procRuId );
    }


    /**
     * 查询流程实例
     * @param procRuIds
     * @return
     */
    public DynamicObject[] queryProcByProcIds(List<Long> procRuIds) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        return domainService.queryProcByProcIds(procRuIds);
    }


    /**
     * 查询流程状态
     * @param procRuId
     * @return
     */
    public String queryProcStatus(Long procRuId) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        // The status comes back as a String code from the support service.
        return domainService.queryProcStatus(procRuId);
    }

    /**
     * 判断流程是否可以更换经办人
     * @param taskId 任务id
     * @return 是否可以变更经办人
     */
    @Deprecated
    public boolean isAllowedChangeHandler(Long taskId) {
        // This check, the pause below and changeHandler each take a single id and go to
        // FlowRuProcDomainService.
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.isAllowedChangeHandler(taskId);
    }

    /**
     *  暂停流程 用于更换经办人
     *
     * @param procId 流程实例id
     *
     */
    @Deprecated
    public void pauseProcessForChangeHandler(Long procId) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        domainService.pauseProcessForChangeHandler(procId);
    }

    /**
     * 更换经办人 （单个）
     *
     * @param taskId 任务id
     * @param newHandler 更换后的经办人id
     *
     * @return 更换经办人是否成功
     */
    @Deprecated
    public boolean changeHandler(Long taskId, Long newHandler) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // The boolean is the domain service's result; no pause is triggered here, so a caller that
        // needs one calls pauseProcessForChangeHandler itself.
        return domainService.changeHandler(taskId, newHandler);
    }

    /**
     * 查询待办任务
     * @param nodeIds
     * @return
     */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        return domainService.queryTaskByNodeIds(nodeIds);
    }

    /**
     * 查询待办任务 用于更换经办人
     * @param nodeIds
     *
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(List<Long> nodeIds) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        // The id-list overload asks the support service, while the array overload below groups
        // already loaded entities in memory without any query.
        return domainService.queryCanSetHandlerTaskByNodeIds(nodeIds);
    }

    /**
     * 将待办任务集合按照节点id分类
     * @param dataEntities 待办任务集合
     *
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(ExtendedDataEntity[] dataEntities) {
        // Groups the tasks by the id at flowrunode.id. For example, entities whose node ids are 5,
        // 7, 5 give {5: [first, third], 7: [second]}. Each list keeps input order, and an empty
        // array yields an empty map.
        Map<Long, List<DynamicObject>> nodeIdTaskDyListMap = new HashMap(16);
        for (ExtendedDataEntity task : dataEntities) {
            // The key is read from the inner DynamicObject rather than the ExtendedDataEntity
            // wrapper, and that inner object is also what gets stored.
            Long nodeId = task.getDataEntity().getLong("flowrunode.id");
            // The first task seen for a node creates its list; later tasks for the same node are
            // appended to it.
            if (nodeIdTaskDyListMap.get(nodeId) == null) {
                List<DynamicObject> taskDyList = new ArrayList(10);
                taskDyList.add(task.getDataEntity());
                nodeIdTaskDyListMap.put(nodeId,taskDyList);
            } else {
                List<DynamicObject> taskDyList = nodeIdTaskDyListMap.get(nodeId);
                taskDyList.add(task.getDataEntity());
            }
        }
        // The result is a new HashMap, so key iteration order does not follow input order.
        return nodeIdTaskDyListMap;
    }
    public DynamicObject[] queryProcByEvaObjIds(List<Long> actEvalObjIds) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // This and the next two methods pass their id lists to FlowRuProcDomainService and return
        // its results unchanged.
        return domainService.queryProcByEvaObjIds(actEvalObjIds);
    }

    public DynamicObject[] queryNoOperateTasksById(List<Long> procId) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.queryNoOperateTasksById(procId);
    }

    public Map<Long,String> queryRoleStatusByIds(List<Long> actEvalObjIds) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.queryRoleStatusByIds(actEvalObjIds);
    }

    /**
     * 获取待批量处理的候选任务集合
     * Note:根据筛选条件过滤
     * @param  cusFilter 筛选条件
     *
     * @return
     */
    public Map<Long, List<Map<String, Long>>> queryBatchTaskByFitlers(QFilter cusFilter) {
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        // The map of Long keys to rows of String-to-Long maps is built from cusFilter by the
        // second-stage service.
        return domainService.queryBatchTaskByFitlers(cusFilter);
    }

    /**
     * 获取批量处理任务详情
     *
     * @param optTypeId,cusFilter
     *
     * @return
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long optTypeId, QFilter cusFilter) {
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        // Covers one optTypeId with a filter, while getAllBatchTaskDetails below takes several
        // optTypeIds without a filter and keys the details by Long.
        return domainService.getBatchTaskDetails(optTypeId, cusFilter);
    }

    /**
     * 获取多组批量处理任务详情
     * @param optTypeIdList
     * @return
     */
    public Map<Long, List<Map<String, Object>>> getAllBatchTaskDetails(List<Long> optTypeIdList) {
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        return domainService.getAllBatchTaskDetails(optTypeIdList);
    }

    /**
     * 判断是否是编制状态之后的最后一个任务
     *
     * @param taskId 任务id
     *
     * @return
     */
    public boolean isFormulateLastTask(Long taskId) {
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        return domainService.isFormulateLastTask(taskId);
    }


    /**
     * 通过任务来查询节点角色
     * @param taskId
     *
     *
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        return domainService.queryNodeRoleByTask(taskId);
    }

    /**
     * 通过id获取流程节点
     *
     * @param nodeId
     * @return
     */
    public FlowRuNodeBo getRuNodeInstance(Long nodeId){
        FlowRunSupDomainService domainService = new FlowRunSupDomainService();
        // Returns a FlowRuNodeBo model rather than a raw DynamicObject.
        return domainService.getRuNodeInstance(nodeId);
    }

    /**
     * 获取流程任务
     * @param id
     * @return
     */
    public DynamicObject getTaskById(Long id) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.getTaskById(id);
    }

    public Map<Long,String> getSubmitTaskStatus(List<Long> ruTaskIds) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // Long keys map to String statuses exactly as the domain service reports them.
        return domainService.getSubmitTaskStatus(ruTaskIds);
    }

    /**
     * 提交
     * @param taskId taskId
     * @return
     */
    public boolean submitTask(Long taskId){
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // The single-id overload returns one boolean, while the list overload returns a Boolean
        // per Long key, so one batch can mix outcomes.
        return domainService.submitTask(taskId);
    }

    /**
     * 批量提交
     * @param taskIds
     * @return
     */
    public Map<Long,Boolean> submitTask(List<Long> taskIds) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.submitTask(taskIds);
    }


    /**
     * 根据运行的taskId查询到对应的定义node
     * @param taskId
     * @return
     */
    public Long queryDefNodeByTaskId(Long taskId){
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // The single lookup uses FlowRuProcDomainService, while the batch lookup below goes
        // straight to FlowRuNodeEntityService.
        return domainService.queryDefNodeByTaskId(taskId);
    }
    /**
    *@description: 根据运行的taskId查询到对应的定义node
    */
    public Map<Long, Long> queryDefNodeByTaskIds(List<Long> taskIds) {
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        return flowRuNodeEntityService.queryDefNodeByTaskIds(taskIds);
    }

    /**
     * 批量回退
     * 优先使用扩展插件回退到首节点，插件无结果时走默认回退
     * @param taskIds
     * @param reason
     * @return
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds,String reason){
        // Created up front but used only when the plugin path gives no usable result.
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        // The default implementation handed to the proxy; a plugin registered for the extension
        // point below can stand in for it.
        IWorkflowCommonService wfService = new WorkflowCommonServiceImpl();
        // The proxy is keyed by the interface and the method-qualified extension point name, with
        // no PluginFilter given.
        HRPluginProxy<IWorkflowCommonService> pluginProxy = HRPlugInProxyFactory.create(wfService,IWorkflowCommonService.class,"kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#rollbackToSpecifiedNodeForIndicator",(PluginFilter) null);
        // The lambda runs against whichever IWorkflowCommonService the proxy supplies, so the
        // rollback parameters are built only when it is invoked. The raw List cast treats the
        // returned value as a List of FlowValidateResultBo.
        List<FlowValidateResultBo> validateResultBoList = (List)pluginProxy.callReplaceIfPresent((service) -> {
            // Parameters for rolling back to the first node are built from taskIds, reason and the
            // fixed argument "1".
            List<RollbackParamBo> rollbackParamBoList = new FlowAssistDomainService().assembleRollbackToFirstNodeParams(taskIds,reason,"1");
            return ((IWorkflowCommonService)service).rollbackToSpecifiedNodeForIndicator(rollbackParamBoList);
        });
        // Only the first element counts. A non-empty list with a non-null head ends the method
        // there, while an empty list or a null head falls through. For example, [null, r2] still
        // goes to the default rollback even though r2 exists.
        if(!CollectionUtils.isEmpty(validateResultBoList)&&null!=validateResultBoList.get(0)) {
            return validateResultBoList.get(0);
        }
        // Default rollback over the same taskIds and reason, done by the second-stage service.
        return domainService.batchRollbackTasks(taskIds,reason);
    }

    /**
     * 根据任务Id集合查询任务集合
     * @param ids
     * @return
     */
    public DynamicObject[] queryTaskByIds(List<Long> ids){
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        return domainService.queryTaskByIds(ids);
    }

    /**
     * 流程任务状态获取
     *
     * @param  taskId 流程任务id
     *
     * @return
     */
    public String getTaskStatus(Long taskId) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // Delegates to getTaskStateCode, so the String returned is that method's state code for
        // the task.
        return domainService.getTaskStateCode(taskId);
    }

    public Map<Long,Integer> getTaskIdIndexMap(List<Long> taskIds) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        return domainService.getTaskIdIndexMap(taskIds);
    }

    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        // Returns the NodeIdAndTaskIdMapVO that the second-stage service builds for these task
        // ids.
        return domainService.getNodeIdAndTaskIdMapVO(taskIds);
    }

    public DynamicObject[] haveInHandCompleteProcs(Long activityId, Long procDefVersionId) {
        FlowRuProcDomainService domainService = new FlowRuProcDomainService();
        // Delegates to procsProgressingOrFinishByProdefActivity, passing both ids in the same
        // order.
        return domainService.procsProgressingOrFinishByProdefActivity( activityId,  procDefVersionId );
    }

    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> paramBos){
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        // The three rollback variants each take a list of RollbackParamBo and return one
        // FlowValidateResultBo from FlowRuSecondDomainService; unlike batchRollbackTasks, they
        // never consult the plugin.
        return domainService.rollbackToSpecifiedNode(paramBos);
    }


    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> paramBos){
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        return domainService.rollbackToLastNodeOrRole(paramBos);
    }

    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> paramBos){
        FlowRuSecondDomainService domainService = new FlowRuSecondDomainService();
        return domainService.rollbackToSpecifiedTask(paramBos);
    }


}
