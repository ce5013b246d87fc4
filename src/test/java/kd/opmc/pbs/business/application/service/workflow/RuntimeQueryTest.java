/*
 * Checks the read side of FlowRuProcApplicationService and of the workflow domain services against
 * one runtime state built by start: two evaluation processes, task t1 of user 11 submitted on 601,
 * t2 of user 11 still waiting on 602, and the auditor's task on 601 held on the manual node. start
 * stores the process ids, the two tasks of user 11 and the batch id of user 11's merged message in
 * fields, so every test must call start first. Queries, report DataSets and batch lookups are then
 * compared against those ids. The helpers turn results into sorted id lists, field lists,
 * task-keyed maps or blank-joined report rows, and map builds expected maps from alternating keys
 * and values.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.domain.workflow.service.ProcessInfoDomainService;

/**
 * The sample seed as an evaluation flow: objects 601 and 602, scorer 11 on node 1, auditor 12 on node 2, which is a
 * manual node (its task is held). Both processes are started through the queue, so user 11 gets one merged message
 * for both tasks; then 601's task is submitted.
 */
class RuntimeQueryTest {
    private final FlowRuProcApplicationService app = new FlowRuProcApplicationService();
    /**
     * The process of object 601, since start reads processes sorted by evaluation object.
     */
    private long p1;
    /**
     * The process of object 602.
     */
    private long p2;
    /**
     * User 11's task on p1, submitted by start.
     */
    private long t1;
    /**
     * User 11's task on p2, left waiting.
     */
    private long t2;
    /**
     * The task id stored on user 11's message log row, used as the batch key of the merged
     * message.
     */
    private long batch;

