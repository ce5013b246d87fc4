/*
 * Tests cooperators on a one-node indicator flow. start loads SEED with the cooperation switch
 * filled in and starts both evaluation objects. Tests then call FlowCooperateDomainService to add,
 * adjust, delete and sync cooperators keyed by main task id, or submit tasks as a given user
 * through the application service. Co-tasks are the task rows whose hosttask is an object's main
 * task. They are compared as sorted "handler status" strings alongside sent messages and role
 * status. Results come back as CommonResultBo, with a code of 1 or 0, a summary text and a
 * per-task, per-user message map.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * Seed: a one-node indicator flow whose role (first submit wins) goes to user 11; cooperation is switched on and
 * user 11 has named 13 as cooperator in the activity. User 15 is disabled. Objects 601 and 602 are started
 * through the queue.
 */
class CooperateTest {
    /**
     * The literal token SWITCH is replaced by start with the value of the EPA_ISENABLE_COOP
     * parameter before the seed is loaded.
     */
    private static final String SEED = "{"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}, {\"id\": 11, \"number\": \"a\", \"name\": \"A\"},"
            + " {\"id\": 12, \"number\": \"b\", \"name\": \"B\"}, {\"id\": 13, \"number\": \"c\", \"name\": \"C\"},"
            + " {\"id\": 14, \"number\": \"d\", \"name\": \"D\"}, {\"id\": 15, \"number\": \"e\", \"name\": \"E\", \"enable\": \"0\"}],"
            + "\"bos_appparam\": [{\"appid\": \"epa\", \"paramkey\": \"EPA_ISENABLE_COOP\", \"paramvalue\": \"SWITCH\"}],"
            + "\"hrpi_person\": [{\"id\": 21, \"number\": \"P021\", \"name\": \"Wang Fang\"}],"
            + "\"pbs_flowdefproc\": [{\"id\": 101, \"number\": \"FP-101\", \"name\": \"Indicators\", \"workflowtype\": \"1\", \"nodeentry\": ["
            + " {\"id\": 111, \"seq\": 1, \"nodename\": \"Set\", \"nodetype\": 900001, \"roleentry\": [{\"id\": 121, \"rolename\": \"Setter\","
            + "  \"roletype\": 900106, \"turnoversort\": 1, \"outflow\": \"10\", \"minnum\": 1, \"secondf7\": 11, \"userentry\": []}]}]}],"
            + "\"pbs_workflow\": [{\"id\": 201, \"boid\": 201, \"number\": \"WF-201\", \"name\": \"Indicators\", \"workflowtype\": \"1\","
            + " \"nodenum\": 1, \"status\": \"C\", \"datastatus\": \"1\", \"iscurrentversion\": true, \"enable\": \"1\","
            + " \"entryentity\": [{\"flowdefproc\": 101}]}],"
            + "\"epa_perfworkflow\": [{\"id\": 301, \"name\": \"Flows\", \"flowentry\": [{\"workflowtype\": \"1\", \"flowvid\": 201, \"settingmode\": \"10\"}]}],"
            + "\"epa_activity\": [{\"id\": 401, \"name\": \"Review\", \"creator\": 1, \"perfworkflow\": 301, \"assessyear\": 2024, \"assessperiod\": \"Y\"}],"
            + "\"epa_perffile\": [{\"id\": 501, \"name\": \"Wang Fang\", \"person\": 21}],"
            + "\"epa_actevalobj\": [{\"id\": 601, \"person\": 21, \"activity\": 401, \"perffile\": 501, \"indlauncher\": 1},"
            + " {\"id\": 602, \"person\": 21, \"activity\": 401, \"perffile\": 501, \"indlauncher\": 1}],"
            + "\"epa_cooperator\": [{\"id\": 701, \"activity\": 401, \"businesstype\": \"1\", \"user\": 11, \"cooperator\": 13}]}";

    private final FlowCooperateDomainService coop = new FlowCooperateDomainService();

    private static void start(String coopSwitch) {
        // load returns the seeded rows by entity. Both epa_actevalobj rows are started with "1",
        // the same value as the seeded workflowtype.
        ExampleHost.start(ExampleHost.load(SEED.replace("SWITCH", coopSwitch)).get("epa_actevalobj"), "1");
    }

    @Test
    void startHandsCoTasksThatAreAddedAdjustedDeletedAndReadBack() {
        start("1");
        // Starting alone creates a co-task for 13 under each main task, because 11 named 13 in
        // epa_cooperator. The first message sent to 13 has a title ending in a fixed suffix.
        assertEquals(Arrays.asList("13 20"), coTasks(601));
        assertEquals(Arrays.asList("13 20"), coTasks(602));
        assertTrue(MessageCenter.sentTo(13L).get(0).getTitle().endsWith("协同制定"));

        // 13 already co-handles: warned, not duplicated; 12 gets a new co-task and a message
        CommonResultBo result = coop.setCooperator(map(main(601), 12L, 13L), FlowCooperatorEnum.ADD_COOPERATOR);
        // The call still returns code 1 although 13 is refused. The refusal appears only in the
        // error map, keyed by main task and then by user.
        assertEquals(1, result.getCode());
        assertEquals(Collections.singletonMap(main(601), Collections.singletonMap(13L, "已存在协办任务。")), result.getErroMsgMap());
        assertEquals(Arrays.asList("12 20", "13 20"), coTasks(601));
        assertEquals(1, MessageCenter.sentTo(12L).size());
        // Co-tasks are returned grouped by main task id. Object 602 still has only 13's co-task.
        Map<Long, List<DynamicObject>> read = coop.getCooperatorByMainTaskIds(Arrays.asList(main(601), main(602)));
        assertEquals(new HashSet<>(Arrays.asList(12L, 13L)),
                read.get(main(601)).stream().map(t -> t.getLong("handler.id")).collect(Collectors.toSet()));
        assertEquals(1, read.get(main(602)).size());

        // Adjusting replaces the whole set. The co-tasks of 12 and 13 go to 80, and 14 gets a new
        // one at 20 plus a message.
        assertEquals(1, coop.setCooperator(map(main(601), 14L), FlowCooperatorEnum.ADJUST_COOPERATOR).getCode());
        assertEquals(Arrays.asList("12 80", "13 80", "14 20"), coTasks(601));
        assertEquals(1, MessageCenter.sentTo(14L).size());

        // Deleting with an empty user list ends every co-task of that main task and leaves the
        // other object untouched.
        assertEquals(1, coop.setCooperator(map(main(602)), FlowCooperatorEnum.DEL_COOPERATOR).getCode());
        assertEquals(Arrays.asList("13 80"), coTasks(602));
        assertEquals(Arrays.asList("12 80", "13 80", "14 20"), coTasks(601));

        // with no returned co-task, the expired co-task of a cooperator named again is revived
        coop.setCooperator(map(main(601), 12L), FlowCooperatorEnum.ADD_COOPERATOR);
        // 12's old row goes back to 20 rather than a new row being added, so there are still three
        // co-tasks.
        assertEquals(Arrays.asList("12 20", "13 80", "14 20"), coTasks(601));
    }

    @Test
    void submittingACoTaskHandlesItsHostAndSubmittingTheHostExpiresItsCoTasks() {
        start("1");
        coop.setCooperator(map(main(601), 12L), FlowCooperatorEnum.ADD_COOPERATOR);
        // When 12 submits its co-task, that co-task goes to 40 and 13's sibling co-task to 80.
        submit(co(601, 12), 12L);
        assertEquals(Arrays.asList("12 40", "13 80"), coTasks(601));
        DynamicObject host = task(main(601));
        // The host main task is handled too (40) and flagged as handled by a cooperator. The
        // process reaches 45.
        assertEquals("40", host.getString("taskstatus"));
        assertTrue(host.getBoolean("iscohandlerdeal"));
        assertEquals("45", new HRBaseServiceHelper("pbs_flowruproc").query("procstatus",
                new QFilter[] {new QFilter("actevalobj", "=", 601L)}, "id")[0].getString("procstatus"));

        // When the main handler 11 submits, every co-task is expired and the host is not flagged
        // as handled by a cooperator.
        submit(main(602), 11L);
        assertEquals(Arrays.asList("13 80"), coTasks(602));
        assertFalse(task(main(602)).getBoolean("iscohandlerdeal"));
        // a handled main task takes no cooperators: each is answered with the task's status
        CommonResultBo result = coop.setCooperator(map(main(602), 12L), FlowCooperatorEnum.ADD_COOPERATOR);
        // The refusal message is the main task's status text, given for each user asked for.
        assertEquals(Collections.singletonMap(main(602), Collections.singletonMap(12L, "已处理")), result.getErroMsgMap());
        assertEquals(Arrays.asList("13 80"), coTasks(602));
        // deleting its cooperators leaves the finished role as it is
        coop.deleteCooperator(map(main(602)));
        assertEquals("45", roleStatus(602));
    }

    @Test
    void refusedWhenSwitchedOffOrGivenNothing() {
        // With the switch set to "0", no co-tasks are created at start.
        start("0");
        assertEquals(Collections.emptyList(), coTasks(601));
        CommonResultBo result = coop.setCooperator(map(main(601), 12L), FlowCooperatorEnum.ADD_COOPERATOR);
        assertEquals(0, result.getCode());
        // The refusal is checked before anything is written, so 601 still has no co-tasks
        // afterwards.
        assertEquals("coop is not enable,please insure sys params 'EPA_ISENABLE_COOP' is open.", result.getSumResult());
        assertEquals(Collections.emptyList(), coTasks(601));

        // Null input is refused with code 0 and its own summary text, whatever the operation.
        result = coop.setCooperator(null, FlowCooperatorEnum.DEL_COOPERATOR);
        assertEquals(0, result.getCode());
        assertEquals("入参为空", result.getSumResult());
        // An empty user-to-cooperators map also gives code 0.
        assertEquals(0, coop.syncCooperator(401L, new HashMap<>(), "1").getCode());
    }

    @Test
    void aDisabledCooperatorHoldsTheRoleUntilRemoved() {
        start("1");
        // Syncing maps user 11 to cooperators 13 and 15. 15 is disabled, so its co-task is created
        // at 10 rather than 20, it gets no message, and the role stays at 10.
        assertEquals(1, coop.syncCooperator(401L, Collections.singletonMap(11L, Arrays.asList(13L, 15L)), "1").getCode());
        assertEquals(Arrays.asList("13 20", "15 10"), coTasks(601));
        assertEquals("10", roleStatus(601));
        assertTrue(MessageCenter.sentTo(15L).isEmpty());

        // Removing every cooperator expires both co-tasks and releases the role to 25.
        assertEquals(1, coop.deleteCooperator(map(main(601))).getCode());
        assertEquals(Arrays.asList("13 80", "15 80"), coTasks(601));
        assertEquals("25", roleStatus(601));
    }

    private static Map<Long, List<Long>> map(long mainTaskId, Long... users) {
        // With no users the list is empty, which the delete and adjust calls treat as "no
        // cooperators".
        return Collections.singletonMap(mainTaskId, Arrays.asList(users));
    }

    private static void submit(long taskId, long user) {
        // Unlike the calibration helper, this one restores whichever user was current before the
        // submit.
        long current = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(user);
        new FlowRuProcApplicationService().submitTask(taskId);
        RequestContext.get().setCurrUserId(current);
    }

    private static DynamicObject[] tasks(QFilter... filters) {
        // Every task query fetches the same four fields, ordered by id.
        return new HRBaseServiceHelper("pbs_flowrutask").query("id,handler,taskstatus,iscohandlerdeal", filters, "id");
    }

    private static DynamicObject task(long id) {
        return tasks(new QFilter("id", "=", id))[0];
    }

    private static long main(long obj) {
        // The main task is the first task by id, of the object's process, that is not a co-task.
        return tasks(new QFilter("flowruproc.actevalobj", "=", obj), new QFilter("iscotask", "=", false))[0].getLong("id");
    }

    private static long co(long obj, long handler) {
        // Throws if the given handler has no co-task under the object's main task.
        return tasks(new QFilter("hosttask", "=", main(obj)), new QFilter("handler", "=", handler))[0].getLong("id");
    }

    /** "handler status" of the co-tasks hosted by the object's main task. */
    private static List<String> coTasks(long obj) {
        return Arrays.stream(tasks(new QFilter("hosttask", "=", main(obj))))
                .map(t -> t.getLong("handler.id") + " " + t.getString("taskstatus")).sorted().collect(Collectors.toList());
    }

    private static String roleStatus(long obj) {
        return new HRBaseServiceHelper("pbs_flowrurole").query("rolestatus",
                new QFilter[] {new QFilter("flowruproc.actevalobj", "=", obj)}, "id")[0].getString("rolestatus");
    }
}
