/*
 * Tests cross scoring. setCrossScore stores a batch of role sets sharing one set number, one row
 * per role with its handlers and weight, plus per-indicator links from an evaluation object to
 * that batch. Identical settings reuse an existing batch. Process pre-creation and start turn a
 * batch into cross roles and tasks on the cross node. The query methods read role sets, handlers
 * and node handlers back, and deletion by object removes links and any batch left without links.
 * Every test starts from the host reset and the CrossScoreTest.json resource, as user 22001.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.host.Store;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreRoleBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

class CrossScoreTest {
    /**
     * The constants are ids seeded by the JSON resource: two evaluation objects, the cross node
     * definition, and two role definitions on that node.
     */
    private static final long OBJ = 22401L;
    private static final long OBJ2 = 22402L;
    private static final long CROSS_NODE = 22102L;
    private static final long PEER = 22121L;
    private static final long EXPERT = 22122L;

    private final CrossScoreDomainService service = new CrossScoreDomainService();
    private final FlowRuProcDomainService procService = new FlowRuProcDomainService();

    @BeforeEach
    void setUp() throws IOException {
        ExampleHost.reset();
        // The resource must be on the test classpath. The whole file is read as UTF-8 before
        // loading.
        try (InputStream in = getClass().getResourceAsStream("/CrossScoreTest.json")) {
            Store.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        RequestContext.get().setCurrUserId(22001L);
    }

    @Test
    void setsCrossScoreReadsItBackCreatesCrossRolesAndTasksAtStartAndDeletesIt() {
        FlowRuProcBo bo = procBo();
        // preCreateProcessInstance returns the created process ids. One bo gives one id.
        long procId = procService.preCreateProcessInstance(bo).get(0);

        // PEER gets weight 60 with handlers 22003 and 22004, and EXPERT gets 40 with 22004 alone.
        // The call reports success as true.
        assertTrue(service.setCrossScore(params(inds(OBJ, 22501L, 22502L), PEER, 60d, ids(22003L, 22004L), EXPERT, 40d, ids(22004L))));
        DynamicObject[] roleSets = rows("pbs_crossroleset", "setno,nodedef,defroleid,roleweight,entryentity.handlerid");
        assertEquals(2, roleSets.length);
        String setNo = roleSets[0].getString("setno");
        assertFalse(setNo.isEmpty());
        // There is one role-set row per role, both under the same non-empty set number, with
        // handler entries in the order given.
        assertEquals(Arrays.asList(setNo + " " + PEER + " [22003, 22004]", setNo + " " + EXPERT + " [22004]"),
                Arrays.stream(roleSets).map(r -> r.getString("setno") + " " + r.getLong("defroleid.id") + " " + handlerIds(r))
                        .collect(Collectors.toList()));
        // There is one link per indicator. The area registration is indicator + 100 (22501 →
        // 22601), taken from inds.
        assertEquals(Arrays.asList("22501 22601 22401 " + setNo, "22502 22602 22401 " + setNo),
                Arrays.stream(rows("pbs_indroleset", "indicatorid,arearegid,evaobjid,crossrolesetno")).map(r -> r.getLong("indicatorid")
                        + " " + r.getLong("arearegid") + " " + r.getLong("evaobjid") + " " + r.getString("crossrolesetno")).collect(Collectors.toList()));
        // the batch start rebuilds the cross roles of marked objects; the process info names the cross handlers
        assertEquals("1", new FlowRuProcBatchDomainService().getCommonCache("CROSS" + OBJ));
        assertTrue(rows("pbs_evalobjprocinfo", "evalobjprocessinfo_tag", new QFilter("ruproc", "=", procId))[0]
                .getString("evalobjprocessinfo_tag").startsWith("Score（Boss）->Cross（Peer1，Peer2，Peer2"));

        assertEquals(2, service.queryCrossRoleSetByIndicatorList(CROSS_NODE, ids(22501L, 22502L)).size());
        // 22503 has no link, yet it still gets an entry, whose cross role sets are null.
        Map<Long, QueryHandlerVO> handlers = service.queryHandlerByCross(CROSS_NODE, ids(22501L, 22502L, 22503L));
        assertEquals(22602L, handlers.get(22502L).getIndroleset().getLong("arearegid"));
        assertEquals(2, handlers.get(22501L).getCrossRoleSets().size());
        assertNull(handlers.get(22503L).getCrossRoleSets());

        // Starting reuses the pre-created process instead of making a new one.
        assertEquals(procId, procService.startProcess(bo).getRuProcId());
        DynamicObject node = crossNode();
        DynamicObject[] roles = rows("pbs_flowrurole", "flowdefrole,rolestatus,iscrossrole,setno,roleweight",
                new QFilter("flowrunode", "=", node.getLong("id")));
        assertEquals(Arrays.asList(PEER + " 05 true " + setNo, EXPERT + " 05 true " + setNo), Arrays.stream(roles).map(r -> r.getLong("flowdefrole.id")
                + " " + r.getString("rolestatus") + " " + r.getBoolean("iscrossrole") + " " + r.getString("setno")).collect(Collectors.toList()));
        DynamicObject[] tasks = rows("pbs_flowrutask", "handler,taskstatus,iscrossevaluate,flowruproc,entryentity.indicatorid",
                new QFilter("flowrunode", "=", node.getLong("id")));
        // There is one task per role and handler: 22003 once for PEER and 22004 once for each
        // role. All three are at 05.
        assertEquals(Arrays.asList("22003 05", "22004 05", "22004 05"), Arrays.stream(tasks)
                .map(t -> t.getLong("handler.id") + " " + t.getString("taskstatus")).sorted().collect(Collectors.toList()));
        for (DynamicObject task : tasks) {
            assertTrue(task.getBoolean("iscrossevaluate"));
            assertEquals(procId, task.getLong("flowruproc.id"));
            // Each cross task covers every linked indicator of the object, here 22501 and 22502.
            assertEquals(Arrays.asList(22501L, 22502L), task.getDynamicObjectCollection("entryentity").stream()
                    .map(e -> e.getLong("indicatorid")).sorted().collect(Collectors.toList()));
        }
        assertEquals("25", rows("pbs_flowruproc", "procstatus")[0].getString("procstatus"));

        // The call returns 1 here. Both the batch's role sets and its links are gone afterwards.
        assertEquals(1, service.deleteSetByActEvalObjs(ids(OBJ)));
        assertEquals(0, rows("pbs_crossroleset", "id").length);
        assertEquals(0, rows("pbs_indroleset", "id").length);
    }

    @Test
    void crossNodeHandlersComeFromRoleSetsThenTasksAndDisabledHandlersLeaveTheRolePending() {
        FlowRuProcBo bo = procBo();
        procService.preCreateProcessInstance(bo);
        assertTrue(service.setCrossScore(params(inds(OBJ, 22501L), PEER, 50d, ids(22003L), EXPERT, 50d, ids(22005L))));
        DynamicObject node = crossNode();
        long nodeId = node.getLong("id");
        // Before start, the node's handlers come from the role sets: 22003 for PEER and 22005 for
        // EXPERT.
        assertEquals(Arrays.asList(22003L, 22005L), userIds(service.queryCrossNodeHandlerByRuNodes(Collections.singletonList(node)).get(nodeId)));

        procService.startProcess(bo);
        DynamicObject expert = rows("pbs_flowrurole", "id,rolestatus", new QFilter("flowdefrole", "=", EXPERT))[0];
        // 22005 is disabled, so EXPERT's role stays at 10. Its single task has no handler (id 0)
        // and is at 10 too, while PEER's role goes to 05.
        assertEquals("10", expert.getString("rolestatus"));
        DynamicObject[] expertTasks = rows("pbs_flowrutask", "handler,taskstatus", new QFilter("flowrurole", "=", expert.getLong("id")));
        assertEquals(1, expertTasks.length);
        assertEquals(0L, expertTasks[0].getLong("handler.id"));
        assertEquals("10", expertTasks[0].getString("taskstatus"));
        assertEquals("05", rows("pbs_flowrurole", "rolestatus", new QFilter("flowdefrole", "=", PEER))[0].getString("rolestatus"));
        // once the node has tasks, their handlers are the node's handlers
        assertTrue(userIds(service.queryCrossNodeHandlerByRuNodes(Collections.singletonList(node)).get(nodeId)).contains(22003L));
        // Once tasks exist, the handlers come from them. userIds drops nulls and duplicates, while
        // the raw list holds two entries.
        assertEquals(2, service.queryCrossNodeHandlerByRuNodes(Collections.singletonList(node)).get(nodeId).size());

        // The status is changed only on the loaded object, not saved. A node at 80 gets no
        // handlers, which leaves the map empty.
        node.set("nodestatus", "80");
        assertTrue(service.queryCrossNodeHandlerByRuNodes(Collections.singletonList(node)).isEmpty());
    }

    @Test
    void sameSettingReusesTheBatchAndAChangedOneMovesIndicatorsToANewBatch() {
        assertTrue(service.setCrossScore(params(inds(OBJ, 22501L, 22502L), PEER, 60d, ids(22003L, 22004L), EXPERT, 40d, ids(22004L))));
        String first = rows("pbs_crossroleset", "setno")[0].getString("setno");
        // same roles, weights and handlers in another order
        assertTrue(service.setCrossScore(params(inds(OBJ2, 22511L), EXPERT, 40d, ids(22004L), PEER, 60d, ids(22004L, 22003L))));
        assertEquals(2, rows("pbs_crossroleset", "id").length);
        assertEquals(Arrays.asList(first, first, first), setNosOfLinks());
        // the reused batch also links an indicator that another object already has there
        assertTrue(service.setCrossScore(params(inds(OBJ2, 22501L), PEER, 60d, ids(22003L, 22004L), EXPERT, 40d, ids(22004L))));
        assertEquals(Arrays.asList(first, first, first, first), setNosOfLinks());

        // Changing OBJ's setting for 22501 to PEER alone at 100 creates a second batch. The four
        // links become three, one of them on the new batch.
        assertTrue(service.setCrossScore(params(inds(OBJ, 22501L), PEER, 100d, ids(22003L))));
        String second = rows("pbs_crossroleset", "setno", new QFilter("setno", "!=", first))[0].getString("setno");
        assertEquals(Arrays.asList(first, first, second), setNosOfLinks());
        // 22501 and 22502 no longer resolve to a single batch, so null comes back. 22501 alone
        // resolves to one role set.
        assertNull(service.queryCrossRoleSetByIndicatorList(CROSS_NODE, ids(22501L, 22502L)));
        assertEquals(1, service.queryCrossRoleSetByIndicatorList(CROSS_NODE, ids(22501L)).size());

        assertTrue(service.setCrossScore(params(inds(OBJ, 22502L), PEER, 100d, ids(22003L))));
        assertEquals(Arrays.asList(first, second, second), setNosOfLinks());
        // Three role-set rows remain: two for the first batch and one for the second.
        assertEquals(3, rows("pbs_crossroleset", "id").length);

        // a batch goes with its last link
        service.deleteSetByActEvalObjs(ids(OBJ));
        // Deleting OBJ removes the second batch along with its last link. The first batch stays
        // for OBJ2's remaining link.
        assertEquals(Arrays.asList(first, first), Arrays.stream(rows("pbs_crossroleset", "setno"))
                .map(r -> r.getString("setno")).collect(Collectors.toList()));
        service.deleteSetByActEvalObjs(ids(OBJ2));
        assertEquals(0, rows("pbs_crossroleset", "id").length);
    }

    @Test
    void aFailureInsideRollsBackAndReturnsFalse() {
        assertTrue(service.setCrossScore(params(inds(OBJ, 22501L), PEER, 100d, ids(22003L))));
        List<Long> roleSets = idsOf("pbs_crossroleset");
        List<Long> links = idsOf("pbs_indroleset");

        // a new batch is saved before the object without an indicator map fails
        Map<Long, Map<Long, Long>> objInds = inds(OBJ, 22502L);
        // A null indicator map for OBJ2 makes the call fail after OBJ's new batch is written. The
        // unchanged id lists show that write was rolled back.
        objInds.put(OBJ2, null);
        assertFalse(service.setCrossScore(params(objInds, PEER, 50d, ids(22004L), EXPERT, 50d, ids(22004L))));
        assertEquals(roleSets, idsOf("pbs_crossroleset"));
        assertEquals(links, idsOf("pbs_indroleset"));
    }

    private FlowRuProcBo procBo() {
        // Builds the process bo from the object id with "2". The batch number is set by hand
        // before pre-creation and start.
        FlowRuProcBo bo = new EPAActevalobjServiceImpl().buildFlowRuProcBosByObjIds(ids(OBJ), "2").get(0);
        bo.setBatchNo("B22");
        return bo;
    }

    @SuppressWarnings("unchecked")
    private static CrossScoreParamsBo params(Map<Long, Map<Long, Long>> objInds, Object... roles) {
        CrossScoreParamsBo params = new CrossScoreParamsBo();
        params.setNodeDefId(CROSS_NODE);
        params.setActEvaObjIndMap(objInds);
        List<CrossScoreRoleBo> roleBos = new ArrayList<>();
        // Roles come in triples of role definition id (Long), weight (Double) and handler ids
        // (List). A triple out of order fails its cast. Each role gets turnover sort 1.
        for (int i = 0; i < roles.length; i += 3) {
            CrossScoreRoleBo role = new CrossScoreRoleBo();
            role.setRoleDef((Long) roles[i]);
            role.setRoleWeight((Double) roles[i + 1]);
            role.setTurnoverSort(1);
            role.setRoleHandlerList((List<Long>) roles[i + 2]);
            roleBos.add(role);
        }
        params.setCrossScoreRoleBo(roleBos);
        return params;
    }

    /** Object → its indicators, each with area registration id indicator + 100. */
    private static Map<Long, Map<Long, Long>> inds(long objId, Long... indicatorIds) {
        Map<Long, Long> indMap = new LinkedHashMap<>();
        Arrays.stream(indicatorIds).forEach(i -> indMap.put(i, i + 100));
        Map<Long, Map<Long, Long>> objInds = new LinkedHashMap<>();
        objInds.put(objId, indMap);
        return objInds;
    }

    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    private static DynamicObject crossNode() {
        // The first run node flagged as a cross node, read with the fields the handler query uses.
        return rows("pbs_flowrunode", "id,nodestatus,flowruproc.actevalobj,flownodedef.id", new QFilter("iscrossnode", "=", true))[0];
    }

    private static List<Long> handlerIds(DynamicObject roleSet) {
        // Handler ids are returned in entry order, so the expected lists follow the order the
        // handlers were given in.
        return roleSet.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("handlerid.id")).collect(Collectors.toList());
    }

    private static List<Long> userIds(List<DynamicObject> users) {
        // The order is fixed by dropping null users, removing duplicates and sorting, whatever the
        // number of tasks per handler.
        return users.stream().filter(u -> u != null).map(u -> u.getLong("id")).distinct().sorted().collect(Collectors.toList());
    }

    private static List<String> setNosOfLinks() {
        // Sorting makes the comparison ignore which link was written first.
        return Arrays.stream(rows("pbs_indroleset", "crossrolesetno")).map(r -> r.getString("crossrolesetno")).sorted().collect(Collectors.toList());
    }

    private static List<Long> idsOf(String entity) {
        return Arrays.stream(rows(entity, "id")).map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static DynamicObject[] rows(String entity, String fields, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query(fields, filters, "id");
    }
}
