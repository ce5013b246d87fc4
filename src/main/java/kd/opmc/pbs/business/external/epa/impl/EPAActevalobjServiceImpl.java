/*
 * Implements the evaluation-object service by forwarding every call, unchanged, through
 * LocalServiceInvokeHelper. Each method names its target with the strings "opmc" and "epa", the
 * service name IEPAActevalobjService and its own method name. It follows these with its arguments
 * in declared order and casts the Object result to its return type. No state is kept and no
 * argument is checked, so nulls, empty lists and duplicate ids reach the target as given. The
 * result is whatever the target returns.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

/**
 * Holds no fields, so every instance behaves the same.
 */
public class EPAActevalobjServiceImpl implements IEPAActevalobjService {

    @Override
    public DynamicObject getActevalobjById(Long actevalobjId) {
        // The method-name string, not the Java method, selects the target. Renaming this method
        // leaves the call unchanged, and a typo in the string is not caught by the compiler.
        return (DynamicObject) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "getActevalobjById",
                actevalobjId);
    }

    @Override
    public DynamicObject getInterViewobjById(Long interviewobjId) {
        // Same forwarding as getActevalobjById, but to the interview-object lookup; the string
        // repeats this method's own spelling, getInterViewobjById.
        return (DynamicObject) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "getInterViewobjById",
                interviewobjId);
    }

    @Override
    public DynamicObject[] getCalibActByGroupId(Long calibGroupId) {
        // The array cast is checked at run time: a reply that is not a DynamicObject[] throws
        // ClassCastException here, while null passes through as null.
        return (DynamicObject[]) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "getCalibActByGroupId",
                calibGroupId);
    }

    @Override
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        // The generic cast is unchecked: only the Map type is verified here. Keys or values of
        // another type surface as ClassCastException later, where the caller reads them.
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "getPerffilevOrgIdById",
                actevalobjIdList);
    }

    @Override
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryActivityRespersonIdByIds",
                actevalobjIdList);
    }

    @Override
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryActivityCreateSchemeIdByIds",
                actevalobjIdList);
    }

    @Override
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        // Differs from queryActivityCreateSchemeIdByIds only in the method-name string; both send
        // the same list and expect the same map shape.
        return (Map<Long, List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryActivityCreateIdByIds",
                actevalobjIdList);
    }

    @Override
    public DynamicObject[] getActevalobjArrayById(List<Long> actevalobjIds) {
         // The list is one argument, not spread into the varargs, so the target receives the whole
         // List<Long>.
         return (DynamicObject[]) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "getActevalobjArrayById",
                actevalobjIds);
    }

    @Override
    public DynamicObject[] getInterviewobjArrayById(List<Long> interobjIds) {
        return (DynamicObject[]) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "getInterviewobjArrayById",
                interobjIds);
    }

    @Override
    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> evalObjIds) {
        // Nested generic cast: neither the outer map's nor the inner maps' types are verified
        // until their entries are used.
        return (Map<Long, Map<Long, Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryIndicatorByObjIds",
                evalObjIds);
    }

    @Override
    public DynamicObject[] getIntObjArrayById(List<Long> intObjIds) {
        // Takes the same kind of id list as getInterviewobjArrayById but reaches a different
        // target method.
        return (DynamicObject[]) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "getIntObjArrayById",
                intObjIds);
    }

    @Override
    public List<FlowRuProcBo> buildFlowRuProcBosByObjIds(List<Long> evalObjIds, String workflowType) {
        // Two arguments are sent by position, ids first and then workflowType; swapping them here
        // would change which parameter the target receives.
        return (List<FlowRuProcBo>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "buildFlowRuProcBosByObjIds",
                evalObjIds,workflowType);
    }

    @Override
    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds, List<Long> objAddsubIndicatorIds) {
        // Argument order matters: objGenIndicatorIds goes first and objAddsubIndicatorIds second.
        return (Map<Long, DynamicObject>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryObjIndicatorAreaEntry",
                objGenIndicatorIds,objAddsubIndicatorIds);
    }

    @Override
    public void completeEvaluate(Long actEvalObjId) {
         // The helper's return value is ignored, so this method reports nothing back to its
         // caller.
         LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "completeEvaluate",
                actEvalObjId);
    }

    @Override
    public void finishIndicator(List<Long> objIds) {
         // Like completeEvaluate, it ignores the reply; objIds is passed on without a null or
         // empty check.
         LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                 "finishIndicator",
                objIds);
    }

    @Override
    public boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap) {
        // Casting Object to boolean unboxes through Boolean. A null reply throws
        // NullPointerException and a non-Boolean reply throws ClassCastException, so false is
        // returned only when the target returns false.
        return (boolean) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "updateActEvaObjFlowInstance",
                fomulateInsMap,evalInsMap);
    }

    @Override
    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        // Same unboxing as updateActEvaObjFlowInstance; the map is sent as a single argument.
        return (boolean) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "updateIntObjFlowInstance",
                intInsMap);
    }

    @Override
    public Map<Long, String> queryActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        return (Map<Long, String>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryActEvalObjPerffileNamesByObjIds",
                evalObjIds);
    }

    @Override
    public Map<Long, String> queryInterViewObjPerffileNamesByObjIds(List<Long> interObjIds) {
        return (Map<Long, String>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryInterViewObjPerffileNamesByObjIds",
                interObjIds);
    }

    @Override
    public Map<Long, Map<String, String>> queryActEvalObjPerffilePersonInfo(List<Long> evalObjIds) {
        // The inner maps are Map<String,String>, and which keys they hold is decided by the
        // target, not here.
        return (Map<Long, Map<String, String>>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryActEvalObjPerffilePersonInfo",
                evalObjIds);
    }

    @Override
    public Map<Long, Map<String, String>> queryInterViewObjPerffilePersonInfo(List<Long> interObjIds) {
        return (Map<Long, Map<String, String>>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "queryInterViewObjPerffilePersonInfo",
                interObjIds);
    }

    @Override
    public void finishIntview(List<Long> intObjIds) {
        // The reply is ignored, as in finishIndicator.
        LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "finishIntview",
                intObjIds);
    }

    @Override
    public Map<Long,List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        // Three arguments are sent by position in the target's order: activityId,
        // authorizedIdList, businessType.
        return (Map<Long,List<Long>>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "getCooperator",
                activityId, authorizedIdList, businessType);
    }

    @Override
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList) {
        // Values are Map<String,Object>, so callers must cast each field, and nothing here
        // constrains which keys are present.
        return (Map<Long, Map<String, Object>>) LocalServiceInvokeHelper.getServiceInstanceMethod ("opmc",
                "epa",
                "IEPAActevalobjService",
                "getActevaobjPerfFileInfo",
                evalObjIdList);
    }
}
