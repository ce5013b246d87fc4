/*
 * Drives the rollback entry points of FlowRuProcApplicationService and FlowRuSecondDomainService
 * on processes that setUp brings to a chosen point. It then reads back node, role and task
 * statuses, operation records, sent messages and the last message log template. setUp runs at the
 * start of each scenario: it reloads the seed (optionally rewritten and given a second role on
 * node 2), starts both objects and submits open tasks as their handlers. It then resets the
 * current user and the message center, so assertions see only what the rollback produced. nodes,
 * roles and tasks render each process as sorted strings, which assertEachProc checks for both
 * processes at once. Several tests call setUp again to rerun from a newly loaded seed.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * Rollback of tasks, nodes and roles on the sample two-node flow: both processes have their first node
 * finished and their second node running. Statuses are read per process as "node index.role sort:status".
 */
class RollbackTest {

    /**
     * Compared verbatim with the message returned when no task can be rolled back.
     */
    private static final String NO_TASK = "当前无可回退的任务，请重新确认。";

    private final FlowRuProcApplicationService app = new FlowRuProcApplicationService();
    private final FlowRuSecondDomainService second = new FlowRuSecondDomainService();
    /**
     * Ids of all process rows, refreshed by every setUp call.
     */
    private List<Long> procs;

    @Test
    void batchRollbackOfRunningTasksReopensTheFirstNodeAndTheFlowGoesOn() throws Exception {
        // Type "1" without the second role. After setUp, node 1 is done and node 2 has one running
        // task per process.
        setUp("1", false);
        // Rolls back the running node-2 tasks. The reason text is later found in the operation
        // records and the message.
        FlowValidateResultBo result = app.batchRollbackTasks(tasks("20"), "wrong targets");

        assertEquals("1", result.getCode());
        assertTrue(result.getValidateMap().isEmpty());
        for (Long proc : procs) {
            // Node 1 reopens at "25" and node 2 goes to "50". The process's current node is back
            // at index 1, and its entryentity's first role has turnover sort 1.
            assertEquals("1:25 2:50", nodes(proc));
            assertEquals("1.1:25 2.1:50", roles(proc));
            assertEquals("1.1:20 2.1:50", tasks(proc));
            DynamicObject row = row("pbs_flowruproc", "currentnode.index,procstatus,entryentity.ruroleid", proc);
            assertEquals(1, row.getInt("currentnode.index"));
            assertEquals("25", row.getString("procstatus"));
            assertEquals(1, row.getDynamicObjectCollection("entryentity").get(0).getInt("ruroleid.turnoversort"));
        }
        // Every running task after the rollback, that is each reopened node-1 task, is flagged
        // isrollbacked.
        assertTrue(Arrays.stream(rows("pbs_flowrutask", "isrollbacked", new QFilter("taskstatus", "=", "20")))
                .allMatch(t -> t.getBoolean("isrollbacked")));
        // One operation record of type "70" per process, with the reason as its description.
        assertEquals(Arrays.asList("70 wrong targets", "70 wrong targets"), ops());
        // one merged return message for the handler of both reopened tasks
        List<MessageInfo> sent = newMessages();
        // Both reopened tasks belong to user 11, so a single merged message is sent, logged with
        // the RETURN_FORMULATE_MUL template.
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList(11L), sent.get(0).getUserIds());
        assertTrue(sent.get(0).getContent().contains("wrong targets"));
        assertEquals(FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL.getTemplateId(), lastMsgTemplate());

