/*
 * Thin facade over workflow definitions, covering the path from saving definition items through
 * validation and node setup to reading and persisting definition and node records. Every method
 * creates its own FlowDefProcDomainService and passes arguments and results through untouched. No
 * state is shared, so calls do not depend on one another inside this class. The ids returned by
 * saveFlowDefProc have the same List<Long> form that initFlowNode, getFlowDefProcWithoutEntry and
 * getFlowDefNode accept as savedProcIds.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;

public class FlowDefProcApplicationService {
    @Deprecated
    public static FlowDefProcApplicationService getInstance() {
        return ServiceFactory.getService(FlowDefProcApplicationService.class);
    }
    public FlowDefProcApplicationService() {
    }
    public List<Long> saveFlowDefProc(List<FlowDefProcItemBo> flowDefProcItems) {
        // Returns the ids the domain service reports as saved; these can be handed on as
        // savedProcIds to the methods below.
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        return flowDefProcDomainService.saveFlowDefProc(flowDefProcItems);
    }

    /**
     * 流程节点数据校验
     * @param dataModels
     * @param dynamicObject
     * @param checkFlowList
     * @return
     */
    public boolean validatorFlowData(DynamicObject[] dataModels, DynamicObject dynamicObject, List<CheckFlowBo> checkFlowList) {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // The boolean is the domain service's verdict, returned without change; nothing here reads
        // checkFlowList or dataModels itself.
        return flowDefProcDomainService.validatorFlowData(dataModels, dynamicObject, checkFlowList);
    }

    /**
     * 流程节点初始化
     * @param flowDefProcs
     * @param flowDefProcItems
     * @param savedProcIds
     */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems, List<Long> savedProcIds) {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // Returns nothing, so whatever this does happens through the passed lists or inside the
        // domain service.
        flowDefProcDomainService.initFlowNode(flowDefProcs, flowDefProcItems, savedProcIds);
    }

    /**
     * 获取流程定义
     * @param savedProcIds
     * @return
     */
    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> savedProcIds) {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        return flowDefProcDomainService.getFlowDefProcWithoutEntry(savedProcIds);
    }

    /**
     * 获取流程定义空数据
     * @return
     */
    public DynamicObject generateDefProcEmptyDynamicObject() {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // Each call goes through a new domain service instance, and this class caches no empty
        // record.
        return flowDefProcDomainService.generateDefProcEmptyDynamicObject();
    }

    /**
     * 获取节点空数据
     * @return
     */
    public DynamicObject generateDefNodeEmptyDynamicObject() {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // Same pattern as the definition record above, but for a node record.
        return flowDefProcDomainService.generateDefNodeEmptyDynamicObject();
    }

    /**
     * 获取流程定义节点
     * @param savedProcIds
     * @return
     */
    public Map<Long, List<DynamicObject>> getFlowDefNode(List<Long> savedProcIds) {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // The map of Long keys to node record lists is returned exactly as the domain service
        // builds it.
        return flowDefProcDomainService.getFlowDefNode(savedProcIds);
    }

    /**
     * 保存流程
     * @param savedDefProc
     * @param savedDefNode
     */
    public void saveProcAndNode(DynamicObjectCollection savedDefProc, DynamicObjectCollection savedDefNode) {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // Both collections go to the domain service in one call, so definition and node records
        // are handed over together.
        flowDefProcDomainService.saveProcAndNode(savedDefProc, savedDefNode);
    }
    public Map<Long,Long> getUserIdsByPersonIds(List<Long> persionIds) {
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // The Long-to-Long map comes straight from the domain service; persons without a match are
        // not filled in here.
        return flowDefProcDomainService.getUserIdsByPersonIds(persionIds);
    }
}
