/*
 * Tests the batch service that adds, modifies and deletes handlers of an evaluation process that
 * is already running, on ordinary roles and on cross-scoring roles, plus the application service
 * that swaps one handler. Each test seeds the host through start or startCross, sends request DTOs
 * built by dto, then reads task, role, node and process rows back with HRBaseServiceHelper queries
 * ordered by id. It also counts the messages recorded by MessageCenter. Results are compared as
 * rendered "id success message" strings, so a refused request keeps its own id and error text
 * while the other requests in the same batch still go ahead.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.Store;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreRoleBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * Seed: an evaluation flow "Score" (role Setter, all of users 11 and 12 must submit) then "Audit" (role Auditor,
 * user 13), started through the queue for object 601. The cross tests use CrossScoreTest.json: a boss scores,
 * then peer 22003 and expert 22004 score indicators 22501 and 22502 on the cross node.
 */
class HandlerAfterStartTest {
    /**
     * The USERS placeholder is replaced by start with the Score role's user entry, so each test
     * picks that node's handlers. User 16 carries enable "0"; a test that starts with only that
     * user gets a task row whose handler is 0.
     */
    private static final String SEED = """
        {"bos_user": [{"id": 1, "number": "admin", "name": "Admin"}, {"id": 11, "number": "a", "name": "A"},
          {"id": 12, "number": "b", "name": "B"}, {"id": 13, "number": "c", "name": "C"}, {"id": 14, "number": "d", "name": "D"},
          {"id": 15, "number": "e", "name": "E"}, {"id": 16, "number": "f", "name": "F", "enable": "0"}],
         "hrpi_person": [{"id": 21, "number": "P021", "name": "Emp"}],
         "pbs_flowdefproc": [{"id": 101, "number": "FP", "name": "Eval", "workflowtype": "2", "nodeentry": [
           {"id": 111, "seq": 1, "nodename": "Score", "nodetype": 900004, "roleentry": [{"id": 121, "rolename": "Setter",
            "roletype": 900106, "turnoversort": 1, "outflow": "30", "roleweight": 100, "userentry": USERS}]},
           {"id": 112, "seq": 2, "nodename": "Audit", "nodetype": 900005, "roleentry": [{"id": 122, "rolename": "Auditor",
            "roletype": 900106, "turnoversort": 1, "outflow": "10", "roleweight": 100, "userentry": [{"user": 13}]}]}]}],
         "pbs_workflow": [{"id": 201, "boid": 201, "number": "WF", "name": "Eval", "workflowtype": "2", "nodenum": 2,
           "entryentity": [{"flowdefproc": 101}]}],
         "epa_perfworkflow": [{"id": 301, "name": "Flows", "flowentry": [{"workflowtype": "2", "flowvid": 201, "settingmode": "10"}]}],
         "epa_activity": [{"id": 401, "name": "Review", "creator": 1, "perfworkflow": 301, "assessyear": 2024, "assessperiod": "Y"}],
         "epa_actevalobj": [{"id": 601, "person": 21, "activity": 401, "evallauncher": 1}]}""";
    /**
     * These are role definition ids, not runtime ids; role() turns them into the runtime
     * pbs_flowrurole row through its flowdefrole field.
     */
    private static final long SETTER = 121L;
    private static final long AUDITOR = 122L;
    /**
     * Cross role definition used by startCross for peer 22003; the second cross role, 22122, holds
     * expert 22004.
     */
    private static final long PEER = 22121L;

    /**
     * The batch service under test, holding the add, modify and delete operations for both
     * ordinary and cross roles.
     */
    private final FlowHandlerBatchDomainService service = new FlowHandlerBatchDomainService();
    /**
     * Used for submitting tasks, for single-handler changes and for checking whether a change is
     * allowed.
     */
    private final FlowRuProcApplicationService app = new FlowRuProcApplicationService();

