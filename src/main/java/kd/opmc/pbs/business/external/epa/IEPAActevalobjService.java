/*
 * Declares the operations this module needs on evaluation objects and interview objects from the
 * epa side. These are single and batch lookups returned as DynamicObject, Long-keyed maps of
 * related ids, names and person info, and calls that finish objects or update their flow
 * instances. getInstance resolves the implementation through ServiceFactory. The shown
 * implementation forwards every method unchanged to a service of the same interface name, so what
 * each result holds is decided by that target, not here.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public interface IEPAActevalobjService {

    /**
     * Each call asks ServiceFactory for the implementation; the interface itself holds no
     * instance.
     */
    @Deprecated
    static IEPAActevalobjService getInstance(){
        return ServiceFactory.getService(IEPAActevalobjService.class);
    }

    DynamicObject getActevalobjById(Long actevalobjId);

    DynamicObject getInterViewobjById(Long interviewobjId);

    DynamicObject[] getCalibActByGroupId(Long calibGroupId);

    Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList);

    Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList);

    Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList);

    Map<Long,List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList);

    DynamicObject[] getActevalobjArrayById(List<Long> actevalobjIds);

    DynamicObject[] getInterviewobjArrayById(List<Long> interobjIds);

    Map<Long,Map<Long,Long>> queryIndicatorByObjIds(List<Long> evalObjIds);

    DynamicObject[] getIntObjArrayById(List<Long> intObjIds);

    /**
     * The ids and workflowType go to the implementation together, and the result is a list of
     * FlowRuProcBo built from them.
     */
    List<FlowRuProcBo> buildFlowRuProcBosByObjIds(List<Long> evalObjIds, String workflowType);

    Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds, List<Long> objAddsubIndicatorIds);

    void completeEvaluate(Long actEvalObjId);

    void finishIndicator(List<Long> objIds);

    /**
     * Takes two id-to-id maps at once and reports the outcome as a single boolean for both.
     */
    boolean updateActEvaObjFlowInstance(Map<Long,Long> fomulateInsMap,Map<Long,Long> evalInsMap);

    boolean updateIntObjFlowInstance(Map<Long,Long> intInsMap);

    Map<Long,String> queryActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds);

    Map<Long,String> queryInterViewObjPerffileNamesByObjIds(List<Long> interObjIds);

    Map<Long,Map<String,String>> queryActEvalObjPerffilePersonInfo(List<Long> evalObjIds);

    Map<Long,Map<String,String>> queryInterViewObjPerffilePersonInfo(List<Long> interObjIds);

    void finishIntview(List<Long> intObjIds);

    Map<Long,List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType);

    Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList);
}
