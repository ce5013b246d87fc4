/*
 * Checks that FlowAssistDomainService.batchRefreshRunproc moves running evaluation processes onto
 * another flow version. Before each test, start loads the SEED tables built by the proc, node,
 * workflow and perfWorkflow helpers, starts both evaluation objects and keeps the ids of the two
 * process rows in procIds. One test refreshes onto perf workflow 302 and checks that the process,
 * node, role, cross-role-set and indicator-role-set rows now reference version B's ids. The other
 * refreshes onto 303, whose version has an empty entry list, and uses snapshot to show that every
 * compared column is unchanged. values and rows read the store back as sorted, blank-joined
 * strings, so comparisons do not depend on row order.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;

/**
 * Seed: evaluation definition A (workflow 201, process definition 101: node 111 "Score" with role 121 "Boss", cross
 * node 112 "Cross" with role 122 "Peer") and its version B (workflow 202 from 201, definition 102: nodes 113/114,
 * roles 123/124 of the same names); a cross role set and an indicator role set on A's cross node. Objects 601 and
 * 602 are started on A through the queue before each test. Perf workflow 302 points at B (handlers set by hand),
 * 303 at a version 203 from 201 that has no process definition.
 */
class RefreshRunprocTest {
    /**
     * Table name to row list. proc derives the second node and role by adding one, so proc(101,
     * 111, 121) yields nodes 111 and 112 with roles 121 and 122, the ids the cross and indicator
     * role sets reference.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}, {\"id\": 11, \"number\": \"a\", \"name\": \"A\"},"
            + " {\"id\": 12, \"number\": \"b\", \"name\": \"B\"}],"
            + "\"hrpi_person\": [{\"id\": 21, \"number\": \"P021\", \"name\": \"Wang Fang\"}],"
            + "\"pbs_flowdefproc\": [" + proc(101, 111, 121) + ", " + proc(102, 113, 123) + "],"
            + "\"pbs_workflow\": [" + workflow(201, "[{\"flowdefproc\": 101}]", 0) + ", " + workflow(202, "[{\"flowdefproc\": 102}]", 201)
            + ", " + workflow(203, "[]", 201) + "],"
            + "\"epa_perfworkflow\": [" + perfWorkflow(301, 201, "10") + ", " + perfWorkflow(302, 202, "20") + ", " + perfWorkflow(303, 203, "20") + "],"
            + "\"epa_activity\": [{\"id\": 401, \"name\": \"Review\", \"creator\": 1, \"perfworkflow\": 301, \"assessyear\": 2024, \"assessperiod\": \"Y\"}],"
            + "\"epa_perffile\": [{\"id\": 501, \"name\": \"Wang Fang\", \"person\": 21}],"
            + "\"epa_actevalobj\": [{\"id\": 601, \"person\": 21, \"activity\": 401, \"perffile\": 501, \"evallauncher\": 1},"
            + " {\"id\": 602, \"person\": 21, \"activity\": 401, \"perffile\": 501, \"evallauncher\": 1}],"
            + "\"pbs_crossroleset\": [{\"id\": 701, \"setno\": \"S1\", \"nodedef\": 112, \"defroleid\": 122, \"roleweight\": 100, \"turnoversort\": 1}],"
            + "\"pbs_indroleset\": [{\"id\": 801, \"indicatorid\": 901, \"evaobjid\": 601, \"crossrolesetno\": \"S1\", \"nodedef\": 112}]}";

    private final FlowAssistDomainService service = new FlowAssistDomainService();
    /**
     * Filled by start with the two process ids and passed as the processes to refresh.
     */
    private List<Long> procIds;

    /**
     * The second node is the cross node at node+1 with role role+1. The first node's user is 11
     * and the second's is 12.
     */
    private static String proc(int id, int node, int role) {
        return "{\"id\": " + id + ", \"number\": \"FP-" + id + "\", \"name\": \"Evaluation\", \"workflowtype\": \"2\", \"ismajorproc\": true, \"nodeentry\": ["
                + node(node, 1, "Score", false, role, "Boss", 11) + ", " + node(node + 1, 2, "Cross", true, role + 1, "Peer", 12) + "]}";
    }

    private static String node(int id, int seq, String name, boolean cross, int role, String roleName, int user) {
        // Cross nodes get weight 0 and other nodes 100. Each node has exactly one role with one
        // user entry.
        return "{\"id\": " + id + ", \"seq\": " + seq + ", \"nodename\": \"" + name + "\", \"nodetype\": 900004, \"crossscore\": " + cross
                + ", \"nodeweight\": " + (cross ? 0 : 100) + ", \"roleentry\": [{\"id\": " + role + ", \"rolename\": \"" + roleName
                + "\", \"roletype\": 900106, \"roleweight\": 100, \"turnoversort\": 1, \"outflow\": \"30\", \"userentry\": [{\"user\": " + user + "}]}]}";
    }