    @Test
    void addsModifiesAndDeletesHandlersOfARunningProcessAndAdvancesItWhenNothingIsLeft() {
        start("[{\"user\": 11}, {\"user\": 12}]");
        // A successful add returns an empty result list, so only refused add requests would show
        // up here. The new handler 14 gets a task at status 20 and one message.
        assertTrue(service.addHandlerAfterStartProcess(list(dto(1, role(SETTER), null, 0L, 14L))).isEmpty());
        assertEquals("20", task(14).getString("taskstatus"));
        assertEquals(1, MessageCenter.sentTo(14).size());

        // Modify replaces handler 12's task with one for 15; the old task moves to status 80. The
        // modify result carries no request id, so it renders as "null true ".
        List<AssignHandlerVO> modified = service.modifyHandlerAfterStartProcess(list(dto(2, role(SETTER), task(12).getLong("id"), 0L, 15L)));
        assertEquals("[null true ]", results(modified));
        assertEquals("80", task(12).getString("taskstatus"));
        assertEquals("20", task(15).getString("taskstatus"));
        assertEquals(1, MessageCenter.sentTo(15).size());

        // A deleted task also reaches status 80 and is additionally flagged isdeleteop.
        List<AssignHandlerVO> deleted = service.deleteHandlerAfterStartProcess(list(dto(3, role(SETTER), task(14).getLong("id"), 0L)));
        assertEquals("[3 true ]", results(deleted));
        assertEquals("80", task(14).getString("taskstatus"));
        assertTrue(task(14).getBoolean("isdeleteop"));

        // Handler 15 still holds an open task after 11 submits, so the Setter role stays at 25.
        submit(11);
        assertEquals("25", role(SETTER).getString("rolestatus"));
        // the last open handler goes: the role is done and the audit starts
        assertEquals("[4 true ]", results(service.deleteHandlerAfterStartProcess(list(dto(4, role(SETTER), task(15).getLong("id"), 0L)))));
        // Deleting 15 leaves the role with no open task: 11 submitted, 12 was replaced and 14 was
        // deleted. The role goes to 45, the Audit role opens at 25, and auditor 13 gets a task at
        // 20 plus one message.
        assertEquals("45", role(SETTER).getString("rolestatus"));
        assertEquals("25", role(AUDITOR).getString("rolestatus"));
        assertEquals("20", task(13).getString("taskstatus"));
        assertEquals(1, MessageCenter.sentTo(13).size());
    }

    @Test
    void modifyingTheEmptyTaskOfAPendingRoleDerivesRoleNodeAndProcessStatusAgain() {
        start("[{\"user\": 16}]");
        // User 16 yields a task with no handler. Because it is the only task row, index 0 of the
        // id-ordered query is that empty task.
        DynamicObject empty = rows("pbs_flowrutask", "id,taskstatus,handler")[0];
        // Order is process, node, role, latest task (see statuses); all four start at 10 because
        // the only handler is unusable.
        assertEquals(Arrays.asList("10", "10", "10", "10"), statuses());
        List<AssignHandlerVO> res = service.modifyHandlerAfterStartProcess(list(dto(1, role(SETTER), empty.getLong("id"), 0L, 14L)));
        assertEquals("[null true ]", results(res));
        // task(0) filters on handler = 0, which finds the empty task that was just replaced.
        assertEquals("80", task(0).getString("taskstatus"));
        assertEquals("20", task(14).getString("taskstatus"));
        // With a real handler, the role, node and process are derived again to 25 and the new task
        // to 20.
        assertEquals(Arrays.asList("25", "25", "25", "20"), statuses());
        assertEquals(1, MessageCenter.sentTo(14).size());
    }