    @Test
    void queriesReadTheStartedProcesses() {
        start();
        // The auditor's task on p1, created when t1's submit finished node 1.
        long t3 = task(p1, 12L).getLong("id");
        List<Long> tasks = Arrays.asList(t1, t2, t3);
        // ids sorts, so this comparison ignores the order the service returns.
        assertEquals(Arrays.asList(p1, p2), ids(app.queryProcByEvaObjIds(Arrays.asList(601L, 602L))));
        assertEquals("25", app.queryProcStatus(p1));
        DynamicObject[] nodes = app.queryAllNodeByProcId(p1);
        // Node 1 is finished after t1's submit and the manual node 2 is at 25.
        assertEquals(Arrays.asList("45", "25"), values(nodes, "nodestatus"));
        // audit roles carry no weight
        assertEquals(Arrays.asList("100", "0"), values(app.queryAllRoleByProcId(p1), "roleweight"));
        // t1 is submitted; the auditor's task t3 is held at 70 on the manual node.
        assertEquals(Arrays.asList("40", "70"), values(app.queryAllTaskByProcId(p1), "taskstatus"));
        List<Long> nodeIds = ids(nodes);
        // The map is keyed by node id; node 1 of p1 holds only t1.
        assertEquals(Arrays.asList(t1), ids(app.queryTaskByNodeIds(nodeIds).get(nodeIds.get(0)).toArray(new DynamicObject[0])));
        // Only node 2 appears, so the finished node 1 offers no task whose handler can be set.
        assertEquals(Collections.singleton(nodeIds.get(1)), app.queryCanSetHandlerTaskByNodeIds(nodeIds).keySet());
        // t2 on the other process still waits at 20.
        assertEquals(map(t1, "40", t2, "20", t3, "70"), new WorkFlowApplicationService().queryTasksStatusByIds(tasks));
        assertEquals(map(t1, "45", t2, "25", t3, "25"), app.queryRoleStatusByIds(tasks));
        // Each task maps to the index of its node: t1 and t2 sit on node 1, t3 on node 2.
        assertEquals(map(t1, 1, t2, 1, t3, 2), app.getTaskIdIndexMap(tasks));
        // The expected values are the node types rewritten by start's seed edits.
        assertEquals(map(t1, 900004L, t2, 900004L, t3, 900005L), app.queryDefNodeByTaskIds(tasks));
        // Only the two requested tasks appear in the map.
        assertEquals(map(t1, nodeIds.get(0), t3, nodeIds.get(1)),
                app.getNodeIdAndTaskIdMapVO(Arrays.asList(t1, t3)).getTaskIdToNodeId());
        assertEquals(Arrays.asList(t1, t3), ids(app.queryNoOperateTasksById(tasks)));
        // 121 is the role id given in the seed.
        assertEquals(121L, app.queryNodeRoleByTask(t1).getLong("id"));
        // The node object carries its definition node and, per role, its tasks; the first task of
        // the first role is t1.
        FlowRuNodeBo node = app.getRuNodeInstance(nodeIds.get(0));
        assertEquals(111L, node.getFlowDefNode().getLong("id"));
        assertEquals(t1, node.getFlowRuRoleBoList().get(0).getFlowRuTaskList().get(0).getLong("id"));
        // Both processes of activity 401 on flow 101 are returned.
        assertEquals(2, app.haveInHandCompleteProcs(401L, 101L).length);
        assertEquals(Collections.singletonMap(401L, "Annual review 2024"), app.queryActivityNameByIds(Arrays.asList(401L)));

        // the merged message's batch lists both tasks of user 11
        assertEquals(map(t1, 601L, t2, 602L), details(app.getBatchTaskDetails(batch, null), "actEvaObjId"));
        assertEquals(map(t1, "40", t2, "20"), details(app.getAllBatchTaskDetails(Arrays.asList(batch)).get(batch), "taskStatus"));
        // Here the first argument is task t1, yet t2 of the same batch comes back; the filter
        // keeps only tasks at 20.
        assertEquals(map(t2, "20"), details(app.getBatchTaskDetails(t1, new QFilter("taskstatus", "=", "20")), "taskStatus"));
        // Results are grouped by batch id, each row holding taskId and actEvaObjId.
        Map<String, Long> row = app.queryBatchTaskByFitlers(new QFilter("actevaobj", "=", 602L)).get(batch).get(0);
        assertEquals(Arrays.asList(t2, 602L), Arrays.asList(row.get("taskId"), row.get("actEvaObjId")));

        FlowRunSupDomainService sup = new FlowRunSupDomainService();
        // One process is found for 601, whose node ids in returned order must equal the sorted
        // nodeIds.
        assertEquals(Arrays.asList(nodeIds), sup.getAllNodesByActevalobjId(601L).stream()
                .map(p -> p.getFlowRuNodeBoList().stream().map(n -> n.getFlowRuNode().getLong("id")).collect(Collectors.toList()))
                .collect(Collectors.toList()));
        // only processed tasks are listed per node
        assertEquals(Collections.singleton(nodeIds.get(0)),
                sup.getFlowInfoByActObjId(Arrays.asList(601L, 602L)).getKeyNodeIdValTask().keySet());
        FlowAssistDomainService assist = new FlowAssistDomainService();
        // Node 1 lists t1, while node 2's list is empty even though its held task exists.
        List<RuNodeTaskBo> nodeTasks = assist.getRuNodeAndTask(Arrays.asList(601L));
        assertEquals(Arrays.asList(Arrays.asList(t1), Collections.emptyList()), nodeTasks.get(0).getNodeBoList().stream()
                .map(n -> n.getRuTaskIdList()).collect(Collectors.toList()));
        // Only 601 is waiting to be sent for activity 401.
        assertEquals(Arrays.asList(601L), assist.getBeWaittingSendActEvaObjIdListByActivity(401L));
        // 601 maps to true, 602 to false.
        assertEquals(map(601L, true, 602L, false), assist.hasToBeSendTaskEvaluate(Arrays.asList(601L, 602L)));
        // The text joins each node's name and handler name, the name in full-width brackets, with
        // "->".
        assertEquals("Set indicators（Zhang Wei）->Confirm indicators（Li Na）",
                new ProcessInfoDomainService().getProcessInfo(Arrays.asList(p1)).get(p1));
    }