    private static String workflow(int id, String entries, int source) {
        // Every workflow shares boid 201, and sourceflowid ties versions 202 and 203 to 201.
        // entries lists the linked process definitions.
        return "{\"id\": " + id + ", \"boid\": 201, \"number\": \"WF-" + id + "\", \"name\": \"Evaluation\", \"workflowtype\": \"2\", \"nodenum\": 2,"
                + " \"sourceflowid\": " + source + ", \"entryentity\": " + entries + "}";
    }

    private static String perfWorkflow(int id, int flowVid, String settingMode) {
        // settingMode is copied into the single flow entry; for 302 it is the value the refreshed
        // processes must carry afterwards.
        return "{\"id\": " + id + ", \"name\": \"Flows\", \"flowentry\": [{\"workflowtype\": \"2\", \"flowtype\": \"4\", \"flowvid\": " + flowVid
                + ", \"settingmode\": \"" + settingMode + "\"}]}";
    }

    @BeforeEach
    void start() {
        // load returns the created ids per table, and the evaluation object ids go to start with
        // workflow type "2".
        ExampleHost.start(ExampleHost.load(SEED).get("epa_actevalobj"), "2");
        // The status check sits inside peek, so it runs for every row as the stream is collected.
        procIds = Arrays.stream(rows("pbs_flowruproc", "id,procstatus")).peek(p -> assertEquals("25", p.getString("procstatus")))
                .map(p -> p.getLong("id")).collect(Collectors.toList());
        // One process per evaluation object, 601 and 602.
        assertEquals(2, procIds.size());
    }

    @Test
    void movesProcessesNodesRolesAndCrossSettingsOntoTheNewVersion() {
        // The first argument is an empty, mutable list, and the result is true when the refresh
        // succeeds.
        assertTrue(service.batchRefreshRunproc(new ArrayList<>(), procIds, 302L));

        // Both processes now reference workflow 202, definition 102 and the mode "20" from perf
        // workflow 302's entry.
        assertEquals(Arrays.asList("202 102 20", "202 102 20"), values("pbs_flowruproc", "flowv,defproc,settingmode"));
        // Each process has two nodes, so 113 and 114 each appear twice after sorting.
        assertEquals(Arrays.asList("113", "113", "114", "114"), values("pbs_flowrunode", "flownodedef"));
        assertEquals(Arrays.asList("123", "123"), values("pbs_flowrurole", "flowdefrole"));
        // There is only one cross role set row and one indicator role set row, so each appears
        // once, remapped to B's cross node 114 and role 124.
        assertEquals(Collections.singletonList("114 124"), values("pbs_crossroleset", "nodedef,defroleid"));
        assertEquals(Collections.singletonList("114"), values("pbs_indroleset", "nodedef"));
    }

    @Test
    void aVersionWithoutProcessDefinitionFailsAndChangesNothing() {
        // Taken before the call, so any partial write by the failed refresh shows up as a
        // difference.
        List<List<String>> before = snapshot();
        assertFalse(service.batchRefreshRunproc(new ArrayList<>(), procIds, 303L));
        assertEquals(before, snapshot());
    }

    private static List<List<String>> snapshot() {
        // The same five projections the first test checks, in a fixed order so two snapshots
        // compare with equals.
        return Arrays.asList(values("pbs_flowruproc", "flowv,defproc,settingmode"), values("pbs_flowrunode", "flownodedef"),
                values("pbs_flowrurole", "flowdefrole"), values("pbs_crossroleset", "nodedef,defroleid"), values("pbs_indroleset", "nodedef"));
    }

    /** Each row's reference ids (or values) joined by blanks, sorted. */
    private static List<String> values(String entity, String fields) {
        // Reference fields come back as DynamicObject and are reduced to their id through the
        // "field.id" path, while plain fields use getString. A refreshed process row gives "202
        // 102 20".
        return Arrays.stream(rows(entity, fields)).map(r -> Arrays.stream(fields.split(","))
                .map(f -> r.get(f) instanceof DynamicObject ? String.valueOf(r.getLong(f + ".id")) : r.getString(f))
                .collect(Collectors.joining(" "))).sorted().collect(Collectors.toList());
    }

    private static DynamicObject[] rows(String entity, String fields) {
        // An empty filter array reads every row of the entity.
        return new HRBaseServiceHelper(entity).query(fields, new QFilter[0]);
    }
}