    @Test
    void coTasksAndRolesOrTasksInClosedStatusesAreRefusedWhileTheOtherRequestsProceed() {
        start("[{\"user\": 11}, {\"user\": 12}]");
        // Handler 14 is added so that a later delete in the same batch has an open task to remove.
        service.addHandlerAfterStartProcess(list(dto(1, role(SETTER), null, 0L, 14L)));
        submit(11);
        // The task 11 just submitted; delete and modify on it are refused with a message naming
        // the handler and its task status.
        long done = task(11).getLong("id");
        assertEquals("[2 false 评估人A（a）：其评估任务状态为“已处理”，不支持删除评估人。]",
                results(service.deleteHandlerAfterStartProcess(list(dto(2, role(SETTER), done, 0L)))));
        assertEquals("[3 false A（a）：当前评估任务状态为“已处理”，不支持调整评估人。]",
                results(service.modifyHandlerAfterStartProcess(list(dto(3, role(SETTER), done, 0L, 15L)))));
        // Adding 11 again is refused as a duplicate handler of the Setter role, and the message
        // names the object's person.
        assertEquals("[4 false Emp（P021）：“A”已是角色“Setter”的评估人，不支持重复设置。]",
                results(service.addHandlerAfterStartProcess(list(dto(4, role(SETTER), null, 0L, 11L)))));

        // Handler 12's task is marked a co-task hosted by the submitted task, so handler changes
        // on it are refused.
        long coId = markCoTask(12, done);
        List<AssignHandlerVO> res = service.modifyHandlerAfterStartProcess(list(dto(5, role(SETTER), coId, 0L, 15L)));
        assertEquals("[5 false 评估人“B”（b）处理的任务为协办任务，请使用“设置协办人”调整。]", results(res));
        // Even for a refused request, the result reports the handler of the task it was about.
        assertEquals(12L, res.get(0).getHandlerId());
        // Two requests in one call: the co-task delete (6) is refused while the delete of 14's
        // task (7) still succeeds, showing that one refusal does not stop the batch.
        res = service.deleteHandlerAfterStartProcess(list(dto(6, role(SETTER), coId, 0L), dto(7, role(SETTER), task(14).getLong("id"), 0L)));
        assertEquals("[6 false 评估人“Emp”（P021）处理的任务为协办任务，请使用“设置协办人”调整。, 7 true ]", results(res));
        assertEquals("20", task(12).getString("taskstatus"));
        assertEquals("80", task(14).getString("taskstatus"));
        submit(12);
        // After 12 submits, no open task is left: 11 and 12 have submitted and 14 was deleted. The
        // role reaches 45.
        assertEquals("45", role(SETTER).getString("rolestatus"));
        assertEquals("[8 false Emp（P021）：当前节点下的角色“Setter”状态为“已完成”，不支持添加评估人。]",
                results(service.addHandlerAfterStartProcess(list(dto(8, role(SETTER), null, 0L, 15L)))));
        // The add refused on the finished role created no task row for handler 15.
        assertEquals(0, rows("pbs_flowrutask", "id", new QFilter("handler", "=", 15L)).length);
    }

    @Test
    void changesOneHandlerAndAssignsRoleHandlers() {
        start("[{\"user\": 11}, {\"user\": 12}]");
        long old = task(11).getLong("id");
        // Before the change, task 11 may be changed; afterwards the old task (status 80) may not,
        // and changeHandler on it returns false.
        assertTrue(app.isAllowedChangeHandler(old));
        assertTrue(app.changeHandler(old, 14L));
        assertEquals("80", task(11).getString("taskstatus"));
        assertEquals("20", task(14).getString("taskstatus"));
        assertEquals(1, MessageCenter.sentTo(14).size());
        assertFalse(app.isAllowedChangeHandler(old));
        assertFalse(app.changeHandler(old, 15L));

        // Sets the handler list of both roles to {12, 15}, keeping only the rows reported as
        // successful.
        List<AssignHandlerVO> res = new FlowHandlerDomainService().assignHandlerAfterStartProcess(
                Arrays.asList(role(SETTER).getLong("id"), role(AUDITOR).getLong("id")), Arrays.asList(12L, 15L));
        // On the running Setter role, 12 keeps its task at 20, 14's task ends at 80 because 14 is
        // not in the new list, and 15 is added at 20. On the Audit role, which has not started, 12
        // and 15 get tasks at 05.
        assertEquals(Arrays.asList("12 20", "14 80", "15 20", "12 05", "15 05"), res.stream().filter(AssignHandlerVO::isSucess)
                .map(v -> v.getHandlerId() + " " + task(v.getTaskId()).getString("taskstatus")).collect(Collectors.toList()));
    }

