/*
 * Turns calibration flow requests into saved flow definitions, flow nodes and workflow records,
 * and reads saved workflows back as calibration flows. On save, each request is built into a
 * flow-definition object, its node objects and a role per node; these are saved in a fixed order:
 * definitions first, then nodes, then workflows. Each workflow entry points at a saved definition
 * id. The maps keyed by pre-generated definition id carry each request and its item object from
 * the build loop to the workflow step. On read, each workflow's nodes and their role users are
 * copied into calibration node objects, along with whether each user is enabled.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

import org.apache.commons.lang3.StringUtils;

public class CalibrationFlowDomainService {

    /**
     * Gets the shared instance from ServiceFactory rather than creating one, so callers reuse
     * whatever instance the factory manages.
     */
    public static CalibrationFlowDomainService getInstance() {
        return ServiceFactory.getService(CalibrationFlowDomainService.class);
    }

    /**
     * 将校准流程保存为流程
     *
     * @param paramList
     */
    public Map<String, Long> saveCalibrationFlow(List<CalibrationFlowBo> paramList) {
        // Collects every flow-definition object so they can all be saved in one batch call after
        // the loop.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        //流程id--流程业务对象实体
        Map<Long, FlowDefProcItemBo> defProcItemBoMap = new HashMap<>(16);
        //流程id--流程基本对象映射
        Map<Long, CalibrationFlowBo> defProcFlowBoMap = new HashMap<>(16);
        // Result: workflow number to saved workflow id. It is empty if any step throws, since the
        // saves are then rolled back.
        Map<String, Long> resultMap = new HashMap<>(16);
        // Gathers the node objects of every flow across the loop, saved in one batch before the
        // workflows.
        DynamicObjectCollection nodeCollection = new DynamicObjectCollection();
        TXHandle txhandle = TX.required();
        try {
            for (CalibrationFlowBo flowBo : paramList) {
                FlowDefProcItemBo flowDefProcItemBo = new FlowDefProcItemBo();
                flowDefProcItemBo.setFlowSeq(1);
                // A missing flow name is only logged; the flow is still built and saved, with no
                // name or number set from it.
                if (null != flowBo.getFlowName()) {
                    flowDefProcItemBo.setFlowName(flowBo.getFlowName());
                } else {
                    OpmcLogUtils.error("saveCalibrationFlow", "flowName is null.");
                }
                // Each request becomes a major process. assembleWorkFlow relies on this, because
                // it reads the nodes of the first major process.
                flowDefProcItemBo.setIsMajorProc(Boolean.TRUE);
                //流程工作流类型id
                flowDefProcItemBo.setWorkflowtype("4");
                DynamicObject flowDefProcDynObj = new FlowDefProcEntityService().generateEmptyDynamicObject("pbs_flowdefproc");
                buildFlowDefProcDyn(flowDefProcDynObj, flowDefProcItemBo);
                //获取id
                Long defProcId = ORM.create().genLongId("pbs_flowdefproc");
                flowDefProcDynObj.set("id", defProcId);
                //id关系更新
                defProcItemBoMap.put(defProcId, flowDefProcItemBo);
                defProcFlowBoMap.put(defProcId, flowBo);

                //节点信息设置
                List<FlowNodeItemBo> nodes = new ArrayList<>(10);
                List<CalibrationFlowNodeBo> flowNodeBoList = flowBo.getNodeList();
                // An empty or null node list is only logged. The flow is still saved with no
                // nodes, and its workflow then gets a node count of 0 and empty process info.
                if (CollectionUtils.isEmpty(flowNodeBoList)) {
                    OpmcLogUtils.error("saveCalibrationFlow", "nodeList is null.");
                } else {
                    for (CalibrationFlowNodeBo nodeBo : flowNodeBoList) {
                        FlowNodeItemBo flowNodeItemBo = new FlowNodeItemBo();
                        flowNodeItemBo.setNodeSeq(nodeBo.getNodeSeq());
                        flowNodeItemBo.setNodeType(nodeBo.getNodeTypeId());
                        flowNodeItemBo.setIsMajorNode(Boolean.TRUE);
                        flowNodeItemBo.setManualop(Boolean.FALSE);
                        flowNodeItemBo.setNodeName(nodeBo.getNodeName());
                        // Each calibration node gets exactly one appointed-user role at seq 1 with
                        // weight 100.0, named after the node and holding every user id of the
                        // node.
                        List<NodeRoleBo> nodeRoleList = new ArrayList<>(1);
                        NodeRoleBo nodeRoleBo = new NodeRoleBo();
                        nodeRoleBo.setRoleSeq(1);
                        nodeRoleBo.setRoleName(nodeBo.getNodeName());
                        nodeRoleBo.setOutFlow("10");
                        nodeRoleBo.setRoleWeight(100.0);
                        nodeRoleBo.setRoleType(RoleTypeConstants.APPOINTOR);
                        nodeRoleBo.setMultiUserOrPost(nodeBo.getUserIdList());
                        nodeRoleList.add(nodeRoleBo);
                        flowNodeItemBo.setNodeRoleList(nodeRoleList);
                        nodes.add(flowNodeItemBo);
                    }
                }
                // 直接构建新增参数，新增
                DynamicObjectCollection nodeEntry = new DynamicObjectCollection();
                for (FlowNodeItemBo node : nodes) {
                    DynamicObject nodeDynObj = new FlowDefNodeEntityService().generateEmptyDynamicObject("pbs_flowdefnode");
                    buildNodeDyn(nodeDynObj, node);
                    nodeDynObj.set("defproc", defProcId);
                    // 在保存前先清除非本次导入的角色记录
                    List<NodeRoleBo> nodeRoleList = node.getNodeRoleList();
                    List<Long> roleIds = nodeRoleList.stream().map(NodeRoleBo::getId).collect(Collectors.toList());
                    DynamicObjectCollection roleEntry = nodeDynObj.getDynamicObjectCollection("roleentry");
                    // Keeps only role rows whose id appears among this node's role ids. The node
                    // object here is newly generated, so whatever rows it starts with are filtered
                    // this way before the new rows are added.
                    roleEntry.removeIf(role -> !roleIds.contains(role.getLong("id")));
                    for (NodeRoleBo nodeRole : nodeRoleList) {
                        DynamicObject roleDynObj = roleEntry.addNew();
                        buildRoleDyn(roleDynObj, nodeRole);
                    }
                    nodeEntry.add(nodeDynObj);
                }
                // The definition is queued only after its nodes are built, so a failure in node
                // building leaves this flow out of the batch entirely.
                dynamicObjects.add(flowDefProcDynObj);
                // The node list is stored on the item so assembleWorkFlow can count the nodes and
                // join their names.
                flowDefProcItemBo.setNodes(nodes);
                nodeCollection.addAll(nodeEntry);
            }
            List<Long> procIds = new ArrayList<>();
            // Only definitions returned by the save go on to get a workflow; their ids are read
            // back from the returned objects.
            Object[] saveRet = new FlowDefProcEntityService().save((DynamicObject[]) dynamicObjects.toArray(new DynamicObject[0]));
            if (!HRObjectUtils.isEmpty(saveRet)) {
                for (Object result : saveRet) {
                    DynamicObject dyn = (DynamicObject) result;
                    procIds.add(dyn.getLong("id"));
                }
            }
            //批量组装流程工作流
            String workflowType = "4";
            DynamicObjectCollection workflowColl = new DynamicObjectCollection();
            for (Long procId : procIds) {
                FlowDefProcItemBo flowDefProcItemBo = defProcItemBoMap.get(procId);
                // Each saved definition gets its own workflow holding one entry row, so its node
                // count and process info come from that flow alone.
                DynamicObject workflow = assembleWorkFlow(Collections.singletonList(flowDefProcItemBo), Collections.singletonList(procId), workflowType);
                //补充流程模型编码和名称
                workflow.set("number", defProcFlowBoMap.get(procId).getNumber());
                workflow.set("name", defProcFlowBoMap.get(procId).getFlowName());
                workflowColl.add(workflow);
            }
            // Nodes are saved after the definitions they reference via defproc and before the
            // workflows.
            new FlowDefNodeEntityService().save(nodeCollection);
            Object[] workflowRes = new WorkFlowApplicationService().save(workflowColl);
            if (!HRObjectUtils.isEmpty(workflowRes)) {
                for (Object res : workflowRes) {
                    DynamicObject dyn = (DynamicObject) res;
                    // If two requests share a number, the later saved workflow id replaces the
                    // earlier one in the map.
                    resultMap.put(dyn.getString("number"), dyn.getLong("id"));
                }
            }

        } catch (Exception e) {
            // Any failure is logged with its message and not rethrown; the saves are rolled back and
            // an empty map is returned, so callers must check it for the numbers they expect.
            OpmcLogUtils.error("saveCalibrationFlow", e.getMessage());
            txhandle.markRollback();
            resultMap.clear();
        } finally {
            txhandle.close();
        }
        return resultMap;
    }

    /**
     * The flow name is used as both number and name of the definition, and the creator is the
     * current request user.
     */
    protected void buildFlowDefProcDyn(DynamicObject flowDefProcDynObj, FlowDefProcItemBo flowDefProcItem) {
        flowDefProcDynObj.set("number", flowDefProcItem.getFlowName());
        flowDefProcDynObj.set("name", flowDefProcItem.getFlowName());
        flowDefProcDynObj.set("ismatrixproc", flowDefProcItem.isMatrixProc());
        flowDefProcDynObj.set("ismajorproc", flowDefProcItem.isMajorProc());
        flowDefProcDynObj.set("workflowtype", flowDefProcItem.getWorkflowtype());
        flowDefProcDynObj.set("index", flowDefProcItem.getFlowSeq());
        flowDefProcDynObj.set("creator", RequestContext.get().getCurrUserId());
    }

    /**
     * Copies node fields onto the definition-node object. Assignees go to the user collection or
     * the post collection depending on the handler type.
     */
    protected void buildNodeDyn(DynamicObject nodeDynObj, FlowNodeItemBo node) {
        nodeDynObj.set("sourcenodeid", node.getSourceNodeId());
        nodeDynObj.set("entryseq", node.getNodeSeq());
        nodeDynObj.set("ismajornode", node.isMajorNode());
        nodeDynObj.set("ismatrixnode", node.isMatrixNode());
        nodeDynObj.set("majornodeseq", node.getMajorNodeSeq());
        nodeDynObj.set("nodename", node.getNodeName());
        nodeDynObj.set("nodetype", node.getNodeType());
        nodeDynObj.set("nodeweight", node.getNodeWeight());

        nodeDynObj.set("handlertype", node.getHandlerType());
        nodeDynObj.set("appointemp", node.getAppointment());
        // Both branches clear the target collection before refilling it, so rerunning on the same
        // object does not duplicate rows; any other handler type leaves both collections
        // untouched.
        if (RoleTypeConstants.APPOINTOR.equals(node.getHandlerType())) {
            DynamicObjectCollection userEntry = nodeDynObj.getDynamicObjectCollection("userentry");
            userEntry.clear();
            for (Long userId : node.getMultiUserOrPost()) {
                DynamicObject userDy = userEntry.addNew();
                userDy.set("user", userId);
            }
        } else if (RoleTypeConstants.APPOINT_POSITION.equals(node.getHandlerType())) {
            DynamicObjectCollection postEntry = nodeDynObj.getDynamicObjectCollection("postentry");
            postEntry.clear();
            for (Long postId : node.getMultiUserOrPost()) {
                DynamicObject postDy = postEntry.addNew();
                postDy.set("post", postId);
            }
        }
        nodeDynObj.set("crossscore", node.isCrossScore());
        nodeDynObj.set("supporttotalscore", node.isSupportTotalScore());
        nodeDynObj.set("iscopy", node.isCopy());
        // When copying is off, both copy-person fields are forced to 0L so stale copy targets are
        // not kept.
        if (node.isCopy()) {
            nodeDynObj.set("copyperson", node.getCopyPerson());
            nodeDynObj.set("copyappointperson", node.getCopyAppointPerson());
        } else {
            nodeDynObj.set("copyperson", 0L);
            nodeDynObj.set("copyappointperson", 0L);
        }
        nodeDynObj.set("manualop", node.isManualop());
        nodeDynObj.set("sameauditjump", node.isSameauditjump());
        nodeDynObj.set("adjusetscorelowerlimit", node.getAdjusetScoreLowerlimit());
        nodeDynObj.set("adjustscoreuplimit", node.getAdjustScoreUplimit());
    }

    /**
     * Fills one role row from the role object; only appointed-user roles get their user ids
     * written into the role user entry.
     */
    protected void buildRoleDyn(DynamicObject roleDynObj, NodeRoleBo nodeRole) {
        roleDynObj.set("seq", nodeRole.getRoleSeq());
        roleDynObj.set("roletype", nodeRole.getRoleType());
        roleDynObj.set("roleweight", nodeRole.getRoleWeight());
        roleDynObj.set("confjson", nodeRole.getConfjson());
        roleDynObj.set("secondtype", nodeRole.getSecondType());
        roleDynObj.set("secondf7", nodeRole.getSecondF7());
        roleDynObj.set("issameorg", nodeRole.isIssameOrg());
        roleDynObj.set("outflow", nodeRole.getOutFlow());
        roleDynObj.set("minnum", nodeRole.getMinNum());
        roleDynObj.set("turnoversort", nodeRole.getTurnoverSort());
        // The literal text "null" as a role name is stored as an empty string; any other value is
        // stored as it is.
        roleDynObj.set("rolename", "null".equals(nodeRole.getRoleName()) ? "" : nodeRole.getRoleName());
        roleDynObj.set("reviewercanedit", nodeRole.isReviewercanedit());
        roleDynObj.set("evaviewperm", nodeRole.getEvaviewPerm());
        roleDynObj.set("ishideevaname", nodeRole.getIsHideEvaname());
        if (RoleTypeConstants.APPOINTOR.equals(nodeRole.getRoleType())) {
            DynamicObjectCollection userEntry = roleDynObj.getDynamicObjectCollection("userentry");
            // Cleared first so the user entry ends up holding exactly this role's users.
            userEntry.clear();
            for (Long userId : nodeRole.getMultiUserOrPost()) {
                DynamicObject userDy = userEntry.addNew();
                userDy.set("user", userId);
            }
        }
    }

    //组工作流
    protected DynamicObject assembleWorkFlow(List<FlowDefProcItemBo> flowDefProcItems, List<Long> procIds, String workflowType) {
        int nodeSum = 0;
        DynamicObject workflow = new FlowDefProcEntityService().generateEmptyDynamicObject("pbs_workflow");
        DynamicObjectCollection entryEntity = workflow.getDynamicObjectCollection("entryentity");
        // Entry rows are cleared so the object holds only the rows added for procIds below.
        entryEntity.clear();
        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
            nodeSum += flowDefProcItem.getNodes().size();
        }
        for (Long procId : procIds) {
            DynamicObject dyn = entryEntity.addNew();
            dyn.set("flowdefproc", procId);
        }
        List<FlowDefProcItemBo> collect = flowDefProcItems.stream().filter(FlowDefProcItemBo::isMajorProc).collect(Collectors.toList());
        StringBuilder processInfo = new StringBuilder();
        //这里根据入参就一个主流程，即必有一个主流程
        List<FlowNodeItemBo> nodes = collect.get(0).getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            FlowNodeItemBo flowNodeItem = nodes.get(i);
            // Node names are joined with "->", and null names become empty. Nodes named A, B, C
            // give "A->B->C"; A, null, C give "A->->C".
            processInfo.append(StringUtils.defaultString(flowNodeItem.getNodeName()));
            if (i != nodes.size() - 1) {
                processInfo.append("->");
            }
        }
        workflow.set("processinfo", processInfo.toString());
        // From saveCalibrationFlow the count is that single flow's node list size; for three nodes
        // nodenum is 3.
        workflow.set("nodenum", nodeSum);
        workflow.set("publishstatus", "10");
        // The effective date is today, with the time part cut off by truncateDate.
        workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
        workflow.set("workflowtype", workflowType);
        return workflow;
    }

    /**
     * 查询校准流程
     *
     * @param calibrationFlowIdList
     * @return
     */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> calibrationFlowIdList) {
        //返回结构  number -> 校准流程
        Map<String, CalibrationFlowBo> calibrationFlowMap = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(calibrationFlowIdList)) {
            return calibrationFlowMap;
        }
        // Each WorkflowBo carries the workflow object and its definition nodes with their role
        // rows.
        List<WorkflowBo> workflowBoList = new FlowDefProcDomainService().getPbsWorkflowCollByIds(calibrationFlowIdList);
        for (WorkflowBo workflowBo : workflowBoList) {
            List<FlowDefNodeBo> flowDefNodeBoList = workflowBo.getFlowdefNodeBoList();
            DynamicObject pbsWorkflowDyn = workflowBo.getWorkflowDyn();
            CalibrationFlowBo calibrationFlowBo = new CalibrationFlowBo();
            // The map is keyed by number, so workflows sharing a number keep only the last one
            // read.
            calibrationFlowBo.setId(pbsWorkflowDyn.getLong("id"));
            calibrationFlowBo.setNumber(pbsWorkflowDyn.getString("number"));
            calibrationFlowBo.setNodeNum(pbsWorkflowDyn.getInt("nodenum"));
            List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(flowDefNodeBoList.size());
            for (FlowDefNodeBo defNodeBo : flowDefNodeBoList) {
                CalibrationFlowNodeBo calibrationFlowNodeBo = new CalibrationFlowNodeBo();
                DynamicObject defNodeDyn = defNodeBo.getFlowdefNodeDyn();
                // Node sequence, type id, name and id are read from the stored node object; the
                // type id is taken through the nodetype reference.
                calibrationFlowNodeBo.setNodeSeq(defNodeDyn.getInt("seq"));
                calibrationFlowNodeBo.setNodeTypeId(defNodeDyn.getLong("nodetype.id"));
                calibrationFlowNodeBo.setNodeName(defNodeDyn.getString("nodename"));
                calibrationFlowNodeBo.setId(defNodeDyn.getLong("id"));
                DynamicObjectCollection defRoleColl = defNodeBo.getFlowdefRoleDynColl();
                List<Long> userIdList = new ArrayList<>(defRoleColl.size());
                List<String> userNameList = new ArrayList<>(defRoleColl.size());
                for (DynamicObject defRole : defRoleColl) {
                    DynamicObjectCollection roleUserEntry = defRole.getDynamicObjectCollection("userentry");
                    // Every user of each role is read, and roles with no users are skipped. The
                    // id and name lists therefore stay aligned.
                    if (null != roleUserEntry && roleUserEntry.size() > 0) {
                        for (DynamicObject roleUser : roleUserEntry) {
                            userIdList.add(roleUser.getLong("user.id"));
                            userNameList.add(roleUser.getString("user.name"));
                        }
                    }
                }
                calibrationFlowNodeBo.setUserIdList(userIdList);
                calibrationFlowNodeBo.setUserNameList(userNameList);

                // Enabled status is looked up in one batch per node for that node's user ids.
                Map<Long, Boolean> userStatusMap = WorkflowUtils.batchQueryUserIsEnable(userIdList);
                calibrationFlowNodeBo.setUserStatusMap(userStatusMap);

                nodeList.add(calibrationFlowNodeBo);
            }
            calibrationFlowBo.setNodeList(nodeList);
            calibrationFlowMap.put(calibrationFlowBo.getNumber(), calibrationFlowBo);
        }
        return calibrationFlowMap;
    }


}
