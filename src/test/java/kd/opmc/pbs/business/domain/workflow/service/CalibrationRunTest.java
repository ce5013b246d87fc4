/*
 * Drives calibration runs end to end on the example host. The test seeds users, one activity and
 * two groups, saves the two-node flow "CF1", and starts one process per group through the batch
 * start queue. Each test then submits tasks through the application service, reads handler
 * summaries and run views from CalibrationFlowRunDomainService, adjusts handlers or asks for merge
 * batches, and checks the stored process, node, role, task and group rows. The fields flowId, p1
 * and p2 are set only by startTwo, so every test calls it first. Rows always come back ordered by
 * id, and the positional assertions depend on that order.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationGroupBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * Calibration processes of two groups (811, 812) on a two-node flow "CF1": node C1 handled by Z (11), node C2 by
 * L (12) or, when left without handler, by nobody.
 */
class CalibrationRunTest {
    /**
     * JUnit Jupiter builds a fresh test instance for each test method, so this service and the id
     * fields start over in every test.
     */
    private final CalibrationFlowRunDomainService service = new CalibrationFlowRunDomainService();
    /**
     * flowId is the saved id of "CF1". p1 and p2 are the first and second process rows by id, and
     * the calibflowins assertion ties them to groups 811 and 812 in that order.
     */
    private long flowId, p1, p2;

