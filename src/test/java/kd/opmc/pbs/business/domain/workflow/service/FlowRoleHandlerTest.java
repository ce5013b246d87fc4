/*
 * Tests how run-time roles of a one-node flow get handlers for each role type, using a JSON seed
 * loaded before every test into a reset store. preCreate also registers an extension plug-in for
 * the custom role type and pre-creates one process per object 701 to 704, recording them in procs.
 * The tests cover handlers written as tasks at pre-creation, handlers resolved on query,
 * per-process batch lookups, user enablement, replacement handlers and assignment before start.
 * Helpers look up roles by object and role definition and compare handler ids sorted.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * Seed: one flow with one node (handler type: direct superior) holding a role of every role type: definitions
 * 831 self, 832 appointed users, 833 direct and 834 indirect superior, 835 department head, 836 appointed
 * department head, 837 appointed positions, 838 plan creator, 839 activity creator, 840 responsible person,
 * 841 a custom type. Objects 701 and 703 have handlers set by hand ("20"), 702 and 704 found automatically
 * ("10"); 704 has no indirect superior, 703 no superior at all.
 */
class FlowRoleHandlerTest {
    /**
     * The only role type for which the registered plug-in returns users; any other type, or a null
     * process, gets an empty map.
     */
    private static final long CUSTOM_TYPE = 990001L;

    private final FlowHandlerDomainService handlers = new FlowHandlerDomainService();
    /**
     * Object id to pre-created process id, refilled for each test since JUnit makes a new instance
     * per test method.
     */
    private final Map<Long, Long> procs = new LinkedHashMap<>();

    @BeforeEach
    void preCreate() throws Exception {
        // Clears the store so each test sees only the seed and its own pre-created processes.
        ExampleHost.reset();
        Store.load(new String(getClass().getResourceAsStream("/FlowRoleHandlerTest.json").readAllBytes(), "UTF-8"));
        RequestContext.get().setCurrUserId(1L);
        // a custom role type answered by an extension plug-in, with a repeated and a disabled user
        HRPluginProxy.register(IRoleTypeUserDefService.class.getName() + "#getUserIdByUserDefRoleType",
                (IRoleTypeUserDefService) (type, proc) -> CUSTOM_TYPE == type && proc != null
                        ? Collections.singletonMap(proc.getLong("id"), Arrays.asList(116L, 116L, 111L)) : new HashMap<>());
        // Builds one process bo per object, in the order the ids are given.
        List<FlowRuProcBo> bos = new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(Arrays.asList(701L, 702L, 703L, 704L), "2");
        for (FlowRuProcBo bo : bos) {
            // The first element of the returned list is stored as the process id of that object.
            procs.put(bo.getActEvalObjId(), new FlowRuProcDomainService().preCreateProcessInstance(bo).get(0));
        }
    }

    @Test
    void preCreatedProcessesTakeTheHandlersOfEveryRoleTypeAndAreVerified() {
        // Object 701 resolves self 101, superior 102, indirect 103 and department head 104; the
        // other role definitions are the same for every object.
        Map<Long, List<Long>> expected = expectedFor(101L, 102L, 103L, 104L);
        for (Map.Entry<Long, List<Long>> e : expected.entrySet()) {
            assertEquals(e.getValue(), taskHandlers(role(701, e.getKey())), "role definition " + e.getKey());
        }
        // Only containment is checked for the custom role's tasks.
        assertTrue(taskHandlers(role(701, 841)).contains(116L));
        for (DynamicObject task : rows("pbs_flowrutask", "flowruproc", procs.get(701L))) {
            assertEquals("05", task.getString("taskstatus"));
        }
        for (DynamicObject role : rows("pbs_flowrurole", "flowruproc", procs.get(701L))) {
            assertTrue(role.getBoolean("issethandler"));
            assertEquals("05", role.getString("rolestatus"));
        }
        // Object 702 is automatic, so pre-creation writes no tasks for it.
        assertTrue(rows("pbs_flowrutask", "flowruproc", procs.get(702L)).length == 0);

        FlowRuProcDomainService procService = new FlowRuProcDomainService();
        assertEquals("1", procService.verifyHandlerBeforeStartProcess(Collections.singletonList(procs.get(701L))).getCode());
        // object 703 has no superior: both superior roles keep a task without handler
        FlowCommonResultBo result = procService.verifyHandlerBeforeStartProcess(Arrays.asList(procs.get(701L), procs.get(703L)));
        assertEquals("-1", result.getCode());
        Map<Long, String> messages = new TreeMap<>();
        // The message map goes from object id to a list of maps, role id to message; merging them
        // gives one sorted map per object.
        result.getMsgMap().get(703L).forEach(messages::putAll);
        Map<Long, String> want = new TreeMap<>();
        want.put(role(703, 833).getLong("id"), "节点“Evaluate”的角色“Superior”无评估人。");
        want.put(role(703, 834).getLong("id"), "节点“Evaluate”的角色“Indirect”无评估人。");
        assertEquals(want, messages);
        assertTrue(result.getMsgMap().get(701L).isEmpty());
        // The role without a handler is also flagged as handler-empty on its row.
        assertTrue(role(703, 833).getBoolean("ishandlerempty"));
    }