    @Test
    void crossHandlersGetIndicatorRowsAndLoseThemUntilTheirTaskExpires() throws IOException {
        // startCross returns the runtime id of the peer role, passed to dto as a Long so the
        // requests target object 22401.
        long peer = startCross();
        long t3 = task(22003).getLong("id");
        // Two add requests for the same handler on different indicators yield one task for 22004
        // carrying both indicator rows and flagged iscrossevaluate. 22004 gets one message per
        // request.
        List<AssignHandlerVO> res = service.addHandlerCrossAfterStartProcess(list(dto(1, peer, null, 22501L, 22004L), dto(2, peer, null, 22502L, 22004L)));
        assertTrue(res.isEmpty());
        DynamicObject t4 = rows("pbs_flowrutask", "id,taskstatus,iscrossevaluate", new QFilter("flowrurole", "=", peer), new QFilter("handler", "=", 22004L))[0];
        assertEquals("20", t4.getString("taskstatus"));
        assertTrue(t4.getBoolean("iscrossevaluate"));
        assertEquals("[22501, 22502]", indicators(t4.getLong("id")));
        assertEquals(2, MessageCenter.sentTo(22004).size());

        // Removing 22003 from both of its indicators empties that task's indicator entries and
        // ends the task at 80.
        res = service.deleteHandlerCrossAfterStartProcess(list(dto(3, peer, t3, 22501L), dto(4, peer, t3, 22502L)));
        assertEquals("[3 true , 4 true ]", results(res));
        assertEquals("80", task(t3).getString("taskstatus"));
        assertEquals("[]", indicators(t3));

        // Moving indicator 22501 from 22004 back to 22003 creates a new 22003 task with only that
        // indicator, while 22004 keeps 22502.
        res = service.modifyHandlerCrossAfterStartProcess(list(dto(5, peer, t4.getLong("id"), 22501L, 22003L)));
        assertEquals("[5 true ]", results(res));
        // 22003 now has an ended task (t3) and a new one, so the new task is found by status 20
        // rather than with task().
        DynamicObject t3b = rows("pbs_flowrutask", "id,taskstatus", new QFilter("handler", "=", 22003L), new QFilter("taskstatus", "=", "20"))[0];
        assertEquals("[22501]", indicators(t3b.getLong("id")));
        assertEquals("[22502]", indicators(t4.getLong("id")));
        assertEquals(2, MessageCenter.sentTo(22003).size());
        // The peer role stays at 25 throughout these changes.
        assertEquals("25", role(PEER).getString("rolestatus"));
    }

