/*
 * Reads pbs_flowdefproc records through one shared HRBaseServiceHelper. It loads whole objects by
 * a single id or by a list of ids, a narrow id/workflowtype projection, a definition with its node
 * entry fields, and the ids of nodes marked crossscore. Every lookup filters on the id field, and
 * getServiceHelper hands the same helper to the base class so that inherited operations work on
 * this entity too.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 工作流定义处理记录 Entity Service
 *
 */

public class FlowDefProcEntityService extends OpmcEntityService {

    /**
     * Static and shared by all instances, so every query in this class, inherited ones included,
     * targets pbs_flowdefproc.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc");

    /**
     * 获取单例
     *
     * @return {@link FlowDefProcEntityService}
     */
    @Deprecated
    public static FlowDefProcEntityService getInstance() {
        // Resolves the instance through ServiceFactory instead of constructing one.
        return ServiceFactory.getService(FlowDefProcEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getFlowDefProc(List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 获取 pbs_flowdefproc DynamicObject
     *
     * @param id 标识
     * @return {@link DynamicObject}
     */
    public DynamicObject getFlowDefProc(Long id) {
        QFilter filter = new QFilter("id", QCP.equals, id);
        return HELPER.loadDynamicObject(new QFilter[]{filter});
    }

    /**
     * 根据工作流id批量查询工作流相关的字段
     *
     * @param ids 工作流id
     * @return 含 id、workflowtype 的工作流
     */
    public DynamicObject[] getFlowDef (List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        // Only id and workflowtype are selected, so callers must not read other fields from these
        // objects.
        return HELPER.query("id,workflowtype", new QFilter[]{filter});
    }

    /**
     * 根据流程定义id，查询流程，及其节点
     *
     * @param pkValue 流程定义id
     * @return 流程定义及其节点分录
     */
    public DynamicObject getFlowDefProcByPkValue(Long pkValue) {

        QFilter qFilter = new QFilter("id", QCP.equals, pkValue);
        // Selects the node entry with its seq, nodename, nodetype and crossscore fields, and
        // queryOne returns one definition for the id.
        DynamicObject flowDef = HELPER.queryOne("id, nodeentry,nodeentry.seq,nodeentry.nodename, nodeentry.nodetype,nodeentry.crossscore", new QFilter[]{qFilter});

        return flowDef;
    }

    /**
     * 根据流程定义ID获取全部跨级评分节点
     * @param flowDefId 流程定义ID
     * @return 跨级评分节点ID
     */
    public List<Long> getCrossNodesByFlowDefId(Long flowDefId) {
        List<Long> crossNodeList = new ArrayList<>(10);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        // Loads the full definition through inherited loadSingle on a fresh instance, whose
        // getServiceHelper returns the same static HELPER.
        DynamicObject flowDef = flowDefProcEntityService.loadSingle(flowDefId);
        DynamicObjectCollection nodeDefList = flowDef.getDynamicObjectCollection("nodeentry");
        for (DynamicObject nodeDef : nodeDefList) {
            // Node ids are collected in entry order, and a definition with no crossscore node
            // yields an empty list.
            if (nodeDef.getBoolean("crossscore")) {
                crossNodeList.add(nodeDef.getLong("id"));
            }
        }
        return crossNodeList;
    }


}
