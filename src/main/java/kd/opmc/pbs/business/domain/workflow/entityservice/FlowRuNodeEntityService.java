/*
 * Reads, builds and deletes run-node records of the pbs_flowrunode entity through the query, load,
 * save and delete helpers inherited from OpmcEntityService, which act on the entity that
 * getServiceHelper returns. Run nodes are built from a flow definition's nodeentry rows, one per
 * row, all linked to one process run and all starting as not active. Later lookups pick them by
 * process run, node id, status or index. Task-based lookups first ask FlowRuTaskEntityService for
 * each task's run node and then read that node here. Most queries differ only in their filter and
 * field list, so a caller gets only the fields the method it calls selects.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;

/**
 * @Description 运行节点实体服务类 FlowRuNodeEntityService
 */
public class FlowRuNodeEntityService extends OpmcEntityService {
    /**
     * Shared by every instance and bound to pbs_flowrunode, the same entity name generateRuNode
     * uses when it reserves ids.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrunode");
    /*******************************************************************************************************
     * BEGIN 文档属性selectproperties常量
     **/

    private static final String SELECTPROPERTIES =
            "id,flownodedef,flownodedef.crossscore,flownodedef.manualop,flownodedef.nodetype,flownodedef.nodetype.id,nodestatus, updatestatustime, modifier, modifytime,name, handlertype,handlertype.id, appointemp, starttime,iscrossnode,index,flowruproc.id";

    /*******************************************************************************************************
     * BEGIN 单例对象获取 方式
     **/

    @Deprecated
    public static FlowRuNodeEntityService getInstance() {
        return ServiceFactory.getService(FlowRuNodeEntityService.class);
    }

