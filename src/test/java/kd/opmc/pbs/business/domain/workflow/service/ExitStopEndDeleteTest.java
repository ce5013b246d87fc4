/*
 * Tests exiting, stopping, ending and deleting running processes, and ending calibration
 * processes, against an in-memory host seeded from JSON. Most tests call startTwo first, which
 * sets the ids a and b. The tests then call the domain service under test and read entity rows
 * back, through the of, status and rows helpers, to check the status codes each operation leaves
 * on processes, nodes, roles, tasks and operation records. The rows helper orders rows by id, so
 * positional checks follow creation order.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * Exit, stop, end and delete of running processes started from the sample seed: process A has passed its first
 * node (a processed task), process B waits on its first node.
 */
class ExitStopEndDeleteTest {
    /**
     * Refusal message expected for a process that has already been exited (status 90) or stopped
     * (status 45).
     */
    private static final String DEAD = "无法操作“已废弃”或“已完成”的流程。";

    private final FlowRuProcDomainService service = new FlowRuProcDomainService();
    /**
     * Process ids set by startTwo: a is the first process row by id and b the second.
     */
    private long a, b;

    /** Loads the sample seed, starts both indicator processes through the queue and submits A's first task. */
    private List<Long> startTwo() throws Exception {
        // The load result maps each entity to the ids it inserted; only the evaluation objects are
        // needed to start processes.
        List<Long> objIds = ExampleHost.load(new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")),
                StandardCharsets.UTF_8)).get("epa_actevalobj");
        ExampleHost.start(objIds, "1");
        // The query is ordered by id, so procs[0] is the first process created; this relies on the
        // seed starting exactly two processes.
        DynamicObject[] procs = rows("pbs_flowruproc", "id");
        a = procs[0].getLong("id");
        b = procs[1].getLong("id");
        // User 11 handles A's first node, so after this A's first task is processed and A sits on
        // its second node while B still waits.
        submitFirstTaskOf(a, 11L);
        return objIds;
    }

    /**
     * Submission acts as the current user, so the handler is set first and user 1 is restored
     * afterwards so later calls run as the usual user. The task taken is the process's first by
     * id.
     */
    private static void submitFirstTaskOf(long procId, long handler) {
        RequestContext.get().setCurrUserId(handler);
        new FlowRuProcApplicationService().submitTask(rows("pbs_flowrutask", "id", new QFilter("flowruproc", "=", procId))[0].getLong("id"));
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void exitDeprecatesTheProcessAndExpiresItsCurrentNodeRolesAndEveryTask() throws Exception {
        startTwo();
        FlowCommonResultBo result = service.exitProcess(a, "left the company");
        assertEquals("1", result.getCode());
        assertEquals(a, result.getDataId());
        assertEquals("90", status("pbs_flowruproc", "procstatus", a));
        // Node 1 was already finished by the submit and keeps 45; exit expires only the node A is
        // on.
        assertEquals(Arrays.asList("45", "80"), of("pbs_flowrunode", "nodestatus", a));
        assertEquals(Arrays.asList("45", "80"), of("pbs_flowrurole", "rolestatus", a));
        // Unlike stop, exit expires the processed task of node 1 too, so both of A's tasks read
        // 80.
        assertEquals(Arrays.asList("80", "80"), of("pbs_flowrutask", "taskstatus", a));
        // Only one operation record exists here, the one written by this exit.
        DynamicObject op = rows("pbs_flowruoprecord", "flowruproc,optype,description")[0];
        assertEquals(a, op.getLong("flowruproc.id"));
        assertEquals("40", op.getString("optype"));
        assertEquals("left the company", op.getString("description"));
        // Exiting A leaves B's status untouched.
        assertEquals("25", status("pbs_flowruproc", "procstatus", b));

        // refusals first, then the successes; only B changes and gets an op record
        List<FlowCommonResultBo> results = service.batchExitProcess(Arrays.asList(b, 0L, null, 42L, a), "again");
        // The input order is B, 0, null, 42, A. Four refusals cover id 0, null, unknown id 42 and
        // already-exited A, and B's success comes last.
        assertEquals(Arrays.asList("-1", "-1", "-1", "-1", "1"), results.stream().map(FlowCommonResultBo::getCode).collect(Collectors.toList()));
        assertEquals("流程实例ID：“0”不存在，请联系管理员或稍后再试。", results.get(0).getMessage());
        assertEquals("流程不存在，请检查。", results.get(2).getMessage());
        // Index 3 is A, refused because the first exit already deprecated it.
        assertEquals(DEAD, results.get(3).getMessage());
        assertEquals(b, results.get(4).getDataId());
        assertEquals("90", status("pbs_flowruproc", "procstatus", b));
        // B was waiting on node 1, which is expired, while its unreached node 2 keeps 05. A's
        // second node was instead expired, as it was current.
        assertEquals(Arrays.asList("80", "05"), of("pbs_flowrunode", "nodestatus", b));
        // One record each for A and B; refusals write none.
        assertEquals(2, rows("pbs_flowruoprecord", "id").length);
        // The single-process exit refuses null as well.
        assertEquals("-1", service.exitProcess(null, "x").getCode());
    }

    @Test
    void stopFinishesTheCurrentNodeAndExpiresWhatIsLeft() throws Exception {
        startTwo();
        List<FlowCommonResultBo> results = service.stopProcess(Arrays.asList(a, b), "closed");
        assertEquals(Arrays.asList("1", "1"), results.stream().map(FlowCommonResultBo::getCode).collect(Collectors.toList()));
        assertEquals("45", status("pbs_flowruproc", "procstatus", a));
        assertEquals("45", status("pbs_flowruproc", "procstatus", b));
        // A: finished node 1 and its processed task stay; B: later node not reached is expired
        assertEquals(Arrays.asList("45", "45"), of("pbs_flowrunode", "nodestatus", a));
        // Stop keeps A's processed task at 40 and expires only the pending one.
        assertEquals(Arrays.asList("40", "80"), of("pbs_flowrutask", "taskstatus", a));
        assertEquals(Arrays.asList("45", "80"), of("pbs_flowrunode", "nodestatus", b));
        assertEquals(Arrays.asList("45", "05"), of("pbs_flowrurole", "rolestatus", b));
        // B has a single task because only its first node had been reached.
        assertEquals(Collections.singletonList("80"), of("pbs_flowrutask", "taskstatus", b));
        // Stop records use optype 30, where exit records use 40.
        assertEquals(Arrays.asList("30", "30"), Arrays.stream(rows("pbs_flowruoprecord", "optype"))
                .map(o -> o.getString("optype")).collect(Collectors.toList()));

        // A second stop on a stopped process is refused with DEAD and writes no record.
        FlowCommonResultBo again = service.stopProcess(Collections.singletonList(a), "closed").get(0);
        assertEquals("-1", again.getCode());
        assertEquals(DEAD, again.getMessage());
        assertEquals(2, rows("pbs_flowruoprecord", "id").length);
    }

    @Test
    void refusesAProcessNotStartedOrWithoutCurrentNode() throws Exception {
        List<Long> objIds = ExampleHost.load(new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")),
                StandardCharsets.UTF_8)).get("epa_actevalobj");
        // object 1 runs to its end (no current node left); object 2 is only pre-created
        ExampleHost.start(objIds.subList(0, 1), "1");
        // Runs every waiting task of object 1 until its process ends, leaving it without a current
        // node.
        ExampleHost.submitWaitingTasks();
        List<FlowRuProcBo> bos = new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(objIds.subList(1, 2), "1");
        String pre = TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue();
        // Pre-instantiation goes through the queue like a start but leaves the process at 05, so
        // it is not started.
        StartProcessPublisher.publish(new BatchFlowTaskService().batchFlowTaskWrite(bos, pre).getBatchTaskIdList(), pre);
        DynamicObject[] procs = rows("pbs_flowruproc", "id");
        long done = procs[0].getLong("id"), notStarted = procs[1].getLong("id");
        assertEquals("05", status("pbs_flowruproc", "procstatus", notStarted));

        // Each refusal has its own message, matching the order of the input ids.
        List<FlowCommonResultBo> results = service.batchExitProcess(Arrays.asList(done, notStarted), "x");
        assertEquals("流程“已启动”或“已结束”，当前节点已失效。", results.get(0).getMessage());
        assertEquals("评估对象的流程尚未启动，请稍后再试。", results.get(1).getMessage());
        // Stop results are appended so a single check covers all four refusals.
        results.addAll(service.stopProcess(Arrays.asList(done, notStarted), "x"));
        assertTrue(results.stream().allMatch(r -> "-1".equals(r.getCode())));
        assertEquals("45", status("pbs_flowruproc", "procstatus", done));
        assertEquals("05", status("pbs_flowruproc", "procstatus", notStarted));
        assertEquals(Arrays.asList("45", "45"), of("pbs_flowrunode", "nodestatus", done));
        // None of the refused calls wrote an operation record.
        assertEquals(0, rows("pbs_flowruoprecord", "id").length);
    }

    @Test
    void endDeprecatesTheProcessAndExpiresAllItsTasks() throws Exception {
        startTwo();
        assertTrue(service.endProcess(a));
        assertEquals("90", status("pbs_flowruproc", "procstatus", a));
        assertEquals(Arrays.asList("80", "80"), of("pbs_flowrutask", "taskstatus", a));
        // End leaves node statuses alone: node 2 stays 25, while exit would set 80.
        assertEquals(Arrays.asList("45", "25"), of("pbs_flowrunode", "nodestatus", a));
        // An unknown id and null both make end return false rather than throw.
        assertFalse(service.endProcess(0L));
        assertFalse(service.endProcess(null));
        assertEquals("25", status("pbs_flowruproc", "procstatus", b));
        // B's waiting task stays 20, so ending A touches only A.
        assertEquals(Collections.singletonList("20"), of("pbs_flowrutask", "taskstatus", b));
    }

    @Test
    void deleteRemovesTheProcessWithEverythingTiedToIt() throws Exception {
        List<Long> objIds = startTwo();
        // Single quotes become double quotes so the text is JSON, and OA/OB are replaced by the
        // two object ids. This ties each object to its own cross role set, S1 for A and S2 for B.
        Store.load(("{'pbs_indroleset': [{'evaobjid': OA, 'crossrolesetno': 'S1'}, {'evaobjid': OB, 'crossrolesetno': 'S2'}],"
                + " 'pbs_crossroleset': [{'setno': 'S1'}, {'setno': 'S2'}]}").replace('\'', '"')
                .replace("OA", objIds.get(0).toString()).replace("OB", objIds.get(1).toString()));
        // A's task ids are read before deletion, since afterwards no task row links them to A.
        List<Long> tasksOfA = Arrays.stream(rows("pbs_flowrutask", "id", new QFilter("flowruproc", "=", a)))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
        // These must hold first so the zero counts after deletion show rows were removed, not that
        // none existed.
        assertTrue(rows("pbs_batchtaskmap", "id", new QFilter("rutask", "in", tasksOfA)).length > 0);
        assertTrue(rows("pbs_evalobjprocinfo", "id", new QFilter("ruproc", "=", a)).length > 0);

        assertTrue(new FlowRuSecondDomainService().deleteRunProc(Collections.singletonList(a)));
        assertEquals(Collections.singletonList(b), Arrays.stream(rows("pbs_flowruproc", "id")).map(p -> p.getLong("id")).collect(Collectors.toList()));
        for (String entity : Arrays.asList("pbs_flowrunode", "pbs_flowrurole", "pbs_flowrutask")) {
            assertEquals(0, rows(entity, "id", new QFilter("flowruproc", "=", a)).length, entity);
            assertTrue(rows(entity, "id", new QFilter("flowruproc", "=", b)).length > 0, entity);
        }
        assertEquals(0, rows("pbs_batchtaskmap", "id", new QFilter("rutask", "in", tasksOfA)).length);
        // Only B's batch-task map row is left.
        assertEquals(1, rows("pbs_batchtaskmap", "id").length);
        assertEquals(0, rows("pbs_evalobjprocinfo", "id", new QFilter("ruproc", "=", a)).length);
        // Deleting A removes the role set S1 tied to A's object, and the cross role set S1, while
        // B's S2 rows remain.
        assertEquals("S2", rows("pbs_indroleset", "crossrolesetno")[0].getString("crossrolesetno"));
        assertEquals(1, rows("pbs_indroleset", "id").length);
        assertEquals("S2", rows("pbs_crossroleset", "setno")[0].getString("setno"));
        assertEquals(1, rows("pbs_crossroleset", "id").length);
    }

    @Test
    void endCalibrationFinishesTheProcessesAndExpiresWhatIsUnfinished() {
        // Users 1, 11 and 12 exist for the calibration nodes; groups 811 and 812 both belong to
        // activity 801.
        ExampleHost.load(("{'bos_user': [{'id': 1, 'number': 'admin', 'name': 'Admin'}, {'id': 11, 'number': 'z', 'name': 'Z'},"
                + " {'id': 12, 'number': 'l', 'name': 'L'}], 'epa_calibactivity': [{'id': 801, 'name': 'Cal'}],"
                + " 'epa_calibgroup': [{'id': 811, 'name': 'G1', 'launcher': 1}, {'id': 812, 'name': 'G2', 'launcher': 1}],"
                + " 'epa_calibactgroup': [{'calibactivity': 801, 'calibgroup': 811}, {'calibactivity': 801, 'calibgroup': 812}]}")
                .replace('\'', '"'));
        CalibrationFlowBo flow = new CalibrationFlowBo();
        flow.setNumber("CF1");
        flow.setFlowName("Calibrate");
        List<CalibrationFlowNodeBo> nodes = new ArrayList<>();
        // Two sequential nodes, node i handled by user 10 + i, so node 1 is user 11 and node 2 is
        // user 12.
        for (int i = 1; i <= 2; i++) {
            CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
            node.setNodeSeq(i);
            node.setNodeTypeId(900004L);
            node.setNodeName("C" + i);
            node.setUserIdList(Collections.singletonList(10L + i));
            nodes.add(node);
        }
        flow.setNodeList(nodes);
        // The save returns a map from flow number to the saved flow id.
        long flowId = new CalibrationFlowDomainService().saveCalibrationFlow(Collections.singletonList(flow)).get("CF1");
        List<FlowRuProcBo> bos = new ArrayList<>();
        for (long group : new long[]{811L, 812L}) {
            // One process per calibration group, with the group id passed as actEvalObjId.
            bos.add(FlowRuProcBo.builder().actEvalObjId(group).flowVid(flowId).workflowType("4").settingMode("10").activityId(801L).build());
        }
        String start = TaskTypeEnum.CALIBRATION_START.getValue();
        StartProcessPublisher.publish(new BatchFlowTaskService().batchFlowTaskWrite(bos, start).getBatchTaskIdList(), start);
        DynamicObject[] procs = rows("pbs_flowruproc", "id,procstatus");
        assertEquals(2, procs.length);
        long p1 = procs[0].getLong("id"), p2 = procs[1].getLong("id");
        // The second process is started and waiting on its first node (25).
        assertEquals("25", procs[1].getString("procstatus"));
        // p1 moves past node 1 so the two processes are ended from different points.
        submitFirstTaskOf(p1, 11L);

        // This result's code is compared as the number 1, not the string "1" used by the other
        // services.
        assertEquals(1, new CalibrationFlowRunDomainService().endCalibrationProcess(Arrays.asList(p1, p2)).getCode());
        // Ending clears each process's current node (id 0) and empties its entryentity rows.
        for (DynamicObject proc : rows("pbs_flowruproc", "procstatus,currentnode,entryentity.ruroleid")) {
            assertEquals("45", proc.getString("procstatus"));
            assertEquals(0L, proc.getLong("currentnode.id"));
            assertEquals(0, proc.getDynamicObjectCollection("entryentity").size());
        }
        // p1's finished node 1 and processed task keep 45 and 40, and whatever was unfinished
        // becomes 80.
        assertEquals(Arrays.asList("45", "80"), of("pbs_flowrunode", "nodestatus", p1));
        assertEquals(Arrays.asList("45", "80"), of("pbs_flowrurole", "rolestatus", p1));
        assertEquals(Arrays.asList("40", "80"), of("pbs_flowrutask", "taskstatus", p1));
        // p2 never finished a node, so all its nodes, roles and its one task become 80.
        assertEquals(Arrays.asList("80", "80"), of("pbs_flowrunode", "nodestatus", p2));
        assertEquals(Arrays.asList("80", "80"), of("pbs_flowrurole", "rolestatus", p2));
        assertEquals(Collections.singletonList("80"), of("pbs_flowrutask", "taskstatus", p2));
    }

    /** The field of the process's rows in id order (nodes and roles follow node order, tasks creation order). */
    private static List<String> of(String entity, String field, long procId) {
        return Arrays.stream(rows(entity, field, new QFilter("flowruproc", "=", procId)))
                .map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static String status(String entity, String field, long id) {
        // Takes the first matching row, so an id without a row fails with an index error.
        return rows(entity, field, new QFilter("id", "=", id))[0].getString(field);
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        // Every query is ordered by id, which the positional assertions depend on.
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
