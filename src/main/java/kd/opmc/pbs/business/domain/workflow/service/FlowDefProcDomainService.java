/*
 * Domain logic of flow definitions: saves the definition headers (pbs_flowdefproc) and then their
 * nodes with role rows (pbs_flowdefnode), reads them back, checks a workflow's definitions against
 * the rules named in FlowCheckConfigConstants, and gives workflows with their node definitions.
 * The records are built by the same builders CalibrationFlowDomainService uses for calibration
 * flows.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcWithoutEntryEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.external.epa.impl.EPAPerfWorkflowServiceImpl;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * 流程定义领域服务
 */
public class FlowDefProcDomainService {

    /**
     * Target total for node weights in evaluation flows and for each node's role weights.
     * compareTo is used rather than equals, so a sum of 100.00 matches 100 despite the different
     * scale.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Upper bound on node and role name length as String.length counts it: 60 characters pass and
     * 61 give a finding.
     */
    private static final int NAME_MAX_LENGTH = 60;

    /**
     * 保存流程定义，返回已保存的流程定义id（与入参顺序一致）
     */
    public List<Long> saveFlowDefProc(List<FlowDefProcItemBo> flowDefProcItems) {
        // Used here only for its record builders; buildFlowDefProcDyn fills each empty header from
        // its item.
        CalibrationFlowDomainService builder = new CalibrationFlowDomainService();
        DynamicObjectCollection defProcs = new DynamicObjectCollection();
        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
            // A fresh empty header per item, so no two items share a record.
            DynamicObject defProc = generateDefProcEmptyDynamicObject();
            builder.buildFlowDefProcDyn(defProc, flowDefProcItem);
            defProcs.add(defProc);
        }
        // All headers go in one batch save, and the ids are read from the returned array, not from
        // defProcs.
        Object[] saved = new FlowDefProcWithoutEntryEntityService().save(defProcs);
        // Each returned object is cast to DynamicObject and its id taken, giving one id per
        // returned object in the order returned.
        return Arrays.stream(saved).map(obj -> ((DynamicObject) obj).getLong("id")).collect(Collectors.toList());
    }

    /**
     * 流程节点数据校验：发现的问题加入checkFlowList，无问题时返回true
     *
     * @param dataModels 同一绩效流程下同类型的流程
     * @param workflow 待校验的流程
     */
    public boolean validatorFlowData(DynamicObject[] dataModels, DynamicObject workflow, List<CheckFlowBo> checkFlowList) {
        // The number of findings already in the list is taken first, so only findings added by
        // this call decide the result. A list that arrives with 3 entries and leaves with 3
        // returns true.
        int findings = checkFlowList.size();
        String flowName = workflow.getString("name");
        // An empty name gets the must-fill finding and skips the duplicate search, so a flow gets
        // at most one name finding.
        if (HRStringUtils.isEmpty(flowName)) {
            addCheck(checkFlowList, false, FlowCheckConfigConstants.getCheckClassifyMust(), FlowCheckConfigConstants.getCheckInfoWorkflowNameIsEmpty(), flowName, null);
        } else if (Arrays.stream(dataModels).anyMatch(flow -> flow.getLong("boid") != workflow.getLong("boid") && flowName.equals(flow.getString("name")))) {
            addCheck(checkFlowList, false, FlowCheckConfigConstants.getCheckClassifyUnique(), FlowCheckConfigConstants.getCheckInfoFlowRepeat(), flowName, null);
        }
        // The definition of every entry is collected here, unlike getPbsWorkflowCollByIds, which
        // reads only the first entry.
        List<Long> procIds = workflow.getDynamicObjectCollection("entryentity").stream().map(entry -> entry.getLong("flowdefproc")).collect(Collectors.toList());
        Set<String> procNames = new HashSet<>(16);
        // procNames spans all definitions of this workflow, so with three definitions named A, A
        // and A, the second and third each add a finding.
        for (DynamicObject defProc : new FlowDefProcEntityService().getFlowDefProc(procIds)) {
            // 矩阵流程下子流程名称唯一
            if (!procNames.add(defProc.getString("name"))) {
                addCheck(checkFlowList, false, FlowCheckConfigConstants.getCheckClassifyUnique(), FlowCheckConfigConstants.getCheckInfoFlowMatrixRepeat(), defProc.getString("name"), null);
            }
            // Runs for duplicate-named definitions too, so their nodes are still checked.
            checkNodes(defProc, workflow.getString("workflowtype"), checkFlowList);
        }
        return checkFlowList.size() == findings;
    }

    /**
     * Node rules of one definition. Weights must add up to 100 only in evaluation flows (type "2"),
     * and an interview flow (type "3") needs a write node.
     */
    private void checkNodes(DynamicObject defProc, String workflowType, List<CheckFlowBo> checkFlowList) {
        String procName = defProc.getString("name");
        DynamicObjectCollection nodes = defProc.getDynamicObjectCollection("nodeentry");
        // With no nodes, one finding is added and the method returns, so the weight and write-node
        // totals are not also reported.
        if (nodes.isEmpty()) {
            addCheck(checkFlowList, false, FlowCheckConfigConstants.getCheckClassifyNodeConf(), FlowCheckConfigConstants.getCheckInfoNodeCount(), procName, null);
            return;
        }
        // Only type "2" turns on the weight checks, here and in checkRoles.
        boolean isEvaluate = HRStringUtils.equals(workflowType, "2");
        BigDecimal nodeWeightSum = BigDecimal.ZERO;
        Set<String> nodeNames = new HashSet<>(16);
        boolean hasWriteNode = false;
        for (DynamicObject node : nodes) {
            String nodeName = node.getString("nodename");
            long nodeType = node.getLong("nodetype.id");
            // Every node's weight is summed, whatever its other findings. For example, 30, 30 and
            // 40 sum to 100 and pass, while 30, 30 and 30 give 90 and one weight finding.
            nodeWeightSum = nodeWeightSum.add(node.getBigDecimal("nodeweight"));
            // The name checks are chained. An empty name is not length- or duplicate-checked, and
            // a name over 60 is never added to nodeNames, so only the second of two valid equal
            // names is reported.
            if (HRStringUtils.isEmpty(nodeName)) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyMust(), FlowCheckConfigConstants.getCheckInfoNodeNameMust(), procName, nodeName);
            } else if (nodeName.length() > NAME_MAX_LENGTH) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyNodeConf(), FlowCheckConfigConstants.getCheckInfoNodeNameMaxLength(), procName, nodeName);
            } else if (!nodeNames.add(nodeName)) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyUnique(), FlowCheckConfigConstants.getCheckInfoNodeRepeat(), procName, nodeName);
            }
            // Type id 0 means no type was picked; the checks below still run for that node.
            if (nodeType == 0L) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyMust(), FlowCheckConfigConstants.getCheckInfoNodeTypeMust(), procName, nodeName);
            }
            // Once a write node is seen the flag stays true, so one write node anywhere in the
            // definition is enough.
            hasWriteNode = hasWriteNode || NodeTypeConstants.INTERVIEW_WRITE.equals(nodeType);
            // The copy person is required only when iscopy is on, and an id of 0 counts as
            // missing.
            if (node.getBoolean("iscopy") && node.getLong("copyperson") == 0L) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyNodeConf(), FlowCheckConfigConstants.getCopyPersonIsEmpty(), procName, nodeName);
            }
            // 调整总分节点：下限不大于上限，且上下限不同时为0
            if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                // Only adjust-total-score nodes are checked. Lower above upper gives one finding;
                // otherwise both at zero gives another. So 10..5 and 0..0 fail, while 0..5 and
                // -5..5 pass.
                BigDecimal lower = node.getBigDecimal("adjusetscorelowerlimit");
                BigDecimal upper = node.getBigDecimal("adjustscoreuplimit");
                if (lower.compareTo(upper) > 0) {
                    addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyNodeConf(), FlowCheckConfigConstants.checkAdjustScore(), procName, nodeName);
                } else if (lower.signum() == 0 && upper.signum() == 0) {
                    addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyNodeConf(), FlowCheckConfigConstants.checkAdjustScoreLimitZero(), procName, nodeName);
                }
            }
            // Roles are checked for every node, including nodes that already have findings.
            checkRoles(node, isEvaluate, procName, nodeName, checkFlowList);
        }
        // Checked after the loop so the sum covers all nodes; other flow types ignore node
        // weights.
        if (isEvaluate && nodeWeightSum.compareTo(HUNDRED) != 0) {
            addCheck(checkFlowList, false, FlowCheckConfigConstants.getCheckClassifyWeight(), FlowCheckConfigConstants.getCheckInfoNodeWeight(), procName, null);
        }
        // Only type "3" needs a write node; a definition without one gets a single flow-level
        // finding.
        if (HRStringUtils.equals(workflowType, "3") && !hasWriteNode) {
            addCheck(checkFlowList, false, FlowCheckConfigConstants.getCheckClassifyNodeConf(), FlowCheckConfigConstants.getCheckInterviewFlowWriteNodeMust(), procName, null);
        }
    }

    /**
     * Role rules of one node. Appointed users, positions and departments are read where the
     * handler lookup reads them: the user or post entry, else secondf7.
     */
    private void checkRoles(DynamicObject node, boolean isEvaluate, String procName, String nodeName, List<CheckFlowBo> checkFlowList) {
        DynamicObjectCollection roles = node.getDynamicObjectCollection("roleentry");
        // A node with no roles gets one finding and skips the role weight total below.
        if (roles.isEmpty()) {
            addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyRoleConf(), FlowCheckConfigConstants.getCheckInfoRoleCount(), procName, nodeName);
            return;
        }
        BigDecimal roleWeightSum = BigDecimal.ZERO;
        Set<String> roleNames = new HashSet<>(16);
        for (DynamicObject role : roles) {
            String roleName = role.getString("rolename");
            Long roleType = role.getLong("roletype.id");
            roleWeightSum = roleWeightSum.add(role.getBigDecimal("roleweight"));
            // Same chained name rules as for nodes; the duplicate finding's message carries the
            // repeated role name.
            if (HRStringUtils.isEmpty(roleName)) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyMust(), FlowCheckConfigConstants.getCheckInfoRoleNameIsEmpty(), procName, nodeName);
            } else if (roleName.length() > NAME_MAX_LENGTH) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyRoleConf(), FlowCheckConfigConstants.getCheckInfoRoleNameMaxLength(), procName, nodeName);
            } else if (!roleNames.add(roleName)) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyUnique(), FlowCheckConfigConstants.getCheckInfoRoleRepeat(roleName), procName, nodeName);
            }
            String appointedInfo = null;
            // The appointee checks are chained, so a role gets at most one of them. Type 0 means
            // no type was chosen. An appointor needs a user entry or a secondf7 id, an appointed
            // position needs a post entry or a secondf7 id, and a department head needs a secondf7
            // id alone.
            if (roleType == 0L) {
                appointedInfo = FlowCheckConfigConstants.getCheckInfoRoleTypeMust();
            } else if (RoleTypeConstants.APPOINTOR.equals(roleType) && role.getDynamicObjectCollection("userentry").isEmpty() && role.getLong("secondf7") == 0L) {
                appointedInfo = FlowCheckConfigConstants.getCheckInfoNodeHandlerMust();
            } else if (RoleTypeConstants.APPOINT_POSITION.equals(roleType) && role.getDynamicObjectCollection("postentry").isEmpty() && role.getLong("secondf7") == 0L) {
                appointedInfo = FlowCheckConfigConstants.getAppointPosIsEmpty();
            } else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType) && role.getLong("secondf7") == 0L) {
                appointedInfo = FlowCheckConfigConstants.getAppointDepIsEmpty();
            }
            if (appointedInfo != null) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyRoleConf(), appointedInfo, procName, nodeName);
            }
            // A turnover sort of 0 counts as unset and gives a finding.
            if (role.getInt("turnoversort") == 0) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyRoleConf(), FlowCheckConfigConstants.getCheckInfoRoleSortMust(), procName, nodeName);
            }
            // minnum is checked only when outflow maps to SET_OUT_NUM. In that case 0 or any
            // negative count gives a finding, and 1 passes.
            if (FlowDefRoleOutEnum.SET_OUT_NUM == FlowDefRoleOutEnum.getOutEnumByCode(role.getString("outflow")) && role.getInt("minnum") < 1) {
                addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyRoleConf(), FlowCheckConfigConstants.getCheckInfoRoleNumMinMust(), procName, nodeName);
            }
        }
        // Role weights must reach 100 within each node of an evaluation flow. Roles of 60 and 40
        // pass; roles of 60 and 30 give one finding on that node.
        if (isEvaluate && roleWeightSum.compareTo(HUNDRED) != 0) {
            addCheck(checkFlowList, true, FlowCheckConfigConstants.getCheckClassifyWeight(), FlowCheckConfigConstants.getCheckInfoRoleWeight(), procName, nodeName);
        }
    }

    /**
     * isNode picks the node or flow check type; flow-level findings pass null as the node name.
     */
    private void addCheck(List<CheckFlowBo> checkFlowList, boolean isNode, String checkClassify, String checkInfo, String flowName, String nodeName) {
        CheckFlowBo checkFlowBo = new CheckFlowBo();
        checkFlowBo.setCheckType(isNode ? FlowCheckConfigConstants.getCheckTypeNode() : FlowCheckConfigConstants.getCheckTypeFlow());
        checkFlowBo.setCheckClassify(checkClassify);
        checkFlowBo.setCheckInfo(checkInfo);
        checkFlowBo.setFlowName(flowName);
        checkFlowBo.setNodeName(nodeName);
        checkFlowList.add(checkFlowBo);
    }

    /**
     * 流程节点初始化：为已保存的流程定义（savedProcIds与flowDefProcItems按顺序对应）生成节点及其角色
     */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems, List<Long> savedProcIds) {
        // Same builders as in saveFlowDefProc, used here for node and role rows.
        CalibrationFlowDomainService builder = new CalibrationFlowDomainService();
        DynamicObjectCollection defNodes = new DynamicObjectCollection();
        // Indexed by savedProcIds, so item i must belong to saved id i. If flowDefProcItems is
        // shorter, get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < savedProcIds.size(); i++) {
            List<FlowNodeItemBo> nodes = flowDefProcItems.get(i).getNodes();
            // An item with a null node list adds no nodes for its header.
            if (nodes == null) {
                continue;
            }
            for (FlowNodeItemBo node : nodes) {
                DynamicObject defNode = generateDefNodeEmptyDynamicObject();
                builder.buildNodeDyn(defNode, node);
                // Links the node to its saved header by id, which is why the headers must be saved
                // before this runs.
                defNode.set("defproc", savedProcIds.get(i));
                // A null role list leaves the node's roleentry empty.
                if (node.getNodeRoleList() != null) {
                    DynamicObjectCollection roleEntry = defNode.getDynamicObjectCollection("roleentry");
                    for (NodeRoleBo nodeRole : node.getNodeRoleList()) {
                        // addNew appends a row to the node's roleentry, so the roles are saved
                        // together with the node.
                        builder.buildRoleDyn(roleEntry.addNew(), nodeRole);
                    }
                }
                defNodes.add(defNode);
            }
        }
        // One save covers the nodes of all headers.
        new FlowDefNodeEntityService().save(defNodes);
    }

    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> savedProcIds) {
        return new FlowDefProcWithoutEntryEntityService().getFlowDefProcWithoutEntry(savedProcIds);
    }

    public DynamicObject generateDefProcEmptyDynamicObject() {
        return new FlowDefProcWithoutEntryEntityService().generateEmptyDynamicObject();
    }

    public DynamicObject generateDefNodeEmptyDynamicObject() {
        return new FlowDefNodeEntityService().generateEmptyDynamicObject();
    }

    /**
     * 获取流程定义节点：流程定义id -> 按序号排列的节点
     */
    public Map<Long, List<DynamicObject>> getFlowDefNode(List<Long> procIds) {
        DynamicObject[] defNodes = new FlowDefNodeEntityService().getFlowDefNodeByDefProcId(procIds);
        // Sorting by entryseq before grouping works because groupingBy keeps encounter order
        // within each list, so nodes with seq 2 and 1 under one definition come out as 1, 2. A
        // definition with no nodes has no key, so get returns null for it.
        return Arrays.stream(defNodes).sorted(Comparator.comparingInt(node -> node.getInt("entryseq")))
                .collect(Collectors.groupingBy(node -> node.getLong("defproc")));
    }

    /**
     * Headers are saved before nodes, in two separate save calls.
     */
    public void saveProcAndNode(DynamicObjectCollection defProcs, DynamicObjectCollection defNodes) {
        new FlowDefProcWithoutEntryEntityService().save(defProcs);
        new FlowDefNodeEntityService().save(defNodes);
    }

    /**
     * 人员id -> 用户id（只含启用的用户）
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        return new FlowBatchHandlerDomainService().getUserIdsByPersonIds(personIds);
    }

    /**
     * 按流程版本id获取流程及其流程定义的节点、角色
     */
    public List<WorkflowBo> getPbsWorkflowCollByIds(List<Long> workflowIds) {
        DynamicObject[] workflows = new WorkFlowEntityService().getWorkflowsByVids(workflowIds);
        // Only each workflow's first entry is used; a workflow with no entries adds no id.
        List<Long> procIds = Arrays.stream(workflows).map(workflow -> workflow.getDynamicObjectCollection("entryentity"))
                .filter(entry -> !entry.isEmpty()).map(entry -> entry.get(0).getLong("flowdefproc")).collect(Collectors.toList());
        // Keyed by definition id so each workflow below can find its definition.
        Map<Long, DynamicObject> defProcMap = Arrays.stream(new FlowDefProcEntityService().getFlowDefProc(procIds))
                .collect(Collectors.toMap(defProc -> defProc.getLong("id"), Function.identity()));
        List<WorkflowBo> workflowBoList = new ArrayList<>(workflows.length);
        for (DynamicObject workflow : workflows) {
            DynamicObjectCollection entry = workflow.getDynamicObjectCollection("entryentity");
            // Null when the workflow has no entry or its definition was not returned. The workflow
            // still gets a WorkflowBo, with an empty node list.
            DynamicObject defProc = entry.isEmpty() ? null : defProcMap.get(entry.get(0).getLong("flowdefproc"));
            List<FlowDefNodeBo> nodeBoList = new ArrayList<>(10);
            for (DynamicObject defNode : defProc == null ? Collections.<DynamicObject>emptyList() : defProc.getDynamicObjectCollection("nodeentry")) {
                FlowDefNodeBo nodeBo = new FlowDefNodeBo();
                nodeBo.setFlowdefNodeDyn(defNode);
                nodeBo.setFlowdefRoleDynColl(defNode.getDynamicObjectCollection("roleentry"));
                nodeBoList.add(nodeBo);
            }
            WorkflowBo workflowBo = new WorkflowBo();
            workflowBo.setWorkflowDyn(workflow);
            workflowBo.setFlowdefNodeBoList(nodeBoList);
            workflowBoList.add(workflowBo);
        }
        // One WorkflowBo per workflow returned, in that order, whether or not it has nodes.
        return workflowBoList;
    }

    /**
     * 获取处理人设置模式（"10"自动/"20"手动）：取绩效流程中该类型流程分录的设置模式，无该分录时为自动
     *
     * @param epaWorkflowId 绩效流程版本id
     * @param type 流程分录类型，"1"指标制定，"4"评估
     */
    public String getHandlerSettingMode(Long epaWorkflowId, String type) {
        // Only the first perf workflow returned for the id is read.
        DynamicObject[] perfWorkflows = new EPAPerfWorkflowServiceImpl().getPerfWorkflowsByVid(Collections.singletonList(epaWorkflowId));
        if (perfWorkflows.length > 0) {
            // The first entry whose flowtype equals type wins, and its settingmode is returned
            // unchanged.
            for (DynamicObject flowEntry : perfWorkflows[0].getDynamicObjectCollection("flowentry")) {
                if (HRStringUtils.equals(type, flowEntry.getString("flowtype"))) {
                    return flowEntry.getString("settingmode");
                }
            }
        }
        // With no perf workflow or no matching entry, the mode falls back to "10".
        return "10";
    }
}
