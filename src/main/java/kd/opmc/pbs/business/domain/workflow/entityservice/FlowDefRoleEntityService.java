/*
 * Reads pbs_flowdefrole records, which are tied to a definition node through the defnode field.
 * Primary-key lookups go through inherited loadSingle and loadDynamicObjectArray, while node-based
 * lookups use inherited query with a field list that differs per method.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 工作流定义岗顺记录 Entity Service
 *
 */

public class FlowDefRoleEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefrole");

    /**
     * 获取单例
     *
     * @return {@link FlowDefRoleEntityService}
     */
    @Deprecated
    public static FlowDefRoleEntityService getInstance() {
        return ServiceFactory.getService(FlowDefRoleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryRoleDefByPk(Long id){
        return loadSingle(id);
    }

    public DynamicObject[] queryRoleDefByPks(Long[] ids){
        return loadDynamicObjectArray(ids);
    }

    /**
     * 根据节点ID，查询对应的岗顺
     *
     * @param nodeId 节点ID
     * @return DynamicObject[]
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        QFilter filter = new QFilter("defnode", QCP.equals, nodeId);
        // Selects roleweight, reviewercanedit and turnoversort but not defnode, because every row
        // belongs to the one given node.
        return query("id, roleweight,reviewercanedit,turnoversort", new QFilter[]{filter});
    }

    /**
     * 根据节点ID，查询对应的岗顺
     * @param nodeIdList 节点ID
     * @return 岗顺
     */
    public DynamicObject[] getDefRoleByDefNodeIdList(List<Long> nodeIdList) {
        QFilter filter = new QFilter("defnode", QCP.in, nodeIdList);
        // Adds defnode to the field list so callers can group the returned rows by node.
        return query("id, roleweight,reviewercanedit,turnoversort,defnode", new QFilter[]{filter});
    }

    /**
     * 根据节点ID，查询对应的岗顺
     * @param nodeIds 节点ID
     * @return 岗顺
     */
    public DynamicObject[] getDefRoleByDefNodeIds(List<Long> nodeIds) {
        QFilter filter = new QFilter("defnode", QCP.in, nodeIds);
        // A lighter projection of id, reviewercanedit and defnode only, so roleweight and
        // turnoversort are not loaded.
        return query("id,reviewercanedit,defnode", new QFilter[]{filter});
    }
}
