/*
 * Loads pbs_flowdefnode records by id, or by the defproc flow definition. It also resolves a
 * workflow's node definitions through a chain: the workflow's first entry row gives the
 * flowdefproc id, and the flow definition loaded from that id supplies its nodeentry collection.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefNodeEntityService extends OpmcEntityService{

    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefnode");

    @Deprecated
    public static FlowDefNodeEntityService getInstance(){
        FlowDefNodeEntityService flowDefNodeEntityService = ServiceFactory.getService(FlowDefNodeEntityService.class);
        return flowDefNodeEntityService;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() { return HELPER; }

    /**
     * Calls HELPER directly, like the methods below, and returns full records whose id is in the
     * list.
     */
    public DynamicObject[] getFlowDefNode(List<Long> ids){
        QFilter filter = new QFilter("id","in",ids);
        DynamicObject[] object = HELPER.loadDynamicObjectArray(new QFilter[]{filter});
        return object;
    }

    /**
     * 通过流程定义id集合查询
     *
     * @param defProcIds
     * @return
     */
    public DynamicObject[] getFlowDefNodeByDefProcId(List<Long> defProcIds){
        // Overload for many flow definitions; the one below takes a single id and uses an equality
        // filter.
        QFilter filter = new QFilter("defproc","in",defProcIds);
        DynamicObject[] object = HELPER.loadDynamicObjectArray(new QFilter[]{filter});
        return object;
    }

    /**
     * 通过流程定义id查询
     *
     * @param defProcId
     * @return
     */
    public DynamicObject[] getFlowDefNodeByDefProcId(Long defProcId){
        QFilter filter = new QFilter("defproc","=",defProcId);
        DynamicObject[] object = HELPER.loadDynamicObjectArray(new QFilter[]{filter});
        return object;
    }

    /**
     * Loads the single node with this id through loadDynamicObject.
     */
    public DynamicObject getFlowDefNode(Long id){
        QFilter filter = new QFilter("id","=",id);
        DynamicObject object = HELPER.loadDynamicObject(new QFilter[]{filter});
        return object;
    }

    /**
     * Same filter and load as getFlowDefNode(List).
     */
    public DynamicObject[] batchGetFlowDefNode( List<Long> ids){
        QFilter filter = new QFilter("id","in",ids);
        DynamicObject[] object = HELPER.loadDynamicObjectArray(new QFilter[]{filter});
        return object;
    }

    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
        DynamicObject workflow = workFlowEntityService.loadSingle(workflowId);
        // Takes only the first entry row of the workflow, so it expects at least one; an empty
        // collection throws IndexOutOfBoundsException.
        DynamicObject entryentity = workflow.getDynamicObjectCollection("entryentity").get(0);
        Long flowDefId = entryentity.getLong("flowdefproc");
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        DynamicObject flowDef = flowDefProcEntityService.loadSingle(flowDefId);
        // Returns the nodeentry rows of the flow definition itself, not pbs_flowdefnode records.
        DynamicObjectCollection nodeDefColl = flowDef.getDynamicObjectCollection("nodeentry");
        return nodeDefColl;
    }
}
