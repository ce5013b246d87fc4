/*
 * Exercises performance cycle instances: making all instances of a cycle, remaking only the
 * waiting one, moving statuses on by today's date, and the date helpers used by cycle settings.
 * cycle(...) builds perfcycle rows as JSON. assertIns checks an instance's name, start, end, next
 * start, next available time and status together. Statuses seen here are 1 for the next period, 2
 * for the period containing today and 3 for earlier periods. Each test resets the host with user
 * 11 as the current user.
 */
package kd.opmc.pbs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.host.ExampleHost;
import kd.host.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.perfcecycle.service.PerfCecycleSerivce;

/** Cycle instances; every date is taken relative to today, so the expectations hold on any day. */
class PerfCecycleTest {
    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate MONTH = TODAY.withDayOfMonth(1);
    private final PerfCecycleApplicationService app = new PerfCecycleApplicationService();
    private final HRBaseServiceHelper cycles = new HRBaseServiceHelper("perfcycle");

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

    /**
     * Builds a perfcycle row. fstarttime is left out when start is null, and both custom length
     * fields are left out when cusLen is null.
     */
    private static String cycle(long id, String enable, LocalDate start, int nextavl, String len, String cusLen, String cusType) {
        return "{\"id\":" + id + ",\"number\":\"C" + id + "\",\"enable\":\"" + enable + "\",\"nextavl\":" + nextavl
                + ",\"cyclelen\":\"" + len + "\"" + (start == null ? "" : ",\"fstarttime\":\"" + start + "\"")
                + (cusLen == null ? "" : ",\"customlen\":\"" + cusLen + "\",\"customlentype\":\"" + cusType + "\"") + "}";
    }

