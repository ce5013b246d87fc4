/*
 * Tests the batch start of indicator processes. batchFlowTaskWrite stores batch task rows built
 * from process parameters. StartProcessPublisher pushes the task ids through the start queue, and
 * batchFlowTaskScanExe later runs tasks left behind once they pass its time limits. The tests
 * share host state: the seed file plus person 23 and object 603, the batch, run-process and
 * run-task entities, the formulateflowins link on each epa object, the queue outcomes, the sent
 * messages, and a distributed cache list of object ids under CACHE_KEY. Together they cover queue
 * runs, an unknown object, skipped entries, repeated calls, unfinished-task reporting, empty
 * input, and lock and time-limit handling.
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.MessageQueue;
import kd.host.Store;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

/** Batch start of indicator processes for three evaluation objects (sample seed plus object 603). */
class BatchFlowTaskServiceTest {
    /**
     * Entries and run processes are compared in this order.
     */
    private static final List<Long> OBJS = Arrays.asList(601L, 602L, 603L);
    /**
     * The key of the cache list of object ids being started, read back by startCache().
     */
    private static final String CACHE_KEY = "STARTFLOW20401";
    /**
     * A static helper over the batch task entity, used by the load-modify-save and query helpers
     * below.
     */
    private static final HRBaseServiceHelper BATCH = new HRBaseServiceHelper("pbs_batchstartevaobj");

    private final BatchFlowTaskService service = new BatchFlowTaskService();