    @Test
    void crossRefusesTheLastHandlerOfAnIndicatorCoTasksAndFinishedRoles() throws IOException {
        long peer = startCross();
        long t3 = task(22003).getLong("id");
        // 22003 is the only handler of indicator 22501, so deleting it is refused.
        assertEquals("[1 false 评估人Peer1（peer1）：是“Emp”的指标“”在角色“Peer”中的唯一有效的处理人，不支持删除评估人。]",
                results(service.deleteHandlerCrossAfterStartProcess(list(dto(1, peer, t3, 22501L)))));
        // Adding 22004 on 22501 gives 22004 a task that is then turned into a co-task hosted by
        // t3.
        service.addHandlerCrossAfterStartProcess(list(dto(2, peer, null, 22501L, 22004L)));
        long coId = markCoTask(22004, t3);
        // The request id 2 is reused here; results are matched by rendered string, not by id
        // uniqueness.
        List<AssignHandlerVO> res = service.modifyHandlerCrossAfterStartProcess(list(dto(2, peer, coId, 22501L, 22005L)));
        assertEquals("[2 false 评估人“Emp”（）处理的任务为协办任务，请使用“设置协办人”调整。]", results(res));
        assertEquals(22004L, res.get(0).getHandlerId());

        // Once 22003 submits, the peer role reaches 45. Add, modify and delete are each refused
        // with their own finished-role message, and t3 keeps both indicators.
        submit(22003);
        assertEquals("45", role(PEER).getString("rolestatus"));
        assertEquals("[3 false Emp（）：当前节点下的角色“Peer”状态为“已完成”，不支持添加评估人。]",
                results(service.addHandlerCrossAfterStartProcess(list(dto(3, peer, null, 22501L, 22004L)))));
        assertEquals("[4 false Emp（）：当前节点下的角色“Peer”状态为“已完成”，不支持修改评估人。]",
                results(service.modifyHandlerCrossAfterStartProcess(list(dto(4, peer, t3, 22501L, 22004L)))));
        assertEquals("[5 false Emp（）：当前节点下的角色“Peer”状态为“已完成”，无法删除评估人。]",
                results(service.deleteHandlerCrossAfterStartProcess(list(dto(5, peer, t3, 22501L)))));
        assertEquals("[22501, 22502]", indicators(t3));
    }

    /** Makes the handler's latest task a co-task of the host task; its id. */
    private static long markCoTask(long handler, long hostTask) {
        // The task is loaded in full, because task() queries only a few fields and its row is not
        // meant for saving.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrutask");
        DynamicObject co = helper.loadSingle(task(handler).getLong("id"));
        co.set("iscotask", true);
        co.set("hosttask", hostTask);
        helper.saveOne(co);
        return co.getLong("id");
    }

    private void start(String users) {
        // ExampleHost.load returns the seeded rows keyed by entity; the epa_actevalobj rows are
        // started with workflow type "2".
        ExampleHost.start(ExampleHost.load(SEED.replace("USERS", users)).get("epa_actevalobj"), "2");
    }

