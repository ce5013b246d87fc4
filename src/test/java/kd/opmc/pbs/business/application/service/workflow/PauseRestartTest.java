/*
 * Exercises pausing, pausing for a handler change and restarting the indicator processes through
 * FlowRuProcApplicationService, then checks the stored statuses of processes, nodes, roles and
 * tasks, the operation records and the messages sent to user 11. Each test calls start, which
 * loads the seed through ExampleHost and starts the loaded evaluation objects with workflow type
 * "1". All reads go through rows, which sorts by id, so every expected list follows creation
 * order. The current user in RequestContext is switched to act as another person and set back to 1
 * before the next step.
 */
package kd.opmc.pbs.business.application.service.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;

/** Pause and restart of the two indicator processes of the sample seed (setter 11 on node 1, confirmer 12 on node 2). */
class PauseRestartTest {
    /**
     * JUnit builds a new test instance per test method by default, so each test gets its own
     * service object.
     */
    private final FlowRuProcApplicationService app = new FlowRuProcApplicationService();

    @Test
    void pauseStopsRunningProcessesAndRestartResumesAndNotifiesTheirHandlers() throws IOException {
        // The ids come from a query sorted by id, so procs.get(0) is the first process created.
        List<Long> procs = start(seed());
        // An empty id list pauses nothing: both processes keep 25 and no operation record is
        // written.
        app.pauseProcess(Collections.emptyList(), "1", "none");
        assertEquals(Arrays.asList("25", "25"), statuses("pbs_flowruproc", "procstatus"));
        assertEquals(0, rows("pbs_flowruoprecord", "id").length);

        // Only this call writes records, one per process, which ops renders as "id optype
        // pausetype description", for example "<id> 20 1 holiday".
        app.pauseProcess(procs, "1", "holiday");
        assertEquals(Arrays.asList("15", "15"), statuses("pbs_flowruproc", "procstatus"));
        // Nodes are read in id order, so the expected list alternates node 1 and node 2 of the
        // first process, then of the second; only the current node takes the paused status.
        assertEquals(Arrays.asList("15", "05", "15", "05"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals(Arrays.asList("20", "20"), statuses("pbs_flowrutask", "taskstatus"));
        assertEquals(procs.stream().map(id -> id + " 20 1 holiday").collect(Collectors.toList()), ops());
        // A paused process whose setter is known reports ready to restart.
        assertFalse(app.notPrepareRestart(procs.get(0)));

        // Restart writes one record per process with optype 10; the two trailing blanks in the
        // expected strings show empty pause type and description.
        app.restartProcess(procs);
        assertEquals(Arrays.asList("25", "25"), statuses("pbs_flowruproc", "procstatus"));
        assertEquals(Arrays.asList("25", "05", "25", "05"), statuses("pbs_flowrunode", "nodestatus"));
        // The first two records in id order are the pause records, so the restart records sit at
        // positions 2 and 3.
        assertEquals(Arrays.asList(procs.get(0) + " 10  ", procs.get(1) + " 10  "), ops().subList(2, 4));
        // One RESTART message per restarted process reaches handler 11; the expected title prefix
        // is a name taken from the seed.
        List<MessageInfo> restarts = sent(11L, FlowRuMsgEnum.RESTART);
        assertEquals(2, restarts.size());
        assertTrue(restarts.get(0).getTitle().startsWith("Wang Fang"));
        // Every task row, however many there are, still carries 20 after restart.
        assertEquals(0, rows("pbs_flowrutask", "id", new QFilter("taskstatus", "not in", Arrays.asList("20"))).length);
        // a running process cannot be restarted
        assertThrows(KDException.class, () -> app.restartProcess(procs.subList(0, 1)));

        // Letting the host submit the waiting tasks takes both restarted processes to the end
        // status 45.
        ExampleHost.submitWaitingTasks();
        assertEquals(Arrays.asList("45", "45"), statuses("pbs_flowruproc", "procstatus"));
    }

    @Test
    void pauseForChangeHandlerStopsOnlyARunningProcess() throws IOException {
        List<Long> procs = start(seed());
        // Only the first process is paused; unlike pauseProcess, this path writes no operation
        // record.
        app.pauseProcessForChangeHandler(procs.get(0));
        assertEquals(Arrays.asList("15", "25"), statuses("pbs_flowruproc", "procstatus"));
        assertEquals(Arrays.asList("15", "05", "25", "05"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals(0, rows("pbs_flowruoprecord", "id").length);

        // a process that is not running is left as it is
        app.pauseProcess(procs.subList(1, 2), "1", "");
        // Acting as user 12 here and finding the modifier still 1 afterwards shows this call left
        // the already paused row unsaved.
        RequestContext.get().setCurrUserId(12L);
        app.pauseProcessForChangeHandler(procs.get(1));
        RequestContext.get().setCurrUserId(1L);
        assertEquals(1L, proc(procs.get(1)).getLong("modifier.id"));

        // Both processes are restarted together, although they were paused by different paths.
        app.restartProcess(procs);
        assertEquals(Arrays.asList("25", "25"), statuses("pbs_flowruproc", "procstatus"));
        assertEquals(2, sent(11L, FlowRuMsgEnum.RESTART).size());
    }

    /**
     * With the setter removed and a handler type added to node 1, no handler can be found, so both
     * processes stay at 10 until the definition gets a setter and restart resolves the handlers
     * afresh.
     */
    @Test
    void restartOfAPendingNodeResolvesItsHandlersAgain() throws IOException {
        // node 1 has no setter yet and no replacement (appointed person as replacement type, none appointed)
        List<Long> procs = start(seed().replace("\"secondf7\": 11,", "")
                .replace("\"nodetype\": 900001,", "\"nodetype\": 900001, \"handlertype\": 900106,"));
        // The processes stay at 10 rather than 25 because node 1 has no handler.
        assertEquals(Arrays.asList("10", "10"), statuses("pbs_flowruproc", "procstatus"));
        // With no handler resolvable, the process reports not ready to restart.
        assertTrue(app.notPrepareRestart(procs.get(0)));

        // Definition 101 is edited directly: the first role of the first node gets 11, the value
        // the seed edit removed.
        HRBaseServiceHelper defs = new HRBaseServiceHelper("pbs_flowdefproc");
        DynamicObject def = defs.loadSingle(101L);
        def.getDynamicObjectCollection("nodeentry").get(0).getDynamicObjectCollection("roleentry").get(0).set("secondf7", 11L);
        defs.saveOne(def);
        assertFalse(app.notPrepareRestart(procs.get(0)));

        // Restarting processes that never ran brings processes, current nodes and their roles to
        // 25.
        app.restartProcess(procs);
        assertEquals(Arrays.asList("25", "25"), statuses("pbs_flowruproc", "procstatus"));
        assertEquals(Arrays.asList("25", "05", "25", "05"), statuses("pbs_flowrunode", "nodestatus"));
        assertEquals(Arrays.asList("25", "05", "25", "05"), statuses("pbs_flowrurole", "rolestatus"));
        // Exactly two tasks of handler 11 exist, one per process, each on a role at 25, not a
        // replacement, and waiting at 20.
        DynamicObject[] tasks = rows("pbs_flowrutask", "flowruproc,flowrurole.rolestatus,isreplace,taskstatus",
                new QFilter("handler", "=", 11L));
        assertEquals(2, tasks.length);
        for (DynamicObject task : tasks) {
            assertTrue(procs.contains(task.getLong("flowruproc.id")));
            assertEquals("25", task.getString("flowrurole.rolestatus"));
            assertFalse(task.getBoolean("isreplace"));
            assertEquals("20", task.getString("taskstatus"));
        }
        // A restart of a pending node sends START messages, as a first start would, and no RESTART
        // message.
        assertEquals(2, sent(11L, FlowRuMsgEnum.START).size());
        assertEquals(0, sent(11L, FlowRuMsgEnum.RESTART).size());

        // the placeholder that held each role pending no longer does: both nodes run to the end
        ExampleHost.submitWaitingTasks();
        // Both nodes of both processes finish, so nothing holds the roles pending any more.
        assertEquals(Arrays.asList("45", "45"), statuses("pbs_flowruproc", "procstatus"));
        assertEquals(Arrays.asList("45", "45", "45", "45"), statuses("pbs_flowrunode", "nodestatus"));
    }

    /**
     * Each call reads a fresh copy from the working directory, so one test's replace edits never
     * reach another.
     */
    private static String seed() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")), StandardCharsets.UTF_8);
    }

    /** Loads the seed and starts both indicator processes through the queue; returns the process ids. */
    private static List<Long> start(String seed) {
        // load returns the loaded ids per entity; every loaded evaluation object is started with
        // workflow type "1".
        Map<String, List<Long>> ids = ExampleHost.load(seed);
        ExampleHost.start(ids.get("epa_actevalobj"), "1");
        // The ids are read back from the stored processes, not from the load result.
        return Arrays.stream(rows("pbs_flowruproc", "id")).map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Keeps only messages to the user whose tag equals the tag of the given message kind.
     */
    private static List<MessageInfo> sent(long userId, FlowRuMsgEnum msg) {
        return MessageCenter.sentTo(userId).stream().filter(m -> msg.getTag().equals(m.getTag())).collect(Collectors.toList());
    }

    /**
     * One string per operation record in id order; a null field would print as "null".
     */
    private static List<String> ops() {
        return Arrays.stream(rows("pbs_flowruoprecord", "flowruproc,optype,pausetype,description"))
                .map(o -> o.getLong("flowruproc.id") + " " + o.getString("optype") + " " + o.getString("pausetype") + " "
                        + o.getString("description")).collect(Collectors.toList());
    }

    private static List<String> statuses(String entity, String field) {
        return Arrays.stream(rows(entity, field)).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Assumes the process exists; an unknown id fails with an index error.
     */
    private static DynamicObject proc(long id) {
        return rows("pbs_flowruproc", "modifier", new QFilter("id", "=", id))[0];
    }

    /**
     * Every query sorts by id, which is the order all list assertions rely on; with no filters all
     * rows come back.
     */
    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