    @Test
    void reportsJoinNodesRolesAndTasks() {
        start();
        // the new handler's task replaces the expired one on the same role
        assertTrue(app.changeHandler(t2, 12L));
        // The new task of user 12 on p2.
        long t4 = task(p2, 12L).getLong("id");
        // String.valueOf prints absent columns as "null".
        List<String> runtime = report(app.queryFlowRuntimeReportDataSet(p2), "nodestatus", "rolestatus", "rutaskbasedata",
                "taskhandler", "taskstatus", "iscotask");
        // The new task leads, the replaced t2 now shows 80, and node 2, not started, has a role
        // row but no task.
        assertEquals(Arrays.asList("25 25 " + t4 + " 12 20 false", "25 25 " + t2 + " 11 80 false", "05 05 null null null null"),
                runtime);
        // the task report leaves out expired tasks, the node report tasks at all
        assertEquals(Arrays.asList("Set indicators " + t4 + " 20", "Confirm indicators null null"),
                report(app.queryFlowTaskReportDataSet(p2), "nodename", "rutaskbasedata", "taskstatus"));
        // Roles are read in the same id order as the node report rows.
        DynamicObject[] roles = app.queryAllRoleByProcId(p2);
        // One row per role, with weight 100 on node 1 and 0 on the audit role.
        assertEquals(Arrays.asList(roles[0].getLong("id") + " 900106 100", roles[1].getLong("id") + " 900106 0"),
                report(app.queryFlowNodeReportDataSet(p2), "rurolebasedata", "roletype", "roleweight"));
        // The first node of p1 holds the submitted t1.
        long node1 = app.queryAllNodeByProcId(p1)[0].getLong("id");
        assertEquals(Arrays.asList(node1 + " 1 " + t1 + " 11 40"), report(app.queryFlowRuntimeNodeReportDataSet(node1),
                "runodebasedata", "turnoversort", "rutaskbasedata", "taskhandler", "taskstatus"));

        // a co-task is left out of the runtime report
        DynamicObject co = new HRBaseServiceHelper("pbs_flowrutask").loadSingle(t4);
        // The co-task flag is written directly, outside the service.
        co.set("iscotask", true);
        new HRBaseServiceHelper("pbs_flowrutask").saveOne(co);
        // t4's row drops, leaving exactly the former second and third rows.
        assertEquals(runtime.subList(1, 3), report(app.queryFlowRuntimeReportDataSet(p2), "nodestatus", "rolestatus",
                "rutaskbasedata", "taskhandler", "taskstatus", "iscotask"));
    }

    @Test
    void unknownProcessAndExpiredOrMissingTasksGiveEmptyResults() {
        start();
        // 999 is assumed to match no process in the seed.
        Long unknown = 999L;
        // The lengths sum to zero only if every array is empty.
        assertEquals(0, app.queryAllNodeByProcId(unknown).length + app.queryAllTaskByProcId(unknown).length
                + app.queryAllRoleByProcId(unknown).length + app.queryProcByProcIds(Arrays.asList(unknown)).length);
        // Each report built for the unknown process yields no row.
        for (DataSet set : Arrays.asList(app.queryFlowRuntimeReportDataSet(unknown), app.queryFlowTaskReportDataSet(unknown),
                app.queryFlowNodeReportDataSet(unknown), app.queryFlowRuntimeNodeReportDataSet(unknown))) {
            assertFalse(set.hasNext());
        }
        assertTrue(new ProcessInfoDomainService().getProcessInfo(Arrays.asList(unknown)).isEmpty());
        assertTrue(new FlowRunSupDomainService().getRuProcInstance(unknown).getFlowRuNodeBoList().isEmpty());
        // An unknown id used as a batch gives an empty map.
        assertTrue(app.getAllBatchTaskDetails(Arrays.asList(unknown)).isEmpty());

        assertTrue(app.getBatchTaskDetails(unknown, null).isEmpty());
        // Changing the handler moves t2 to 80, after which a lookup by t2 finds nothing.
        assertTrue(app.changeHandler(t2, 12L));
        assertTrue(app.getBatchTaskDetails(t2, null).isEmpty());
        // a batch whose tasks have all expired resolves to no task
        expire(t1);
        // With t1 at 80 as well, both tasks of the batch are expired and the batch resolves to
        // nothing.
        assertTrue(app.getBatchTaskDetails(batch, null).isEmpty());
    }