    /** Seeds users and groups, saves the flow and starts both groups' processes through the queue. */
    private void startTwo(boolean secondNodeHandled) {
        // The seed is written with single quotes and turned into JSON by replacing every
        // apostrophe with a double quote, so no seeded name or value may contain an apostrophe.
        ExampleHost.load(("{'bos_user': [{'id': 1, 'number': 'admin', 'name': 'Admin'}, {'id': 11, 'number': 'z', 'name': 'Z'},"
                + " {'id': 12, 'number': 'l', 'name': 'L'}, {'id': 13, 'number': 'w', 'name': 'W'}],"
                + " 'epa_calibactivity': [{'id': 801, 'name': 'Cal'}], 'epa_actevalobj': [{'id': 901}, {'id': 902}],"
                + " 'epa_calibgroup': [{'id': 811, 'name': 'G1', 'launcher': 1}, {'id': 812, 'name': 'G2', 'launcher': 1}],"
                + " 'epa_calibactgroup': [{'calibactivity': 801, 'calibgroup': 811}, {'calibactivity': 801, 'calibgroup': 812}],"
                + " 'epa_calibobj': [{'calibgroup': 811, 'actevalobj': 901, 'score': 88.5, 'level': 'A'},"
                + " {'calibgroup': 812, 'actevalobj': 902, 'score': 70, 'level': 'C'}]}").replace('\'', '"'));
        CalibrationFlowBo flow = new CalibrationFlowBo();
        flow.setNumber("CF1");
        flow.setFlowName("Calibrate");
        List<CalibrationFlowNodeBo> nodes = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
            node.setNodeSeq(i);
            // Both nodes share one node type. Only the sequence, name and handler set them apart.
            node.setNodeTypeId(900004L);
            node.setNodeName("C" + i);
            // The handler id is 10 + i. Node 1 gets 11 (Z) and node 2 gets 12 (L), unless
            // secondNodeHandled is false, in which case node 2 gets an empty list and has no
            // handler.
            node.setUserIdList(i == 2 && !secondNodeHandled ? Collections.emptyList() : Collections.singletonList(10L + i));
            nodes.add(node);
        }
        flow.setNodeList(nodes);
        // saveCalibrationFlow returns flow number → saved id. The value is unboxed into a long, so
        // a missing "CF1" key would throw instead of yielding 0.
        flowId = new CalibrationFlowDomainService().saveCalibrationFlow(Collections.singletonList(flow)).get("CF1");
        List<FlowRuProcBo> bos = new ArrayList<>();
        for (long group : new long[]{811L, 812L}) {
            // The group id goes into actEvalObjId, so later merge entries report group ids under
            // "actEvaObjId".
            bos.add(FlowRuProcBo.builder().actEvalObjId(group).flowVid(flowId).workflowType("4").settingMode("10").activityId(801L).build());
        }
        String start = TaskTypeEnum.CALIBRATION_START.getValue();
        // The batch write records one CALIBRATION_START task per builder, and its task ids are
        // published under the same type. The rows read straight after show the processes are
        // expected to exist once publish returns.
        StartProcessPublisher.publish(new BatchFlowTaskService().batchFlowTaskWrite(bos, start).getBatchTaskIdList(), start);
        // Indexing 0 and 1 assumes at least two process rows. The id ordering from rows() fixes
        // which one is p1.
        DynamicObject[] procs = rows("pbs_flowruproc", "id");
        p1 = procs[0].getLong("id");
        p2 = procs[1].getLong("id");
    }

    @Test
    void handlersAreShownAdjustedAndMergedAndTheGroupsFinish() {
        startTwo(true);
        // A group with a null process id stands for a group not yet started. Its summary is built
        // from the flow definition, so both handlers show, and there is no current node.
        CalibrationGroupBo notStarted = group(null, "CF1");
        service.getCalibrationHandlerInfo(Collections.singletonList(notStarted));
        assertEquals("C1（Z）->C2（L）", notStarted.getProcessInfo());
        assertNull(notStarted.getCurrentNodeName());
        assertEquals(Arrays.asList(p1, p2), Arrays.stream(rows("epa_calibgroup", "calibflowins"))
                .map(g -> g.getLong("calibflowins.id")).collect(Collectors.toList()));

        // Z submits p1's first task and p1 moves on to C2. p2 stays at C1.
        submit(task(p1, 0), 11L);
        CalibrationGroupBo g1 = group(p1, "CF1"), g2 = group(p2, "CF1");
        service.getCalibrationHandlerInfo(Arrays.asList(g1, g2));
        assertEquals("C1（Z）->C2（L）", g1.getProcessInfo());
        assertEquals("C2 L l", g1.getCurrentNodeName() + " " + g1.getCurrentHandlerName() + " " + g1.getCurrentHandlerNumber());
        // For a started process the summary shows handlers only for run nodes that have them. p2's
        // C2 has not been reached, has no user list yet, and so shows empty parentheses.
        assertEquals("C1（Z）->C2（）", g2.getProcessInfo());
        assertEquals("C1", g2.getCurrentNodeName());

        Map<Long, CalibrationWFRunBo> runs = service.getCalibrationRuFlows(Arrays.asList(p1, p2));
        assertEquals(p1, runs.get(p1).getFlowruproc().getLong("id"));
        // describe yields "name status first-handler". p1 has C1 at 45 by Z and C2 at 25 by L. p2
        // has C1 at 25 by Z and C2 at 05 with a null user list.
        assertEquals(Arrays.asList("C1 45 11", "C2 25 12"), describe(runs.get(p1)));
        assertEquals(Arrays.asList("C1 25 11", "C2 05 null"), describe(runs.get(p2)));

        // W takes over every unfinished node; the finished C1 of p1 keeps Z
        for (CalibrationWFRunBo run : runs.values()) {
            run.getCalibrationRuNodeBoList().forEach(n -> n.setUserIdList(Collections.singletonList(13L)));
        }
        // Code 1 means the adjustment was saved. The three tasks by id are p1's C1, then p2's C1,
        // then p1's C2 (created on submit). The two unfinished ones now name W (13) at 20.
        assertEquals(1, service.adjustCalibrationWFHandler(new ArrayList<>(runs.values())).getCode());
        assertEquals(Arrays.asList("11 40", "13 20", "13 20"), Arrays.stream(rows("pbs_flowrutask", "handler,taskstatus"))
                .map(t -> t.getLong("handler.id") + " " + t.getString("taskstatus")).collect(Collectors.toList()));
        // W gets one message per task handed over, two in all.
        assertEquals(2, MessageCenter.sentTo(13L).size());
        // An empty run list is answered with code 0, not with a no-op success.
        assertEquals(0, service.adjustCalibrationWFHandler(Collections.emptyList()).getCode());

        // W's two tasks of the activity form one merge batch; the caller's filter narrows it
        Map<String, List<Map<String, Object>>> merged = service.getCalibrationMergeTask(task(p2, 0), null);
        assertEquals(1, merged.size());
        List<Map<String, Object>> batch = merged.values().iterator().next();
        // Entries are maps whose "actEvaObjId" holds the group id. p2's group 812 comes before
        // 811.
        assertEquals(Arrays.asList(812L, 811L), batch.stream().map(m -> m.get("actEvaObjId")).collect(Collectors.toList()));
        assertTrue(merged.keySet().iterator().next().startsWith("T"));
        // The extra QFilter on flowruproc keeps only p1's entry in the single batch.
        assertEquals(1, service.getCalibrationMergeTask(task(p2, 0), new QFilter("flowruproc", "=", p1)).values().iterator().next().size());

        // The host submits every task still waiting. Afterwards both processes reach 45, both
        // groups are finished, and each evaluation object takes the score and level seeded in
        // epa_calibobj for its group.
        ExampleHost.submitWaitingTasks();
        assertEquals(Arrays.asList("45", "45"), Arrays.stream(rows("pbs_flowruproc", "procstatus"))
                .map(p -> p.getString("procstatus")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(true, true), Arrays.stream(rows("epa_calibgroup", "finished"))
                .map(g -> g.getBoolean("finished")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("88.5 A", "70 C"), Arrays.stream(rows("epa_actevalobj", "score,level"))
                .map(o -> o.getBigDecimal("score").stripTrailingZeros().toPlainString() + " " + o.getString("level"))
                .collect(Collectors.toList()));
    }

    @Test
    void adjustingAPendingNodeRestartsTheChainButAProcessedTaskRefusesTheAdjustment() {
        // With C2 left without a handler, the run stops after C1 instead of handing C2 to anyone.
        startTwo(false);
        // This snapshot is taken before Z submits, so it still shows C1 unfinished.
        List<CalibrationWFRunBo> stale = new ArrayList<>(service.getCalibrationRuFlows(Collections.singletonList(p1)).values());
        submit(task(p1, 0), 11L);
        // After C1 is submitted, process status stays at "10" because C2 has no handler to receive
        // it.
        assertEquals("10", one("pbs_flowruproc", "procstatus", p1));
        CalibrationGroupBo g1 = group(p1, "CF1");
        service.getCalibrationHandlerInfo(Collections.singletonList(g1));
        assertEquals("C1（Z）->C2（）", g1.getProcessInfo());
        assertEquals("C2", g1.getCurrentNodeName());

        // the stale run still shows C1 unfinished, but its task is processed: nothing is saved
        stale.get(0).getCalibrationRuNodeBoList().get(0).setUserIdList(Collections.singletonList(13L));
        // The stale view names a new handler for C1, but C1's task was already processed. The call
        // returns 0 and the task keeps Z at 40.
        assertEquals(0, service.adjustCalibrationWFHandler(stale).getCode());
        assertEquals("11 40", one("pbs_flowrutask", "handler,taskstatus", task(p1, 0)));

        List<CalibrationWFRunBo> runs = new ArrayList<>(service.getCalibrationRuFlows(Collections.singletonList(p1)).values());
        CalibrationRuNodeBo c2 = runs.get(0).getCalibrationRuNodeBoList().get(1);
        // A node without a handler is read back with user id 0 as the first entry of its user
        // list, and with node status 10.
        assertEquals("10 0", c2.getNodeStatus() + " " + c2.getUserIdList().get(0));
        c2.setUserIdList(Collections.singletonList(13L));
        // Giving the pending C2 a handler restarts the chain. Its task goes to W at 20, its role
        // to 25, its node to 25 after C1's 45, and the process to 25.
        assertEquals(1, service.adjustCalibrationWFHandler(runs).getCode());
        assertEquals("13 20", one("pbs_flowrutask", "handler,taskstatus", task(p1, 1)));
        // The role id comes from the task's flowrurole reference, so the role checked is exactly
        // the one behind C2's task.
        assertEquals("25", one("pbs_flowrurole", "rolestatus", rows("pbs_flowrutask", "flowrurole",
                new QFilter("id", "=", task(p1, 1)))[0].getLong("flowrurole.id")));
        assertEquals(Arrays.asList("45", "25"), Arrays.stream(rows("pbs_flowrunode", "nodestatus", new QFilter("flowruproc", "=", p1)))
                .map(n -> n.getString("nodestatus")).collect(Collectors.toList()));
        assertEquals("25", one("pbs_flowruproc", "procstatus", p1));

        // W submits C2. The process reaches 45 and group 811 is marked finished, which one()
        // renders as "true".
        submit(task(p1, 1), 13L);
        assertEquals("45", one("pbs_flowruproc", "procstatus", p1));
        assertEquals("true", one("epa_calibgroup", "finished", 811L));
    }

    @Test
    void mergedTasksLeaveOutDeprecatedProcessesAndNoneComeForAnExpiredOrUnknownTask() {
        startTwo(true);
        long t1 = task(p1, 0), t2 = task(p2, 0);
        // Both W-less starts leave Z on the C1 task of each process, so the first batch holds two
        // entries.
        assertEquals(2, service.getCalibrationMergeTask(t1, null).values().iterator().next().size());
        set("pbs_flowruproc", p2, "procstatus", "90");
        List<Map<String, Object>> batch = service.getCalibrationMergeTask(t1, null).values().iterator().next();
        assertEquals(Collections.singletonList(t1), batch.stream().map(m -> m.get("taskId")).collect(Collectors.toList()));
        set("pbs_flowrutask", t1, "taskstatus", "80");
        assertTrue(service.getCalibrationMergeTask(t1, null).isEmpty());
        assertTrue(service.getCalibrationMergeTask(42L, null).isEmpty());
        // Starting from t2 still yields one batch, even though t2's own process was set to 90.
        assertEquals(1, service.getCalibrationMergeTask(t2, null).size());
    }

    /**
     * Builds the minimal group the handler summary reads: process id (null for not started), flow
     * id and flow number.
     */
    private CalibrationGroupBo group(Long procId, String number) {
        CalibrationGroupBo group = new CalibrationGroupBo();
        group.setRuprocId(procId);
        group.setFlowVid(flowId);
        group.setNumber(number);
        return group;
    }

    private static List<String> describe(CalibrationWFRunBo run) {
        // A node with a null user list prints "null" as its handler. Otherwise only the first user
        // id is shown.
        return run.getCalibrationRuNodeBoList().stream().map(n -> n.getNodeName() + " " + n.getNodeStatus() + " "
                + (n.getUserIdList() == null ? null : n.getUserIdList().get(0))).collect(Collectors.toList());
    }

    /**
     * Submits as the given handler by switching the request's current user. Afterwards the user is
     * set back to 1 (admin), not to whatever it was before.
     */
    private static void submit(long taskId, long handler) {
        RequestContext.get().setCurrUserId(handler);
        new FlowRuProcApplicationService().submitTask(taskId);
        RequestContext.get().setCurrUserId(1L);
    }

    /** The process's i-th task in creation order. */
    private static long task(long procId, int i) {
        // Relies on id order matching creation order. An index past the process's task count
        // throws.
        return rows("pbs_flowrutask", "id", new QFilter("flowruproc", "=", procId))[i].getLong("id");
    }

    private static String one(String entity, String fields, long id) {
        DynamicObject row = rows(entity, fields, new QFilter("id", "=", id))[0];
        // "handler" is a reference field, so its id is read through "handler.id". Other fields go
        // through String.valueOf, which turns booleans into "true" or "false". Values are joined
        // with single spaces.
        return Arrays.stream(fields.split(",")).map(f -> f.equals("handler") ? String.valueOf(row.getLong("handler.id"))
                : String.valueOf(row.get(f))).collect(Collectors.joining(" "));
    }

    private static void set(String entity, long id, String field, String value) {
        // Loads the row by id, overwrites one field and saves it back, bypassing every domain
        // service so a status can be forced.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.loadSingle(id);
        row.set(field, value);
        helper.save(new DynamicObject[]{row});
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        // Sorting by id gives every helper and assertion a stable row order.
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
