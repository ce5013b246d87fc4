/*
 * Runs the whole start-then-submit flow on the seeded example data. The evaluation objects get
 * their processes started in one batch, then every waiting task is submitted through the
 * submit-task queue until both processes finish. Along the way it checks process, node and task
 * statuses, the merged start message and the message logs. A log's status moves from 10 (WAITING)
 * to 20 (SUCCEEDED) only when the host delivers the message-center callbacks.
 */
package kd.opmc.pbs.business.application.impl.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.MessageQueue;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;

class StartSubmitFlowTest {

    @Test
    void startsBothProcessesInBatchAndSubmitsThroughTheQueueUntilFinished() throws Exception {
        // load returns the ids it stored per entity, and these give the evaluation objects to
        // start.
        Map<String, List<Long>> ids = ExampleHost.load(new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")),
                StandardCharsets.UTF_8));
        List<Long> objIds = ids.get("epa_actevalobj");

        ExampleHost.start(objIds, "1");
        for (DynamicObject batch : rows("pbs_batchstartevaobj", "taskstatus,entryentity.entrytaskstatus")) {
            assertEquals("40", batch.getString("taskstatus"));
            batch.getDynamicObjectCollection("entryentity").forEach(e -> assertEquals("20", e.getString("entrytaskstatus")));
        }
        DynamicObject[] procs = rows("pbs_flowruproc", "id,actevalobj,procstatus,currentnode.index");
        assertEquals(2, procs.length);
        for (DynamicObject proc : procs) {
            assertEquals("25", proc.getString("procstatus"));
            assertEquals(1, proc.getInt("currentnode.index"));
            // Each process must be linked back from its evaluation object's formulateflowins
            // field.
            DynamicObject obj = rows("epa_actevalobj", "formulateflowins", new QFilter("id", "=", proc.getLong("actevalobj")))[0];
            assertEquals(proc.getLong("id"), obj.getLong("formulateflowins.id"));
        }
        // Both started processes put their first waiting task, status 20, on user 11.
        assertEquals(Arrays.asList(11L, 11L), handlers("20"));
        // one merged start message for the handler of both objects
        assertEquals(1, MessageCenter.sentTo(11L).size());
        assertEquals(FlowRuMsgMergeEnum.START_FORMULATE_MUL.getTemplateId(),
                rows("pbs_msglog", "msgtemplate")[0].getLong("msgtemplate.id"));

        // Four submissions finish both processes. The four tasks, two each for users 11 and 12,
        // all end in status 40. User 12 receives two messages while user 11 still has only the
        // start message, which gives the three logs checked below.
        assertEquals(4, ExampleHost.submitWaitingTasks().size());
        assertTrue(Arrays.stream(rows("pbs_flowruproc", "procstatus")).allMatch(p -> "45".equals(p.getString("procstatus"))));
        assertTrue(Arrays.stream(rows("pbs_flowrunode", "nodestatus")).allMatch(n -> "45".equals(n.getString("nodestatus"))));
        assertEquals(Arrays.asList(11L, 11L, 12L, 12L), handlers("40"));
        assertEquals(4, rows("pbs_flowrutask", "id").length);
        assertEquals(1, MessageCenter.sentTo(11L).size());
        assertEquals(2, MessageCenter.sentTo(12L).size());
        assertTrue(Arrays.stream(rows("epa_actevalobj", "indicatorfinished")).allMatch(o -> o.getBoolean("indicatorfinished")));
        List<MessageQueue.Message> submits = MessageQueue.messages("opmc_pbs_submittask_queue");
        assertEquals(4, submits.size());
        // Six messages were acknowledged across all queues, and four of them are the submissions
        // above.
        assertEquals(6, MessageQueue.messages().stream().filter(m -> "ack".equals(m.getOutcome())).count());

        // results stay buffered until the host's scheduled flush
        assertEquals(Arrays.asList("10", "10", "10"), msgLogStatuses());
        ExampleHost.deliverCallbacks();
        assertEquals(Arrays.asList("20", "20", "20"), msgLogStatuses());
    }

    /**
     * Returns the handler ids of the tasks in one status, sorted so that the comparison ignores
     * task order.
     */
    private static List<Long> handlers(String taskStatus) {
        return Arrays.stream(rows("pbs_flowrutask", "handler", new QFilter("taskstatus", "=", taskStatus)))
                .map(t -> t.getLong("handler.id")).sorted().collect(Collectors.toList());
    }

    private static List<String> msgLogStatuses() {
        return Arrays.stream(rows("pbs_msglog", "status")).map(l -> l.getString("status")).collect(Collectors.toList());
    }

    /**
     * Rows are ordered by id, so msgLogStatuses lists the logs in id order.
     */
    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
