/*
 * Reads, creates and deletes the runtime flow roles (entity pbs_flowrurole) that hang under
 * runtime flow nodes and processes. generateRuRole creates roles as NOT_ACTIVE from the role
 * entries of each node definition, and batchGenerateRuRole does the same for many processes. Later
 * queries pick which roles come next: within a node, roles advance group by group in ascending
 * turnoversort, and cross roles are further split by setno so each set advances on its own. Status
 * filters built from FlowRuRoleStatusEnum decide which roles count as waiting, unhandled or
 * started. All reads and writes go through the inherited query, load, save and delete helpers
 * bound to HELPER.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Holds no state apart from the static HELPER, so one instance from ServiceFactory can serve every
 * caller.
 */
public class FlowRuRoleEntityService extends OpmcEntityService {
    private static final Log LOG = LogFactory.getLog(FlowRuRoleEntityService.class);

    /**
     * Every inherited read, write and delete in this class runs against pbs_flowrurole through
     * this helper, which getServiceHelper returns.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrurole");

    private static final String SELECTPROPERTIES = "id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno";

    /**
     * @deprecated 请使用 ServiceFactory.getService() 获取实例
     */
    @Deprecated
    public static FlowRuRoleEntityService getInstance() {
        return ServiceFactory.getService(FlowRuRoleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Returns the PENDING roles of the given nodes. Each node's handler type and appointed
     * employee are read through the flowrunode reference, so callers need no second query for the
     * node.
     */
    public DynamicObject[] queryPendingRoleByNodeIds(List<Long> pendingNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", pendingNodeIds)
                .and("rolestatus", "=", FlowRuRoleStatusEnum.PENDING.getCode());
        return query("id, flowruproc, flowrunode.handlertype, flowrunode.appointemp, flowdefrole, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter});
    }

    /**
     * Selects only the handler settings and the role definition of the process's PENDING roles;
     * ids and status are not among the selected fields.
     */
    public DynamicObject[] queryPendingRoleByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId)
                .and("rolestatus", "=", FlowRuRoleStatusEnum.PENDING.getCode());
        return query("flowrunode.handlertype, flowrunode.appointemp, flowdefrole", new QFilter[]{qFilter});
    }

    /**
     * Like queryPendingRoleByNodeIds, but keyed by role ids, and it also reads the node's
     * flownodedef.
     */
    public DynamicObject[] queryPendingRoleByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids)
                .and("rolestatus", "=", FlowRuRoleStatusEnum.PENDING.getCode());
        return query("id, flowruproc, flowrunode.handlertype, flowrunode.appointemp, flowrunode.flownodedef, flowdefrole, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter});
    }

    /**
     * Loads one role with its status and audit fields, its order and set, the cross-role flag, and
     * the outflow and minnum of its role definition.
     */
    public DynamicObject queryRuRoleByPk(Long ruRoleId) {
        return queryOne("rolestatus, updatestatustime, modifier, modifytime, flowdefrole.outflow, flowdefrole.minnum,turnoversort,setno,iscrossrole", ruRoleId);
    }

    /**
     * Finds the other roles that share this role's node and turnoversort, that is, the roles
     * running in parallel with it. The role itself is excluded by id, so a role that stands alone
     * in its group gives an empty result.
     */
    public DynamicObject[] queryConcurrentRuRole(Long ruNodeId, Long ruRoleId, int turnoversort) {
        QFilter qFilter = new QFilter("id", "!=", ruRoleId);
        qFilter.and("flowrunode", "=", ruNodeId).and("turnoversort", "=", turnoversort);
        return query("rolestatus, updatestatustime, modifier, modifytime, flowdefrole.outflow, flowdefrole.minnum,turnoversort", new QFilter[]{qFilter});
    }

