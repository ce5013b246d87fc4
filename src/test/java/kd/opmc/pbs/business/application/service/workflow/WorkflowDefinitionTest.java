/*
 * Checks the workflow definition and workflow application services against an in-memory host that
 * is reset before each test and seeded with three users, with user 11 as the current user. The
 * first test saves two evaluation definitions with their nodes and binds one of them to a
 * workflow. It then walks that workflow through its versions: a draft change, confirmation,
 * disable and enable, a backup copy, and deletion of the whole object. The second test builds a
 * definition that breaks several rules and checks which messages the validator reports, and in
 * what order. The third saves a calibration flow through the domain service and reads it back with
 * the names and enabled states of its users.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

class WorkflowDefinitionTest {

    /**
     * Both services are shared by every test; their data lives in the host store, which reset()
     * clears, so no rows carry over between tests.
     */
    private final FlowDefProcApplicationService defApp = new FlowDefProcApplicationService();
    private final WorkFlowApplicationService flowApp = new WorkFlowApplicationService();

    @BeforeEach
    void reset() {
        ExampleHost.reset();
        // User 13 is stored with enable "0", which the calibration test reads back as false in the
        // user status map.
        Store.load("{\"bos_user\":[{\"id\":11,\"number\":\"u11\",\"name\":\"Li\",\"enable\":\"1\"},"
                + "{\"id\":12,\"number\":\"u12\",\"name\":\"Wang\",\"enable\":\"1\"},"
                + "{\"id\":13,\"number\":\"u13\",\"name\":\"Zhao\",\"enable\":\"0\"}]}");
        // The saved definitions take their creator from this user, which is why creator.id is
        // asserted to be 11.
        RequestContext.get().setCurrUserId(11L);
    }

    @Test
    void savesDefinitionsAndKeepsTheWorkflowVersions() {
        List<FlowDefProcItemBo> items = Arrays.asList(evalDef("Eval A"), evalDef("Eval B"));
        // One id comes back per item, in input order, and the same items and ids are passed on
        // together, so the i-th id belongs to the i-th definition. The node reads below depend on
        // initFlowNode having run.
        List<Long> procIds = defApp.saveFlowDefProc(items);
        defApp.initFlowNode(new ArrayList<>(), items, procIds);

        DynamicObject[] heads = defApp.getFlowDefProcWithoutEntry(procIds);
        // Heads come back in the order of procIds, so the names match the order of items.
        assertEquals(Arrays.asList("Eval A", "Eval B"), Arrays.stream(heads).map(h -> h.getString("name")).collect(Collectors.toList()));
        assertEquals(11L, heads[0].getLong("creator.id"));
        Map<Long, List<DynamicObject>> nodes = defApp.getFlowDefNode(procIds);
        for (Long procId : procIds) {
            List<DynamicObject> procNodes = nodes.get(procId);
            // Node order follows the sequence numbers 1 and 2 that evalDef gives to Score and
            // Audit.
            assertEquals(Arrays.asList("Score", "Audit"), procNodes.stream().map(n -> n.getString("nodename")).collect(Collectors.toList()));
            assertEquals(NodeTypeConstants.EVALUATE_SCORE.longValue(), procNodes.get(0).getLong("nodetype.id"));
            // appointed users of the node and of its appointor role, where the handler lookup reads them
            assertEquals(Collections.singletonList(12L), users(procNodes.get(0)));
            DynamicObjectCollection roles = procNodes.get(0).getDynamicObjectCollection("roleentry");
            assertEquals(Arrays.asList("Self", "Boss"), roles.stream().map(r -> r.getString("rolename")).collect(Collectors.toList()));
            // The Boss role carries the users 11 and 12 from evalDef, separate from the node-level
            // user 12 checked just above.
            assertEquals(Arrays.asList(11L, 12L), users(roles.get(1)));
            // Audit holds only the Sup role that evalDef gives it.
            assertEquals(1, procNodes.get(1).getDynamicObjectCollection("roleentry").size());
        }

        DynamicObject flow = flowApp.generateEmptyDynamicObject();
        flow.set("number", "WF-A");
        flow.set("name", "Eval A");
        flow.set("workflowtype", "2");
        // A single entry row ties the workflow to the first saved definition.
        flow.getDynamicObjectCollection("entryentity").addNew().set("flowdefproc", procIds.get(0));
        // save returns the stored object, and its id is the id of this first version.
        long firstVid = ((DynamicObject) flowApp.save(flow)).getLong("id");
        long boid = flowApp.getWorkflowById(firstVid).getLong("boid");
        // On a first save the business object id equals the version id; every later lookup uses
        // boid.
        assertEquals(firstVid, boid);
        // no temporary version: the stored one is the last
        assertNull(flowApp.getTempWorkflow(boid));
        assertEquals(firstVid, flowApp.getLastWorkflow(boid).getLong("id"));
        List<CheckFlowBo> checks = new ArrayList<>();
        // validatorFlowData takes an entry collection of flow ids, the flow being checked, and an
        // output list. It returns true and adds nothing when no rule is broken.
        assertTrue(flowApp.validatorFlowData(flowEntry(boid), boid, checks));
        assertTrue(checks.isEmpty());

        DynamicObject change = flowApp.getWorkflow(boid);
        change.set("name", "Eval A2");
        // Passing false records the change as a draft version with a new id and leaves the stored
        // version as it is.
        HisResponse<VersionChangeRespData> draft = flowApp.hisVersionChange(new DynamicObject[]{change}, "pbs_workflow", false);
        assertTrue(draft.isSuccess());
        long draftVid = draft.getData().getVersionIds().get(0);
        assertTrue(draftVid != firstVid);
        DynamicObject temp = flowApp.getTempWorkflow(boid);
        assertEquals(Arrays.asList(draftVid, "A", "-3"), Arrays.asList(temp.getLong("id"), temp.getString("status"), temp.getString("datastatus")));
        // While a draft exists, "last" and "change last" both point to the draft, and "current"
        // still points to the first version.
        assertEquals(draftVid, flowApp.getLastWorkflow(boid).getLong("id"));
        assertEquals(firstVid, flowApp.getCurrentWorkflow(boid).getLong("id"));
        assertEquals(draftVid, flowApp.getChangeLastWorkflow(boid).getLong("id"));

        // Passing true confirms the draft: the temporary version disappears and the draft id
        // becomes current.
        assertTrue(flowApp.hisVersionChange(new DynamicObject[]{temp}, "pbs_workflow", true).isSuccess());
        assertNull(flowApp.getTempWorkflow(boid));
        DynamicObject current = flowApp.getCurrentWorkflow(boid);
        assertEquals(Arrays.asList(draftVid, "Eval A2", "C", "1"), Arrays.asList(current.getLong("id"), current.getString("name"),
                current.getString("status"), current.getString("datastatus")));
        // The replaced version stays stored, with datastatus "2".
        assertEquals("2", flowApp.getWorkflowsByVid(Collections.singletonList(firstVid))[0].getString("datastatus"));
        assertEquals(1, flowApp.getWorkflows(Collections.singletonList(boid)).length);
        // getWorkflows gives one row per boid, while getAllWorkflows gives every version, here the
        // first and the confirmed draft.
        assertEquals(2, flowApp.getAllWorkflows(Collections.singletonList(boid)).length);

        // true disables the flow, and every version is set to enable "0"; false sets it back to
        // "1".
        flowApp.disableOrEnableFlow(true, boid, "pbs_workflow");
        assertTrue(Arrays.stream(flowApp.getAllWorkflows(Collections.singletonList(boid))).allMatch(f -> "0".equals(f.getString("enable"))));
        flowApp.disableOrEnableFlow(false, boid, "pbs_workflow");
        assertEquals("1", flowApp.getWorkflow(boid).getString("enable"));

        DynamicObject backup = flowApp.generateEmptyDynamicObject();
        backup.set("name", "Eval A2");
        // A COPYTEMP row is linked to its source version through sourcevid, not through boid, so
        // it is not counted among the boid's versions below.
        backup.set("hisversion", "COPYTEMP");
        backup.set("sourcevid", draftVid);
        flowApp.save(backup);
        assertEquals(1, flowApp.getCopyTempWorkflow(Collections.singletonList(draftVid)).length);
        assertEquals(2, flowApp.getAllWorkflows(Collections.singletonList(boid)).length);
        // Deleting the backups by source version id removes only the copy; both versions stay.
        flowApp.deleteBackupFlows(Collections.singletonList(draftVid));
        assertEquals(0, flowApp.getCopyTempWorkflow(Collections.singletonList(draftVid)).length);
        assertEquals(2, flowApp.getAllWorkflows(Collections.singletonList(boid)).length);

        // deleteBo removes every version stored under the boid.
        flowApp.deleteBo(boid, "pbs_workflow");
        assertEquals(0, flowApp.getAllWorkflows(Collections.singletonList(boid)).length);
    }

    @Test
    void validatorReportsWhatBreaksTheRules() {
        FlowDefProcItemBo bad = new FlowDefProcItemBo();
        bad.setFlowName("Bad");
        bad.setWorkflowtype("2");
        NodeRoleBo noUsers = role("Boss", RoleTypeConstants.APPOINTOR, 100, 1, null);
        // Role type 0 with turnover sort 0; the other role has the appointor type but an empty
        // user list.
        NodeRoleBo noType = role("Any", 0L, 100, 0, null);
        // Both nodes are named Score and the second has node type 0. The node weights 50 and 40
        // add up to 90, where evalDef's 60 and 40 add up to 100.
        bad.setNodes(Arrays.asList(node(1, "Score", NodeTypeConstants.EVALUATE_SCORE, 50, noUsers),
                node(2, "Score", 0L, 40, noType)));
        List<FlowDefProcItemBo> items = Arrays.asList(bad, evalDef("Good"));
        List<Long> procIds = defApp.saveFlowDefProc(items);
        defApp.initFlowNode(new ArrayList<>(), items, procIds);
        long badFlow = workflow("Same", "2", procIds.get(0));
        long sameName = workflow("Same", "2", procIds.get(1));
        // Three workflows share the name "Same": two of type "2" and one of type "1".
        long otherType = workflow("Same", "1", procIds.get(1));

        List<CheckFlowBo> checks = new ArrayList<>();
        // badFlow and sameName have the same name and type, so the flow-repeat message comes
        // first. The node and role messages for the Bad definition follow in the asserted order,
        // one for each break set up above.
        assertFalse(flowApp.validatorFlowData(flowEntry(badFlow, sameName), badFlow, checks));
        assertEquals(Arrays.asList(FlowCheckConfigConstants.getCheckInfoFlowRepeat(),
                FlowCheckConfigConstants.getCheckInfoNodeHandlerMust(),
                FlowCheckConfigConstants.getCheckInfoNodeRepeat(),
                FlowCheckConfigConstants.getCheckInfoNodeTypeMust(),
                FlowCheckConfigConstants.getCheckInfoRoleTypeMust(),
                FlowCheckConfigConstants.getCheckInfoRoleSortMust(),
                FlowCheckConfigConstants.getCheckInfoNodeWeight()),
                checks.stream().map(CheckFlowBo::getCheckInfo).collect(Collectors.toList()));
        // The flow-level message carries the workflow name, while node messages carry the
        // definition name and the node name.
        assertEquals(Arrays.asList("Same", "Bad"), Arrays.asList(checks.get(0).getFlowName(), checks.get(1).getFlowName()));
        assertEquals("Score", checks.get(1).getNodeName());

        // a flow of another type may share the name; the rules of a sound definition hold
        checks.clear();
        // The same name with a different type is accepted, and Good passes every node and role
        // rule, so nothing is added.
        assertTrue(flowApp.validatorFlowData(flowEntry(sameName, otherType), sameName, checks));
        assertTrue(checks.isEmpty());
    }

    @Test
    void savesCalibrationFlowsAndReadsThemWithTheirUsers() {
        CalibrationFlowBo flow = new CalibrationFlowBo();
        flow.setNumber("CAL-1");
        flow.setFlowName("Calibration");
        flow.setNodeList(Arrays.asList(calNode(1, "First", NodeTypeConstants.BATCH_EVALUSUMSCORE, 11L),
                calNode(2, "Second", NodeTypeConstants.BATCH_ADJUSTSUMSCORE, 13L, 12L)));
        // The returned map is keyed by flow number and gives the saved version id.
        Map<String, Long> saved = new CalibrationFlowDomainService().saveCalibrationFlow(Collections.singletonList(flow));
        long vid = saved.get("CAL-1");

        DynamicObject workflow = flowApp.getWorkflowById(vid);
        // processinfo joins the node names in sequence order with "->", and nodenum counts the
        // nodes (2).
        assertEquals(Arrays.asList("Calibration", "4", "10", "First->Second", 2), Arrays.asList(workflow.getString("name"),
                workflow.getString("workflowtype"), workflow.getString("publishstatus"), workflow.getString("processinfo"), workflow.getInt("nodenum")));

        // Reading by version id also returns a map keyed by flow number.
        CalibrationFlowBo read = new CalibrationFlowDomainService().getCalibrationFlows(Collections.singletonList(vid)).get("CAL-1");
        assertEquals(vid, read.getId());
        assertEquals(2, read.getNodeNum());
        List<CalibrationFlowNodeBo> nodes = read.getNodeList();
        assertEquals(Arrays.asList("First", "Second"), nodes.stream().map(CalibrationFlowNodeBo::getNodeName).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2), nodes.stream().map(CalibrationFlowNodeBo::getNodeSeq).collect(Collectors.toList()));
        assertEquals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE, nodes.get(1).getNodeTypeId());
        // one appointor role per node; every user of it is read, with the user's name and enabled state
        assertEquals(Collections.singletonList(11L), nodes.get(0).getUserIdList());
        assertEquals(Collections.singletonList("Li"), nodes.get(0).getUserNameList());
        assertEquals(Arrays.asList(13L, 12L), nodes.get(1).getUserIdList());
        // The enabled state comes from each user's enable field: "0" for 13 gives false, "1" for
        // 12 gives true.
        assertEquals(Map.of(13L, false, 12L, true), nodes.get(1).getUserStatusMap());
    }

    /**
     * Saves a workflow bound to one definition, with no number set, and returns the id of its
     * first version.
     */
    private long workflow(String name, String type, long procId) {
        DynamicObject flow = flowApp.generateEmptyDynamicObject();
        flow.set("name", name);
        flow.set("workflowtype", type);
        flow.getDynamicObjectCollection("entryentity").addNew().set("flowdefproc", procId);
        return ((DynamicObject) flowApp.save(flow)).getLong("id");
    }

    /**
     * Builds the entry collection that validatorFlowData reads, with one row per flow id in the
     * field "flowid".
     */
    private static DynamicObjectCollection flowEntry(long... flowIds) {
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (long flowId : flowIds) {
            entry.addNew().set("flowid", flowId);
        }
        return entry;
    }

    /**
     * Works for both node and role rows, since both hold a userentry collection with a user
     * reference.
     */
    private static List<Long> users(DynamicObject nodeOrRole) {
        return nodeOrRole.getDynamicObjectCollection("userentry").stream().map(u -> u.getLong("user.id")).collect(Collectors.toList());
    }

    /**
     * The Score node's role weights (40 + 60) and the node weights (60 + 40) each add up to 100.
     * Score's handler is the appointor type with user 12; Audit has a single Sup role weighted
     * 100.
     */
    private static FlowDefProcItemBo evalDef(String name) {
        FlowDefProcItemBo def = new FlowDefProcItemBo();
        def.setFlowName(name);
        def.setFlowSeq(1);
        def.setIsMajorProc(true);
        def.setWorkflowtype("2");
        FlowNodeItemBo score = node(1, "Score", NodeTypeConstants.EVALUATE_SCORE, 60,
                role("Self", RoleTypeConstants.EMP_SELF, 40, 1, null),
                role("Boss", RoleTypeConstants.APPOINTOR, 60, 2, Arrays.asList(11L, 12L)));
        score.setHandlerType(RoleTypeConstants.APPOINTOR);
        score.setMultiUserOrPost(Collections.singletonList(12L));
        def.setNodes(Arrays.asList(score, node(2, "Audit", NodeTypeConstants.EVALUATE_AUDIT, 40,
                role("Sup", RoleTypeConstants.DIRECT_SUPERIOR, 100, 1, null))));
        return def;
    }

    private static FlowNodeItemBo node(int seq, String name, Long type, double weight, NodeRoleBo... roles) {
        FlowNodeItemBo node = new FlowNodeItemBo();
        node.setNodeSeq(seq);
        node.setNodeName(name);
        node.setNodeType(type);
        node.setNodeWeight(weight);
        // The roles stay in the order they are passed, which the rolename assertion relies on.
        node.setNodeRoleList(Arrays.asList(roles));
        return node;
    }

    private static NodeRoleBo role(String name, Long type, double weight, int sort, List<Long> users) {
        NodeRoleBo role = new NodeRoleBo();
        role.setRoleName(name);
        role.setRoleType(type);
        role.setRoleWeight(weight);
        role.setTurnoverSort(sort);
        role.setOutFlow("30");
        // A null user list becomes an empty list; the out-flow value "30" is the same for every
        // role.
        role.setMultiUserOrPost(users == null ? Collections.emptyList() : users);
        return role;
    }

    private static CalibrationFlowNodeBo calNode(int seq, String name, Long type, Long... users) {
        CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
        node.setNodeSeq(seq);
        node.setNodeName(name);
        node.setNodeTypeId(type);
        // User ids keep their argument order, which the read-back order 13, 12 reflects.
        node.setUserIdList(Arrays.asList(users));
        return node;
    }
}