    @Test
    void automaticProcessesResolveTheirRolesWhenQueried() {
        // Object 702 has its own self (121) and otherwise the same users as 701. Its custom role
        // answers with 116 once, although the plug-in returned 116 twice and disabled user 111.
        Map<Long, List<Long>> expected = expectedFor(121L, 102L, 103L, 104L);
        expected.put(841L, Collections.singletonList(116L));
        List<Long> roleIds = Arrays.stream(rows("pbs_flowrurole", "flowruproc", procs.get(702L)))
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        // Object 704 has no indirect superior, so its role 834 falls back to the node's handler
        // type.
        long fallback = role(704, 834).getLong("id");
        // A hand-set role of 701, answered from the tasks written at pre-creation.
        long fromTask = role(701, 833).getLong("id");
        roleIds.addAll(Arrays.asList(fallback, fromTask));

        Map<Long, List<DynamicObject>> got = handlers.queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<Long>> e : expected.entrySet()) {
            assertEquals(e.getValue(), ids(got.get(role(702, e.getKey()).getLong("id"))), "role definition " + e.getKey());
        }
        assertEquals("SelfB", got.get(role(702, 831).getLong("id")).get(0).getString("name"));
        // no indirect superior for 704: the node's handler type (direct superior) stands in
        assertEquals(Collections.singletonList(103L), ids(got.get(fallback)));
        assertEquals(Collections.singletonList(102L), ids(got.get(fromTask)));
    }

    @Test
    void rolesResolvePerProcessAndDropDisabledUsers() {
        List<Long> all = Arrays.asList(procs.get(701L), procs.get(702L), procs.get(703L), procs.get(704L));
        // Self handlers per process: 101, 121, 131 and 141 for objects 701 to 704.
        assertEquals(byProc(101L, 121L, 131L, 141L), sorted(handlers.batchQueryFlowRoleHandler(all, 831L, null)));
        // Object 703 has no superior, so its process is absent from the map rather than mapped to
        // an empty list.
        Map<Long, List<Long>> superiors = byProc(102L, 102L, null, 103L);
        assertEquals(superiors, sorted(handlers.batchQueryFlowRoleHandler(all, 833L, null)));
        assertEquals(byProc(104L, 104L, 105L, 105L), sorted(handlers.batchQueryFlowRoleHandler(all, 835L, null)));
        Map<Long, List<Long>> appointed = sorted(handlers.batchQueryFlowRoleHandler(all, 832L, null));
        // Appointed users do not depend on the object, so every process gets 109 and 110.
        all.forEach(p -> assertEquals(Arrays.asList(109L, 110L), appointed.get(p)));
        assertEquals(Collections.singletonMap(procs.get(702L), Arrays.asList(106L, 107L)),
                sorted(handlers.batchQueryFlowRoleHandler(Collections.singletonList(procs.get(702L)), 837L, null)));
        // An unknown role type gives an empty map.
        assertTrue(handlers.batchQueryFlowRoleHandler(all, 999L, null).isEmpty());

        assertTrue(handlers.queryUserIsEnable(109L));
        // 111 and 112 are disabled, and unknown user 999 also reads as not enabled.
        assertTrue(!handlers.queryUserIsEnable(111L) && !handlers.queryUserIsEnable(112L) && !handlers.queryUserIsEnable(999L));
        Map<Long, Boolean> enabled = new HashMap<>();
        enabled.put(109L, true);
        enabled.put(111L, false);
        enabled.put(112L, false);
        // The batch form leaves unknown user 999 out of the map instead of mapping it to false.
        assertEquals(enabled, handlers.batchQueryUserIsEnable(Arrays.asList(109L, 111L, 112L, 999L)));
    }

    @Test
    void replacementHandlersComeFromTheGivenOrNodeHandlerType() {
        DynamicObject role = role(702, 833);
        // With an explicit type the replacement comes from that type, department head 104, not
        // from the role's own type.
        assertEquals(Collections.singletonList(104L),
                handlers.queryReplaceFlowRoleHandler(procs.get(702L), RoleTypeConstants.EMP_DEPHEADER, role));

        DynamicObject withSuperior = role(701, 834);
        DynamicObject without = role(703, 834);
        Map<Long, DynamicObject> roleProcs = new HashMap<>();
        // Maps each role id to its process row, which the batch lookup needs to resolve the
        // object.
        roleProcs.put(withSuperior.getLong("id"), rows("pbs_flowruproc", "id", procs.get(701L))[0]);
        roleProcs.put(without.getLong("id"), rows("pbs_flowruproc", "id", procs.get(703L))[0]);
        // Without a given type the node's handler type, direct superior, is used: 701 gets 102,
        // and 703, having no superior, is left out.
        assertEquals(Collections.singletonMap(withSuperior.getLong("id"), Collections.singletonList(102L)),
                new FlowBatchHandlerDomainService().queryReplaceFlowRoleHandler(Arrays.asList(withSuperior, without), roleProcs));
    }

    @Test
    void assigningBeforeStartReplacesTheTasksOfTheRoles() {
        long fresh = role(702, 833).getLong("id");
        long assigned = role(701, 833).getLong("id");
        // An empty role list or an empty user list yields an empty result and writes nothing.
        assertTrue(handlers.assignHandlerBeforeStartProcess(Collections.emptyList(), Collections.singletonList(104L)).isEmpty());
        assertTrue(handlers.assignHandlerBeforeStartProcess(Collections.singletonList(fresh), Collections.emptyList()).isEmpty());
        // Confirms the empty-user call created no tasks for the fresh role.
        assertTrue(rows("pbs_flowrutask", "flowrurole", fresh).length == 0);

        // Two roles times two users give four results, one per new task.
        List<AssignHandlerVO> result = handlers.assignHandlerBeforeStartProcess(Arrays.asList(fresh, assigned), Arrays.asList(104L, 105L));
        assertEquals(4, result.size());
        assertTrue(result.stream().allMatch(AssignHandlerVO::isSucess));
        for (long roleId : Arrays.asList(fresh, assigned)) {
            DynamicObject[] tasks = rows("pbs_flowrutask", "flowrurole", roleId);
            // The hand-set role's earlier task, user 102, is replaced, leaving exactly users 104
            // and 105 for both roles.
            assertEquals(Arrays.asList(104L, 105L), handlerIds(tasks));
            assertTrue(Arrays.stream(tasks).allMatch(t -> "05".equals(t.getString("taskstatus"))));
            assertTrue(rows("pbs_flowrurole", "id", roleId)[0].getBoolean("issethandler"));
        }
    }

    /** Handlers of role definitions 831..840 for an object of organization 501 with the given self and superiors. */
    private static Map<Long, List<Long>> expectedFor(long self, long superior, long indirect, long depHead) {
        // A TreeMap keeps the role definitions sorted so failures list them in order.
        Map<Long, List<Long>> m = new TreeMap<>();
        m.put(831L, Collections.singletonList(self));
        m.put(832L, Arrays.asList(109L, 110L));
        m.put(833L, Collections.singletonList(superior));
        m.put(834L, Collections.singletonList(indirect));
        m.put(835L, Collections.singletonList(depHead));
        m.put(836L, Collections.singletonList(105L));
        m.put(837L, Arrays.asList(106L, 107L));
        m.put(838L, Collections.singletonList(113L));
        m.put(839L, Collections.singletonList(114L));
        m.put(840L, Collections.singletonList(115L));
        return m;
    }

    /** Process of objects 701..704 → its one user; null leaves the process out. */
    private Map<Long, List<Long>> byProc(Long... users) {
        // Position i stands for object 701 + i, e.g. byProc(102L, 102L, null, 103L) maps the
        // processes of 701 and 702 to 102 and 704 to 103, and omits 703.
        Map<Long, List<Long>> m = new HashMap<>();
        for (int i = 0; i < users.length; i++) {
            if (users[i] != null) {
                m.put(procs.get(701L + i), Collections.singletonList(users[i]));
            }
        }
        return m;
    }

    private static Map<Long, List<Long>> sorted(Map<Long, List<Long>> map) {
        Map<Long, List<Long>> m = new HashMap<>();
        // Users are sorted because the lookup's order is not part of what is checked.
        map.forEach((k, v) -> m.put(k, v.stream().sorted().collect(Collectors.toList())));
        return m;
    }

    private DynamicObject role(long obj, long roleDef) {
        // Assumes exactly one run-time role per process and role definition and takes it.
        return new HRBaseServiceHelper("pbs_flowrurole").loadDynamicObjectArray(new QFilter[]{
                new QFilter("flowruproc", "=", procs.get(obj)), new QFilter("flowdefrole", "=", roleDef)})[0];
    }

    private static List<Long> taskHandlers(DynamicObject role) {
        return handlerIds(rows("pbs_flowrutask", "flowrurole", role.getLong("id")));
    }

    private static List<Long> handlerIds(DynamicObject[] tasks) {
        // Sorted so the comparison ignores the order tasks were written in.
        return Arrays.stream(tasks).map(t -> t.getLong("handler_id")).sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(List<DynamicObject> users) {
        return users.stream().map(u -> u.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static DynamicObject[] rows(String entity, String field, long value) {
        // Loads all rows matching one equality filter, with no ordering.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter(field, "=", value)});
    }
}
