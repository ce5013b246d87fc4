/*
 * Covers task submission through FlowRuProcApplicationService.submitTask and the workflow domain
 * services, using a seed read from the classpath. Each test loads the seed, which replaces the
 * previously loaded data, and starts one object with a workflow type; submit then finds the
 * handler's open task, submits it as that user through the queue named QUEUE and restores the
 * previous user. Results are checked on the stored statuses of roles, nodes, tasks and the
 * process, on the processing log rows and their consume status, on the queue's messages and
 * outcomes, and on the message center's deliveries. Every row read sorts by id, so status lists
 * follow creation order.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.MessageQueue;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcForCusDomainService;

/**
 * Seed: object 601 runs flow 201 (type "2": node 1 scorers 11, 12, 13 with a set number of 2, node 2 auditor 14)
 * or flow 203 (type "1": setter 11, auditor 12, auditor 12 again with same-auditor jump); object 602 runs flow 202
 * (type "2": scorer 11 twice, the second node with same-auditor jump); interview object 701 and calibration group
 * 801 have one-node flows 204 and 205.
 */
class SubmitTaskTest {
    /**
     * The queue each submit passes through; tests count its messages and read their outcome.
     */
    private static final String QUEUE = "opmc_pbs_submittask_queue";
    /**
     * The task statuses openTask and submit accept: waiting at 20 or in processing at 30.
     */
    private static final List<String> OPEN = Arrays.asList("20", "30");

    private final FlowRuProcApplicationService app = new FlowRuProcApplicationService();