    /**
     * Same as queryConcurrentRuRole but also limited to the same setno, so for cross roles only
     * peers of the same set count as parallel.
     */
    public DynamicObject[] queryCrossConcurrentRuRole(Long ruNodeId, Long ruRoleId, int turnoversort, String setNo) {
        QFilter qFilter = new QFilter("id", "!=", ruRoleId);
        qFilter.and("flowrunode", "=", ruNodeId).and("turnoversort", "=", turnoversort).and("setno", "=", setNo);
        return query("rolestatus, updatestatustime, modifier, modifytime, flowdefrole.outflow, flowdefrole.minnum,turnoversort", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByRuRoleIds(List<Long> roleRuIds) {
        QFilter qFilter = new QFilter("id", "in", roleRuIds);
        return query("id,rolestatus, updatestatustime,flowdefrole,flowrunode.id, modifier, modifytime, crossroleset.id, setno, turnoversort,roletype,iscrossrole", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRoleByIdsAndStatus(List<Long> roleRuIds, String roleStatus) {
        QFilter qFilter = new QFilter("id", "in", roleRuIds);
        qFilter.and("rolestatus", "=", roleStatus);
        return query("id,rolestatus, updatestatustime,flowdefrole,flowrunode.id, modifier, modifytime, crossroleset.id, setno, turnoversort,roletype,iscrossrole", new QFilter[]{qFilter});
    }

    /**
     * Besides the status fields, this also reads iscrossrole, issethandler and the process's
     * actevalobj for every role of the given processes.
     */
    public DynamicObject[] queryByRuProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        return query("id,rolestatus, updatestatustime,flowdefrole.id,flowrunode.id, iscrossrole, issethandler, flowruproc.actevalobj, modifier, modifytime, crossroleset.id, setno", new QFilter[]{qFilter});
    }

    public int countUnhandRoleByNodeId(Long ruNodeId) {
        // Counts the node's roles that are still waiting, running, not active, returned or
        // pending. A result of 0 means every role of the node has left all five of these states.
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId).and("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.BE_WAITTING.getCode(),
                FlowRuRoleStatusEnum.RUNNING.getCode(), FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()));
        return count("pbs_flowrurole", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRoleByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // Sorted by turnoversort ascending, so callers read the node's roles in flow order.
        return query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,name,ishandlerempty,crossroleset.id", new QFilter[]{qFilter}, "turnoversort asc");
    }

    public DynamicObject[] queryRolesByNodeIds(Long[] ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        return query("id, name, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,ishandlerempty,setno,iscrossrole", new QFilter[]{qFilter}, "turnoversort asc");
    }


    public DynamicObject[] queryOriginalRolesByNodeIds(Long[] ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        // Uses the same filter and order as queryRolesByNodeIds but reads through
        // queryOriginalArray, and it selects flowrunode.id explicitly.
        return queryOriginalArray("id, flowruproc,flowrunode.id, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,ishandlerempty,setno", new QFilter[]{qFilter}, "turnoversort asc");
    }

    public DynamicObject[] queryRoleByProcIdAndNodeId(Long ruProcId, Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        qFilter.and(new QFilter("flowruproc", "=", ruProcId));
        return query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRuRoleByCusFilter(QFilter qFilter) {
        // The caller's filter is the only condition, so it must limit the scope itself; rows come
        // back in turnoversort order.
        return query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,name", new QFilter[]{qFilter}, "turnoversort asc");

    }

    /**
     * 查询节点下流转顺序最靠前的待激活角色
     */
    public DynamicObject[] queryNeedActiveRunRoleByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // Only roles that are not active, returned, waiting or pending are candidates; running and
        // finished roles are left out.
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode(), FlowRuRoleStatusEnum.PENDING.getCode())));
        DynamicObject[] runRoleDynArr = query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno", new QFilter[]{qFilter}, "turnoversort asc");
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        if (runRoleDynArr.length > 0) {
            // The rows are sorted ascending, so the first row holds the smallest order, and all
            // rows that share it form the next parallel group. Example: sorts 2, 2, 4 give the two
            // roles with 2; no rows give an empty array.
            int turnoversort = runRoleDynArr[0].getInt("turnoversort");
            for (DynamicObject runRoleDyn : runRoleDynArr) {
                if (turnoversort == runRoleDyn.getInt("turnoversort")) {
                    tobeActiveRoleList.add(runRoleDyn);
                }
            }
        }
        return tobeActiveRoleList.stream().toArray(DynamicObject[]::new);

    }

    /**
     * 批量查询各节点下流转顺序最靠前的待激活角色，按节点id分组
     */
    public Map<Long, List<DynamicObject>> batchQueryNeedActiveRunRoleByNodeId(List<Long> ruNodeIdList) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIdList);
        // Uses the same candidate statuses as queryNeedActiveRunRoleByNodeId, applied to several
        // nodes in one query.
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode(), FlowRuRoleStatusEnum.PENDING.getCode())));
        DynamicObject[] runRoleDynArr = query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno", new QFilter[]{qFilter}, "turnoversort asc");
        // groupingBy keeps the sorted encounter order inside each list, so index 0 of every node's
        // list holds that node's smallest turnoversort.
        Map<Long, List<DynamicObject>> ruRoleListMap = Arrays.stream(runRoleDynArr)
                .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id"), Collectors.mapping(role -> role, Collectors.toList())));
        Map<Long, List<DynamicObject>> toActiveNodeRoleMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> roleEntry : ruRoleListMap.entrySet()) {
            List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
            if (!CollectionUtils.isEmpty(roleEntry.getValue())) {
                List<DynamicObject> ruRoleList = roleEntry.getValue();
                // Picks the first group per node, as in the single-node variant. A node with no
                // candidate roles does not appear in the returned map at all.
                int turnoversort = ruRoleList.get(0).getInt("turnoversort");
                for (DynamicObject runRoleDyn : ruRoleList) {
                    if (turnoversort == runRoleDyn.getInt("turnoversort")) {
                        tobeActiveRoleList.add(runRoleDyn);
                    }
                }
            }
            toActiveNodeRoleMap.put(roleEntry.getKey(), tobeActiveRoleList);
        }
        return toActiveNodeRoleMap;
    }


    public DynamicObject[] queryCrossNodeNeedActiveRunRoleByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // PENDING is not among the candidate statuses here, unlike the non-cross variants.
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode())));
        DynamicObject[] runRoleDynArr = query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno", new QFilter[]{qFilter}, "turnoversort asc");
        //按照setno分组
        Map<String, List<DynamicObject>> ruRoleMap = new HashMap<>(16);
        // Grouping by setno keeps the ascending order inside each set; roles with a null setno
        // form a group of their own.
        for (DynamicObject ruRole : runRoleDynArr) {
            //存在
            if (null != ruRoleMap.get(ruRole.getString("setno"))) {
                List<DynamicObject> ruRoleList = ruRoleMap.get(ruRole.getString("setno"));
                ruRoleList.add(ruRole);
            } else {
                List<DynamicObject> ruRoleList = new ArrayList<>(10);
                ruRoleList.add(ruRole);
                ruRoleMap.put(ruRole.getString("setno"), ruRoleList);
            }
        }
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : ruRoleMap.entrySet()) {
            List<DynamicObject> sameSetNoRoleList = entry.getValue();//已经按照顺序排序的角色
            // Each set advances separately. Example: set A with sorts 1, 1, 2 and set B with sort
            // 3 give A's two sort-1 roles plus B's sort-3 role. The order of sets in the result
            // follows HashMap iteration and is not fixed.
            int turnOverSort = sameSetNoRoleList.get(0).getInt("turnoversort");
            for (DynamicObject role : sameSetNoRoleList) {
                if (role.getInt("turnoversort") == turnOverSort) {
                    tobeActiveRoleList.add(role);
                }
            }
        }
        return tobeActiveRoleList.stream().toArray(DynamicObject[]::new);
    }

    public DynamicObject[] queryNextNeedActiveRunRole(Long ruNodeId, int turnoversort, String setNo) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode(), FlowRuRoleStatusEnum.PENDING.getCode())));
        // The order must be strictly greater than the caller's, so the group that was just handled
        // is never returned again.
        qFilter.and("turnoversort", ">", turnoversort);
        // Without a setno the search spans the whole node; with one, it covers only that
        // cross-role set.
        if (!HRStringUtils.isEmpty(setNo)) {
            qFilter.and("setno", "=", setNo);
        }
        DynamicObject[] runRoleDynArr = query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler", new QFilter[]{qFilter}, "turnoversort asc");
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        if (runRoleDynArr.length > 0) {
            // Only the lowest order above the caller's is kept. Example: current sort 2 and
            // remaining sorts 3, 3, 5 return both sort-3 roles; if nothing remains, the result is
            // an empty array.
            int sort = runRoleDynArr[0].getInt("turnoversort");
            for (DynamicObject runRoleDyn : runRoleDynArr) {
                if (sort == runRoleDyn.getInt("turnoversort")) {
                    tobeActiveRoleList.add(runRoleDyn);
                }
            }
        }
        return tobeActiveRoleList.stream().toArray(DynamicObject[]::new);
    }

    public DynamicObject[] queryNotActiveRunRole(Long ruNodeId, int turnoversort, String setNo) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // Finds the roles of exactly the given order that are still not active, pending or
        // running, optionally within one setno.
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode(), FlowRuRoleStatusEnum.RUNNING.getCode())));
        qFilter.and("turnoversort", "=", turnoversort);
        if (!HRStringUtils.isEmpty(setNo)) {
            qFilter.and("setno", "=", setNo);
        }
        DynamicObject[] runRoleDynArr = query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler", new QFilter[]{qFilter}, "turnoversort asc");
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        if (runRoleDynArr.length > 0) {
            // Every row already has the requested turnoversort because of the filter, so this loop
            // keeps all rows.
            int sort = runRoleDynArr[0].getInt("turnoversort");
            for (DynamicObject runRoleDyn : runRoleDynArr) {
                if (sort == runRoleDyn.getInt("turnoversort")) {
                    tobeActiveRoleList.add(runRoleDyn);
                }
            }
        }
        return tobeActiveRoleList.toArray(new DynamicObject[0]);
    }

    public List<DynamicObject> generateRuRole(List<DynamicObject> ruNodeList, DynamicObject flowDef, boolean isPreInstance, FlowRuProcBo flowRuProcBo, boolean isSave) {
        // Precondition: ruNodeList and the definition's nodeentry rows match by position, so node
        // i is built from definition entry i. A nodeentry list shorter than ruNodeList throws
        // IndexOutOfBoundsException.
        DynamicObjectCollection nodeDefList = flowDef.getDynamicObjectCollection("nodeentry");
        List<DynamicObject> ruRoleList = new ArrayList<>(ruNodeList.size());
        // The timestamp is taken once, so every role created in this call carries the same create,
        // modify and status-update time.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (int i = 0; i < ruNodeList.size(); i++) {
            DynamicObject ruNode = ruNodeList.get(i);
            DynamicObject nodeDef = (DynamicObject) nodeDefList.get(i);
            if (nodeDef.getBoolean("crossscore")) {
                //交叉评分节点不生成流转角色
                continue;
            }
            DynamicObjectCollection roleDefList = nodeDef.getDynamicObjectCollection("roleentry");
            LOG.info("【OPMC】-generateRuRole ruNode.id={},nodeDef.id={},roleDefList.size={}", ruNode.getLong("id"), nodeDef.getLong("id"), roleDefList.size());
            // Ids for all roles of this node are reserved in one call and handed out in order
            // through j, so the array length equals the size of roleDefList.
            long[] ruRoleIds = ORM.create().genLongIds("pbs_flowrurole", roleDefList.size());
            int j = 0;
            for (DynamicObject roleDef : roleDefList) {
                LOG.info("【OPMC】-generateRuRole roleDef.id={}", roleDef.getLong("id"));
                DynamicObject ruRole = generateEmptyDynamicObject();
                ruRole.set("creator", userId);
                ruRole.set("createtime", date);
                ruRole.set("modifier", userId);
                ruRole.set("modifytime", date);
                ruRole.set("flowrunode", ruNode);
                // Every new role starts as NOT_ACTIVE, which is one of the states the
                // turnoversort-based queries above pick candidates from.
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                // Year, period, process, activity and org are copied from the owning node, so each
                // role matches its node on these fields.
                ruRole.set("assessyear", ruNode.get("assessyear"));
                ruRole.set("assessperiod", ruNode.get("assessperiod"));
                ruRole.set("flowruproc", ruNode.get("flowruproc"));
                // 评估审核、指标审核节点的角色权重为0，其他节点取角色定义上的权重
                if (NodeTypeConstants.EVALUATE_AUDIT.equals(nodeDef.getLong("nodetype.id")) || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDef.getLong("nodetype.id"))) {
                    ruRole.set("roleweight", 0);
                } else {
                    ruRole.set("roleweight", roleDef.get("roleweight"));
                }
                ruRole.set("roletype", roleDef.get("roletype"));
                ruRole.set("updatestatustime", date);
                ruRole.set("activity", ruNode.get("activity"));
                ruRole.set("perforg", ruNode.get("perforg"));
                ruRole.set("flowdefrole", roleDef);
                // issethandler is set only when preinstancing with setting mode "20"; otherwise
                // the new object's default stands. flowRuProcBo is read only in this branch
                // because && short-circuits, so it may be null when isPreInstance is false.
                if (isPreInstance && flowRuProcBo.getSettingMode().equals("20")) {
                    ruRole.set("issethandler", 1);
                }
                // turnoversort is copied from the role definition; it is the order that all the
                // activation queries in this class group and compare by.
                ruRole.set("turnoversort", roleDef.get("turnoversort"));
                //设置流转角色名称
                ruRole.set("name", roleDef.get("rolename"));
                //设置是否交叉角色
                ruRole.set("iscrossrole", nodeDef.get("crossscore"));
                ruRole.set("id", ruRoleIds[j]);
                j++;
                ruRole.set("updatestatustime", date);
                ruRole.set("modifier", UserServiceHelper.getCurrentUserId());
                ruRole.set("modifytime", date);
                ruRoleList.add(ruRole);
            }
        }
        // When isSave is false, the roles are only built and returned, and the caller must save
        // them.
        if (isSave) {
            this.save(ruRoleList.toArray(new DynamicObject[0]));
        }
        return ruRoleList;
    }

    public DynamicObject[] queryRoleWeightByNodeId(Long ruNodeId) {
        // Returns the weights of the node's FINISHED roles only; roles in any other status are not
        // included.
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId).and("rolestatus", "=", FlowRuRoleStatusEnum.FINISHED.getCode());
        return query("id, roleweight", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryAllRoleByProcId(Long procId) {
        String selectFields = "id, flowrunode, roleweight, roletype";
        QFilter filter = new QFilter("flowruproc", "=", procId);
        // Returns every role of the process, whatever its status, sorted by roletype.
        return query(selectFields, new QFilter[]{filter}, "roletype");
    }

    public DynamicObject queryRoleByProp(Long ruNodeId, String prop) {
        // The property name is formatted into a LIKE pattern on the role definition's JSON text.
        // For example, prop isgradelevel gives %"isgradelevel":true%, which matches only when the
        // key is written exactly as "isgradelevel":true, with no spaces.
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId).and("flowdefrole.confjson", "like", String.format("%%\"%s\":true%%", prop));
        return queryOriginalOne("id", qFilter);
    }

    public DynamicObject queryGradeRole(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("flowdefrole.confjson", "like", "%%\"isgradelevel\":true%%");
        return queryOriginalOne("id", qFilter);
    }


    /**
     * Only changes the given objects in memory; nothing is saved here, so the caller must persist
     * them.
     */
    public void setRoleIsSetHander(DynamicObject[] roles) {
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject role : roles) {
            role.set("updatestatustime", date);
            role.set("issethandler", true);
            role.set("modifier", userId);
            role.set("modifytime", date);
        }
    }

    public DynamicObject[] queryByPkValue(List<Long> roleRuIds) {
        QFilter qFilter = new QFilter("id", "in", roleRuIds);
        // Reads each role's evaluation object and person from its process, together with status,
        // definition and order.
        return query("id, flowruproc.actevalobj, flowruproc.person, rolestatus, flowdefrole, turnoversort", new QFilter[]{qFilter});
    }
    /***
     * 查询所有流转顺序小于当前流程角色的角色数据
     * **/
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId){
        // A null id or an unknown role yields null rather than an empty array, so callers must
        // check for null.
        if(flowRuRoleId==null){
            return null;
        }
        DynamicObject ruNodeDynamicObj=queryOne(flowRuRoleId);
        if(ruNodeDynamicObj==null){
            return null;
        }
        // The comparison is confined to the role's own node. setno is ignored here, so for a cross
        // role, lower-order roles of every set are included.
        long flowRuNodeId= ruNodeDynamicObj.getLong("flowrunode.id");
        int turNoverSort=ruNodeDynamicObj.getInt("turnoversort");
        QFilter filter = new QFilter("turnoversort","<",turNoverSort);
        QFilter nodeFilter=new QFilter("flowrunode", "=",flowRuNodeId);
        filter.and(nodeFilter);
        // Descending order puts the nearest preceding group first.
        DynamicObject[] dynamicObjects = query("id,turnoversort,flowdefrole.id,iscrossrole",new QFilter[]{filter},"turnoversort desc");
        return dynamicObjects;
    }

    /**
     * 判断是否为节点内（交叉角色则为同组内）流转顺序最靠前的角色
     * **/
    public boolean isFirstRole(Long flowRuRoleId){
        // A null id, or an id with no stored role, counts as the first role.
        if(flowRuRoleId==null){
            return true;
        }
        DynamicObject flowRuRoleDy=queryOriginalOne("iscrossrole,setno,flowrunode.id,turnoversort",flowRuRoleId);
        if(flowRuRoleDy==null){
            return true;
        }
       boolean isCrossRole=flowRuRoleDy.getBoolean("iscrossrole");
       int turnOverSort=flowRuRoleDy.getInt("turnoversort");
       long flowRuNodeId=flowRuRoleDy.getLong("flowrunode.id");
        // For a cross role, only roles with the same setno are compared, so each set has its own
        // first group. Roles tied on turnoversort all count as first, since only strictly lower
        // orders are looked for.
        if(isCrossRole){
            QFilter filter = new QFilter("turnoversort","<",turnOverSort);
            QFilter nodeFilter=new QFilter("flowrunode", "=",flowRuNodeId);
            filter.and(nodeFilter);
            filter.and(new QFilter("setno", "=", flowRuRoleDy.getString("setno")));
            boolean exists = isExists(filter);
            return !exists;
        }else{
            QFilter filter = new QFilter("turnoversort","<",turnOverSort);
            QFilter nodeFilter=new QFilter("flowrunode", "=",flowRuNodeId);
            filter.and(nodeFilter);
            boolean exists = isExists(filter);
            return !exists;
        }
    }

    /***
     * 查询所有流转顺序小于当前流程角色的非交叉角色数据
     * **/
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long flowRuRoleId){
        if(flowRuRoleId==null){
            return null;
        }
        DynamicObject ruNodeDynamicObj=queryOne(flowRuRoleId);
        if(ruNodeDynamicObj==null){
            return null;
        }
        long flowRuNodeId= ruNodeDynamicObj.getLong("flowrunode.id");
        int turNoverSort=ruNodeDynamicObj.getInt("turnoversort");
        QFilter filter = new QFilter("turnoversort","<",turNoverSort);
        QFilter nodeFilter=new QFilter("flowrunode", "=",flowRuNodeId);
        // Roles whose iscrossrole is stored as "1" are left out, so only the node's ordinary roles
        // that come before this one are returned.
        QFilter noCrossRoleFilter=new QFilter("iscrossrole", "!=", "1");
        filter.and(nodeFilter);
        filter.and(noCrossRoleFilter);
        DynamicObject[] dynamicObjects = query("id,turnoversort,flowdefrole.id,iscrossrole",new QFilter[]{filter},"turnoversort desc");
        return dynamicObjects;
    }

    /**删除流程实例下所有流转角色**/
    public boolean deleteAllRoleByProcInstId(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        // Returns true when at least one row was deleted; processes that have no roles give false.
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public DynamicObject[] loadRuRoleByIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("id", "in", ruRoleIds);
        // Unlike the query methods, the load methods return complete objects rather than a
        // selected set of fields.
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] loadRuRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        // Leaves out roles that are NOT_ACTIVE or RETURNED and keeps every other status.
        qFilter.and("rolestatus", "not in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] loadRuRoleByCustomFilter(QFilter cusFilter) {
        return loadDynamicObjectArray(new QFilter[]{cusFilter});
    }

    public DynamicObject[] queryRuRolesByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        // Only NOT_ACTIVE is excluded here, so RETURNED roles are included, unlike in
        // queryRuRoleByNodeIds.
        qFilter.and("rolestatus", "!=", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        return query("id, flowrunode.id, rolestatus, updatestatustime, modifier,modifytime,turnoversort,setno", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRuRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        qFilter.and("rolestatus", "not in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
        return query("id, flowrunode.id, rolestatus, updatestatustime, modifier,modifytime,turnoversort,setno", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryOriginalRuRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        qFilter.and("rolestatus", "not in", Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
        // Uses the same status filter as queryRuRoleByNodeIds, but reads through
        // queryOriginalArray and includes the role definition's confjson.
        return queryOriginalArray("id, flowrunode.id,flowdefrole.confjson, updatestatustime,modifytime,turnoversort,setno", new QFilter[]{qFilter});
    }

    public DynamicObject[] loadRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIds);
        // Applies the same status rule as queryRuRolesByNodeIds, excluding only NOT_ACTIVE, but
        // returns complete objects.
        qFilter.and("rolestatus", "!=", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public List<DynamicObject> batchGenerateRuRole(List<DynamicObject> ruNodeList, Map<Long, DynamicObject> workflowMap, Map<Long, FlowRuProcBo> flowRuProcBoMap, Boolean isPreInstance) {
        List<DynamicObject> ruRoleList = new ArrayList<>(10);
        // Sorting by index before grouping keeps each process's nodes in index order.
        // generateRuRole relies on this to pair node i with definition entry i.
        Map<Long, List<DynamicObject>> ruNodeListMap = ruNodeList.stream()
                .sorted(Comparator.comparing(rn -> rn.getInt("index")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("flowruproc.id"), Collectors.mapping(dy -> dy, Collectors.toList())));
        for (Map.Entry<Long, List<DynamicObject>> entry : ruNodeListMap.entrySet()) {
            // All nodes in a group share the same flowruproc, so the first node supplies the
            // process, its definition through defproc and its settings through actevalobj.
            DynamicObject ruProc = entry.getValue().get(0).getDynamicObject("flowruproc");
            DynamicObject flowDef = workflowMap.get(ruProc.getLong("defproc"));
            FlowRuProcBo flowRuProcBo = flowRuProcBoMap.get(ruProc.getLong("actevalobj"));
            // Roles are generated without saving; the caller receives the combined list and must
            // save it.
            ruRoleList.addAll(generateRuRole(entry.getValue(), flowDef, isPreInstance, flowRuProcBo, Boolean.FALSE));
        }
        return ruRoleList;

    }

    public List<Long> queryByRuNodeIndexAndRuProc(Object seq, List<Long> flowRuProcIdList) {
        // Finds the roles whose node has the given index within any of the listed processes, and
        // returns only their ids.
        QFilter qFilter = new QFilter("flowrunode.index", "=", seq).and("flowruproc.id", "in", flowRuProcIdList);
        DynamicObject[] dynamicObjects = this.query("id", new QFilter[]{qFilter});
        return Arrays.stream(dynamicObjects).map(evalObjDy -> evalObjDy.getLong("id")).collect(Collectors.toList());

    }

}
