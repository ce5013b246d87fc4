/*
 * Exercises FlowRuSecondDomainService.resetProcs and resetProcs4Calib against the store. startTwo
 * loads the seed file with a chosen setting mode and starts both objects with type "1". It
 * remembers each object's original process id in old601 and old602, which the tests compare with
 * the ids the result reports in ruProcIdMap. The of, rows and set helpers read one column per
 * process in id order and patch single rows. Each test uses them to change handlers, activities or
 * application parameters before resetting. Statuses are compared as raw codes for the process, its
 * nodes, roles and tasks.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/** Resetting the indicator processes of the sample seed's two objects (601, 602), started through the queue. */
class ResetProcsTest {
    private final FlowRuSecondDomainService service = new FlowRuSecondDomainService();
    /**
     * Set by startTwo. The calibration test does not call it, so there they keep their default of
     * 0.
     */
    private long old601, old602;

    private List<Long> startTwo(String settingMode) throws Exception {
        // Every "settingmode": "10" in the seed is replaced, so "10" leaves the seed as is and
        // "20" switches each occurrence.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/example/seed.json")), StandardCharsets.UTF_8);
        List<Long> objIds = ExampleHost.load(seed.replace("\"settingmode\": \"10\"",
                "\"settingmode\": \"" + settingMode + "\"")).get("epa_actevalobj");
        ExampleHost.start(objIds, "1");
        // Taken right after start, while each object has a single process row.
        old601 = procOf(601L);
        old602 = procOf(602L);
        return objIds;
    }

    private static long procOf(long objId) {
        // Index 0 throws when the object has no process, so the test fails instead of reading a
        // default.
        return rows("pbs_flowruproc", "id", new QFilter("actevalobj", "=", objId))[0].getLong("id");
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        // Ordering by id fixes the order of the lists that of returns.
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }

    /** The given field of the process row, or of its nodes, roles or tasks in id order. */
    private static List<String> of(String entity, String field, long procId) {
        // Process rows are matched by their own id, and child rows by their flowruproc reference.
        QFilter filter = new QFilter("pbs_flowruproc".equals(entity) ? "id" : "flowruproc", "=", procId);
        return Arrays.stream(rows(entity, field, filter)).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static void set(String entity, long id, String field, Object value) {
        // Loads the whole row, changes one field and saves it back through the same helper.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.loadSingle(id);
        row.set(field, value);
        helper.save(new DynamicObject[]{row});
    }

    @Test
    void resetDeprecatesTheOldProcessesAndPreCreatesNewOnesWithTheOldHandlers() throws Exception {
        List<Long> objIds = startTwo("20");
        // 601's first task was handed to user 12: the new instance keeps that handler
        long task = rows("pbs_flowrutask", "id", new QFilter("flowruproc", "=", old601))[0].getLong("id");
        set("pbs_flowrutask", task, "handler", 12L);

        // A plain list is passed here, while other tests pass a Map keyed by Boolean. With the
        // list, both objects get new instances.
        FlowValidateResultBo result = service.resetProcs(objIds, "1");
        assertEquals("1", result.getCode());
        assertEquals(Collections.emptyMap(), result.getValidateMap());
        // ruProcIdMap maps each object id to the process it should use from now on.
        long new601 = result.getRuProcIdMap().get(601L), new602 = result.getRuProcIdMap().get(602L);
        assertEquals(2, result.getRuProcIdMap().size());
        assertNotEquals(old601, new601);
        // Both old processes end alike: status "90", first node and role "80", second node and
        // role "05", and both tasks "80".
        for (long old : new long[]{old601, old602}) {
            assertEquals(Arrays.asList("90"), of("pbs_flowruproc", "procstatus", old));
            assertEquals(Arrays.asList("80", "05"), of("pbs_flowrunode", "nodestatus", old));
            assertEquals(Arrays.asList("80", "05"), of("pbs_flowrurole", "rolestatus", old));
            assertEquals(Arrays.asList("80", "80"), of("pbs_flowrutask", "taskstatus", old));
        }
        // Before start is called, the new instance's process, nodes and tasks all sit at "05".
        assertEquals(Arrays.asList("05"), of("pbs_flowruproc", "procstatus", new601));
        assertEquals(Arrays.asList("05", "05"), of("pbs_flowrunode", "nodestatus", new601));
        assertEquals(Arrays.asList("05", "05"), of("pbs_flowrutask", "taskstatus", new601));
        // Both tasks of 601's new instance go to user 12, the handler set on the old first task,
        // while 602's keep users 11 and 12.
        assertEquals(Arrays.asList("12", "12"), of("pbs_flowrutask", "handler.id", new601));
        assertEquals(Arrays.asList("11", "12"), of("pbs_flowrutask", "handler.id", new602));

        // the new instances start and run to the end; the objects point to them
        ExampleHost.start(objIds, "1");
        // Submits every waiting task, which takes both new processes to "45" while the old 601
        // process stays at "90".
        ExampleHost.submitWaitingTasks();
        assertEquals(Arrays.asList("45"), of("pbs_flowruproc", "procstatus", new601));
        assertEquals(Arrays.asList("45"), of("pbs_flowruproc", "procstatus", new602));
        assertEquals(Arrays.asList("90"), of("pbs_flowruproc", "procstatus", old601));
        // The evaluation object's formulateflowins reference now points at the new process.
        assertEquals(new602, rows("epa_actevalobj", "formulateflowins", new QFilter("id", "=", 602L))[0]
                .getLong("formulateflowins.id"));
    }

    @Test
    void objectWithoutFlowVersionKeepsItsProcessAndFalseIdsGetNoNewInstance() throws Exception {
        startTwo("10");
        // Activity 402 has no perf workflow, so once the next line moves 602 to it, 602 has no
        // flow version to reset onto.
        Store.load("{\"epa_activity\": [{\"id\": 402, \"name\": \"No flows\"}]}");
        set("epa_actevalobj", 602L, "activity", 402L);
        // The Boolean key splits the objects: 602 goes under true and 601 under false.
        Map<Boolean, List<Long>> ids = new HashMap<>();
        ids.put(true, Collections.singletonList(602L));
        ids.put(false, Collections.singletonList(601L));

        FlowValidateResultBo result = service.resetProcs(ids, "1");
        // The failure for 602 gives code "-1" and a validateMap entry. 601, under false, maps to 0
        // rather than a new process, and no process row is added.
        assertEquals("-1", result.getCode());
        assertEquals(Collections.singletonMap(602L, "Liu Yang（P022）：重置流程失败，请稍后重试。"), result.getValidateMap());
        assertEquals(Collections.singletonMap(601L, 0L), result.getRuProcIdMap());
        assertEquals(2, rows("pbs_flowruproc", "id").length);
        // 602's old process keeps its running statuses.
        assertEquals(Arrays.asList("25"), of("pbs_flowruproc", "procstatus", old602));
        assertEquals(Arrays.asList("25", "05"), of("pbs_flowrunode", "nodestatus", old602));
        assertEquals(Arrays.asList("20"), of("pbs_flowrutask", "taskstatus", old602));
        // 601's old process is still expired, with its first node and its task at "80".
        assertEquals(Arrays.asList("90"), of("pbs_flowruproc", "procstatus", old601));
        assertEquals(Arrays.asList("80", "05"), of("pbs_flowrunode", "nodestatus", old601));
        assertEquals(Arrays.asList("80"), of("pbs_flowrutask", "taskstatus", old601));
    }

    @Test
    void withTheParameterEveryProcessIsResetInPlace() throws Exception {
        List<Long> objIds = startTwo("10");
        // With the epa parameter RESET_WORKFLOW_NOTREPREINS at "1", resetProcs reuses each
        // object's existing process for both the true and the false key.
        Store.load("{\"bos_appparam\": [{\"appid\": \"epa\", \"paramkey\": \"RESET_WORKFLOW_NOTREPREINS\", \"paramvalue\": \"1\"}]}");
        Map<Boolean, List<Long>> ids = new HashMap<>();
        ids.put(true, Collections.singletonList(601L));
        ids.put(false, Collections.singletonList(602L));

        FlowValidateResultBo result = service.resetProcs(ids, "1");
        assertEquals("1", result.getCode());
        Map<Long, Long> expected = new HashMap<>();
        expected.put(601L, old601);
        expected.put(602L, old602);
        assertEquals(expected, result.getRuProcIdMap());
        // Still two process rows, so no instance was created.
        assertEquals(2, rows("pbs_flowruproc", "id").length);
        for (long proc : new long[]{old601, old602}) {
            // Each reused process is cleared to status "05", with no current node, an empty
            // entryentity and a single task row at "05".
            DynamicObject row = rows("pbs_flowruproc", "procstatus,currentnode,entryentity", new QFilter("id", "=", proc))[0];
            assertEquals("05", row.getString("procstatus"));
            assertEquals(0L, row.getLong("currentnode.id"));
            assertEquals(0, row.getDynamicObjectCollection("entryentity").size());
            assertEquals(Arrays.asList("05", "05"), of("pbs_flowrunode", "nodestatus", proc));
            assertEquals(Arrays.asList("05", "05"), of("pbs_flowrurole", "rolestatus", proc));
            assertEquals(Arrays.asList("05"), of("pbs_flowrutask", "taskstatus", proc));
        }

        // the same instances start again and run to the end
        ExampleHost.start(objIds, "1");
        ExampleHost.submitWaitingTasks();
        // The same process ids run to "45" after the restart.
        assertEquals(Arrays.asList("45"), of("pbs_flowruproc", "procstatus", old601));
        assertEquals(Arrays.asList("45"), of("pbs_flowruproc", "procstatus", old602));
    }

    @Test
    void calibrationResetExpiresEveryNodeRoleAndTaskOfTheGroup() {
        // Starts from an empty store and loads two calibration processes by hand. Only object 9001
        // is reset, so process 8002 serves as the untouched control.
        ExampleHost.reset();
        Store.load("{\"pbs_flowruproc\": [{\"id\": 8001, \"actevalobj\": 9001, \"workflowtype\": \"4\", \"procstatus\": \"25\"},"
                + " {\"id\": 8002, \"actevalobj\": 9002, \"workflowtype\": \"4\", \"procstatus\": \"25\"}],"
                + " \"pbs_flowrunode\": [{\"id\": 8101, \"flowruproc\": 8001, \"index\": 1, \"nodestatus\": \"45\"},"
                + " {\"id\": 8102, \"flowruproc\": 8001, \"index\": 2, \"nodestatus\": \"25\"}],"
                + " \"pbs_flowrurole\": [{\"id\": 8201, \"flowruproc\": 8001, \"flowrunode\": 8102, \"rolestatus\": \"25\"}],"
                + " \"pbs_flowrutask\": [{\"id\": 8301, \"flowruproc\": 8001, \"flowrunode\": 8102, \"flowrurole\": 8201,"
                + " \"taskstatus\": \"20\"}]}");
        // Every node, including the one already at "45", ends at "80", as do the role and the
        // task, while the process goes to "90".
        assertEquals("1", service.resetProcs4Calib(Collections.singletonList(9001L)).getCode());
        assertEquals(Arrays.asList("90"), of("pbs_flowruproc", "procstatus", 8001L));
        assertEquals(Arrays.asList("80", "80"), of("pbs_flowrunode", "nodestatus", 8001L));
        assertEquals(Arrays.asList("80"), of("pbs_flowrurole", "rolestatus", 8001L));
        assertEquals(Arrays.asList("80"), of("pbs_flowrutask", "taskstatus", 8001L));
        assertEquals(Arrays.asList("25"), of("pbs_flowruproc", "procstatus", 8002L));
    }
}
