package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * Seed: an indicator flow of two audit nodes, each with one role that needs all its handlers: users 11 and 12 on
 * node 1, 13 and 14 on node 2. Objects 601 and 602 are started through the queue before each test.
 */
class SkipRestoreTest {
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}, {\"id\": 11, \"number\": \"a\", \"name\": \"A\"},"
            + " {\"id\": 12, \"number\": \"b\", \"name\": \"B\"}, {\"id\": 13, \"number\": \"c\", \"name\": \"C\"},"
            + " {\"id\": 14, \"number\": \"d\", \"name\": \"D\"}],"
            + "\"hrpi_person\": [{\"id\": 21, \"number\": \"P021\", \"name\": \"Wang Fang\"}],"
            + "\"pbs_flowdefproc\": [{\"id\": 101, \"number\": \"FP-101\", \"name\": \"Indicators\", \"workflowtype\": \"1\", \"nodeentry\": ["
            + " {\"id\": 111, \"seq\": 1, \"nodename\": \"Audit\", \"nodetype\": 900002, \"roleentry\": [{\"id\": 121, \"rolename\": \"Auditors\","
            + "  \"roletype\": 900106, \"turnoversort\": 1, \"outflow\": \"30\", \"userentry\": [{\"user\": 11}, {\"user\": 12}]}]},"
            + " {\"id\": 112, \"seq\": 2, \"nodename\": \"Review\", \"nodetype\": 900002, \"roleentry\": [{\"id\": 122, \"rolename\": \"Reviewers\","
            + "  \"roletype\": 900106, \"turnoversort\": 1, \"outflow\": \"30\", \"userentry\": [{\"user\": 13}, {\"user\": 14}]}]}]}],"
            + "\"pbs_workflow\": [{\"id\": 201, \"boid\": 201, \"number\": \"WF-201\", \"name\": \"Indicators\", \"workflowtype\": \"1\","
            + " \"nodenum\": 2, \"status\": \"C\", \"datastatus\": \"1\", \"iscurrentversion\": true, \"enable\": \"1\","
            + " \"entryentity\": [{\"flowdefproc\": 101}]}],"
            + "\"epa_perfworkflow\": [{\"id\": 301, \"name\": \"Flows\", \"flowentry\": [{\"workflowtype\": \"1\", \"flowvid\": 201, \"settingmode\": \"10\"}]}],"
            + "\"epa_activity\": [{\"id\": 401, \"name\": \"Review\", \"creator\": 1, \"perfworkflow\": 301, \"assessyear\": 2024, \"assessperiod\": \"Y\"}],"
            + "\"epa_perffile\": [{\"id\": 501, \"name\": \"Wang Fang\", \"person\": 21}],"
            + "\"epa_actevalobj\": [{\"id\": 601, \"person\": 21, \"activity\": 401, \"perffile\": 501, \"indlauncher\": 1},"
            + " {\"id\": 602, \"person\": 21, \"activity\": 401, \"perffile\": 501, \"indlauncher\": 1}]}";
    private static final String ONE_LEFT = "任务只剩一个处理人，不支持跳过。";
    private static final String GONE = "处理失败，任务“已失效”或“已退回”。";

    private final FlowRuSecondDomainService second = new FlowRuSecondDomainService();
    private final FlowRuProcForCusDomainService cus = new FlowRuProcForCusDomainService();

    @BeforeEach
    void start() {
        ExampleHost.start(ExampleHost.load(SEED).get("epa_actevalobj"), "1");
    }

    @Test
    void skippedHandlerLetsTheOtherFinishTheRoleAndRestoreReopensTheFinishedProcess() {
        assertEquals(Arrays.asList("#1 20", "#1 20"), taskStates(601));
        FlowValidateResultBo result = second.skipTask(ids(task(601, 12)));
        assertEquals("1", result.getCode());
        DynamicObject skipped = row("pbs_flowrutask", "taskstatus,description", task(601, 12));
        assertEquals("80", skipped.getString("taskstatus"));
        assertEquals("跳过", skipped.getString("description"));
        // the role needs all its handlers: the one left is enough now
        submit(601, 11);
        assertEquals(Arrays.asList("#1 40", "#1 80", "#2 20", "#2 20"), taskStates(601));
        assertEquals("2", procOf(601).getString("currentnode.index"));

        assertEquals("1", second.skipTask(ids(task(601, 14))).getCode());
        submit(601, 13);
        assertEquals("45", procOf(601).getString("procstatus"));
        assertTrue(row("epa_actevalobj", "indicatorfinished", 601L).getBoolean("indicatorfinished"));

        // restoring the last role's task reopens role, node and process, with a restore record
        assertEquals("1", second.restoreTask(ids(task(601, 14))).getCode());
        DynamicObject proc = procOf(601);
        assertEquals("25", proc.getString("procstatus"));
        assertEquals("2", proc.getString("currentnode.index"));
        assertEquals(Arrays.asList("#1 45", "#2 25"), nodeStates(601));
        assertEquals("25", rows("pbs_flowrurole", "rolestatus", new QFilter("flowdefrole", "=", 122L),
                new QFilter("flowruproc.actevalobj", "=", 601L))[0].getString("rolestatus"));
        assertEquals("20", row("pbs_flowrutask", "taskstatus", task(601, 14)).getString("taskstatus"));
        assertEquals("60", rows("pbs_flowruoprecord", "optype", new QFilter("flowruproc", "=", proc.getLong("id")))[0].getString("optype"));
        submit(601, 14);
        assertEquals("45", procOf(601).getString("procstatus"));
    }

    @Test
    void restoreStepsBackFromANextNodeNotYetWorkedOnAndIsRefusedOnceItIs() {
        for (long obj : new long[] {601, 602}) {
            second.skipTask(ids(task(obj, 12)));
            submit(obj, 11);
        }
        submit(602, 13);
        FlowValidateResultBo result = second.restoreTask(ids(task(601, 12), task(602, 12)));
        assertEquals("-1", result.getCode());
        assertEquals(Collections.singletonMap(task(602, 12), "下一节点角色或节点处理人不是“待处理”状态，不支持恢复任务。"),
                result.getValidateMap());
        assertEquals(Arrays.asList("#1 40", "#1 80", "#2 40", "#2 20"), taskStates(602));
        // 601: its task waits again, the next node is deactivated and its tasks expired
        assertEquals(Arrays.asList("#1 40", "#1 20", "#2 80", "#2 80"), taskStates(601));
        assertEquals(Arrays.asList("#1 25", "#2 05"), nodeStates(601));
        assertEquals("1", procOf(601).getString("currentnode.index"));
        assertEquals("25", procOf(601).getString("procstatus"));
    }

    @Test
    void skipRefusesExpiredReturnedAndLastHandlerTasks() {
        second.skipTask(ids(task(601, 12)));
        FlowValidateResultBo result = second.skipTask(ids(task(601, 11), task(601, 12)));
        assertEquals("-1", result.getCode());
        Map<Long, String> expected = new HashMap<>();
        expected.put(task(601, 12), GONE);
        expected.put(task(601, 11), ONE_LEFT);
        assertEquals(expected, result.getValidateMap());
        assertEquals(Arrays.asList("#1 20", "#1 80"), taskStates(601));

        // selecting every open handler of a role skips all but the last one
        assertEquals("1", second.skipTask(ids(task(602, 11), task(602, 12))).getCode());
        assertEquals(Arrays.asList("#1 80", "#1 20"), taskStates(602));

        DynamicObject returned = row("pbs_flowrutask", "taskstatus", task(602, 12));
        returned.set("taskstatus", "50");
        new HRBaseServiceHelper("pbs_flowrutask").save(new DynamicObject[] {returned});
        assertEquals(Collections.singletonMap(task(602, 12), GONE), second.skipTask(ids(task(602, 12))).getValidateMap());
    }

    @Test
    void skippedNodesAreLeftBehindByActivatingTheNextOrFinishingTheProcess() {
        assertEquals(0, cus.skipSpecifiedNodes(new HashMap<>()).getCode());
        Map<Long, Long> skip = new LinkedHashMap<>();
        skip.put(601L, node(601, 1));
        skip.put(602L, node(602, 2));
        CommonResultBo result = cus.skipSpecifiedNodes(skip);
        assertEquals(1, result.getCode());
        assertEquals(Collections.singletonMap(602L, node(602, 2) + "#05"), result.getDetailMap());
        assertEquals(Arrays.asList("#1 85", "#2 05"), nodeStates(601));
        assertEquals(Arrays.asList("#1 80", "#1 80"), taskStates(601));
        assertEquals(Arrays.asList("#1 25", "#2 05"), nodeStates(602));

        assertEquals(1, cus.activeNodes(ids(601L), "1").getCode());
        assertEquals(Arrays.asList("#1 85", "#2 25"), nodeStates(601));
        assertEquals(Arrays.asList("#1 80", "#1 80", "#2 20", "#2 20"), taskStates(601));
        assertEquals("2", procOf(601).getString("currentnode.index"));
        assertFalse(MessageCenter.sentTo(13L).isEmpty());

        cus.skipSpecifiedNodes(Collections.singletonMap(601L, node(601, 2)));
        assertFalse(row("epa_actevalobj", "indicatorfinished", 601L).getBoolean("indicatorfinished"));
        assertEquals(1, cus.activeNodes(ids(601L), "1").getCode());
        assertEquals("45", procOf(601).getString("procstatus"));
        assertEquals(0L, procOf(601).getLong("currentnode.id"));
        assertTrue(row("epa_actevalobj", "indicatorfinished", 601L).getBoolean("indicatorfinished"));
        assertEquals("25", procOf(602).getString("procstatus"));
    }

    private static void submit(long obj, long user) {
        long current = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(user);
        new FlowRuProcApplicationService().submitTask(task(obj, user));
        RequestContext.get().setCurrUserId(current);
    }

    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    private static long task(long obj, long handler) {
        return rows("pbs_flowrutask", "id", new QFilter("flowruproc.actevalobj", "=", obj),
                new QFilter("handler", "=", handler))[0].getLong("id");
    }

    private static long node(long obj, int index) {
        return rows("pbs_flowrunode", "id", new QFilter("flowruproc.actevalobj", "=", obj),
                new QFilter("index", "=", index))[0].getLong("id");
    }

    private static DynamicObject procOf(long obj) {
        return rows("pbs_flowruproc", "id,procstatus,currentnode,currentnode.index", new QFilter("actevalobj", "=", obj))[0];
    }

    /** "#nodeindex status" of the object's tasks, in node and handler order. */
    private static List<String> taskStates(long obj) {
        return Arrays.stream(rows("pbs_flowrutask", "handler,flowrunode.index,taskstatus", new QFilter("flowruproc.actevalobj", "=", obj)))
                .sorted((a, b) -> Long.compare(a.getInt("flowrunode.index") * 100L + a.getLong("handler.id"),
                        b.getInt("flowrunode.index") * 100L + b.getLong("handler.id")))
                .map(t -> "#" + t.getInt("flowrunode.index") + " " + t.getString("taskstatus")).collect(Collectors.toList());
    }

    private static List<String> nodeStates(long obj) {
        return Arrays.stream(rows("pbs_flowrunode", "index,nodestatus", new QFilter("flowruproc.actevalobj", "=", obj)))
                .map(n -> "#" + n.getInt("index") + " " + n.getString("nodestatus")).sorted().collect(Collectors.toList());
    }

    private static DynamicObject row(String entity, String fields, long id) {
        return rows(entity, "id," + fields, new QFilter("id", "=", id))[0];
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