    /**
     * @see OpmcEntityService#getServiceHelper()
     **/

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        // Every inherited query, load, save and delete call in this class goes to the entity
        // behind this helper.
        return HELPER;
    }

    /**
     * 查询运行节点通过主键ID
     *
     * @param pkIds 运行节点主键集合
     * @return 进行中的运行节点数据
     */
    public DynamicObject[] queryRunningNodeByPks(List<Long> pkIds) {
        // Both conditions must hold: an id in the list whose node is not RUNNING is left out, so
        // the result can be shorter than pkIds.
        QFilter qFilter = new QFilter("id", "in", pkIds)
                .and("nodestatus", "=", FlowRuNodeStatusEnum.RUNNING.getCode());
        // Only status and audit fields are selected, enough for a caller to change the status and
        // stamp the modifier.
        return this.query("nodestatus, updatestatustime, modifier, modifytime", new QFilter[]{qFilter});
    }

    /**
     * 通过运行节点ID集合查询运行节点
     *
     * @param ruNodeIds 运行节点ID集合
     * @return 运行节点
     */
    public DynamicObject[] queryByRuNodeIds(List<Long> ruNodeIds) {
        // No status condition, so nodes in any state are returned; queryDefNodeByTaskIds and
        // queryDefNodeDyByTaskIds depend on the flownodedef.nodetype.id and id fields chosen here.
        QFilter qFilter = new QFilter("id", "in", ruNodeIds);
        return this.query("id,nodestatus, updatestatustime,flowruproc.id, flownodedef.id, flownodedef.sameauditjump, flownodedef.nodetype.id, modifier, modifytime, iscrossnode", new QFilter[]{qFilter});
    }

    /**
     * 通过流程运行ID集合查询运行节点
     *
     * @param procIds 流程运行ID集合
     * @return 运行节点列表
     */
    public DynamicObject[] queryByProcIds(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        return this.query("id,nodestatus, updatestatustime,flowruproc.id, flownodedef.id,flownodedef.nodetype.id, modifier, modifytime, iscrossnode", new QFilter[]{qFilter});
    }


    /**
     * <p> 查询非退回、过期、未生效状态的节点，按序号升序</p>
     **/
    public DynamicObject[] queryNodeByProcIds(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        // Leaves out RETURNED, EXPIRED and NOT_ACTIVE nodes, so the list holds only nodes that
        // were activated and are still valid.
        qFilter.and("nodestatus", "not in", Arrays.asList(FlowRuNodeStatusEnum.RETURNED.getCode(), FlowRuNodeStatusEnum.EXPIRED.getCode(), FlowRuNodeStatusEnum.NOT_ACTIVE.getCode()));
        // Sorted by index ascending, so for each process run its remaining nodes come out in
        // definition order.
        return this.queryOriginalArray("id, name, index,flowruproc.id", new QFilter[]{qFilter}, "index ASC");
    }

    /**
     * 查询待办或者终止的运行节点
     *
     * @param pkIds 流程运行节点ID集合
     * @return 运行节点
     */
    public DynamicObject[] queryPendingOrStopNodeByPks(List<Long> pkIds) {
        // The two status codes are written as literals rather than taken from
        // FlowRuNodeStatusEnum, so they must be kept in step with that enum by hand.
        QFilter qFilter = new QFilter("id", "in", pkIds)
                .and("nodestatus", "in",
                        Arrays.asList("10", "15"));

        // Also selects the assessment year, period, activity and perforg copied onto the node when
        // it was generated.
        return this.query(
                "id, nodestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg",
                new QFilter[]{qFilter});
    }

    /**
     * 查询运行节点
     *
     * @param ruNodeId 流程节点ID
     * @return 运行节点
     */
    public DynamicObject queryRuNodeByPk(Long ruNodeId) {
        // Reads a single node by primary key with the shared SELECTPROPERTIES field list.
        return this.queryOne(SELECTPROPERTIES, ruNodeId);
    }

    /**
     * 通过序号，流程运行和index查询运行节点
     *
     * @param ruProcId 流程运行ID
     * @param index    index
     * @return 运行节点
     */
    public DynamicObject queryRuNodeByIndex(Long ruProcId, int index) {
        // Index is copied from the definition row's seq when the node is generated, so this finds
        // the node built from that row of the process run.
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("index", "=", index);
        return this.queryOne(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    /**
     * 通过流程运行id 查询未生效或退回的运行节点
     *
     * @param ruProcIdList 流程运行id集合
     * @return 未生效或退回的运行节点集合
     */
    public DynamicObject[] queryNotActiveRuNodeByProcIds(List<Long> ruProcIdList) {
        // Nodes that are not yet active or that were sent back are the ones a later step can start
        // again.
        List<String> statusList = Arrays.asList(FlowRuNodeStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuNodeStatusEnum.RETURNED.getCode());

        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIdList);

        qFilter.and(new QFilter("nodestatus", "in", statusList));
        String orderBy = "index asc";
        // Ascending index order lets a caller take the earliest such node first.
        return this.query(SELECTPROPERTIES, new QFilter[]{qFilter}, orderBy);

    }

    /**
     * 查询序号不大于index的最近一个非跨界节点
     *
     * @param ruProcId 流程运行id
     * @param index    节点序号
     * @return 运行节点，不存在时返回null
     */
    public DynamicObject queryNotPreCrossRuNode(Long ruProcId, int index) {
        // Keeps nodes of this run whose index is at most the given one and whose iscrossnode value
        // is not "1".
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("index", "<=", index).and("iscrossnode", "!=", "1");
        // Descending index puts the closest qualifying node first; e.g. nodes 1 (normal), 2
        // (cross) and 3 (cross) with index 3 leave only node 1, which is returned.
        DynamicObject[] ruNodes = this.query(SELECTPROPERTIES, new QFilter[]{qFilter}, "index desc");
        if (ruNodes != null) {
            // Returns the first non-null element, which after the sort is the qualifying node with
            // the highest index.
            for (DynamicObject ruNode : ruNodes) {
                if (ruNode != null) {
                    return ruNode;
                }
            }
        }
        // Reached when no node of the run at or before that index passes the filter.
        return null;
    }

    /**
     * 生成运行节点
     *
     * @param ruProc     流程运行实例
     * @param flowDef    流程定义
     * @param isSave     是否保存
     * @return 节点运行集合
     */
    public List<DynamicObject> generateRuNode(DynamicObject ruProc, DynamicObject flowDef, boolean isSave) {
        // One run node is built per definition row; an empty nodeentry gives an empty list and
        // nothing is saved.
        DynamicObjectCollection nodeDefList = flowDef.getDynamicObjectCollection("nodeentry");
        List<DynamicObject> ruNodeList = new ArrayList<>(nodeDefList.size());

        // One timestamp and one user id are shared by every node built in this call, so all their
        // create, modify, start and status times match.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        //生成运行节点id
        long[] ruNodeIds = ORM.create().genLongIds("pbs_flowrunode", nodeDefList.size());

        // Position i in nodeDefList pairs each definition row with the id reserved at
        // ruNodeIds[i].
        for (int i = 0; i < nodeDefList.size(); i++) {
            DynamicObject nodeDef = nodeDefList.get(i);
            DynamicObject ruNode = this.generateEmptyDynamicObject();
            ruNode.set("creator", userId);
            ruNode.set("createtime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);

            ruNode.set("name", nodeDef.get("nodename"));
            ruNode.set("ismatrixnode", nodeDef.get("ismatrixnode"));
            ruNode.set("ismajornode", nodeDef.get("ismajornode"));
            ruNode.set("flownodedef", nodeDef);
            // Every new node starts NOT_ACTIVE; later status changes decide which node becomes
            // active.
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            //考核年度与考核周期
            ruNode.set("assessyear", ruProc.get("assessyear"));
            ruNode.set("assessperiod", ruProc.get("assessperiod"));
            //关联流程运行实例
            ruNode.set("flowruproc", ruProc);
            //节点权重
            ruNode.set("nodeweight", nodeDef.get("nodeweight"));
            ruNode.set("updatestatustime", date);
            // The node's index is the definition row's seq, which the index-based lookups and
            // sorts in this class rely on.
            ruNode.set("index", nodeDef.get("seq"));
            ruNode.set("activity", ruProc.get("activity"));

            ruNode.set("perforg", ruProc.get("perforg"));
            //复制处理人类型、指定处理人及跨界标识
            ruNode.set("handlertype", nodeDef.get("handlertype"));
            ruNode.set("appointemp", nodeDef.get("appointemp"));
            // iscrossnode takes the definition's crossscore value, which the cross-node queries
            // here filter on.
            ruNode.set("iscrossnode", nodeDef.get("crossscore"));
            //节点id与开始、更新时间
            ruNode.set("id", ruNodeIds[i]);
            ruNode.set("starttime", date);
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
            ruNode.set("modifytime", date);
            ruNodeList.add(ruNode);
        }
        // With isSave false the caller owns the unsaved nodes and must save them, as
        // batchGenerateRuNode expects.
        if (isSave) {
            this.save(ruNodeList.toArray(new DynamicObject[]{}));
        }
        return ruNodeList;
    }

    /**
     * <p> 查询已结束节点的权重</p>
     **/
    public DynamicObject[] queryNodeWeightByProcId(Long ruProcId) {
        // Only FINISHED nodes of the run are included, so their weights cover only the nodes
        // already completed.
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("nodestatus", "=", FlowRuNodeStatusEnum.FINISHED.getCode());
        return this.queryOriginalArray("id, nodeweight", new QFilter[]{qFilter});
    }

    /**
     * <p> 查询当前实例所有的运行节点 并按seq排序</p>
     *
     * @param procId 流程运行ID
     * @return 运行节点集合
     **/
    public DynamicObject[] queryAllNodeByProcId(Long procId) {

        //查询流程识节点
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, nodeweight, nodestatus, " +
                "index,iscrossnode,flownodedef,flownodedef.nodetype.id,assessyear,assessperiod,flowruproc,activity,perforg,starttime,modifytime,updatestatustime,modifier,handlertype";
        // Returns every node of the run in any status, ordered by index.
        QFilter filter = new QFilter("flowruproc", "=", procId);
        DynamicObject[] ruNodes = this.query(selectFields, new QFilter[]{filter}, "index");
        return ruNodes;
    }

    /**
     * <p> 批量获取首个节点和跨界节点</p>
     **/
    public DynamicObject[] queryFirstNodeOrCrossNodeByProcIds(List<Long> procIdList) {

        //查询流程识节点
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, nodeweight, nodestatus, " +
                "index,iscrossnode,flownodedef,flownodedef.nodetype.id,assessyear,assessperiod,flowruproc,activity,perforg,starttime,modifytime,updatestatustime,modifier,handlertype";
        // The resulting condition is process run in the list AND (index equals 1 OR iscrossnode is
        // true), because the OR is built first and then ANDed to the run filter.
        QFilter filter = new QFilter("flowruproc", "in", procIdList);
        QFilter firstNodeFilter = new QFilter("index", "=", 1);
        // A run's first node and its cross nodes can come back together; a node matching both
        // appears once.
        QFilter crossNodeFilter = new QFilter("iscrossnode", "=", true);
        filter.and(firstNodeFilter.or(crossNodeFilter));
        return this.query(selectFields, new QFilter[]{filter});
    }

    /**
     * 批量获取状态为待办的节点数据
     *
     * @param procIds 运行流程id
     * @return 运行节点数据
     */
    public DynamicObject[] queryPendingNodeByProcIds(Set<Long> procIds) {
        //查询流程识节点
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, " +
                "nodeweight, nodestatus, index";
        QFilter filter = new QFilter("flowruproc", "in", procIds);
        // Only nodes in PENDING status are returned; a run with none contributes no rows.
        filter.and("nodestatus", "=", FlowRuNodeStatusEnum.PENDING.getCode());
        DynamicObject[] ruNodes = this.query(selectFields, new QFilter[]{filter});
        return ruNodes;
    }

    /**
     * 批量获取状态为待办的节点数据
     *
     * @param nodeIds 节点id
     * @return 运行节点数据
     */
    public DynamicObject[] queryPendingNodeByIds(Set<Long> nodeIds) {
        //查询流程识节点
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, " +
                "nodeweight, nodestatus, flowruproc, flownodedef, updatestatustime, modifier, modifytime";
        QFilter filter = new QFilter("id", "in", nodeIds);
        filter.and("nodestatus", "=", FlowRuNodeStatusEnum.PENDING.getCode());
        // filter.toArray wraps the one combined condition as the filter array the query needs.
        DynamicObject[] ruNodes = this.query(selectFields, filter.toArray());
        return ruNodes;
    }

    /**
     * <p> 查询当前实例所有的运行节点 并按seq排序</p>
     *
     * @param procIds 流程运行ID
     * @return 运行节点集合
     **/
    public DynamicObject[] queryAllNodeByProcIds(Long[] procIds) {

        //查询流程识节点
        String selectFields = "id, name, ismatrixnode, ismajornode,flowruproc.id, " +
                "majornode, nodeweight, nodestatus, index,iscrossnode,flownodedef,flownodedef.id,flownodedef.nodetype,flowruproc.workflowtype";
        // Accepts an array of run ids instead of a List and also reads the run's workflowtype
        // through flowruproc.
        QFilter filter = new QFilter("flowruproc", "in", procIds);
        DynamicObject[] ruNodes = this.query(selectFields, new QFilter[]{filter}, "index");
        return ruNodes;
    }

    /**
     * <p> 查询当前实例所有的运行节点 并按seq排序</p>
     *
     * @param procIds 流程运行ID
     * @return 运行节点集合
     **/
    public DynamicObject[] queryOriginalAllNodeByProcIds(Long[] procIds) {

        //查询流程识节点
        String selectFields = "id, name, ismatrixnode, ismajornode,flowruproc.id, " +
                "majornode, nodeweight, nodestatus, index,iscrossnode,flownodedef,flownodedef.id,flownodedef.nodetype,flowruproc.workflowtype";
        QFilter filter = new QFilter("flowruproc", "in", procIds);
        // Same filter, fields and order as queryAllNodeByProcIds, but read through the base
        // class's queryOriginalArray.
        DynamicObject[] ruNodes = this.queryOriginalArray(selectFields, new QFilter[]{filter}, "index");
        return ruNodes;
    }


    /**
     * 根据流程运行ID集合删除流程运行节点
     *
     * @param procIds 流程运行ID集合
     * @return 是否成功
     */
    public boolean deleteAllNodeByProcInstId(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        // Returns true only when at least one row was deleted, so a list whose runs have no nodes
        // gives false.
        return this.deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * <p> 通过任务主键获取流程定义业务实体节点id</p>
     *
     * @param taskId 任务主键
     * @return 流程定义业务实体节点id
     **/
    public Long queryDefNodeByTaskId(Long taskId) {
        // Gets the task first to learn its run node id, then reads that node; the task and its
        // node are expected to exist, since neither lookup result is checked before use.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject taskDyn = flowRuTaskEntityService.queryTaskByPk(taskId);
        DynamicObject ruNodeDyn = this.queryRuNodeByPk(taskDyn.getLong("flowrunode.id"));
        // The returned value is the node type id of the node's flow definition, not the definition
        // node's own id.
        Long nodeType = ruNodeDyn.getLong("flownodedef.nodetype.id");
        return nodeType;
    }

    /**
     * <p> 通过任务主键获取流程运行节点名称，流程定义业务实体节点id</p>
     *
     * @param taskId 任务主键
     * @return 流程定义业务实体节点id
     **/
    public Map<String, Object> queryNameAndDefNodeByTaskId(Long taskId) {
        Map<String, Object> result = new HashMap<>(16);
        // A null or zero task id gives an empty map at once, without querying.
        if (null == taskId || 0 == taskId) {
            return result;
        }
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject taskDyn = flowRuTaskEntityService.queryNodeIdByPk(taskId);
        // Reads just id, name and node type through queryRuNodeNameAndTypeByPk, not the wider
        // SELECTPROPERTIES list.
        DynamicObject ruNodeDyn = this.queryRuNodeNameAndTypeByPk(taskDyn.getLong("flowrunode.id"));
        Long nodeType = ruNodeDyn.getLong("flownodedef.nodetype.id");
        // The map keys are nodeType and name; callers read the result by these two strings.
        result.put("nodeType", nodeType);
        result.put("name", ruNodeDyn.get("name"));
        return result;
    }


    /**
     * <p> 查询流程节点名称，流程定义节点id</p>
     *
     * @param ruNodeId 运行节点id
     * @return 流程运行节点信息
     **/
    public DynamicObject queryRuNodeNameAndTypeByPk(Long ruNodeId) {
        // Loads one node by key through queryOriginalOne, selecting only name and node type.
        return this.queryOriginalOne("id,name,flownodedef.nodetype.id", ruNodeId);
    }

    /**
     * <p> 批量通过任务主键获取流程定义业务实体节点id</p>
     *
     * @param taskIds 任务主键
     * @return 流程定义业务实体节点id
     **/
    public Map<Long, Long> queryDefNodeByTaskIds(List<Long> taskIds) {
        Map<Long, Long> resultMap = new HashMap<>(16);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Loads all tasks in one call and then all their run nodes in one more call.
        DynamicObject[] taskDyns = flowRuTaskEntityService.queryTaskByPks(taskIds);
        Map<Long, Long> taskRuNodeMap = new HashMap<>(16);
        List<Long> ruNodeIds = new ArrayList<>(10);
        for (DynamicObject taskDyn : taskDyns) {
            // Several tasks may point at the same run node, so the task-to-node map is kept to fan
            // each node's type back out to every task.
            taskRuNodeMap.put(taskDyn.getLong("id"), taskDyn.getLong("flowrunode.id"));
            ruNodeIds.add(taskDyn.getLong("flowrunode.id"));
        }
        DynamicObject[] ruNodeDyns = this.queryByRuNodeIds(ruNodeIds);

        for (DynamicObject ruNodeDyn : ruNodeDyns) {
            Long nodeType = ruNodeDyn.getLong("flownodedef.nodetype.id");
            Long ruNodeId = ruNodeDyn.getLong("id");
            // Scans all task entries for each node, so every task whose run node matches gets that
            // node's type; a task whose node is not found gets no entry.
            for (Map.Entry<Long, Long> entry : taskRuNodeMap.entrySet()) {
                if (entry.getValue().equals(ruNodeId)) {
                    resultMap.put(entry.getKey(), nodeType);
                }
            }
        }
        return resultMap;
    }

    /**
     * <p> 批量通过任务主键获取流程定义业务实体节点Dy</p>
     *
     * @param taskIds 任务主键
     * @return 流程定义业务实体节点Dy
     **/
    public Map<Long, DynamicObject> queryDefNodeDyByTaskIds(List<Long> taskIds) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDyns = flowRuTaskEntityService.queryTaskByPks(taskIds);
        Map<Long, Long> taskRuNodeMap = new HashMap<>(16);
        List<Long> ruNodeIds = new ArrayList<>(10);
        for (DynamicObject taskDyn : taskDyns) {
            taskRuNodeMap.put(taskDyn.getLong("id"), taskDyn.getLong("flowrunode.id"));
            ruNodeIds.add(taskDyn.getLong("flowrunode.id"));
        }
        // Same two-step lookup as queryDefNodeByTaskIds, but each task maps to the whole run node
        // read by queryByRuNodeIds.
        DynamicObject[] ruNodeDyns = this.queryByRuNodeIds(ruNodeIds);

        for (DynamicObject ruNodeDyn : ruNodeDyns) {
            Long ruNodeId = ruNodeDyn.getLong("id");
            for (Map.Entry<Long, Long> entry : taskRuNodeMap.entrySet()) {
                if (entry.getValue().equals(ruNodeId)) {
                    // A node shared by several tasks is stored under each task id as the same
                    // object.
                    resultMap.put(entry.getKey(), ruNodeDyn);
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据id集合 查询实例对象
     *
     * @param ruNodeIds 实例ID数据
     * @return 实例数据
     */
    public DynamicObject[] loadRuNodeByIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("id", "in", ruNodeIds);
        // Loads whole node objects rather than a field list, for callers that change and save
        // them.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据id集合 查询实例对象
     *
     * @param ruNodeIds 实例ID数据
     * @return 实例数据
     */
    public DynamicObject[] queryRuNodeByIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("id", "in", ruNodeIds);
        return this.query("id, nodestatus, flowruproc.id, updatestatustime, modifier, modifytime, index,iscrossnode", new QFilter[]{qFilter});
    }

    /**
     * 根据id集合 查询实例对象
     *
     * @param ruProcIds 流程运行id数据
     * @param nodeIndexs 节点seq
     * @return 实例数据
     */
    public DynamicObject[] loadRuNodeByProcIdsAndIndexs(List<Long> ruProcIds, List<Integer> nodeIndexs) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        // NOT_ACTIVE nodes are always left out, whatever indexes are passed.
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // An empty index list adds no index condition, so every activated node of the runs is
        // loaded; e.g. indexes [2, 3] narrows to those two positions.
        if(!nodeIndexs.isEmpty()){
            qFilter.and("index","in", nodeIndexs);
        }
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据id集合 查询实例对象
     *
     * @param ruProcIds 流程运行id数据
     * @return 实例数据
     */
    public DynamicObject[] queryRuNodeByProcIdsAndIndexs(List<Long> ruProcIds, List<Integer> nodeIndexs) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus", "!=", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // Same rule as loadRuNodeByProcIdsAndIndexs: an empty index list means all activated nodes
        // of the runs, but only the listed fields are read.
        if(!nodeIndexs.isEmpty()){
            qFilter.and("index","in", nodeIndexs);
        }
        return this.query("id, nodestatus, flowruproc.id, updatestatustime, modifier, modifytime, index,iscrossnode", new QFilter[]{qFilter});
    }

    /**
     * 根据id集合 查询实例对象
     *
     * @param ruProcIds 流程运行id数据
     * @return 实例数据
     */
    public DynamicObject[] loadRuNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // Loads every activated node of the given runs as full objects.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }


    /**
     * 根据id集合 查询实例对象
     *
     * @param ruProcIds 流程运行id数据
     * @return 实例数据
     */
    public DynamicObject[] loadAllRuNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        // No status condition, so nodes that were never activated are loaded too.
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据id集合 查询实例对象
     *
     * @param ruProcIds 流程运行id数据
     * @return 实例数据
     */
    public DynamicObject[] queryRuNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus", "!=", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // Field-list version of loadRuNodeByProcIds with the same filter.
        return this.query("id, nodestatus, flowruproc.id, updatestatustime, modifier, modifytime, index,iscrossnode", new QFilter[]{qFilter});
    }



    /**
     * 根据id集合 查询实例对象
     *
     * @param ruProcIds 流程运行id数据
     * @return 实例数据
     */
    public DynamicObject[] queryOriginalNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus", "!=", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // Fewer fields than queryRuNodeByProcIds, read through queryOriginalArray.
        return this.queryOriginalArray("id, flowruproc.id, index,iscrossnode", new QFilter[]{qFilter});
    }

    /**
     * 根据流程运行id和节点index查询前置开启节点
     *
     * @param ruProcId 流程运行id数据
     * @param nodeIndex 节点index
     * @return 实例数据
     */
    public DynamicObject loadRuNodeByProcIdAndPreIndex(Long ruProcId,Integer nodeIndex) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcId);
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        qFilter.and("index","in", nodeIndex);
        // Loads a single full node object matching the run, a status other than NOT_ACTIVE and the
        // given index.
        return this.loadDynamicObject(new QFilter[]{qFilter});
    }

    /**
     * 批量生成节点实例
     *
     * @param ruProcList 流程运行实例数据
     * @param workflowMap 流程定义
     * @return 未保存的运行节点集合
     */
    public List<DynamicObject> batchGenerateRuNode(List<DynamicObject> ruProcList, Map<Long, DynamicObject> workflowMap){
        List<DynamicObject> ruNodeList = new ArrayList<>(10);
        // Nodes of all runs are collected into one flat list in run order and none are saved here.
        for (DynamicObject ruProc : ruProcList){
            // workflowMap is keyed by each run's defproc id and must hold a definition for every
            // run, since generateRuNode reads the definition's nodeentry without a null check.
            ruNodeList.addAll(generateRuNode(ruProc, workflowMap.get(ruProc.getLong("defproc")), Boolean.FALSE));

        }
        return ruNodeList;
    }

    /**
     * 根据自定义过滤条件查询数据
     * @param cusFilter 自定义过滤条件
     * @param selectFiled 指定返回字段
     * @return 查询返回查询对象
     */
    public DynamicObject[] queryRuNodeByCustomFilter(QFilter cusFilter, String selectFiled){
        // The caller's filter and field list are passed through unchanged.
        return this.query(selectFiled, new QFilter[] {cusFilter});
    }
}
