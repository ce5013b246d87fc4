/*
 * Checks the read-only lookups over reference rows: assessment nodes, time tags, indicator types,
 * the indicator library field map, custom terminology, and app parameters per organization with
 * their fallbacks. Each test seeds only the rows it needs on a reset host with user 11 current.
 */
package kd.opmc.pbs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.application.service.timetag.TimeTagApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorLibForMapEntityService;
import kd.opmc.pbs.business.domain.indicatorlib.service.IndicatorTypeDomainService;

class ReferenceDataTest {

    @BeforeEach
    void start() {
        ExampleHost.reset();
        Store.load("{\"bos_user\":[{\"id\":11,\"number\":\"u11\",\"name\":\"Li\"}]}");
        RequestContext.get().setCurrUserId(11L);
    }

    @AfterEach
    void end() {
        RequestContext.copyAndSet(null);
    }

    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).toList();
    }

    @Test
    void readsTheReferenceRowsEachServiceSelects() {
        Store.load("{\"hbss_passessnode\":[{\"id\":3,\"number\":\"N3\",\"index\":3,\"enable\":\"1\"},"
                + "{\"id\":1,\"number\":\"N1\",\"index\":1,\"enable\":\"1\"},{\"id\":2,\"number\":\"N2\",\"enable\":\"0\"}],"
                + "\"hbss_timestamp\":[{\"id\":21,\"number\":\"T2\",\"name\":\"Q2\",\"cycletype\":7},"
                + "{\"id\":22,\"number\":\"T1\",\"name\":\"Q1\",\"cycletype\":7},{\"id\":23,\"number\":\"T0\",\"name\":\"Q1\",\"cycletype\":8}],"
                + "\"pbs_indicatortype\":[{\"id\":41,\"number\":\"IT1\"},{\"id\":42,\"number\":\"IT2\"}],"
                + "\"pbs_indecatorlibfieldreg\":[{\"id\":1,\"number\":\"lf1\"},{\"id\":2,\"number\":\"lf2\"},"
                + "{\"id\":3,\"number\":\"tf1\"},{\"id\":4,\"number\":\"tf2\"},{\"id\":5,\"number\":\"tf9\"}],"
                + "\"pbs_indicatorlib\":[{\"id\":31,\"entryentity\":[{\"areafield\":1},{\"areafield\":2}]}],"
                + "\"pbs_indicatorlibformmap\":[{\"targetarea\":7,\"entryentity\":[{\"indicepaareafield\":1,\"areafield\":3},"
                + "{\"indicepaareafield\":2,\"areafield\":4}]},{\"targetarea\":8,\"entryentity\":[{\"indicepaareafield\":1,\"areafield\":5}]}]}");

        // Only enabled nodes come back, ordered by index, so disabled node 2 is dropped and node 1
        // comes before node 3.
        DynamicObject[] nodes = AssessNodeApplicationService.getInstance().queryActivityNode();
        assertEquals(Arrays.asList(1L, 3L), ids(nodes));
        assertEquals("N1", nodes[0].getString("number"));

        TimeTagApplicationService timeTags = TimeTagApplicationService.getInstance();
        // Type 7 tags come back as 22 then 21, which fits ordering by either number or name. Tag
        // 23, of type 8, is left out.
        DynamicObject[] tags = timeTags.queryListByCycleType(7L);
        assertEquals(Arrays.asList(22L, 21L), ids(tags));
        // Lookup by type and name returns a single row. The same name resolves separately per
        // type, and the result is null when nothing matches.
        assertEquals(22L, timeTags.queryListByCycleTypeNName(7L, "Q1").getLong("id"));
        assertEquals(23L, timeTags.queryListByCycleTypeNName(8L, "Q1").getLong("id"));
        assertNull(timeTags.queryListByCycleTypeNName(8L, "Q2"));

        // With a null field list the filter alone selects the rows, here only type 42.
        assertEquals(Collections.singletonList(42L), ids(new IndicatorTypeDomainService()
                .queryOneByFilters(null, new QFilter[]{new QFilter("number", "=", "IT2")})));
        Map<String, String> fields = new HashMap<>();
        fields.put("lf1", "tf1");
        fields.put("lf2", "tf2");
        // Keys are the library's field numbers (areafield 1 and 2 give lf1 and lf2). Values are
        // the mapped field numbers from the form map row of the given target area.
        assertEquals(fields, new IndicatorLibForMapEntityService().getFieldMap(31L, 7L));
        fields.put("lf1", "tf9");
        // Target area 8 maps only lf1, yet lf2 stays as a key with a null value, so every library
        // field appears.
        fields.put("lf2", null);
        assertEquals(fields, new IndicatorLibForMapEntityService().getFieldMap(31L, 8L));

        // With no custom terminology stored, the term comes back unchanged.
        assertEquals("考核", CustomTerminologyDomainService.getInstance().getCusTerminology("考核"));
    }

    @Test
    void parametersPerOrgWithTheirFallbacks() {
        // Org 100000 holds isopenperfsum false, org 5 holds its own true plus key k, and the
        // customer parameter cus has no org.
        Store.load("{\"bos_appparam\":[{\"appid\":\"epa\",\"orgid\":100000,\"viewtype\":\"15\",\"paramkey\":\"isopenperfsum\",\"paramvalue\":\"false\"},"
                + "{\"appid\":\"epa\",\"orgid\":5,\"viewtype\":\"15\",\"paramkey\":\"isopenperfsum\",\"paramvalue\":\"true\"},"
                + "{\"appid\":\"epa\",\"orgid\":5,\"viewtype\":\"15\",\"paramkey\":\"k\",\"paramvalue\":\"v5\"},"
                + "{\"appid\":\"epa\",\"paramkey\":\"cus\",\"paramvalue\":\"cv\"}]}");
        PerfParamConfigApplicationService params = PerfParamConfigApplicationService.getInstance();

        assertEquals("v5", params.getParamConfigByKey("k", 5L));
        assertNull(params.getParamConfigByKey("", 5L));
        // A null org reads the org 100000 row, and its value is parsed to a Boolean.
        assertEquals(Collections.singletonMap("isopenperfsum", Boolean.FALSE), params.getParamConfig(null));
        assertEquals("cv", params.getPerfCustomerParamConfig("cus"));
        // A missing customer parameter reads as an empty string, not null.
        assertEquals("", params.getPerfCustomerParamConfig("none"));

        RequestContext.get().setOrgId(5L);
        assertTrue(params.isOpenPerfSum());
        RequestContext.get().setOrgId(6L);
        // Org 6 has no row of its own and takes org 100000's false. With that row deleted the flag
        // reads true.
        assertFalse(params.isOpenPerfSum());
        new HRBaseServiceHelper("bos_appparam").deleteByFilter(new QFilter[]{new QFilter("orgid", "=", 100000L)});
        assertTrue(params.isOpenPerfSum());
    }
}