    /** Starts both processes, submits 601's task as user 11 and lets the message center report. */
    private void start() {
        // The seed is read from the working directory; an IOException becomes unchecked so the
        // tests need not declare it.
        String seed;
        try {
            seed = new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The seed edits switch the workflow type to "2" and the node types; the regex uses
        // replaceFirst with a lazy match that cannot cross a closing brace, so only the manualop
        // flag inside the first object with id 112 turns true.
        ExampleHost.load(seed.replace("\"workflowtype\": \"1\"", "\"workflowtype\": \"2\"").replace("900001", "900004")
                .replace("900003", "900005").replaceFirst("(\"id\": 112[^}]*?\"manualop\": )false", "$1true"));
        ExampleHost.start(Arrays.asList(601L, 602L), "2");
        // Sorting by actevalobj makes procs[0] the process of 601.
        DynamicObject[] procs = new HRBaseServiceHelper("pbs_flowruproc").query("id", new QFilter[0], "actevalobj");
        p1 = procs[0].getLong("id");
        p2 = procs[1].getLong("id");
        // Each process has one task of user 11 on node 1.
        t1 = task(p1, 11L).getLong("id");
        t2 = task(p2, 11L).getLong("id");
        // The submit runs as user 11, then the user goes back to 1 so the tests act as user 1.
        RequestContext.get().setCurrUserId(11L);
        assertTrue(app.submitTask(t1));
        RequestContext.get().setCurrUserId(1L);
        // The batch id is read from the message log only after the callbacks are delivered; it
        // takes the first log row of user 11, so one merged message is expected.
        ExampleHost.deliverCallbacks();
        batch = new HRBaseServiceHelper("pbs_msglog").query("taskid", new QFilter[]{new QFilter("user", "=", 11L)})[0]
                .getLong("taskid");
    }

    /**
     * Takes the first matching task by id; none fails with an index error.
     */
    private static DynamicObject task(long proc, long handler) {
        return new HRBaseServiceHelper("pbs_flowrutask").query("id",
                new QFilter[]{new QFilter("flowruproc", "=", proc), new QFilter("handler", "=", handler)}, "id")[0];
    }

    /**
     * Writes 80 directly, skipping the service, so no log or message follows.
     */
    private static void expire(long taskId) {
        HRBaseServiceHelper tasks = new HRBaseServiceHelper("pbs_flowrutask");
        DynamicObject task = tasks.loadSingle(taskId);
        task.set("taskstatus", "80");
        tasks.saveOne(task);
    }

    /**
     * Ids come back sorted ascending so comparisons do not depend on returned order.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static List<String> values(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Keys each row by its taskId; a repeated task id keeps the last row.
     */
    private static Map<Long, Object> details(List<Map<String, Object>> rows, String key) {
        Map<Long, Object> out = new HashMap<>();
        rows.forEach(r -> out.put((Long) r.get("taskId"), r.get(key)));
        return out;
    }

    /** The report's rows, each as its columns joined by blanks. */
    private static List<String> report(DataSet set, String... columns) {
        // The DataSet is read once and closed here, so callers must not reuse it.
        List<String> rows = new ArrayList<>();
        while (set.hasNext()) {
            DynamicObject row = set.next();
            rows.add(Arrays.stream(columns).map(c -> String.valueOf(row.get(c))).collect(Collectors.joining(" ")));
        }
        set.close();
        return rows;
    }

    /**
     * Pairs arguments as key, value: map(t1, "40", t2, "20") gives {t1=40, t2=20}; a later equal
     * key overwrites, and an odd count fails on the missing value.
     */
    private static <K, V> Map<K, V> map(Object... keysAndValues) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return (Map<K, V>) map;
    }
}
