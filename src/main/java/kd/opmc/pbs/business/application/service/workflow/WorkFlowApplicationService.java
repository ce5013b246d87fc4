/*
 * Provides a thin application layer over workflow records. Each public method builds a fresh
 * collaborator (WorkFlowDomainService, the history-model services, or another application service)
 * and passes its arguments straight through, so the class holds no fields and nothing carries over
 * between calls. History-model operations (enable/disable, version change, delete) first pack the
 * entity number and ids into parameter objects and then delegate. The only real decisions are the
 * fallback lookups, which prefer a temporary workflow and otherwise use the stored one, and
 * validatorFlowData, which gathers referenced flows of the same type before handing them on for
 * validation.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDisabledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDisabledService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.WorkFlowDomainService;

/**
 * 流程应用服务类
 *
 */
public class WorkFlowApplicationService {


    /**
     * 启停用流程
     */
    public void disableOrEnableFlow(boolean disabled, long id, String entityNumber) {
        // The history service works on id lists, so the single id is wrapped in a one-element
        // list; one call touches exactly one business object of entityNumber.
        HisBaseBo hisBo = new HisBaseBo();
        hisBo.setEntityNumber(entityNumber);
        hisBo.setBoIdList(Collections.singletonList(id));

        HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
        // True disables and false enables; both directions go through the same disableOrEnableBo
        // call.
        hisEnableParamBo.setDisabled(disabled);
        hisEnableParamBo.setHisBaseBo(hisBo);
        // The effect date is the moment of the call, so callers cannot back-date or forward-date
        // the switch through this method.
        hisEnableParamBo.setEffectDate(new Date());
        // A new service instance is built on every call and nothing is cached between invocations.
        IHisDisabledService hisDisabledService = new HisDisabledService();
        hisDisabledService.disableOrEnableBo(hisEnableParamBo);
    }

    /**
     * 启停用流程
     */
    public void disableOrEnableFlow(DynamicObject flow) {
        // This overload only persists flow as given and changes no field itself, so the caller
        // must already have set the enabled or disabled state on it.
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        workFlowDomainService.save(flow);
    }

    /**
     * 版本变更服务处理
     *
     * @param hisDyns
     * @param entityNumber
     * @return
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(DynamicObject[] hisDyns, String entityNumber, boolean effImmediately) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(effImmediately);
        // The atomic flag is always true and the operate type is always SAVE_VERSION here, so
        // callers choose only whether the new version takes effect immediately.
        hisVersionParamBo.setAtomicTrans(true);
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(hisDyns);
        HisVersionChangeService hisVersionChangeService = new HisVersionChangeService();
        // The response is returned unchanged, so any failure reported inside it must be checked by
        // the caller.
        return hisVersionChangeService.hisVersionChange(hisVersionParamBo);
    }

    /**
     * Deletes one business object through the history-model controller, wrapping the id in a
     * one-element list together with the entity number, just as the enable/disable path does.
     */
    public void deleteBo(long id, String entityNumber) {
        HisModelController hisModelController = new HisModelController();
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setBoIdList(Collections.singletonList(id));
        hisBaseBo.setEntityNumber(entityNumber);
        hisModelController.deleteBo(hisBaseBo);
    }


    /**
     * Order matters here: the workflow type is read from the flow with id flowId, so that flow
     * must exist. The lookup then keeps referenced flows by both their ids and that type, and the
     * temp-or-stored version of flowId is chosen through getLastWorkflow before
     * FlowDefProcApplicationService validates the set.
     */
    public boolean validatorFlowData(DynamicObjectCollection flowEntry, long flowId, List<CheckFlowBo> checkFlowBos) {
        // Every entry row must carry a flowid field. Duplicate ids are kept, and an empty
        // collection gives an empty id list.
        List<Long> flowIds = flowEntry.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        DynamicObject currentWorkflow = workFlowDomainService.getWorkflowById(flowId);
        DynamicObject[] workflows = workFlowDomainService.getWorkflowsByIdAndFlowType(flowIds, currentWorkflow.getString("workflowtype"));
        // Through getLastWorkflow, a temporary version of the flow, when one exists, is what gets
        // validated instead of the stored record.
        DynamicObject workflow = this.getLastWorkflow(flowId);
        FlowDefProcApplicationService flowDefProcApplicationService = new FlowDefProcApplicationService();
        return flowDefProcApplicationService.validatorFlowData(workflows, workflow, checkFlowBos);
    }


    /**
     * 获取虚拟流程，如果存在
     *
     * @return
     */
    public DynamicObject getLastWorkflow(long flowBoId) {
        DynamicObject workflow = getTempWorkflow(flowBoId);
        // A temporary workflow wins whenever HRObjectUtils.isEmpty says one is present. For
        // example, if flowBoId 5 has a temp record, that record is returned and getWorkflow(5) is
        // never queried; if it has none, the stored workflow is loaded instead.
        if (HRObjectUtils.isEmpty(workflow)) {
            workflow = this.getWorkflow(flowBoId);
        }
        return workflow;
    }