    private static Date at(LocalDateTime t) {
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Date at(LocalDate d) {
        return at(d.atStartOfDay());
    }

    private static LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Period name: the end is the day before the next start; the end year shows only across a year. */
    private static String monthsName(LocalDate start, LocalDate next) {
        // For start 2025-11-01 and next 2026-02-01 the last day is 2026-01-31, giving
        // 2025年11月～2026年1月. Within one year the end year is dropped.
        LocalDate last = next.minusDays(1);
        return start.getYear() + "年" + start.getMonthValue() + "月～"
                + (last.getYear() == start.getYear() ? "" : last.getYear() + "年") + last.getMonthValue() + "月";
    }

    /**
     * Custom-cycle names carry full, unpadded dates on both sides: start 2025-03-05 with next
     * 2025-03-20 gives 2025-3-5～2025-3-19.
     */
    private static String daysName(LocalDate start, LocalDate next) {
        LocalDate last = next.minusDays(1);
        return start.getYear() + "-" + start.getMonthValue() + "-" + start.getDayOfMonth() + "～"
                + last.getYear() + "-" + last.getMonthValue() + "-" + last.getDayOfMonth();
    }

    /**
     * An instance ends at 23:59 on the day before the next start, and nextavltime is the next
     * start minus nextavl days. For example, next start 2025-12-01 with nextavl 5 gives 2025-11-26
     * 00:00.
     */
    private static void assertIns(DynamicObject row, String name, LocalDate start, LocalDate next, int nextavl, String status) {
        assertEquals(name, row.getString("name"));
        assertEquals(at(start), row.getDate("insstarttime"), name);
        assertEquals(at(next.atStartOfDay().minusMinutes(1)), row.getDate("insendtime"), name);
        assertEquals(at(next), row.getDate("nextstarttime"), name);
        assertEquals(at(next.minusDays(nextavl)), row.getDate("nextavltime"), name);
        assertEquals(status, row.getString("insstatus"), name);
    }

    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).toList();
    }

    @Test
    void makesTheInstancesOfMonthlyQuarterlyAndCustomCycles() {
        LocalDate cusStart = TODAY.minusDays(20);
        // Cycle 1, length 10, is monthly and starts two months back. Cycle 2, length 30, uses
        // three-month periods and starts three months back. Cycle 3 has a custom 15-day length
        // (customlen 15, type 1) starting 20 days ago. Cycle 4 has no start time.
        Store.load("{\"perfcycle\":[" + cycle(1, "1", MONTH.minusMonths(2), 5, "10", null, null) + ","
                + cycle(2, "1", MONTH.minusMonths(3), 10, "30", null, null) + ","
                + cycle(3, "1", cusStart, 3, "60", "15", "1") + "," + cycle(4, "1", null, 3, "10", null, null) + "]}");
        for (long id = 1; id <= 4; id++) {
            app.makeCecycleIns(cycles.loadSingle(id));
        }
        // every period from the start up to the first one still waiting, newest first
        DynamicObject[] monthly = app.getCycleIns(1L);
        assertEquals(4, monthly.length);
        for (int i = 0; i < 4; i++) {
            // Index 0 is next month (status 1), index 1 this month (2), then last month and the
            // month before (3 each).
            LocalDate s = MONTH.plusMonths(1 - i);
            assertIns(monthly[i], s.getYear() + "年" + s.getMonthValue() + "月", s, s.plusMonths(1), 5, i == 0 ? "1" : i == 1 ? "2" : "3");
        }
        DynamicObject[] quarterly = app.getCycleIns(2L);
        assertEquals(3, quarterly.length);
        for (int i = 0; i < 3; i++) {
            // Periods begin at MONTH-3, MONTH and MONTH+3, so the one containing today sits at
            // index 1.
            LocalDate s = MONTH.plusMonths(3 - 3 * i);
            assertIns(quarterly[i], monthsName(s, s.plusMonths(3)), s, s.plusMonths(3), 10, String.valueOf(i + 1));
        }
        DynamicObject[] custom = app.getCycleIns(3L);
        assertEquals(3, custom.length);
        for (int i = 0; i < 3; i++) {
            // In 15-day steps from 20 days ago, periods start at -20, -5 and +10 days, so today
            // falls in index 1.
            LocalDate s = cusStart.plusDays(30 - 15 * i);
            assertIns(custom[i], daysName(s, s.plusDays(15)), s, s.plusDays(15), 3, String.valueOf(i + 1));
        }
        // a cycle without start time makes nothing; making again adds no second row of a period
        assertEquals(0, app.getCycleIns(4L).length);
        // Remaking cycle 1 leaves four rows with the same statuses, so existing periods are
        // matched rather than added again.
        app.makeCecycleIns(cycles.loadSingle(1L));
        assertEquals(4, app.getCycleIns(1L).length);
        assertEquals(Arrays.asList("1", "2", "3", "3"), Arrays.stream(app.getCycleIns(1L)).map(r -> r.getString("insstatus")).toList());

        // running instances; the default is the shortest running one of an enabled cycle
        assertEquals(Arrays.asList(monthly[1].getLong("id"), quarterly[1].getLong("id"), custom[1].getLong("id")),
                ids(app.getRunTimeCycleIns(Arrays.asList(1L, 2L, 3L))).stream().sorted().toList());
        assertEquals(quarterly[1].getLong("id"), app.getRunTimeCycleIns(2L).getLong("id"));
        // Custom cycle 3 is the default because 15 days is the shortest length. Once it is
        // disabled, the monthly instance beats the three-month one.
        assertEquals(custom[1].getLong("id"), app.getDefaultCycleIns().getLong("id"));
        DynamicObject cus = cycles.loadSingle(3L);
        cus.set("enable", "0");
        cycles.saveOne(cus);
        assertEquals(monthly[1].getLong("id"), app.getDefaultCycleIns().getLong("id"));
        assertNotNull(app.getBaseDataEntityType());

        app.deleteRunTimeCycleIns(ids(custom));
        assertEquals(0, app.getCycleIns(3L).length);
        assertEquals(3, app.getCycleIns(2L).length);
    }

    @Test
    void waitingInstanceIsRemadeInPlace() {
        // Cycle 1 is monthly from last month with nextavl 5. Cycle 2 has a custom length of 2 with
        // customlentype 2, which the expectations below read as months.
        Store.load("{\"perfcycle\":[" + cycle(1, "1", MONTH.minusMonths(1), 5, "10", null, null) + ","
                + cycle(2, "1", TODAY.minusDays(20), 3, "60", "2", "2") + "]}");
        app.makeCecycleIns(cycles.loadSingle(1L));
        DynamicObject[] before = app.getCycleIns(1L);
        DynamicObject cycle = cycles.loadSingle(1L);
        cycle.set("nextavl", 2);
        cycles.saveOne(cycle);
        // After nextavl drops to 2, the waiting instance is updated in place. The ids stay the
        // same, index 0 is recomputed with 2 days, and the running instance keeps its nextavltime.
        app.makeCycleWaitRunIns(cycles.loadSingle(1L));
        DynamicObject[] after = app.getCycleIns(1L);
        assertEquals(ids(before), ids(after));
        LocalDate next = MONTH.plusMonths(1);
        assertIns(after[0], next.getYear() + "年" + next.getMonthValue() + "月", next, next.plusMonths(1), 2, "1");
        assertEquals(before[1].getDate("nextavltime"), after[1].getDate("nextavltime"));
        // with nothing stored only the waiting instance is made (custom length in months)
        app.makeCycleWaitRunIns(cycles.loadSingle(2L));
        DynamicObject[] custom = app.getCycleIns(2L);
        assertEquals(1, custom.length);
        // In 2-month steps from 20 days ago, the period after the current one starts at start+2
        // months and ends the day before start+4 months. It is still named in the day format.
        LocalDate s = TODAY.minusDays(20).plusMonths(2);
        assertIns(custom[0], daysName(s, TODAY.minusDays(20).plusMonths(4)), s, TODAY.minusDays(20).plusMonths(4), 3, "1");
    }

    @Test
    void refreshMovesInstancesOnByToday() {
        LocalDate last = MONTH.minusMonths(1);
        String thisName = MONTH.getYear() + "年" + MONTH.getMonthValue() + "月";
        String ins = ",\"insendtime\":\"" + MONTH.plusMonths(1).minusDays(1) + " 23:59:00\",\"name\":\"" + thisName
                + "\",\"insstarttime\":\"" + MONTH + "\",\"insstatus\":\"1\",\"status\":\"C\",\"enable\":\"1\"}";
        // Cycle 1 is enabled and cycle 2 disabled, and both carry stale statuses. Row 70 covers
        // last month but is still 2, while rows 71 and 72 cover this month but are still 1.
        Store.load("{\"perfcycle\":[" + cycle(1, "1", last, 5, "10", null, null) + "," + cycle(2, "0", last, 5, "10", null, null) + "],"
                + "\"pbs_perfcycleins\":[{\"id\":70,\"cecycle\":1,\"name\":\"" + last.getYear() + "年" + last.getMonthValue()
                + "月\",\"insstarttime\":\"" + last + "\",\"insendtime\":\"" + MONTH.minusDays(1) + " 23:59:00\",\"insstatus\":\"2\"},"
                + "{\"id\":71,\"cecycle\":1" + ins + ",{\"id\":72,\"cecycle\":2" + ins + "]}");
        PerfCecycleSerivce service = new PerfCecycleSerivce();
        // The refresh moves 70 to 3 and 71 to 2, and adds a waiting instance for next month at
        // index 0.
        service.updateRunTimeCeCycleIns();
        DynamicObject[] rows = app.getCycleIns(1L);
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.stream(rows).map(r -> r.getString("insstatus")).toList());
        assertEquals(Arrays.asList(71L, 70L), ids(rows).subList(1, 3));
        LocalDate next = MONTH.plusMonths(1);
        assertIns(rows[0], next.getYear() + "年" + next.getMonthValue() + "月", next, next.plusMonths(1), 5, "1");
        // a disabled cycle's instances are restatused, but it gets no new one
        DynamicObject[] disabled = app.getCycleIns(2L);
        assertEquals(1, disabled.length);
        assertEquals("2", disabled[0].getString("insstatus"));
        // a second run changes nothing
        service.updateRunTimeCeCycleIns();
        assertEquals(ids(rows), ids(app.getCycleIns(1L)));
    }

    @Test
    void defaultFirstDateIsTheNextStartOfTheLength() {
        // Codes 10 to 50 mean 1, 2, 3, 6 and 12 months, as the end dates in the next test show.
        // Each list holds the months a period of that length may start in.
        String[] lens = {"10", "20", "30", "40", "50", "60"};
        List<List<Integer>> starts = Arrays.asList(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12),
                Arrays.asList(1, 3, 5, 7, 9, 11), Arrays.asList(1, 4, 7, 10), Arrays.asList(1, 7), Collections.singletonList(1),
                Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        for (int i = 0; i < lens.length; i++) {
            // The expected date is the first allowed month start after this month. A May run with
            // length 30 skips June and gets July 1.
            LocalDate expected = MONTH.plusMonths(1);
            while (!starts.get(i).contains(expected.getMonthValue())) {
                expected = expected.plusMonths(1);
            }
            // On the first day of a year, length 50 expects today itself instead of next January.
            if ("50".equals(lens[i]) && TODAY.getDayOfYear() == 1) {
                expected = TODAY;
            }
            assertEquals(expected, day(app.getDefaultFirstDate(lens[i])), lens[i]);
        }
    }

    @Test
    void firstEndDateAndNextValueRangePerLength() {
        // The end is the day before start plus the length, at 23:59. One month from 2025-11-15
        // 10:30 gives 2025-12-14 23:59, so the start's time of day is dropped.
        Date start = at(LocalDateTime.of(2025, 11, 15, 10, 30));
        assertEquals(at(LocalDateTime.of(2025, 12, 14, 23, 59)), app.getFirstEndDate(start, "10", null, null));
        assertEquals(at(LocalDateTime.of(2026, 1, 14, 23, 59)), app.getFirstEndDate(start, "20", null, null));
        assertEquals(at(LocalDateTime.of(2026, 2, 14, 23, 59)), app.getFirstEndDate(start, "30", null, null));
        assertEquals(at(LocalDateTime.of(2026, 5, 14, 23, 59)), app.getFirstEndDate(start, "40", null, null));
        assertEquals(at(LocalDateTime.of(2026, 11, 14, 23, 59)), app.getFirstEndDate(start, "50", null, null));
        // customlentype 1 adds days (15 gives 2025-11-29) and type 2 adds months (3 gives
        // 2026-02-14). Without a custom length there is no end date.
        assertEquals(at(LocalDateTime.of(2025, 11, 29, 23, 59)), app.getFirstEndDate(start, "60", "15", "1"));
        assertEquals(at(LocalDateTime.of(2026, 2, 14, 23, 59)), app.getFirstEndDate(start, "60", "3", "2"));
        assertNull(app.getFirstEndDate(start, "60", null, null));
        // a month end start is clamped into the shorter month
        assertEquals(at(LocalDateTime.of(2025, 2, 27, 23, 59)), app.getFirstEndDate(at(LocalDate.of(2025, 1, 31)), "10", null, null));

        // These are the upper limits in days for the next-available value of each length code. The
        // limit itself passes and one more fails.
        String[][] limits = {{"10", "30"}, {"20", "60"}, {"30", "90"}, {"40", "180"}, {"50", "365"}};
        for (String[] l : limits) {
            assertFalse(app.isNotRangeNextVal(l[1], l[0], null, null), l[0]);
            assertTrue(app.isNotRangeNextVal(String.valueOf(Integer.parseInt(l[1]) + 1), l[0], null, null), l[0]);
        }
        // A custom length caps the value at its days, or at 30 per month, so 2 months allow 60.
        // With no custom length any value passes.
        assertFalse(app.isNotRangeNextVal("15", "60", "15", "1"));
        assertTrue(app.isNotRangeNextVal("16", "60", "15", "1"));
        assertFalse(app.isNotRangeNextVal("60", "60", "2", "2"));
        assertTrue(app.isNotRangeNextVal("61", "60", "2", "2"));
        assertFalse(app.isNotRangeNextVal("999", "60", null, null));
    }
}
