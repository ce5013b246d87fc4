package kd.opmc.pbs.business.domain.workflow.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageQueue;
import kd.opmc.pbs.business.application.impl.mq.SubmitTaskPublisher;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * To-do status sync to the pss application on the sample indicator flow (objects 601 and 602): node 1 has one
 * merged batch task for user 11, node 2 one batch task per object for user 12. A to-do reads
 * "processor status flag type", keyed by relate id (the batch task id).
 */
class TodoMsgSyncTest {
    private final FlowRuProcApplicationService app = new FlowRuProcApplicationService();

    @BeforeEach
    void start() throws Exception {
        Map<String, List<Long>> ids = ExampleHost.load(new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")),
                StandardCharsets.UTF_8));
        ExampleHost.start(ids.get("epa_actevalobj"), "1");
    }

    @Test
    void toDosFollowTheBatchTasksThroughSubmitRollbackExpiryAndStop() {
        long first = batchOf(task(601L, "20"));
        assertEquals(batchOf(task(602L, "20")), first);
        assertEquals("11 0 0 1001", todo(first));

        as(11L, () -> app.submitTask(task(601L, "20")));
        // the batch still has the task of 602 waiting
        assertEquals("11 0 0 1001", todo(first));
        as(11L, () -> app.submitTask(task(602L, "20")));
        assertEquals("11 1 1 1001", todo(first));
        long confirm601 = batchOf(task(601L, "20"));
        long confirm602 = batchOf(task(602L, "20"));
        assertEquals("12 0 0 1003", todo(confirm601));
        assertEquals("12 0 0 1003", todo(confirm602));

        as(12L, () -> app.batchRollbackTasks(Collections.singletonList(task(601L, "20")), "bad"));
        assertEquals("12 2 rollback 1003", todo(confirm601));
        // the reopened task of 601 gets a new to-do; the finished batch keeps its status
        assertEquals("11 0 0 1001", todo(batchOf(task(601L, "20"))));
        assertEquals("11 1 1 1001", todo(first));

        FlowRuTaskEntityService tasks = new FlowRuTaskEntityService();
        DynamicObject expired = tasks.loadTasksByIds(Collections.singletonList(task(602L, "20")))[0];
        expired.set("taskstatus", "80");
        tasks.save(new DynamicObject[]{expired});
        assertEquals("12 2 1 1003", todo(confirm602));

        // stopping the process of 602 completes its finished batches; the first one has the reopened 601 task waiting
        TodoMsgUtils.expiredMsgStatus(row("pbs_flowruproc", new QFilter("actevalobj", "=", 602L)));
        assertEquals("12 2 complete 1003", todo(confirm602));
        assertEquals("11 1 1 1001", todo(first));
    }

    @Test
    void updatesSentThroughTheQueueWaitForTheWholeBatch() {
        long task601 = task(601L, "20");
        long task602 = task(602L, "20");
        long batch = batchOf(task601);
        int published = MessageQueue.messages().size();
        // statuses changed outside the task service, which would have synced the to-dos itself
        setStatus(task601, "40");
        setStatus(task602, "30");
        SubmitTaskPublisher.publishToDoMsgToMq(Collections.singletonList(task601), TaskTypeEnum.TASK_UPDATE.getValue());
        assertEquals("11 0 0 1001", todo(batch));
        setStatus(task602, "40");
        SubmitTaskPublisher.publishToDoMsgToMq(Collections.singletonList(task602), TaskTypeEnum.TASK_UPDATE.getValue());
        assertEquals("11 1 1 1001", todo(batch));

        List<MessageQueue.Message> sent = MessageQueue.messages("opmc_pbs_submittask_queue");
        assertEquals(2, sent.size());
        sent.forEach(m -> assertEquals("ack", m.getOutcome()));
        // an update is not a submit: node 2 was not reached
        assertEquals(2, rows("pbs_flowrutask", "id", new QFilter("id", "!=", 0L)).size());
        SubmitTaskPublisher.publishToDoMsgToMq(Collections.emptyList(), TaskTypeEnum.TASK_UPDATE.getValue());
        assertEquals(published + 2, MessageQueue.messages().size());
    }

    @Test
    void confirmationAndExpiryCallsFromOutsideMapOntoTheirToDos() {
        List<Map<String, Object>> opened = new ArrayList<>();
        for (Object[] todo : new Object[][]{{11L, "601"}, {12L, "601"}, {11L, "602"}}) {
            Map<String, Object> msg = new HashMap<>();
            TodoMsgUtils.buildTodoMsgMap((Long) todo[0], msg);
            msg.put("relateId", todo[1]);
            opened.add(msg);
        }
        TodoMsgUtils.syncTodoMsgToPSS(opened);
        DynamicObject obj601 = row("epa_actevalobj", new QFilter("id", "=", 601L));

        // one employee disagrees: only the current user's to-do is closed
        as(11L, () -> TodoMsgUtils.syncTodoMsgToPSS(obj601, "1"));
        assertEquals(Arrays.asList("11 1 confirm_complete", "12 0 0"), todos("601"));
        as(11L, () -> TodoMsgUtils.syncTodoMsgToPSSForConfirmTerminal(obj601, "2"));
        assertEquals(Arrays.asList("11 2 confirm_complete", "12 2 confirm_complete"), todos("601"));

        TodoMsgUtils.expiredTodoMsgToPSS(new DynamicObject[]{row("epa_actevalobj", new QFilter("id", "=", 602L))}, "2");
        assertEquals(Collections.singletonList("11 2 1"), todos("602"));
    }

    private static void as(long user, Runnable action) {
        long current = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(user);
        try {
            action.run();
        } finally {
            RequestContext.get().setCurrUserId(current);
        }
    }

    private static long task(long obj, String status) {
        return row("pbs_flowrutask", new QFilter("flowruproc.actevalobj", "=", obj).and("taskstatus", "=", status)).getLong("id");
    }

    private static long batchOf(long taskId) {
        List<DynamicObject> maps = rows("pbs_batchtaskmap", "batchtask", new QFilter("rutask", "=", taskId));
        return maps.get(maps.size() - 1).getLong("batchtask");
    }

    private static void setStatus(long taskId, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrutask");
        DynamicObject task = helper.loadDynamicObject(new QFilter("id", "=", taskId));
        task.set("taskstatus", status);
        helper.save(new DynamicObject[]{task});
    }

    private static String todo(long relateId) {
        List<String> todos = todos(String.valueOf(relateId));
        assertEquals(1, todos.size());
        return todos.get(0) + " " + row("pss_todomsg", new QFilter("relateid", "=", String.valueOf(relateId))).getString("tasktype");
    }

    private static List<String> todos(String relateId) {
        List<String> result = new ArrayList<>();
        for (DynamicObject row : rows("pss_todomsg", "processor,taskstatus,updateflag", new QFilter("relateid", "=", relateId))) {
            result.add(row.getLong("processor.id") + " " + row.getString("taskstatus") + " " + row.getString("updateflag"));
        }
        Collections.sort(result);
        return result;
    }

    private static DynamicObject row(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).loadDynamicObject(filter);
    }

    private static List<DynamicObject> rows(String entity, String fields, QFilter filter) {
        return Arrays.asList(new HRBaseServiceHelper(entity).query(fields, new QFilter[]{filter}, "id"));
    }
}