    /**
     * 获取流程列表
     *
     * @return
     */
    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // Returns only what the domain service's getWorkflows yields; getAllWorkflows below also
        // includes historical versions for the same ids.
        return workFlowDomainService.getWorkflows(flowIds);
    }

    /**
     * 获取历史版本与当前版本流程列表
     *
     * @return
     */
    public DynamicObject[] getAllWorkflows(List<Long> flowIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getAllWorkflows(flowIds);
    }

    /**
     * 根据vid获取流程列表
     *
     * @param vids
     * @return
     */
    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // getWorkflowsByVid and getWorkflowsByVids call two distinct domain methods even though
        // both take a vid list, so a change to one does not carry over to the other.
        return workFlowDomainService.getWorkflowsByVid(vids);
    }

    /**
     * 根据vid获取流程列表
     *
     * @param vids
     * @return
     */
    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getWorkflowsByVids(vids);
    }

    /**
     * 获取发布的流程列表
     *
     * @param flowIds
     * @return
     */
    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // Published flows come from a separate domain query, not from filtering the result of
        // getWorkflows.
        return workFlowDomainService.getPublishFlows(flowIds);
    }

    /**
     * 获取流程
     *
     * @return
     */
    public DynamicObject getWorkflow(long flowId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getWorkflow(flowId);
    }

    /**
     * 获取虚拟流程
     *
     * @return
     */
    public DynamicObject getTempWorkflow(long flowBoId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // May return an empty result when no temporary workflow exists; getLastWorkflow depends on
        // that to fall back.
        return workFlowDomainService.getTempWorkflow(flowBoId);
    }

    /**
     * 获取当前有效版本流程
     *
     * @param flowId
     * @return
     */
    public DynamicObject getCurrentWorkflow(long flowId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getCurrentWorkflow(flowId);
    }

    /**
     * 获取当前虚拟流程
     *
     * @return
     */
    public DynamicObject getCurrentTempWorkflow(long flowBoId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getCurrentTempWorkflow(flowBoId);
    }

    /**
     * 获取当前虚拟流程列表
     *
     * @return
     */
    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowBoIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // This is the list form of getCurrentTempWorkflow, with the same current-temp semantics
        // for each id.
        return workFlowDomainService.getCurrentTempWorkflows(flowBoIds);
    }

    /**
     * 获取复制的虚拟流程
     *
     * @return
     */
    public DynamicObject[] getCopyTempWorkflow(List<Long> wfIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // The ids are passed unchanged to the copy-temp lookup.
        return workFlowDomainService.getCopyTempWorkflow(wfIds);
    }

    /**
     * 生成新的空流程实体
     */
    public DynamicObject generateEmptyDynamicObject() {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.generateEmptyDynamicObject();
    }

    /**
     * 删除流程备份记录
     */
    public void deleteBackupFlows(List<Long> flowIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // Deletion is delegated immediately; this method does not check here whether the list is
        // empty or null.
        workFlowDomainService.deleteBackupFlows(flowIds);
    }

    /**
     * 获取最终变更虚拟流程，不存在时取当前有效版本流程
     *
     * @return
     */
    public DynamicObject getChangeLastWorkflow(long flowBoId) {
        // Same fallback pattern as getLastWorkflow, but through the current lookups: the current
        // temp workflow first, otherwise the current effective version. The two methods can return
        // different records for the same id, so callers must pick the one that matches their need.
        DynamicObject workflow = getCurrentTempWorkflow(flowBoId);
        if (HRObjectUtils.isEmpty(workflow)) {
            workflow = getCurrentWorkflow(flowBoId);
        }
        return workflow;
    }

    /**
     * Looks a workflow up by id directly, without the temp-or-current fallback that
     * getLastWorkflow and getChangeLastWorkflow apply.
     */
    public DynamicObject getWorkflowById(long flowId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getWorkflowById(flowId);
    }

    /**
     * The single-object and collection saves both return the domain service's result unchanged:
     * one Object here, an Object array below.
     */
    public Object save(DynamicObject dynamicObject) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.save(dynamicObject);

    }

    public Object[] save(DynamicObjectCollection dynamicObjects) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.save(dynamicObjects);
    }

    public DynamicObject getWorkflowVersion(long flowId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getWorkflowVersion(flowId);
    }

    /**
     * 获取多个特定流程待办的信息
     * @param taskIds
     * @return
     */
    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds){
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        // The map comes straight from the runtime-flow domain service, keyed by task id with one
        // String status per task it reports.
        return flowRuSecondDomainService.queryTasksStatusByIds(taskIds);
    }


    /**
     * Returns a single record for flowId from the domain's save-or-effective query.
     */
    public DynamicObject getSaveOrEffWorkflows(long flowId) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        return workFlowDomainService.getSaveOrEffWorkflows(flowId);
    }

    /**
     * 根据流程ID获取流程
     *
     * @param workflowIds
     * @return
     */
    public DynamicObject[] loadWorkflows(Set<Long> workflowIds) {
        WorkFlowDomainService workFlowDomainService = new WorkFlowDomainService();
        // This method takes a Set, so duplicate ids are gone before the domain lookup, unlike the
        // List-based getters above.
        return workFlowDomainService.loadWorkflows(workflowIds);
    }


    /**
     * 获取流程是否有挂起或者审批中的任务
     */
    public DynamicObject[] haveInHandCompleteProcs(Long activityId, Long procDefId) {
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        // Despite the question-like name, this returns an array of records from
        // FlowRuProcApplicationService rather than a boolean.
        return flowRuProcApplicationService.haveInHandCompleteProcs(activityId, procDefId);
    }
}