        // Four submissions, two per process, take both flows through both nodes to "45".
        assertEquals(4, ExampleHost.submitWaitingTasks().size());
        assertTrue(Arrays.stream(rows("pbs_flowruproc", "procstatus")).allMatch(p -> "45".equals(p.getString("procstatus"))));
    }

    @Test
    void batchRollbackStepsBackOneRoleOrToTheProcessedTask() throws Exception {
        // With the second role, setUp submits two rounds, so role 2.1 is done and 2.2 runs.
        // Rolling back the running tasks steps back one role: 2.1 reopens, 2.2 goes to "50" and
        // node 1 stays "45".
        setUp("1", true);
        assertEquals("1", app.batchRollbackTasks(tasks("20"), "r").getCode());
        assertEachProc("1:45 2:25", "1.1:45 2.1:25 2.2:50", "1.1:40 2.1:20 2.2:50");

        // Rolling back the finished node-1 tasks instead reopens node 1 and sets every role and
        // task of node 2 to "50".
        setUp("1", true);
        List<Long> firstNodeTasks = Arrays.stream(rows("pbs_flowrutask", "id", new QFilter("flowrunode.index", "=", 1)))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
        assertEquals("1", app.batchRollbackTasks(firstNodeTasks, "r").getCode());
        assertEachProc("1:25 2:50", "1.1:25 2.1:50 2.2:50", "1.1:20 2.1:50 2.2:50");
    }

    @Test
    void rollbackToSpecifiedNodeOrRoleReopensTheNamedNode() throws Exception {
        // the parameters an extension builds for batchRollbackTasks: the first node of each task's process
        setUp("2", false);
        // Builds one parameter per running task, each naming the index-1 node of that task's
        // process, in the same order firstNodes derives those ids.
        List<RollbackParamBo> params = new FlowAssistDomainService().assembleRollbackToFirstNodeParams(tasks("20"), "again", "2");
        assertEquals(firstNodes(), params.stream().map(RollbackParamBo::getRuNodeId).collect(Collectors.toList()));
        assertEquals("1", app.rollbackToSpecifiedNode(params).getCode());
        assertReopenedFirstNodes();
        // one message per reopened node, each with the reason given for it
        List<MessageInfo> sent = newMessages();
        // Two messages, unlike the single merged message from batchRollbackTasks, both to user 11.
        assertEquals(2, sent.size());
        assertTrue(sent.stream().allMatch(m -> m.getUserIds().equals(Collections.singletonList(11L))
                && m.getContent().contains("again")));

        // The map-based node and role variants run against the same two-role state, each on a
        // newly loaded seed. The expected statuses show node 1 being reopened for both objects
        // listed under actevalobj.
        for (String variant : Arrays.asList("node", "role")) {
            setUp("2", true);
            Map<String, Object> map = new HashMap<>();
            map.put("nodeDefId", 111L);
            map.put("activityId", 401L);
            map.put("actevalobj", Arrays.asList(601L, 602L));
            map.put("workflowType", "2");
            map.put("reason", "again");
            FlowValidateResultBo result = "node".equals(variant) ? second.rollbackToSpecifiedNode(map)
                    : second.rollbackToSpecifiedRole(map);
            assertEquals("1", result.getCode());
            assertEachProc("1:25 2:50", "1.1:25 2.1:50 2.2:50", "1.1:20 2.1:50 2.2:50");
            List<MessageInfo> msgs = newMessages();
            // Each variant sends one message, logged with RETURN_EVALUATE_MUL. The variant name
            // labels a failing assertion.
            assertEquals(1, msgs.size(), variant);
            assertTrue(msgs.get(0).getContent().contains("again"));
            assertEquals(FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL.getTemplateId(), lastMsgTemplate());
        }
    }

    @Test
    void rollbackToSpecifiedTaskReopensTheChosenProcessedTask() throws Exception {
        setUp("2", true);
        List<RollbackParamBo> params = new ArrayList<>();
        // Picks the finished node-2 tasks, which belong to role 2.1. Each reason includes the task
        // id, so every message can be matched to its task.
        for (DynamicObject t : rows("pbs_flowrutask", "id,flowruproc", new QFilter("taskstatus", "=", "40"),
                new QFilter("flowrunode.index", "=", 2))) {
            // Passes no node id, with rollback type "2".
            params.add(param(t.getLong("id"), t.getLong("flowruproc.id"), null, "2", "redo " + t.getLong("id")));
        }
        assertEquals("1", app.rollbackToSpecifiedTask(params).getCode());
        // Same end state as stepping back one role: the chosen task reruns at "20" and role 2.2
        // goes to "50".
        assertEachProc("1:45 2:25", "1.1:45 2.1:25 2.2:50", "1.1:40 2.1:20 2.2:50");
        // one message per task, each with its own reason
        List<MessageInfo> sent = newMessages();
        assertEquals(2, sent.size());
        for (RollbackParamBo p : params) {
            // Each reason appears in a message addressed to user 12.
            assertTrue(sent.stream().anyMatch(m -> m.getUserIds().equals(Collections.singletonList(12L))
                    && m.getContent().contains(p.getReason())));
        }
    }

    @Test
    void lastNodeOrRoleStepsBackOneRoleWhileCalibrationReturnsTheWholeNode() throws Exception {
        setUp("2", true);
        // When node 2 has a role before the running one, the rollback steps back to that role.
        assertEquals("1", app.rollbackToLastNodeOrRole(openParams("2")).getCode());
        assertEachProc("1:45 2:25", "1.1:45 2.1:25 2.2:50", "1.1:40 2.1:20 2.2:50");
        assertEquals(1, newMessages().size());

        setUp("2", false);
        // With a single role on node 2, the same call reopens node 1 instead.
        assertEquals("1", app.rollbackToLastNodeOrRole(openParams("2")).getCode());
        assertReopenedFirstNodes();

        setUp("2", true);
        // The calibration variant returns the whole of node 1 even though node 2 has a previous
        // role, putting both node-2 roles at "50".
        assertEquals("1", second.rollbackToLastNodeOrRole4Calib(openParams("2")).getCode());
        for (Long proc : procs) {
            assertEquals("1:25 2:50", nodes(proc));
            assertEquals("1.1:25 2.1:50 2.2:50", roles(proc));
            assertEquals("1.1:20 2.1:50 2.2:50", tasks(proc));
            assertEquals(1, row("pbs_flowruproc", "currentnode.index", proc).getInt("currentnode.index"));
        }
        // openParams gives every rollback the reason "back", which appears in the two operation
        // records.
        assertEquals(Arrays.asList("70 back", "70 back"), ops());
        assertEquals(1, newMessages().size());
    }

    @Test
    void rollbackTaskReturnsOneRoleAndRefusesExpiredReturnedOrMixedRoleTasks() throws Exception {
        // Type "2", one role per node. The two finished tasks come from different processes, so
        // they belong to different roles.
        setUp("2", false);
        List<Long> done = tasks("40");
        String before = nodes(procs.get(0)) + roles(procs.get(0)) + tasks(procs.get(0));
        // The mixed selection is refused as a whole: every id is on the fail list, and no status
        // or record changes.
        FlowRollbackResultBo mixed = second.rollbackTask(done, "x");
        assertEquals("-1", mixed.getCode());
        assertEquals("请选择属于同一角色的任务退回。", mixed.getMessage());
        assertEquals(done, mixed.getFailList());
        assertEquals(before, nodes(procs.get(0)) + roles(procs.get(0)) + tasks(procs.get(0)));
        assertTrue(ops().isEmpty());

        Long task = done.get(0);
        Long proc = row("pbs_flowrutask", "flowruproc", task).getLong("flowruproc.id");
        // A single finished task rolls back its own role: node 1 reopens and node 2 goes to "50".
        assertEquals("1", second.rollbackTask(Collections.singletonList(task), "score again").getCode());
        assertEquals("1:25 2:50", nodes(proc));
        assertEquals("1.1:25 2.1:50", roles(proc));
        assertEquals("1.1:20 2.1:50", tasks(proc));
        assertEquals(Collections.singletonList("70 score again"), ops());
        List<MessageInfo> sent = newMessages();
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList(11L), sent.get(0).getUserIds());
        assertTrue(sent.get(0).getContent().contains("score again"));

        Long returned = Arrays.stream(rows("pbs_flowrutask", "id", new QFilter("taskstatus", "=", "50")))
                .map(t -> t.getLong("id")).findFirst().get();
        // The "50" task produced by the previous rollback is sent together with a running task.
        // Only the "50" task is on the fail list, and the record count stays at 1.
        FlowRollbackResultBo refused = second.rollbackTask(Arrays.asList(returned, tasks("20").get(0)), "y");
        assertEquals("-1", refused.getCode());
        assertEquals("存在“已失效”或“已退回”的任务。", refused.getMessage());
        assertEquals(Collections.singletonList(returned), refused.getFailList());
        assertEquals(1, ops().size());
    }

    @Test
    void emptyInputFirstHandlersAndFinishedProcessesAreReported() throws Exception {
        // Type "1", one role per node.
        setUp("1", false);
        // None of these calls has a task to roll back: one gets an empty list, the others a
        // process with no task id. All three return NO_TASK.
        for (FlowValidateResultBo empty : Arrays.asList(app.batchRollbackTasks(new ArrayList<>(), "x"),
                app.rollbackToSpecifiedTask(Collections.singletonList(param(null, procs.get(0), null, "1", "x"))),
                app.rollbackToLastNodeOrRole(Collections.singletonList(param(null, procs.get(0), null, "2", "x"))))) {
            assertEquals("-1", empty.getCode());
            assertEquals(NO_TASK, empty.getMessage());
        }
        assertEquals("-1", second.rollbackToLastNodeOrRole4Calib(
                Collections.singletonList(param(null, procs.get(0), null, "4", "x"))).getCode());

        // the process of the second object finishes; its task is reported while the other rolls back
        List<Long> open = tasks("20");
        // The second running task, submitted as user 12, finishes its process. The batch rollback
        // then reports that task by id while the other process still rolls back.
        Long finishedTask = open.get(1);
        Long finishedProc = row("pbs_flowrutask", "flowruproc", finishedTask).getLong("flowruproc.id");
        RequestContext.get().setCurrUserId(12L);
        app.submitTask(finishedTask);
        // Later calls run as user 1 again.
        RequestContext.get().setCurrUserId(1L);
        FlowValidateResultBo result = app.batchRollbackTasks(open, "x");
        assertEquals("-1", result.getCode());
        assertEquals(Collections.singletonMap(finishedTask, "Liu Yang（P022）：当前评估对象的流程状态为“已完成”，不支持退回。"),
                result.getValidateMap());
        assertEquals("1:45 2:45", nodes(finishedProc));
        Long other = procs.get(0).equals(finishedProc) ? procs.get(1) : procs.get(0);
        assertEquals("1:25 2:50", nodes(other));

        // the handlers of the first node cannot return their tasks
        ExampleHost.load(seed("1", false));
        ExampleHost.start(Arrays.asList(601L, 602L), "1");
        List<Long> first = tasks("20");
        result = app.batchRollbackTasks(first, "x");
        assertEquals("-1", result.getCode());
        assertEquals(first.size(), result.getValidateMap().size());
        assertTrue(result.getValidateMap().values().stream().allMatch("您是流程的首位任务处理人，不支持退回。"::equals));
        assertTrue(ops().isEmpty());
    }

    /** Loads the sample seed (type "2" turns it into an evaluation flow; role2 adds a second round to node 2),
     *  starts both processes and submits every task until the last round of node 2 runs. */
    private void setUp(String type, boolean role2) throws Exception {
        // type selects both the seed rewrite and the workflow type passed to start.
        ExampleHost.load(seed(type, role2));
        ExampleHost.start(Arrays.asList(601L, 602L), type);
        // The first round submits node 1's tasks. With role2, a second round submits role 2.1's
        // tasks, leaving role 2.2 running.
        for (int round = 0; round < (role2 ? 2 : 1); round++) {
            for (Long task : tasks("20")) {
                // Each task is submitted as its own handler.
                RequestContext.get().setCurrUserId(row("pbs_flowrutask", "handler", task).getLong("handler.id"));
                app.submitTask(task);
            }
        }
        RequestContext.get().setCurrUserId(1L);
        procs = Arrays.stream(rows("pbs_flowruproc", "id")).map(p -> p.getLong("id")).collect(Collectors.toList());
        // Drops the messages produced while starting and submitting.
        MessageCenter.clear();
    }

    private static String seed(String type, boolean role2) throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")), StandardCharsets.UTF_8);
        if ("2".equals(type)) {
            // The workflow type and the two type codes are changed by plain string replacement, so
            // the seed file has to contain exactly these spellings.
            seed = seed.replace("\"workflowtype\": \"1\"", "\"workflowtype\": \"2\"").replace("900001", "900004")
                    .replace("900003", "900005");
        }
        if (role2) {
            // Adds role 123, with turnover sort 2, after the role entry ending in secondf7 12 and
            // an empty user list. If that text is absent, the seed stays unchanged.
            seed = seed.replace("\"secondf7\": 12, \"userentry\": []}", "\"secondf7\": 12, \"userentry\": []}, "
                    + "{\"id\": 123, \"rolename\": \"Second confirmer\", \"roletype\": 900106, \"turnoversort\": 2, "
                    + "\"outflow\": \"10\", \"minnum\": 1, \"roleweight\": 0, \"secondf7\": 1, \"userentry\": []}");
        }
        return seed;
    }

    private void assertReopenedFirstNodes() {
        assertEachProc("1:25 2:50", "1.1:25 2.1:50", "1.1:20 2.1:50");
        for (Long proc : procs) {
            assertEquals(1, row("pbs_flowruproc", "currentnode.index", proc).getInt("currentnode.index"));
        }
    }

    /** Each process's "node index:status", "node index.role sort:status" and task statuses. */
    private void assertEachProc(String nodeStates, String roleStates, String taskStates) {
        for (Long proc : procs) {
            assertEquals(nodeStates, nodes(proc));
            assertEquals(roleStates, roles(proc));
            assertEquals(taskStates, tasks(proc));
        }
    }

    /**
     * One parameter per running task, naming its task, process and node, with the given rollback
     * type and the reason "back".
     */
    private List<RollbackParamBo> openParams(String type) {
        List<RollbackParamBo> params = new ArrayList<>();
        for (DynamicObject t : rows("pbs_flowrutask", "id,flowruproc,flowrunode", new QFilter("taskstatus", "=", "20"))) {
            params.add(param(t.getLong("id"), t.getLong("flowruproc.id"), t.getLong("flowrunode.id"), type, "back"));
        }
        return params;
    }

    private static RollbackParamBo param(Long task, Long proc, Long node, String type, String reason) {
        RollbackParamBo p = new RollbackParamBo();
        p.setRuTaskId(task);
        p.setRuProcId(proc);
        p.setRuNodeId(node);
        p.setRollbackType(type);
        p.setReason(reason);
        return p;
    }

    /**
     * For each running task, in tasks("20") order, the id of the node with index 1 in that task's
     * process.
     */
    private List<Long> firstNodes() {
        return tasks("20").stream().map(t -> row("pbs_flowrutask", "flowruproc", t).getLong("flowruproc.id"))
                .map(p -> rows("pbs_flowrunode", "id", new QFilter("flowruproc", "=", p), new QFilter("index", "=", 1))[0]
                        .getLong("id")).collect(Collectors.toList());
    }

    private static List<Long> tasks(String status) {
        // Running or finished tasks are selected by their raw status code, in id order.
        return Arrays.stream(rows("pbs_flowrutask", "id", new QFilter("taskstatus", "=", status)))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    private static String nodes(Long proc) {
        return join(rows("pbs_flowrunode", "index,nodestatus", new QFilter("flowruproc", "=", proc)), "index", null, "nodestatus");
    }

    private static String roles(Long proc) {
        return join(rows("pbs_flowrurole", "flowrunode.index,turnoversort,rolestatus", new QFilter("flowruproc", "=", proc)),
                "flowrunode.index", "turnoversort", "rolestatus");
    }

    private static String tasks(Long proc) {
        return join(rows("pbs_flowrutask", "flowrunode.index,flowrurole.turnoversort,taskstatus",
                new QFilter("flowruproc", "=", proc)), "flowrunode.index", "flowrurole.turnoversort", "taskstatus");
    }

    private static String join(DynamicObject[] rows, String index, String sort, String status) {
        // Each row becomes its index, an optional ".sort", a colon and the status, and the pieces
        // are sorted as strings. Node 1 at "45" and node 2 at "25" give "1:45 2:25".
        return Arrays.stream(rows).map(r -> r.getInt(index) + (sort == null ? "" : "." + r.getInt(sort)) + ":"
                + r.getString(status)).sorted().collect(Collectors.joining(" "));
    }

    private static List<String> ops() {
        // Every operation record as "optype description", in id order.
        return Arrays.stream(rows("pbs_flowruoprecord", "optype,description"))
                .map(o -> o.getString("optype") + " " + o.getString("description")).collect(Collectors.toList());
    }

    /**
     * Returns the messages sent since the last clear and clears them, so each call sees only the
     * newer ones.
     */
    private static List<MessageInfo> newMessages() {
        List<MessageInfo> sent = MessageCenter.sent();
        MessageCenter.clear();
        return sent;
    }

    private static long lastMsgTemplate() {
        // Template of the highest-id message log row. The index throws if no log row exists.
        DynamicObject[] logs = rows("pbs_msglog", "msgtemplate");
        return logs[logs.length - 1].getLong("msgtemplate.id");
    }

    private static DynamicObject row(String entity, String fields, Long id) {
        // First row with the id. The index throws if there is none.
        return rows(entity, fields, new QFilter("id", "=", id))[0];
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        // Sorted by id, which keeps the task and process lists in a stable order.
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
