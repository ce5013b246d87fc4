/*
 * Keeps cross-scoring role setups for workflow nodes in pbs_crossroleset and links indicators to
 * them through pbs_indroleset records. The link is a shared batch number, stored as setno on role
 * records and as crossrolesetno on links. generateCrossRoleSet first looks on the same node for a
 * batch whose roles, weights and handlers all match the input. If one matches it is reused;
 * otherwise one role record per input role is saved under a newly coded batch number.
 * generateIndicator then writes links for that batch, and deleteRelDataSetNo removes links of the
 * same indicators to other batches, deleting any batch left with no links. The query methods group
 * role records by batch number, or pair them with their links.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreRoleBo;

public class CrossRoleSetEntityService extends OpmcEntityService {

    /**
     * Helper for the pbs_crossroleset entity, handed to the base class through the
     * getServiceHelper override below.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_crossroleset");

    /**
     * Projection used only by queryCrossRoleSetByPk: the id plus the handler entry rows.
     */
    private static final String SELECTPROPERTIES = "id,entryentity,entryentity.handlerid";


    /**
     * Kept for old callers; it obtains the service from ServiceFactory, while the methods below
     * build their helper services with new.
     */
    @Deprecated
    public static CrossRoleSetEntityService getInstance(){
        CrossRoleSetEntityService crossRoleSetEntityService  = ServiceFactory.getService(CrossRoleSetEntityService.class);
        return crossRoleSetEntityService;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 通过主键查询
     *
     * @param pk
     * @return
     */
    public DynamicObject queryCrossRoleSetByPk(Long pk) {
        // Because of SELECTPROPERTIES, the returned object carries only the id and handler rows,
        // not setno, weight or node fields.
        DynamicObject queryCrossRoleSetDy = queryOne(SELECTPROPERTIES, pk);
        return queryCrossRoleSetDy;
    }

    /**
     * 根据主键id,查询单据
     * @param ids
     * @return
     */
    public DynamicObject[] queryCrossRoleSetByIds(List<Long> ids){
        // Loads full records (no projection) whose id is in the list.
        QFilter qFilter = new QFilter("id","in",ids);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 通过setNo批次号查询
     *
     * @param setNoList 编码
     * @return
     */
    public Map<String, List<DynamicObject>> queryCrossRoleSet(List<String> setNoList) {
        // Groups loaded records by setno. For example, records r1 (A), r2 (A) and r3 (B) give {A:
        // [r1, r2], B: [r3]}, with each list in load order.
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("setno", "in", setNoList);
        DynamicObject[] crossRoleArr = loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject crossRole : crossRoleArr) {
            if (null != resultMap.get(crossRole.getString("setno"))) {
                List<DynamicObject> crossRoleList = resultMap.get(crossRole.getString("setno"));
                crossRoleList.add(crossRole);
            } else {
                List<DynamicObject> crossRoleList = new ArrayList<>(10);
                crossRoleList.add(crossRole);
                resultMap.put(crossRole.getString("setno"), crossRoleList);
            }
        }
        return resultMap;
    }

    /**
     * 根据流程节点id
     *
     * @param nodeDefId
     * @return
     */
    public Map<String, List<DynamicObject>> queryCrossRoleSetByNodeDef(Long nodeDefId) {
        // Same grouping as queryCrossRoleSet, but over every batch on one workflow node;
        // requireExistSameSetNo uses these batches as the candidates for reuse.
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("nodedef", "=", nodeDefId);
        DynamicObject[] crossRoleArr = loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject crossRole : crossRoleArr) {
            if (null != resultMap.get(crossRole.getString("setno"))) {
                List<DynamicObject> crossRoleList = resultMap.get(crossRole.getString("setno"));
                crossRoleList.add(crossRole);
            } else {
                List<DynamicObject> crossRoleList = new ArrayList<>(10);
                crossRoleList.add(crossRole);
                resultMap.put(crossRole.getString("setno"), crossRoleList);
            }
        }
        return resultMap;
    }

    /**
     * 生成交叉角色设置及指标关系
     *
     * @param crossScoreBo
     */
    public void generateCrossRoleSet(CrossScoreParamsBo crossScoreBo) {
        List<DynamicObject> crossRoleSetList = new ArrayList<>(10);
        // An empty string means no matching batch exists. A non-empty one is reused with dataType
        // "0", so only new indicator links are added and no role records are written.
        String existedSetNo = requireExistSameSetNo(crossScoreBo);
        //在已存在对应关系中
        if (HRStringUtils.isNotEmpty(existedSetNo)) {
            //生成关系
            generateIndicator(crossScoreBo, existedSetNo, "0");
        } else {
            // No batch matched, so a whole new batch is built from the input roles.
            List<CrossScoreRoleBo> crossRoleBoList = crossScoreBo.getCrossScoreRoleBo();
            // A single code-rule number, generated against an empty pbs_crossroleset object, is
            // shared by every role record of this call; that shared value is what later groups
            // them as one batch.
            String batchNo = CodeRuleServiceHelper.getNumber("pbs_crossroleset", generateEmptyDynamicObject(), null);
            for (CrossScoreRoleBo crossRoleBo : crossRoleBoList) {
                // One role record per input role, each tagged with the same batch number and node.
                DynamicObject crossRoleSetDy = generateEmptyDynamicObject();
                crossRoleSetDy.set("defroleid", crossRoleBo.getRoleDef());
                crossRoleSetDy.set("roleweight", crossRoleBo.getRoleWeight());
                crossRoleSetDy.set("turnoversort", crossRoleBo.getTurnoverSort());
                crossRoleSetDy.set("setno", batchNo);
                //流程节点id
                crossRoleSetDy.set("nodedef", crossScoreBo.getNodeDefId());
                // Each handler user id becomes one entryentity row; a null handler list throws
                // NullPointerException here.
                List<Long> handlerList = crossRoleBo.getRoleHandlerList();
                DynamicObjectCollection roleHandlerColl = crossRoleSetDy.getDynamicObjectCollection("entryentity");
                for (Long userId : handlerList) {
                    DynamicObject handlerDy = roleHandlerColl.addNew();
                    handlerDy.set("handlerid", userId);
                }
                crossRoleSetList.add(crossRoleSetDy);
            }
            // All role records of the batch are saved in one call before the links that point at
            // the batch number are written.
            save(crossRoleSetList.toArray(new DynamicObject[0]));
            //生成关系
            generateIndicator(crossScoreBo, batchNo, "1");
        }
    }

    /**
     * 生成关系
     *
     * @param crossScoreBo
     * @param dataType 0 已存在，1 新增的
     */
    private void generateIndicator(CrossScoreParamsBo crossScoreBo, String batchNo, String dataType) {
        // Maps evaluation object id to a map of indicator id to the value stored as arearegid.
        Map<Long, Map<Long, Long>> actEvaObjIndMap = crossScoreBo.getActEvaObjIndMap();
        // Collects the indicator ids written in this call; deleteRelDataSetNo uses them to find
        // links of the same indicators under other batches.
        List<Long> indicatorIdList = new ArrayList<>(10);
        //指标-角色-处理人set
        List<DynamicObject> indicatorRoleSetList = new ArrayList<>(10);
        //该批次号下已存在的对象id_指标id set
        HashSet<String> crossNoSet = new HashSet<>(16);
        //如是已存在，则过滤掉已存在的记录
        if(HRStringUtils.equals(dataType,"0")){
            // For a reused batch, loads the object and indicator pairs already linked to it on
            // this node, so that they are not written twice.
            crossNoSet = queryIndicatorIdBySetNo(crossScoreBo,batchNo,dataType);
        }
        for (Map.Entry<Long, Map<Long, Long>> entry : actEvaObjIndMap.entrySet()) {
            Map<Long, Long> indMap = entry.getValue();
            //过滤掉已存在的对应关系，剔除
            for (Map.Entry<Long, Long> indEntry : indMap.entrySet()) {
                Long indicatorId = indEntry.getKey();
                //已存在的，过滤掉
                if(HRStringUtils.equals(dataType,"0") && crossNoSet.contains(entry.getKey() + "_" + indicatorId)){
                    continue;
                }
                // A new pbs_indroleset helper is created for every record only to obtain an empty
                // object.
                DynamicObject indRoleSetDy = new HRBaseServiceHelper("pbs_indroleset").generateEmptyDynamicObject();
                indRoleSetDy.set("indicatorid", indicatorId);
                indRoleSetDy.set("arearegid", indEntry.getValue());
                indRoleSetDy.set("evaobjid", entry.getKey());
                indRoleSetDy.set("crossrolesetno", batchNo);
                indRoleSetDy.set("nodedef", crossScoreBo.getNodeDefId());
                indicatorRoleSetList.add(indRoleSetDy);
                indicatorIdList.add(indEntry.getKey());
            }
        }

        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        // New links are saved first, then links of the same indicators to other batches are
        // removed.
        indicatorRoleSetEntityService.save(indicatorRoleSetList.toArray(new DynamicObject[0]));
        deleteRelDataSetNo(crossScoreBo, batchNo, indicatorIdList);
    }

    /**
     * Returns the links of this batch on this node as "objectId_indicatorId", or an empty set when
     * there are none.
     */
    private HashSet<String> queryIndicatorIdBySetNo(CrossScoreParamsBo crossScoreBo, String batchNo, String dataType) {
        HashSet<String> crossNoSet = new HashSet<>(16);
        QFilter qFilter = new QFilter("nodedef", "=", crossScoreBo.getNodeDefId());
        qFilter.and("crossrolesetno", "=", batchNo);
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        DynamicObject[] existIndRoleSetArr = indicatorRoleSetEntityService.queryCrossRoleSetByCusFilter(qFilter);
        int existIndRoleSize = existIndRoleSetArr.length;
        if (existIndRoleSize <= 0) {
            return crossNoSet;
        }
        for (int index = 0; index < existIndRoleSize; index++) {
            crossNoSet.add(existIndRoleSetArr[index].getLong("evaobjid") + "_" + existIndRoleSetArr[index].getLong("indicatorid"));
        }
        return crossNoSet;
    }

    /**
     * 删除指标map中无的数据
     *
     * @param crossScoreBo
     * @param batchNo
     * @param indicatorIdList
     */
    private void deleteRelDataSetNo(CrossScoreParamsBo crossScoreBo, String batchNo, List<Long> indicatorIdList) {
        //校验删除原有不一致数据
        QFilter qFilter = new QFilter("indicatorid", "in", indicatorIdList);
        // Matches links of the just-written indicators on the same node that belong to a different
        // batch, so each indicator ends up linked to only the current batch.
        qFilter.and("nodedef", "=", crossScoreBo.getNodeDefId());
        qFilter.and("crossrolesetno", "!=", batchNo);
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        DynamicObject[] existIndRoleSetArr = indicatorRoleSetEntityService.queryCrossRoleSetByCusFilter(qFilter);
        // Records the batch numbers of the links deleted below; these batches may now have no
        // links left.
        HashSet<String> crossNoSet = new HashSet<>(16);
        int existIndRoleSize = existIndRoleSetArr.length;
        if (existIndRoleSize > 0) {
            Object[] pks = new Object[existIndRoleSize];
            for (int i = 0; i < existIndRoleSize; i++) {
                pks[i] = existIndRoleSetArr[i].get("id");
                //记录setno批次号，剔除已存在的之外的
                crossNoSet.add(existIndRoleSetArr[i].getString("crossrolesetno"));
            }
            // Deletes the conflicting links by primary key.
            indicatorRoleSetEntityService.delete(pks);
        }
        //查询是否还有存在批次号对应的数据，无则删除对应的交叉角色设置
        QFilter cusFilter = new QFilter("crossrolesetno", "in", crossNoSet.stream().collect(Collectors.toList()));
        // Finds links that remain under those batches. Any batch still referenced is dropped from
        // the set. For example, if links under X and Y were deleted and Y still has another link,
        // only X stays in the set.
        DynamicObject[] indRoleSetArr = indicatorRoleSetEntityService.queryCrossRoleSetByCusFilter(cusFilter);
        //移除已存在的数据
        for (DynamicObject indRoleSet : indRoleSetArr) {
            crossNoSet.remove(indRoleSet.getString("crossrolesetno"));
        }
        // Role records are deleted only for batches that lost all their links.
        if (crossNoSet.size() > 0) {
            QFilter delFilter = new QFilter("setno", "in", crossNoSet.stream().collect(Collectors.toList()));
            deleteByFilter(new QFilter[]{delFilter});
        }
    }

    /**
     * 角色处理人集合
     * 校验是否存在相同的数据
     *
     * @param crossScoreBo
     */
    private String requireExistSameSetNo(CrossScoreParamsBo crossScoreBo) {
        //查询当前节点已存在的批次号集合
        Map<String, List<DynamicObject>> setNoMap = queryCrossRoleSetByNodeDef(crossScoreBo.getNodeDefId());
        // No batch on the node means there is nothing to reuse, so the caller builds a new batch.
        if (null != setNoMap && setNoMap.size() > 0) {
            // The Collectors.toMap call below throws IllegalStateException when two input roles
            // share a role definition id, and NullPointerException when a weight is null.
            List<CrossScoreRoleBo> crossRoleBoList = crossScoreBo.getCrossScoreRoleBo();
            if (CollectionUtils.isEmpty(crossRoleBoList)) {
                return "";
            }
            //角色数量
            int inputRoleSize = crossRoleBoList.size();
            //角色defId-权重集合
            Map<Long, Double> inputRoleMap = crossRoleBoList.stream().collect(Collectors.
                    toMap(CrossScoreRoleBo::getRoleDef, CrossScoreRoleBo::getRoleWeight
                    ));
            //根据角色id匹配权重一致
            for (Map.Entry<String, List<DynamicObject>> entry : setNoMap.entrySet()) {
                // Batches come in HashMap order, and the first one that passes both checks is
                // returned; when several match, which one wins is not fixed.
                List<DynamicObject> setNoDyList = entry.getValue();
                boolean isSmaeRole = isExsitSameRoleDef(inputRoleMap, setNoDyList, inputRoleSize);
                if(!isSmaeRole){
                    continue;
                }
                //匹配同一角色的处理人是否一致
                boolean isExsitSameHandler = isExistSameHandlerWithRoleDef(crossRoleBoList, setNoDyList);
                if (isExsitSameHandler) {
                    //返回批次号
                    return entry.getKey();
                }
            }
            // No candidate batch matched on both roles and handlers.
            return "";
        } else {
            return "";
        }
    }

    /**
     * 是否存在相同的角色
     *
     * @param inputRoleMap
     * @param setNoDyList
     * @param inputRoleSize
     * @return
     */
    private boolean isExsitSameRoleDef(Map<Long, Double> inputRoleMap, List<DynamicObject> setNoDyList, int inputRoleSize) {
        //判断是否存在相同的数量、角色、权重
        if (inputRoleSize != setNoDyList.size()) {
            // A batch with a different number of roles can never match.
            return Boolean.FALSE;
        } else {
            // Every stored role must appear among the input roles with an equal weight.
            // BigDecimal.compareTo ignores scale, and BigDecimal.valueOf turns the Double through
            // its decimal string, so a stored 0.30 matches an input 0.3.
            for (DynamicObject setNoDy : setNoDyList) {
                BigDecimal queryRoleWeight = setNoDy.getBigDecimal("roleweight");
                Long defRoleId = setNoDy.getLong("defroleid.id");
                Double inputRoleWeight = inputRoleMap.get(defRoleId);
                if (null == inputRoleWeight || queryRoleWeight.compareTo(BigDecimal.valueOf(inputRoleWeight)) != 0) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    }

    /**
     * 是否存在相同的角色处理人
     *
     * @param crossRoleBoList
     * @param setNoDy
     * @return
     */
    private boolean isExistSameHandlerWithRoleDef(List<CrossScoreRoleBo> crossRoleBoList, List<DynamicObject> setNoDy) {
        // Called only after isExsitSameRoleDef has passed; an input role with no stored record
        // means the batch does not match.
        for (CrossScoreRoleBo scoreRoleBo : crossRoleBoList) {
            //角色id
            List<DynamicObject> queryRoleSetNoDyList = setNoDy.stream().filter(role -> {
                return scoreRoleBo.getRoleDef().equals(role.getLong("defroleid.id"));
            }).collect(Collectors.toList());
            if (queryRoleSetNoDyList.isEmpty()) {
                return Boolean.FALSE;
            }
            DynamicObject querySetNody = queryRoleSetNoDyList.get(0);
            DynamicObjectCollection entryColl = querySetNody.getDynamicObjectCollection("entryentity");
            List<Long> queryHandlerList = entryColl.stream().map(handler -> {
                return handler.getLong("handlerid.id");
            }).collect(Collectors.toList());
            //处理人核对
            if (!org.apache.commons.collections.CollectionUtils.isEqualCollection(scoreRoleBo.getRoleHandlerList(), queryHandlerList)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 根据节点id和指标id集合查询唯一的交叉角色设置
     * @param nodeId
     * @param indicatorIdList
     * @return
     */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeId,List<Long> indicatorIdList){
        // Looks up the indicator links of this node and indicator list in pbs_indroleset.
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        DynamicObject[] indRoleSetArr = indicatorRoleSetEntityService.queryCrossRoleSet(nodeId,indicatorIdList);
        HashSet<String> crossNoSet = new HashSet<>(16);
        for(DynamicObject indRoleSet : indRoleSetArr){
            crossNoSet.add(indRoleSet.getString("crossrolesetno"));
        }
        // Null when the indicators are linked to more than one batch, because then no single role
        // setup applies.
        if(crossNoSet.size() > 1){
            return null;
        }
        List<String> crossNoList = new ArrayList<>(crossNoSet);
        // Null when no link is found, or when the link count differs from the requested id count.
        // For example, three ids with only two links gives null, and so does a repeated id.
        if(crossNoList.isEmpty() || indRoleSetArr.length != indicatorIdList.size() ){
            return null;
        }
        Map<String,List<DynamicObject>> resutlMap = queryCrossRoleSet(crossNoList);
        // Role records of the one batch, or null when no role records exist for it.
        return resutlMap.get(crossNoList.get(0));
    }

    /**
     * 角色设置及指标设置
     * @param nodeId
     * @param indicatorIdList
     * @return
     */
    public Map<String,Map<String,Object>> queryAllCrossRoleSetByIndicatorList(Long nodeId,List<Long> indicatorIdList){
        // Keyed by batch number; each value holds "crossRoleSet" (the role records) and
        // "indRoleSet" (the links found for the requested indicators).
        Map<String,Map<String,Object>> resultMap = new HashMap<>(16);
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        DynamicObject[] indRoleSetArr = indicatorRoleSetEntityService.queryCrossRoleSet(nodeId,indicatorIdList);
        HashSet<String> crossNoSet = new HashSet<>(16);
        Map<String,List<DynamicObject>> indRoleSetMap = new HashMap<>(16);
        for(DynamicObject indRoleSet : indRoleSetArr){
            crossNoSet.add(indRoleSet.getString("crossrolesetno"));
            if(null != indRoleSetMap.get(indRoleSet.getString("crossrolesetno"))){
                List<DynamicObject> indList = indRoleSetMap.get(indRoleSet.getString("crossrolesetno"));
                indList.add(indRoleSet);
            }else{
                List<DynamicObject> indList = new ArrayList<>(10);
                indList.add(indRoleSet);
                indRoleSetMap.put(indRoleSet.getString("crossrolesetno"),indList);
            }
        }
        //角色设置
        List<String> crossNoList = crossNoSet.stream().collect(Collectors.toList());
        // Only batches whose role records are found appear in the result, even if links point at
        // other batch numbers.
        Map<String,List<DynamicObject>> roleSetMap = queryCrossRoleSet(crossNoList);
        for (Map.Entry<String, List<DynamicObject>> entry : roleSetMap.entrySet()) {
            Map<String,Object> crossMap = new HashMap<>(16);
            crossMap.put("crossRoleSet",entry.getValue());
            crossMap.put("indRoleSet",indRoleSetMap.get(entry.getKey()));
            resultMap.put(entry.getKey(),crossMap);
        }
        return resultMap;
    }

    /**
     * 通过角色定义id集合，获取交叉评分集合
     *
     * @param defRoleIds
     * @return
     */
    public DynamicObject[] queryByDefRoleIds(List<Long> defRoleIds) {
        // A null or empty list returns an empty array without querying.
        if (CollectionUtils.isEmpty(defRoleIds)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("defroleid", "in", defRoleIds);
        return loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 删除评估对象相关评分设置
     *
     * @param actEvalObjIds
     * @return
     */
    public int deleteSetByActEvalObjs(List<Long> actEvalObjIds) {
        // A null or empty list returns 0 without touching any data.
        if (CollectionUtils.isEmpty(actEvalObjIds)) {
            return 0;
        }
        QFilter setFilter = new QFilter("evaobjid", "in", actEvalObjIds);
        IndicatorRoleSetEntityService indicatorRoleSetEntityService = new IndicatorRoleSetEntityService();
        // Loads every link of the given evaluation objects, together with its batch number.
        DynamicObject[] deleteSets = indicatorRoleSetEntityService.query("id, crossrolesetno, evaobjid",
                setFilter.toArray());
        Set<Long> deletIds = Arrays.stream(deleteSets).map(e -> e.getLong("id")).collect(Collectors.toSet());
        Set<String> crossRoleSetNos = Arrays.stream(deleteSets)
                .map(e -> e.getString("crossrolesetno"))
                .collect(Collectors.toSet());
        QFilter setNosFilter = new QFilter("crossrolesetno", "in", crossRoleSetNos);
        DynamicObject[] allSets = indicatorRoleSetEntityService.query("id, crossrolesetno",
                setNosFilter.toArray());
        // A batch is kept if it still has links outside the ones being deleted. For example, batch
        // A with links 1 and 2 is kept when only link 1 goes, and its role records are deleted
        // when both go.
        Set<String> exist = Arrays.stream(allSets).filter(e -> !deletIds.contains(e.getLong("id"))).map(e -> e.getString("crossrolesetno")).collect(Collectors.toSet());
        crossRoleSetNos.removeAll(exist);
        // Links are deleted only after the surviving batches have been worked out from the full
        // link set.
        indicatorRoleSetEntityService.delete(deletIds.toArray());
        QFilter deleteRoleSetFilter = new QFilter("setno", "in", crossRoleSetNos);
        deleteByFilter(deleteRoleSetFilter.toArray());
        // Returns the number of evaluation object ids passed in, not the number of rows deleted.
        return actEvalObjIds.size();
    }

    /**
     * A null or empty list returns an empty array; otherwise it loads full role records for the
     * given nodes.
     */
    public DynamicObject[] queryCrossRoleSetByDefNodeIds(List<Long> defNodeIds) {
        if (CollectionUtils.isEmpty(defNodeIds)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("nodedef", "in", defNodeIds);
        return loadDynamicObjectArray(qFilter.toArray());
    }
}