    @BeforeEach
    void load() throws Exception {
        // The seed is read relative to the working directory; Store.load then adds person 23 and
        // object 603 in activity 401.
        ExampleHost.load(new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")), StandardCharsets.UTF_8));
        Store.load("{\"hrpi_person\": [{\"id\": 23, \"number\": \"P023\", \"name\": \"Zhao Lei\"}],"
                + " \"epa_actevalobj\": [{\"id\": 603, \"person\": 23, \"activity\": 401}]}");
    }

    @Test
    void startsThreeObjectsThroughTheQueueAndCleansTheStartCache() {
        // Starting the three objects yields two batch tasks, which are then checked in the same
        // way.
        List<Long> batchIds = ExampleHost.start(OBJS, "1");

        assertEquals(2, batchIds.size());
        Map<Long, Long> flows = epaFlows();
        for (DynamicObject batch : batches()) {
            assertEquals("40", batch.getString("taskstatus"));
            assertEquals(Arrays.asList("20", "20", "20"), entries(batch, "entrytaskstatus"));
            // Each batch's entries point to the run processes that epa records for the objects, in
            // OBJS order, so both batches refer to the same processes.
            assertEquals(OBJS.stream().map(flows::get).collect(Collectors.toList()), entries(batch, "ruprocid"));
        }
        assertEquals(Arrays.asList("25", "25", "25"), column("pbs_flowruproc", "procstatus"));
        assertEquals(Arrays.asList("20", "20", "20"), column("pbs_flowrutask", "taskstatus"));
        // Only one message goes to user 11 for the whole start, even though two batches ran.
        assertEquals(1, MessageCenter.sentTo(11L).size());
        assertEquals(Arrays.asList("ack", "ack"), outcomes());
        // After every object starts, the cache list is gone, not left empty.
        assertNull(startCache());
    }

    @Test
    void objectUnknownToEpaFailsItsEntryWhileTheOthersComplete() {
        StartProcessPublisher.publish(write(bos(), "10"), "10");
        // Called with all four ids and CACHE_KEY between the two publishes; the final assertion
        // shows which id the cache still holds afterwards.
        new FlowRuProcBatchDomainService().getUncachedActEvaObjIdList(Arrays.asList(601L, 699L, 602L, 603L), CACHE_KEY);
        StartProcessPublisher.publish(write(bos(), "20"), "20");

        for (DynamicObject batch : batches()) {
            assertEquals("40", batch.getString("taskstatus"));
            // The entry for object 699 (second, as bos() inserts it) ends at "30" with no run
            // process, while the three known objects end at "20".
            assertEquals(Arrays.asList("20", "30", "20", "20"), entries(batch, "entrytaskstatus"));
            assertEquals(0L, batch.getDynamicObjectCollection("entryentity").get(1).getLong("ruprocid"));
        }
        assertEquals(Arrays.asList("25", "25", "25"), column("pbs_flowruproc", "procstatus"));
        assertEquals(3, epaFlows().values().stream().filter(id -> id != 0L).count());
        assertEquals(1, MessageCenter.sentTo(11L).size());
        // only the failed object stays marked as being started
        assertEquals(Collections.singletonList("699"), Arrays.asList(startCache()));
    }

    @Test
    void entriesCompletedOrTriedMoreThanThreeTimesAreSkipped() {
        Long batchId = write(new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1"), "10").get(0);
        DynamicObject batch = BATCH.loadSingle(batchId);
        // Entry 0 is preset to "20" with run process 777, and entry 1 has already been tried four
        // times.
        batch.getDynamicObjectCollection("entryentity").get(0).set("entrytaskstatus", "20");
        batch.getDynamicObjectCollection("entryentity").get(0).set("ruprocid", 777L);
        batch.getDynamicObjectCollection("entryentity").get(1).set("excutecount", 4);
        BATCH.save(new DynamicObject[]{batch});

        StartProcessPublisher.publish(Collections.singletonList(batchId), "10");

        batch = batches()[0];
        assertEquals("40", batch.getString("taskstatus"));
        assertEquals(Arrays.asList("20", "30", "20"), entries(batch, "entrytaskstatus"));
        // Entry 0 keeps count 0 and process 777, entry 1 goes from 4 to 5 and ends at "30", and
        // only entry 2 actually runs (count 1).
        assertEquals(Arrays.asList(0, 5, 1), entries(batch, "excutecount"));
        assertEquals(777L, batch.getDynamicObjectCollection("entryentity").get(0).getLong("ruprocid"));
        // Only object 603 gets a new run process, which confirms that 601 and 602 were skipped.
        assertEquals(Collections.singletonList(603L), column("pbs_flowruproc", "actevalobj"));
    }

    @Test
    void indicatorPreInstantiationLooksAtTheIndicatorFlowOfEachObject() {
        // object 603 already runs its evaluation flow, but has no indicator flow yet
        Store.load("{\"pbs_flowruproc\": [{\"id\": 9001, \"procstatus\": \"25\"}],"
                + " \"epa_actevalobj\": [{\"id\": 603, \"person\": 23, \"activity\": 401, \"evalflowins\": 9001}]}");
        StartProcessPublisher.publish(write(new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1"), "10"), "10");

        // All three objects still get an indicator flow, so the running evaluation flow 9001 does
        // not block 603.
        assertEquals(3, epaFlows().values().stream().filter(id -> id != 0L).count());
    }

    @Test
    void aCallForATaskThatIsNotQueuedLeavesItsIdsFreeForALaterCall() {
        Long batchId = write(new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1"), "10").get(0);
        set(batchId, "taskstatus", "30");
        // The task is at "30", not "10", so this call does not run it; it must still not leave the
        // object ids blocked.
        service.dealBatchFlowTask(Collections.singletonList(batchId));
        // the other run failed and the task is queued again
        set(batchId, "taskstatus", "10");
        service.dealBatchFlowTask(Collections.singletonList(batchId));

        // The second call, after the status is reset to "10", brings the task to "40".
        assertEquals(Collections.singletonList("40"), column("pbs_batchstartevaobj", "taskstatus"));
    }

    @Test
    void objectsOfResetAndRunningTasksAreReportedUnfinished() {
        Long batchId = write(new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1"), "10").get(0);
        BatchStartEvalEntityService tasks = new BatchStartEvalEntityService();
        age(batchId, "createtime", 4);
        // The task was written four minutes ago and is still at "10", so all three objects are
        // reported unfinished.
        assertEquals(OBJS, tasks.getActevaobjUnCompletedTask(OBJS, "10"));
        // Reporting does not change the task row.
        assertEquals(Collections.singletonList("10"), column("pbs_batchstartevaobj", "taskstatus"));

        // started a minute ago by a consumer, written four minutes ago
        set(batchId, "taskstatus", "30");
        age(batchId, "createtime", 4);
        assertEquals(OBJS, tasks.getActevaobjUnCompletedTask(OBJS, "10"));
    }

    @Test
    void emptyListWritesNoRow() {
        BatchFlowTaskResultBo result = service.batchFlowTaskWrite(Collections.emptyList(), "10");

        assertEquals("0", result.getOperationType());
        assertEquals("请求数据不能为空。", result.getResultDetial());
        assertEquals(0, batches().length);
    }

    @Test
    void consumerIsDeniedWhileTheLockIsHeldAndTheScanRetriesAfterTheTimeLimit() {
        List<Long> pushed = write(new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1"), "10");
        // This type-"20" task is written but never published, so only the scan can reach it.
        Long unpublished = write(new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1"), "20").get(0);
        // another consumer holds the lock of these ids
        new FlowRuProcBatchDomainService().setMQMessageLock(String.valueOf(pushed.get(0)), "1");
        StartProcessPublisher.publish(pushed, "10");

        // The queue message is denied because the lock on the task id is held.
        assertEquals(Collections.singletonList("deny"), outcomes());
        // the denied consumer leaves the other consumer's lock in place
        assertFalse(new FlowRuProcBatchDomainService().getMQMessageLock(String.valueOf(pushed.get(0))));
        // After the denial the pushed task is at "20" and the unpublished one is still at "10",
        // and no run process exists yet.
        assertEquals(Arrays.asList("20", "10"), column("pbs_batchstartevaobj", "taskstatus"));
        assertEquals(0, column("pbs_flowruproc", "id").size());

        // within the limits nothing runs; past them the pushed task (by start time) runs first
        age(pushed.get(0), "starttime", 9);
        age(unpublished, "createtime", 29);
        scan();
        assertEquals(Arrays.asList("20", "10"), column("pbs_batchstartevaobj", "taskstatus"));
        // 11 minutes is past handleLimitTime (10), so this scan runs the pushed task; its
        // processes are left at "05".
        age(pushed.get(0), "starttime", 11);
        scan();
        assertEquals(Arrays.asList("40", "10"), column("pbs_batchstartevaobj", "taskstatus"));
        assertEquals(Arrays.asList("05", "05", "05"), column("pbs_flowruproc", "procstatus"));

        // then the never published start task (by creation time)
        age(unpublished, "createtime", 31);
        scan();
        assertEquals(Arrays.asList("40", "40"), column("pbs_batchstartevaobj", "taskstatus"));
        assertEquals(Arrays.asList("20", "20", "20"), entries(batches()[1], "entrytaskstatus"));
        assertEquals(Arrays.asList("25", "25", "25"), column("pbs_flowruproc", "procstatus"));
        assertEquals(1, MessageCenter.sentTo(11L).size());
    }

    /** Parameters for the three objects with an object unknown to epa in second place. */
    private static List<FlowRuProcBo> bos() {
        List<FlowRuProcBo> bos = new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(OBJS, "1");
        // The unknown object 699 is inserted at index 1, giving the entry order 601, 699, 602, 603
        // that the entry assertions expect.
        bos.add(1, FlowRuProcBo.builder().actEvalObjId(699L).flowVid(201L).activityId(401L).workflowType("1")
                .settingMode("10").assessYear(2024).assessPeriod("Y").build());
        return bos;
    }

    private List<Long> write(List<FlowRuProcBo> bos, String taskType) {
        // Returns only the batch task ids from the write result.
        return service.batchFlowTaskWrite(bos, taskType).getBatchTaskIdList();
    }

    private void scan() {
        Map<String, Object> limits = new HashMap<>();
        // Both limits are in minutes, matching age(): for example, a start time 11 minutes old
        // passes the 10-minute limit.
        limits.put("handleLimitTime", 10);
        limits.put("unHandleLimitTime", 30);
        service.batchFlowTaskScanExe(RequestContext.get(), limits);
    }

    private static void age(Long batchId, String field, int minutes) {
        set(batchId, field, new Date(System.currentTimeMillis() - minutes * 60_000L - 1000L));
    }

    private static void set(Long batchId, String field, Object value) {
        // The row is loaded, changed and saved back in a single call.
        DynamicObject batch = BATCH.loadSingle(batchId);
        batch.set(field, value);
        BATCH.save(new DynamicObject[]{batch});
    }

    private static DynamicObject[] batches() {
        // Ordered by id, so batches()[0] is the first task written.
        return BATCH.query("taskstatus,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.excutecount", null, "id");
    }

    private static List<Object> entries(DynamicObject batch, String field) {
        return batch.getDynamicObjectCollection("entryentity").stream()
                .map(e -> "ruprocid".equals(field) ? e.getLong(field) : e.get(field)).collect(Collectors.toList());
    }

    private static List<Object> column(String entity, String field) {
        return Arrays.stream(new HRBaseServiceHelper(entity).query(field, null, "id")).map(r -> r.get(field))
                .collect(Collectors.toList());
    }

    private static Map<Long, Long> epaFlows() {
        return Arrays.stream(new HRBaseServiceHelper("epa_actevalobj").query("id,formulateflowins", null, "id"))
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("formulateflowins.id")));
    }

    private static List<String> outcomes() {
        // One outcome per queued message, in queue order, such as "ack" or "deny".
        return MessageQueue.messages("opmc_pbs_startprocess_queue").stream().map(MessageQueue.Message::getOutcome)
                .collect(Collectors.toList());
    }

    private static String[] startCache() {
        // Returns null when the key is absent, which is how the tests check that the list was
        // removed.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opmc-pbs-OpmcRegion").getList(CACHE_KEY);
    }
}
