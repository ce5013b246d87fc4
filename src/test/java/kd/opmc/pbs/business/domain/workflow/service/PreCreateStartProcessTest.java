/*
 * Tests pre-creating a process instance, in which the process, nodes and roles are stored at
 * status 05 with no tasks. It then covers starting the first node, repeating either step without
 * change, starting with no handler, manual-operation nodes, cross-node setup from the object's
 * indicators, batch pre-creation and restart. Each test resets the host, seeds its own two-node
 * definition through seed with placeholders chosen per test, and runs as the admin user. Rows are
 * read back in id order, so node 1 precedes node 2 in the status lists.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.Store;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

/** Pre-creating and starting one process: a two-node definition, one appointed handler per node. */
class PreCreateStartProcessTest {
    /**
     * H1 and H2 are user ids, the handlers of the two nodes; OBJ is the evaluation object and FLOW
     * the workflow id used by bo.
     */
    private static final long ADMIN = 1001L, H1 = 1101L, H2 = 1102L, OBJ = 5001L, FLOW = 7001L;

    private final FlowRuProcDomainService service = new FlowRuProcDomainService();

    @BeforeEach
    void reset() {
        ExampleHost.reset();
    }

    /** Seeds users, the object, one indicator with its cross role set on node 2, and the definition. */
    private void seed(String type, long handler1, boolean manual, boolean cross) {
        // Single quotes are turned into double quotes, then TYPE, H1, MANUAL and CROSS are
        // replaced. Passing 0 as handler1 leaves node 1 with no real handler. The indicator role
        // set links indicator 6001 of object 5001 to set S1 on node 7202, whose handler is 1101.
        Store.load(("{'bos_user': [{'id': 1001, 'number': 'u0', 'name': 'Admin'}, {'id': 1101, 'number': 'h1', 'name': 'One'},"
                + " {'id': 1102, 'number': 'h2', 'name': 'Two'}],"
                + " 'hrpi_person': [{'id': 3001, 'number': 'p1', 'name': 'Zhang'}],"
                + " 'epa_actevalobj': [{'id': 5001, 'person': 3001}],"
                + " 'epa_objindicator': [{'actevalobj': 5001, 'indicator': 6001, 'areareg': 6101}],"
                + " 'pbs_flowdefproc': [{'id': 7101, 'workflowtype': 'TYPE', 'ismajorproc': true, 'index': 1, 'nodeentry': ["
                + "  {'id': 7201, 'seq': 1, 'nodename': 'N1', 'nodetype': 900004, 'manualop': MANUAL, 'roleentry': [{'id': 7301,"
                + "   'rolename': 'R1', 'roletype': 900106, 'turnoversort': 1, 'outflow': '30', 'roleweight': 100, 'secondf7': H1}]},"
                + "  {'id': 7202, 'seq': 2, 'nodename': 'N2', 'nodetype': 900004, 'crossscore': CROSS, 'roleentry': [{'id': 7302,"
                + "   'rolename': 'R2', 'roletype': 900106, 'turnoversort': 1, 'outflow': '30', 'roleweight': 100, 'secondf7': 1102}]}]}],"
                + " 'pbs_workflow': [{'id': 7001, 'name': 'Flow', 'workflowtype': 'TYPE', 'entryentity': [{'flowdefproc': 7101}]}],"
                + " 'pbs_indroleset': [{'indicatorid': 6001, 'arearegid': 6101, 'evaobjid': 5001, 'crossrolesetno': 'S1', 'nodedef': 7202}],"
                + " 'pbs_crossroleset': [{'setno': 'S1', 'defroleid': 7302, 'roleweight': 40, 'turnoversort': 1, 'nodedef': 7202,"
                + "  'entryentity': [{'handlerid': 1101}]}]}")
                .replace('\'', '"').replace("TYPE", type).replace("H1", String.valueOf(handler1))
                .replace("MANUAL", String.valueOf(manual)).replace("CROSS", String.valueOf(cross)));
        // The admin is the user told when a start stays pending.
        RequestContext.get().setCurrUserId(ADMIN);
    }

    private static FlowRuProcBo bo(long objId, String type) {
        FlowRuProcBo bo = FlowRuProcBo.builder().actEvalObjId(objId).flowVid(FLOW).workflowType(type).settingMode("10")
                .person(new HRBaseServiceHelper("hrpi_person").loadSingle(3001L)).activityId(4001L)
                .assessYear(2024).assessPeriod("H1").build();
        // The batch number set here is copied onto the created tasks.
        bo.setBatchNo("B1");
        return bo;
    }