    @Test
    void setNumberOfSubmitsThroughTheQueueFinishesRoleNodeAndProcess() {
        // Object 601 with type "2" runs flow 201: three scorers, two needed.
        start(seed(), 601L, "2");
        // One submit moves its task to 40, writes one processing log row consumed with status 20
        // and acknowledges the queue message.
        long first = submit(11L);
        assertEquals("40", task(first).getString("taskstatus"));
        DynamicObject log = rows("pbs_flowrutaskproclog", "flowrutask,consumestatus")[0];
        assertEquals(first, log.getLong("flowrutask.id"));
        assertEquals("20", log.getString("consumestatus"));
        assertEquals("ack", MessageQueue.messages(QUEUE).get(0).getOutcome());
        // one of two: the role keeps running, the others keep their tasks
        assertEquals(Arrays.asList("25", "05"), statuses("pbs_flowrunode", "nodestatus"));
        // The other scorers' tasks stay at 20.
        assertEquals(Arrays.asList("40", "20", "20"), statuses("pbs_flowrutask", "taskstatus"));

        // The second submit reaches the set number of two: role and node 1 finish at 45, the third
        // scorer's task goes to 80 and the auditor's task is created at 20.
        submit(12L);
        assertEquals(Arrays.asList("45", "25"), statuses("pbs_flowrurole", "rolestatus"));
        assertEquals(Arrays.asList("45", "25"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals(Arrays.asList("40", "40", "80", "20"), statuses("pbs_flowrutask", "taskstatus"));
        assertEquals(2, proc().getInt("currentnode.index"));
        // The auditor is told once, logged with the single-start template.
        assertEquals(1, MessageCenter.sentTo(14L).size());
        DynamicObject msgLog = rows("pbs_msglog", "user,msgtemplate", new QFilter("user", "=", 14L))[0];
        assertEquals(FlowRuMsgMergeEnum.START_EVALUATE_SIN.getTemplateId(), msgLog.getLong("msgtemplate.id"));

        // The last submit ends the process: the current node is cleared to 0 and evalfinished is
        // set, while indicatorfinished stays false for type "2".
        submit(14L);
        DynamicObject proc = proc();
        assertEquals("45", proc.getString("procstatus"));
        assertEquals(0L, proc.getLong("currentnode.id"));
        assertTrue(obj(601L).getBoolean("evalfinished"));
        assertFalse(obj(601L).getBoolean("indicatorfinished"));
        // Three submits give three queue messages and three consumed log rows.
        assertEquals(3, MessageQueue.messages(QUEUE).size());
        assertEquals(3, rows("pbs_flowrutaskproclog", "id", new QFilter("consumestatus", "=", "20")).length);
    }

    /**
     * The seed edit replaces the set-number rule on node 1 with outflow "10" in the first run and
     * "30" in the second.
     */
    @Test
    void firstSubmitAndAllHandlersRules() {
        start(seed().replace("\"outflow\": \"20\", \"minnum\": 2", "\"outflow\": \"10\""), 601L, "2");
        // With outflow "10" the first submit, by 13, finishes node 1 and moves the other two
        // scorers' tasks to 80.
        submit(13L);
        assertEquals(Arrays.asList("80", "80", "40", "20"), statuses("pbs_flowrutask", "taskstatus"));
        assertEquals(Arrays.asList("45", "25"), statuses("pbs_flowrunode", "nodestatus"));

        // Loading again replaces the first run's data, so the lists below hold the second run's
        // rows only.
        start(seed().replace("\"outflow\": \"20\", \"minnum\": 2", "\"outflow\": \"30\""), 601L, "2");
        submit(11L);
        submit(12L);
        assertEquals(Arrays.asList("25", "05"), statuses("pbs_flowrurole", "rolestatus"));
        // With outflow "30" two of three submits leave the role at 25 and node 2 not started.
        assertEquals(Arrays.asList("40", "40", "20"), statuses("pbs_flowrutask", "taskstatus"));
        submit(13L);
        // The third submit finishes the role, and node 2 starts with a task at 20.
        assertEquals(Arrays.asList("45", "25"), statuses("pbs_flowrurole", "rolestatus"));
        assertEquals(Arrays.asList("40", "40", "40", "20"), statuses("pbs_flowrutask", "taskstatus"));
    }

    @Test
    void sameAuditorOnTheNextNodeIsSubmittedByItself() {
        // indicators: the auditor of node 2 is also the auditor of node 3
        start(seed(), 601L, "1");
        // On flow 203 the setter submits, then the auditor of node 2.
        submit(11L);
        long audit = submit(12L);
        // The third node's task of the same auditor is submitted by itself, so all three end at 40
        // and the process at 45.
        assertEquals(Arrays.asList("40", "40", "40"), statuses("pbs_flowrutask", "taskstatus"));
        assertEquals("45", proc().getString("procstatus"));
        assertTrue(obj(601L).getBoolean("indicatorfinished"));
        // The automatic submit writes no processing log row of its own for the audit task and adds
        // no queue message: two submits, two messages.
        assertEquals(1, rows("pbs_flowrutaskproclog", "id", new QFilter("flowrutask", "=", audit)).length);
        assertEquals(2, MessageQueue.messages(QUEUE).size());

        // evaluation: the jump task takes over the scores of the source task
        start(seed(), 602L, "2");
        // On flow 202 the second node's task of handler 11 takes over the source task's scores.
        long source = submit(11L);
        DynamicObject[] tasks = rows("pbs_flowrutask", "id,taskstatus");
        assertEquals(Arrays.asList("40", "40"), statuses("pbs_flowrutask", "taskstatus"));
        assertTrue(obj(602L).getBoolean("evalfinished"));
        // tasks[0] is the source task, so tasks[1] is the jump task holding one copied evaluation
        // record.
        assertEquals(source, tasks[0].getLong("id"));
        assertEquals(1, rows("epa_evalrecord", "id", new QFilter("task", "=", tasks[1].getLong("id"))).length);

        // without records of the source task epa refuses, and the task waits for its handler
        start(seed().replace("\"paramvalue\": \"1\"", "\"paramvalue\": \"0\""), 602L, "2");
        submit(11L);
        // With the parameter set to "0" the jump task stays waiting at 20 and the process stays at
        // 25.
        assertEquals(Arrays.asList("40", "20"), statuses("pbs_flowrutask", "taskstatus"));
        assertEquals("25", proc().getString("procstatus"));
    }

    @Test
    void finishTellsEpaByWorkflowType() {
        // The seed is loaded without starting anything; both processes below are started directly.
        ExampleHost.load(seed());
        // type, object (interview object / calibration group), flow version
        for (long[] p : new long[][]{{3, 701, 204}, {4, 801, 205}}) {
            // Each row of the array is workflow type, object id and flow version, all started for
            // person 21 with setting mode "10".
            new FlowRuProcDomainService().startProcess(FlowRuProcBo.builder().actEvalObjId(p[1]).flowVid(p[2])
                    .workflowType(String.valueOf(p[0])).settingMode("10")
                    .person(new HRBaseServiceHelper("hrpi_person").loadSingle(21L)).build());
        }
        // The host submits the two waiting tasks, which ends both processes and sets the finished
        // flag on the interview object and the calibration group.
        assertEquals(2, ExampleHost.submitWaitingTasks().size());
        assertEquals(Arrays.asList("45", "45"), statuses("pbs_flowruproc", "procstatus"));
        assertTrue(rows("epa_interviewobj", "finished")[0].getBoolean("finished"));
        assertTrue(rows("epa_calibgroup", "finished")[0].getBoolean("finished"));
    }

    @Test
    void processTaskStatusesAndFormulateLastTask() {
        // Flow 203 with type "1": the setter's task belongs to the formulating node.
        start(seed(), 601L, "1");
        long set = openTask(11L);
        FlowRuProcDomainService domain = new FlowRuProcDomainService();
        // processTask moves a waiting task to 30 and returns true; a second call on the same task
        // returns false.
        assertTrue(domain.processTask(set));
        assertEquals("30", task(set).getString("taskstatus"));
        assertFalse(domain.processTask(set));
        assertEquals("30", domain.processTaskAndGetTask(set).getString("taskstatus"));
        // The setter's task counts as the last formulating task; the auditor's does not.
        assertTrue(app.isFormulateLastTask(set));

        submit(11L);
        long audit = openTask(12L);
        assertFalse(app.isFormulateLastTask(audit));
        assertEquals("30", domain.processTaskAndGetTask(audit).getString("taskstatus"));
        // a waiting task whose submit is already logged reads as processed
        DynamicObject row = task(set);
        // The row is set back to 20 while its processing log remains, and the status query then
        // reports 40 from the log.
        row.set("taskstatus", "20");
        new HRBaseServiceHelper("pbs_flowrutask").saveOne(row);
        Map<Long, String> status = app.getSubmitTaskStatus(Arrays.asList(set, audit));
        assertEquals("40", status.get(set));
        assertEquals("30", status.get(audit));
        // a task in processing is submitted like a waiting one
        assertTrue(app.submitTask(audit));
        assertEquals("40", app.getSubmitTaskStatus(Collections.singletonList(audit)).get(audit));
    }

    @Test
    void runProcessToNextAndTasksHeldOnManualNodes() {
        // Every node is made manual in this run.
        start(seed().replace("\"manualop\": false", "\"manualop\": true"), 601L, "2");
        long t11 = openTask(11L);
        long t12 = openTask(12L);
        FlowRuProcForCusDomainService cus = new FlowRuProcForCusDomainService();
        // the role wants two processed tasks: nothing moves
        assertEquals(Collections.singletonMap(t11, false), cus.runProcessToNext(Collections.singletonList(t11)));
        assertEquals(Arrays.asList("20", "20", "20"), statuses("pbs_flowrutask", "taskstatus"));
        // Both scorers' tasks are set to 40 directly, so no log or queue message is written.
        for (long id : new long[]{t11, t12}) {
            DynamicObject row = task(id);
            row.set("taskstatus", "40");
            new HRBaseServiceHelper("pbs_flowrutask").saveOne(row);
        }
        // With two processed tasks, node 1 finishes and node 2 starts.
        assertEquals(Collections.singletonMap(t12, true), cus.runProcessToNext(Collections.singletonList(t12)));
        assertEquals(Arrays.asList("45", "25"), statuses("pbs_flowrunode", "nodestatus"));
        // the audit node is a manual one: its task is held and nobody is told yet
        DynamicObject held = rows("pbs_flowrutask", "id,taskstatus", new QFilter("handler", "=", 14L))[0];
        // The auditor's task is held at 70 and no message is sent yet.
        assertEquals("70", held.getString("taskstatus"));
        assertEquals(0, MessageCenter.sentTo(14L).size());

        FlowHandlerDomainService handlers = new FlowHandlerDomainService();
        // The held task is released to 20 and its handler told; t11 was not held, so it gives
        // false.
        Map<Long, Boolean> started = handlers.startProcessAfterWaiting(Arrays.asList(held.getLong("id"), t11));
        assertEquals(Boolean.TRUE, started.get(held.getLong("id")));
        assertEquals(Boolean.FALSE, started.get(t11));
        assertEquals("20", task(held.getLong("id")).getString("taskstatus"));
        assertEquals(1, MessageCenter.sentTo(14L).size());
        // A second call finds nothing held, so both ids give false.
        Map<Long, Boolean> again = handlers.startProcessAfterWaiting(Arrays.asList(held.getLong("id"), t11));
        assertEquals(Arrays.asList(false, false), Arrays.asList(again.get(held.getLong("id")), again.get(t11)));
        submit(14L);
        assertEquals("45", proc().getString("procstatus"));
    }

    @Test
    void invalidTasksGiveFalseAndWriteNothing() {
        // Outflow "10": the first submit expires the other scorers' tasks.
        start(seed().replace("\"outflow\": \"20\", \"minnum\": 2", "\"outflow\": \"10\""), 601L, "2");
        // An empty id list gives an empty result map.
        assertTrue(app.submitTask(Collections.<Long>emptyList()).isEmpty());
        // The ids are taken before the submit, since openTask only finds tasks at 20 or 30.
        long t11 = openTask(11L);
        long t12 = openTask(12L);
        long t13 = openTask(13L);
        submit(11L);
        // t12 and t13 are expired now; t11 is processed
        DynamicObject row = task(t13);
        // t13 is moved to 05 directly, so none of the three tasks is open.
        row.set("taskstatus", "05");
        new HRBaseServiceHelper("pbs_flowrutask").saveOne(row);
        // Processed, expired and 05 tasks all give false.
        Map<Long, Boolean> result = app.submitTask(Arrays.asList(t11, t12, t13));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(result.get(t11), result.get(t12), result.get(t13)));

        // a waiting task of a stopped process
        long t14 = openTask(14L);
        DynamicObject proc = proc();
        // The process is moved to 15 directly, so its waiting task may not be submitted.
        proc.set("procstatus", "15");
        new HRBaseServiceHelper("pbs_flowruproc").saveOne(proc);
        assertFalse(app.submitTask(t14));
        // Nothing changed after the failed submits: one log row and one queue message, both from
        // the only successful submit.
        assertEquals(Arrays.asList("40", "80", "05", "20"), statuses("pbs_flowrutask", "taskstatus"));
        assertEquals(1, rows("pbs_flowrutaskproclog", "id").length);
        assertEquals(1, MessageQueue.messages(QUEUE).size());
    }

    /**
     * The seed comes from the classpath root, and an IOException becomes unchecked.
     */
    private static String seed() {
        try {
            return new String(SubmitTaskTest.class.getResourceAsStream("/SubmitTaskTest.json").readAllBytes(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void start(String seed, long objId, String workflowType) {
        // Loading replaces what earlier loads stored before the single object starts.
        ExampleHost.load(seed);
        ExampleHost.start(Collections.singletonList(objId), workflowType);
    }

    /** Submits the open task of the handler as the handler, through the queue; returns its id. */
    private long submit(long handler) {
        // The open task is looked up before the user switch.
        long id = openTask(handler);
        long user = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(handler);
        // The finally block restores the previous user even when the assertion fails.
        try {
            assertTrue(app.submitTask(id));
        } finally {
            RequestContext.get().setCurrUserId(user);
        }
        return id;
    }

    /**
     * Takes the first open task by id; a handler with none fails with an index error.
     */
    private static long openTask(long handler) {
        return rows("pbs_flowrutask", "id", new QFilter("handler", "=", handler), new QFilter("taskstatus", "in", OPEN))[0]
                .getLong("id");
    }

    private static DynamicObject task(long id) {
        return new HRBaseServiceHelper("pbs_flowrutask").loadSingle(id);
    }

    private static DynamicObject proc() {
        // Loads the first process by id, which is the only one in tests that start one object.
        return new HRBaseServiceHelper("pbs_flowruproc").loadSingle(rows("pbs_flowruproc", "id")[0].getLong("id"));
    }

    private static DynamicObject obj(long id) {
        return new HRBaseServiceHelper("epa_actevalobj").loadSingle(id);
    }

    private static List<String> statuses(String entity, String field) {
        return Arrays.stream(rows(entity, field)).map(r -> r.getString(field)).collect(java.util.stream.Collectors.toList());
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        // Every read sorts by id, so status lists follow creation order.
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