    /** Cross setting (peer 22003, expert 22004, both indicators), start through the queue, boss submits; the peer role id. */
    private long startCross() throws IOException {
        // Clears the host before loading the cross seed from the classpath resource.
        ExampleHost.reset();
        try (InputStream in = getClass().getResourceAsStream("/CrossScoreTest.json")) {
            Store.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // setCrossScore runs as user 22001.
        RequestContext.get().setCurrUserId(22001L);
        // Each indicator of object 22401 is mapped to a second id; insertion order is kept by
        // LinkedHashMap.
        Map<Long, Long> inds = new LinkedHashMap<>();
        inds.put(22501L, 22601L);
        inds.put(22502L, 22602L);
        Map<Long, Map<Long, Long>> objInds = new LinkedHashMap<>();
        objInds.put(22401L, inds);
        CrossScoreParamsBo params = new CrossScoreParamsBo();
        params.setNodeDefId(22102L);
        params.setActEvaObjIndMap(objInds);
        params.setCrossScoreRoleBo(Arrays.asList(crossRole(PEER, 22003L), crossRole(22122L, 22004L)));
        // The cross setting must be stored before the object is started, and the call must report
        // success.
        assertTrue(new CrossScoreDomainService().setCrossScore(params));
        ExampleHost.start(Arrays.asList(22401L), "2");
        // The boss's submit moves the process on to the cross node, where the peer and expert
        // tasks open.
        submit(22002);
        return role(PEER).getLong("id");
    }

    private static CrossScoreRoleBo crossRole(long roleDef, long handler) {
        CrossScoreRoleBo role = new CrossScoreRoleBo();
        role.setRoleDef(roleDef);
        // Each cross role gets weight 50, turnover sort 1 and a single handler.
        role.setRoleWeight(50d);
        role.setTurnoverSort(1);
        role.setRoleHandlerList(Arrays.asList(handler));
        return role;
    }

    private void submit(long handler) {
        // The current user is switched to the handler so that submitTask runs as that handler,
        // then restored to its previous value.
        long user = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(handler);
        app.submitTask(task(handler).getLong("id"));
        RequestContext.get().setCurrUserId(user);
    }

    /** A request of type 2 (checked delete) on a role given as a row (object 601) or as a cross role id (object 22401). */
    private static AssignHandlerParamDTO dto(long id, Object role, Long taskId, Long indicator, Long... handlers) {
        // For delete requests the handlers varargs is empty, so handlerIds becomes an empty
        // mutable list.
        AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
        dto.setId(id);
        // A DynamicObject role row comes from the 601 seed; a Long is a cross role id from
        // startCross. The same check picks the object.
        dto.setRoleId(role instanceof DynamicObject ? ((DynamicObject) role).getLong("id") : (Long) role);
        dto.setTaskId(taskId);
        dto.setIndicatorId(indicator);
        dto.setActevaObj(role instanceof DynamicObject ? 601L : 22401L);
        dto.setWorkFlowType("2");
        dto.setHandType((short) 2);
        dto.setHandlerIds(new ArrayList<>(Arrays.asList(handlers)));
        return dto;
    }

    private static <T> List<T> list(T... items) {
        // Returns a mutable copy, since Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static String results(List<AssignHandlerVO> vos) {
        // A successful row has an empty message, so it renders with a trailing space, for example
        // "3 true ".
        return vos.stream().map(v -> v.getId() + " " + v.isSucess() + " " + v.getErrorMessage()).collect(Collectors.toList()).toString();
    }

    /** Statuses of the process, the first node, its role and its latest task. */
    private static List<String> statuses() {
        // The latest task is the last one in id order within the Setter role.
        DynamicObject[] tasks = rows("pbs_flowrutask", "taskstatus", new QFilter("flowrurole", "=", role(SETTER).getLong("id")));
        // Index 0 takes the lowest-id process and node; these seeds hold one process, and its
        // first node has the lowest id.
        return Arrays.asList(rows("pbs_flowruproc", "procstatus")[0].getString("procstatus"),
                rows("pbs_flowrunode", "nodestatus")[0].getString("nodestatus"), role(SETTER).getString("rolestatus"),
                tasks[tasks.length - 1].getString("taskstatus"));
    }

    private static String indicators(long taskId) {
        // Indicator ids are sorted before rendering; a task with no entries renders as "[]".
        return rows("pbs_flowrutask", "entryentity.indicatorid", new QFilter("id", "=", taskId))[0].getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getLong("indicatorid")).sorted().collect(Collectors.toList()).toString();
    }

    /** The latest task of a handler (handler ids are small), else the task with that id. */
    private static DynamicObject task(long handlerOrId) {
        // Seeded handler ids are below 100000 and task ids are expected above it, so one method
        // serves both lookups. With no match, indexing the empty array throws.
        QFilter filter = handlerOrId < 100000L ? new QFilter("handler", "=", handlerOrId) : new QFilter("id", "=", handlerOrId);
        DynamicObject[] tasks = rows("pbs_flowrutask", "id,taskstatus,isdeleteop", filter);
        // Rows come back ordered by id, so the last one is the most recently created.
        return tasks[tasks.length - 1];
    }

    private static DynamicObject role(long roleDef) {
        // Index 0 takes the first runtime role created from that definition.
        return rows("pbs_flowrurole", "id,rolestatus", new QFilter("flowdefrole", "=", roleDef))[0];
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        // Every query is ordered by id; the "latest" and "first" lookups above rely on this.
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