    private static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("id", filters, "id");
    }

    private static DynamicObject[] load(String entity, QFilter... filters) {
        // Queries the ids first, then loads the full rows for them so that entry collections and
        // references can be read.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(entity,
                Arrays.stream(rows(entity, filters)).map(DynamicObject::getPkValue).toArray());
    }

    private static List<String> statuses(String entity, String field) {
        return Arrays.stream(load(entity)).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Fails the test unless the node at that index has exactly one task.
     */
    private static DynamicObject onlyTaskOf(long nodeIndex) {
        DynamicObject node = load("pbs_flowrunode", new QFilter("index", "=", (int) nodeIndex))[0];
        DynamicObject[] tasks = load("pbs_flowrutask", new QFilter("flowrunode", "=", node.getLong("id")));
        assertEquals(1, tasks.length);
        return tasks[0];
    }

    @Test
    void preCreatesANotActiveProcessThenStartsItsFirstNode() {
        seed("2", H1, false, false);
        FlowRuProcBo bo = bo(OBJ, "2");
        // Returns the process id as the first element of the list.
        List<Long> ids = service.preCreateProcessInstance(bo);
        long procId = ids.get(0);
        assertTrue(procId > 0);
        DynamicObject proc = load("pbs_flowruproc")[0];
        assertEquals(OBJ, proc.getLong("actevalobj"));
        assertEquals(7101L, proc.getLong("defproc.id"));
        // A pre-created main process is its own major process.
        assertEquals(procId, proc.getLong("majorproc.id"));
        assertEquals("05", proc.getString("procstatus"));
        assertEquals(Arrays.asList("05", "05"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals(Arrays.asList("05", "05"), statuses("pbs_flowrurole", "rolestatus"));
        assertEquals(0, rows("pbs_flowrutask").length);
        assertEquals(1, rows("pbs_evalobjprocinfo", new QFilter("ruproc", "=", procId)).length);

        // the same object and definition again: the existing id, nothing new
        assertEquals(ids, new FlowRuSecondDomainService().preCreateProcessInstance(bo, null));
        assertEquals(1, rows("pbs_flowruproc").length);
        assertEquals(2, rows("pbs_flowrunode").length);

        // Starting moves the process and node 1 to 25 and makes node 1 current. Node 2 stays at
        // 05, and one task opens for the appointed handler at 20.
        FlowRuResultBo result = service.startProcess(bo);
        assertEquals(procId, result.getRuProcId());
        assertFalse(result.isPending());
        proc = load("pbs_flowruproc")[0];
        DynamicObject node1 = load("pbs_flowrunode", new QFilter("index", "=", 1))[0];
        DynamicObject role1 = load("pbs_flowrurole", new QFilter("flowrunode", "=", node1.getLong("id")))[0];
        assertEquals("25", proc.getString("procstatus"));
        assertEquals(node1.getLong("id"), proc.getLong("currentnode.id"));
        assertEquals(1, proc.getDynamicObjectCollection("entryentity").size());
        assertEquals(Arrays.asList("25", "05"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals("25", role1.getString("rolestatus"));
        DynamicObject task = onlyTaskOf(1);
        assertEquals(H1, task.getLong("handler.id"));
        assertEquals(role1.getLong("id"), task.getLong("flowrurole.id"));
        assertEquals("20", task.getString("taskstatus"));
        assertEquals("B1", task.getString("batchno"));

        // starting a started process changes nothing and reports its id
        FlowRuResultBo again = service.startProcess(bo);
        assertEquals(procId, again.getRuProcId());
        assertFalse(again.isPending());
        assertEquals(1, rows("pbs_flowrutask").length);
        assertEquals(Arrays.asList("25", "05"), statuses("pbs_flowrunode", "nodestatus"));
    }

    @Test
    void startWithoutAHandlerLeavesTheProcessPendingAndTellsItsCreator() {
        seed("1", 0L, false, false);
        FlowRuProcBo bo = bo(OBJ, "1");
        service.preCreateProcessInstance(bo);
        // With handler 0, the start is pending: process, node 1 and role 1 stay at 10, a task with
        // handler 0 is made at 10, and the admin gets one message. A second start is pending too.
        assertTrue(service.startProcess(bo).isPending());
        assertEquals("10", load("pbs_flowruproc")[0].getString("procstatus"));
        assertEquals(Arrays.asList("10", "05"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals(Arrays.asList("10", "05"), statuses("pbs_flowrurole", "rolestatus"));
        DynamicObject task = onlyTaskOf(1);
        assertEquals(0L, task.getLong("handler.id"));
        assertEquals("10", task.getString("taskstatus"));
        assertEquals(1, MessageCenter.sentTo(ADMIN).size());
        assertTrue(service.startProcess(bo).isPending());
    }

    @Test
    void manualOperationNodeMakesItsTasksWaitToBeSent() {
        seed("1", H1, true, false);
        FlowRuProcBo bo = bo(OBJ, "1");
        service.preCreateProcessInstance(bo);
        assertFalse(service.startProcess(bo).isPending());
        // On a manual-operation node the task is made at 70, while the process still runs at 25.
        assertEquals("70", onlyTaskOf(1).getString("taskstatus"));
        assertEquals("25", load("pbs_flowruproc")[0].getString("procstatus"));
    }

    @Test
    void evaluationStartSetsUpCrossNodesFromTheObjectsIndicators() {
        seed("2", H1, false, true);
        FlowRuProcBo bo = bo(OBJ, "2");
        service.preCreateProcessInstance(bo);
        // Before the start only node 1's role exists; the cross role of node 2 is created by the
        // start.
        assertEquals(1, rows("pbs_flowrurole").length);
        service.startProcess(bo);
        DynamicObject node2 = load("pbs_flowrunode", new QFilter("index", "=", 2))[0];
        assertTrue(node2.getBoolean("iscrossnode"));
        DynamicObject[] crossRoles = load("pbs_flowrurole", new QFilter("flowrunode", "=", node2.getLong("id")));
        assertEquals(1, crossRoles.length);
        assertTrue(crossRoles[0].getBoolean("iscrossrole"));
        // The cross role comes from set S1 and its definition role 7302. Its task goes to the
        // set's handler 1101 (equal to H1) at 05 and carries indicator 6001.
        assertEquals("S1", crossRoles[0].getString("setno"));
        assertEquals(7302L, crossRoles[0].getLong("flowdefrole.id"));
        DynamicObject task = onlyTaskOf(2);
        assertEquals(H1, task.getLong("handler.id"));
        assertEquals("05", task.getString("taskstatus"));
        assertEquals(6001L, task.getDynamicObjectCollection("entryentity").get(0).getLong("indicatorid"));
        // the first node runs as usual
        assertEquals("20", onlyTaskOf(1).getString("taskstatus"));
    }

    @Test
    void batchPreCreateWorksInGroupsAndKeepsExistingProcesses() {
        seed("1", H1, false, false);
        long existing = service.preCreateProcessInstance(bo(OBJ, "1")).get(0);
        List<FlowRuProcBo> bos = new ArrayList<>();
        // Requests for OBJ through OBJ + 500, so OBJ is already pre-created.
        for (long i = 0; i < 501; i++) {
            bos.add(bo(OBJ + i, "1"));
        }
        FlowRuProcBatchDomainService batch = new FlowRuProcBatchDomainService();
        CommonResultBo result = batch.preCreateProcessInstance(bos, null);
        assertEquals(1, result.getCode());
        // The id list holds only the 500 new processes, while the result map covers all 501
        // objects, with OBJ mapped to its existing process.
        assertEquals(500, result.getIdList().size());
        assertEquals(501, result.getResultMap().size());
        assertEquals(existing, result.getResultMap().get(OBJ));
        assertEquals(501, rows("pbs_flowruproc", new QFilter("procstatus", "=", "05")).length);
        // Each process has two nodes and two roles: 501 × 2 = 1002.
        assertEquals(1002, rows("pbs_flowrunode", new QFilter("nodestatus", "=", "05")).length);
        assertEquals(1002, rows("pbs_flowrurole").length);
        assertEquals(0, rows("pbs_flowrutask").length);
        assertEquals(501, rows("pbs_evalobjprocinfo").length);

        // A repeat creates nothing new and returns the same object-to-process map.
        CommonResultBo again = batch.preCreateProcessInstance(bos, null);
        assertEquals(Collections.emptyList(), again.getIdList());
        assertEquals(result.getResultMap(), again.getResultMap());
        assertEquals(501, rows("pbs_flowruproc").length);
    }

    @Test
    void restartDeprecatesTheProcessAndStartsANewOne() {
        seed("1", H1, false, false);
        FlowRuProcBo bo = bo(OBJ, "1");
        long oldId = service.preCreateProcessInstance(bo).get(0);
        service.startProcess(bo);
        long oldTask = onlyTaskOf(1).getLong("id");

        // Restart moves the old process to 90 and its task to 80, then starts a new process at 25
        // with one task for H1 at 20.
        FlowRuResultBo result = service.reStartProcess(bo);
        long newId = result.getRuProcId();
        assertTrue(newId != oldId && newId > 0);
        assertEquals("90", load("pbs_flowruproc", new QFilter("id", "=", oldId))[0].getString("procstatus"));
        assertEquals("80", load("pbs_flowrutask", new QFilter("id", "=", oldTask))[0].getString("taskstatus"));
        assertEquals("25", load("pbs_flowruproc", new QFilter("id", "=", newId))[0].getString("procstatus"));
        DynamicObject[] tasks = load("pbs_flowrutask", new QFilter("flowruproc", "=", newId));
        assertEquals(1, tasks.length);
        assertEquals(H1, tasks[0].getLong("handler.id"));
        assertEquals("20", tasks[0].getString("taskstatus"));
    }
}
