/*
 * Manages performance cycle instances: it reads and deletes them through PerfCecycleEntityService,
 * recomputes each instance's status against today ("1" waiting, "2" running, "3" ended), and
 * generates new instances from a cycle's start date, length and advance-days settings. Generation
 * in getCycleIns steps forward from the cycle's fstarttime one period at a time until it produces
 * the first waiting instance. It names each instance so that names already stored can be skipped.
 * getDefaultFirstStartDate and the calculation* helpers choose a default first start aligned to
 * the cycle length, and isNotRangeNextVal bounds the advance-days value. The static month tables
 * are only read here, and no other state is kept, so every method creates its own entity service.
 */
package kd.opmc.pbs.business.domain.perfcecycle.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfCecycleEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.enums.CeCycleLenEnum;
import kd.opmc.pbs.common.utils.ListUtils;

public class PerfCecycleSerivce {

    /**
     * Initial capacity of the list of generated instances; the list still grows past it when more
     * periods are needed.
     */
    private static final int MAX_INIT = 10;

    // 手动维护季度数据
    private static Set<Integer> ONE_QUARTER = new HashSet<Integer>(){
        // Double-brace initialisation makes each table an anonymous HashSet or HashMap subclass,
        // which is serializable through its parent, so each one declares its own serialVersionUID.
        private static final long serialVersionUID = -7211683791943153031L;
        { add(10); add(11); add(12); }
    };

    private static Set<Integer> TWO_QUARTER = new HashSet<Integer>(){
        private static final long serialVersionUID = 9148073136421783720L;
        { add(1); add(2); add(3); }
    };

    private static HashSet<Integer> THREE_QUARTER = new HashSet<Integer>(){
        private static final long serialVersionUID = 5685248183864131165L;
        { add(4); add(5); add(6); }
    };

    private static Set<Integer> FOUR_QUARTER = new HashSet<Integer>(){
        private static final long serialVersionUID = -273715239416376819L;
        { add(7); add(8); add(9); }
    };

    /**
     * Keys are 0-based Calendar.MONTH values used as the new start month; values hold 1-based
     * month numbers, and calculationThreeMonthFirstDate picks the key whose set contains the
     * current month. Example: month 2 is in TWO_QUARTER, so the start month becomes key 3, which
     * is April.
     */
    private static Map<Integer, Set<Integer>> QUARTER_MAP = new HashMap<Integer, Set<Integer>>(){
        private static final long serialVersionUID = 8239077800502155483L;
        {
            put(0, ONE_QUARTER);
            put(3, TWO_QUARTER);
            put(6, THREE_QUARTER);
            put(9, FOUR_QUARTER);
        }
    };

    // 手动维护半年数据
    private static Set<Integer> FIRST_HALF_YEAR = new HashSet<Integer>(){
        private static final long serialVersionUID = -1580171215765391550L;
        { add(7); add(8); add(9); add(10); add(11); add(12); }
    };

    private static Set<Integer> SECOND_HALF = new HashSet<Integer>(){
        private static final long serialVersionUID = 151364864011540707L;
        { add(1); add(2); add(3); add(4); add(5); add(6); }
    };

    /**
     * Same scheme for half-year starts: a month in 7..12 selects key 0 (January), and one in 1..6
     * selects key 6 (July). Example: month 8 selects January, which then lies before today and is
     * moved to the next year.
     */
    private static Map<Integer, Set<Integer>> HALF_MAP = new HashMap<Integer, Set<Integer>>(){
        private static final long serialVersionUID = 7602029730831649877L;
        {
            put(0, FIRST_HALF_YEAR);
            put(6, SECOND_HALF);
        }
    };

    /**
     * Returns the instance held by ServiceFactory rather than constructing a new object.
     */
    @Deprecated
    public static PerfCecycleSerivce getInstance(){
        return ServiceFactory.getService(PerfCecycleSerivce.class);
    }

    /**
     * 根据绩效ID获取运行时必要的字段信息
     */
    public DynamicObject[] getRunTimeCycleIns(List<Long> ids){
        // Plain delegation; a fresh entity service is created per call because none is kept as a
        // field.
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        return perfCecycleEntityService.getRunTimeCycleIns(ids);
    }

    /**
     * 通过绩效ID查询
     */
    public DynamicObject[] getCycleIns(Long id){
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        return perfCecycleEntityService.getCycleIns(id);
    }

    public DynamicObject getRunTimeCycleIns(Long id){
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        return perfCecycleEntityService.getRunTimeCycleIns(id);
    }

    /**
     * 更新待运行的绩效计划实例
     */
    public void updateRunTimeCeCycleIns(){
        // The entity service supplies the instances waiting to run; with none, nothing is
        // restatused or generated.
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        DynamicObject[] dynamicObjects = perfCecycleEntityService.getWaitTimeCycleInsIds();
        if(HRObjectUtils.isEmpty(dynamicObjects)){
            return;
        }
        // Only ids are kept, because batchUpdateCeCycle reloads every instance itself.
        List<Long> cecycleInsIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        //然后分批次进行更新，降低瞬时数据量
        ListUtils.excute(cecycleInsIds, 10, this::batchUpdateCeCycle);

    }

    /**
     * 批量更新绩效实例（生成未来绩效实例，防止绩效开始时候无实例源头）
     */
    private void batchUpdateCeCycle(List<Long> ids){
        // One "now" is taken per batch, so every instance in the batch is compared against the
        // same moment.
        Date currentDate = new Date();
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        for(Long id : ids) {
            DynamicObject cycleIns = perfCecycleEntityService.getCycleInsById(id);
            // Each id is widened to every instance of its cecycle, so all sibling instances are
            // restatused together and their names form the history list used below.
            DynamicObject[] cycleInsList = perfCecycleEntityService.getCycleIns(cycleIns.getLong("cecycle.id"));
            List<DynamicObject> hisIns = new ArrayList<>(10);
            // 根据当前日期更新实例状态
            for (DynamicObject dynamicObject : cycleInsList) {
                Date firstStartTime = dynamicObject.getDate("insstarttime");
                Date firstEndTime = dynamicObject.getDate("insendtime");
                // Same three-way test as in getCycleIns: started and not yet ended is running, not
                // yet started is waiting, already ended is finished; when no branch matches, the
                // stored status is left unchanged.
                if (HRDateTimeUtils.dayBefore(firstStartTime, currentDate) && HRDateTimeUtils.dayBefore(currentDate, firstEndTime)) {
                    //进行中
                    dynamicObject.set("insstatus", "2");
                //当前日期，小于绩效开始日期，则为待运行
                } else if(HRDateTimeUtils.dayBefore(currentDate, firstStartTime)) {
                    //待运行
                    dynamicObject.set("insstatus", "1");
                    //当前日期，比计划周期结束日期晚，则为已结束
                } else if(HRDateTimeUtils.dayBefore(firstEndTime, currentDate)) {
                    //已结束
                    dynamicObject.set("insstatus", "3");
                }
                // Every instance is collected whether or not its status changed, so the save
                // rewrites the whole cycle and the name list covers all existing instances.
                hisIns.add(dynamicObject);
            }
            perfCecycleEntityService.batchSave(hisIns.toArray(new DynamicObject[0]));
            // Generation is skipped for a cycle whose enable is "0" or that has no fstarttime. A
            // null cecycle does not skip here; it reaches getCycleIns, which returns null, so
            // makeCecycleIns does nothing.
            if(!HRObjectUtils.isEmpty(cycleIns.getDynamicObject("cecycle")) && (HRStringUtils.equals(cycleIns.getDynamicObject("cecycle").getString("enable"), "0") || HRObjectUtils.isEmpty(cycleIns.getDynamicObject("cecycle").getDate("fstarttime")))){
                continue;
            }
            // Offset 1 makes the first generated period run from fstarttime to one period later;
            // the names just saved are passed in so stored periods are not created again.
            this.makeCecycleIns(cycleIns.getDynamicObject("cecycle"), 1, hisIns.stream().map(ins -> ins.getString("name")).collect(Collectors.toList()));
        }

    }

    /**
     * 归档生成绩效计划实例
     * @param cycleParams 计划信息
     * @param offset 偏移量，用于偏移生成计划实例的开始时间
     * @param hisInsName 历史生成计划实例的名称，用以过滤避免重复生成
     */
    public void makeCecycleIns(DynamicObject cycleParams, int offset, List<String> hisInsName) {
        // Saves every generated instance that survived the name filter, whatever its status,
        // including ended and running ones.
        List<DynamicObject> insList = this.getCycleIns(cycleParams, offset, hisInsName);
        // Null when cycleParams or its fstarttime is missing; empty when every generated name
        // already exists.
        if(ObjectUtils.isEmpty(insList)){
            return;
        }
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        perfCecycleEntityService.batchSave(insList.toArray(new DynamicObject[0]));
    }

    /**
     * 生成待运行的实例数据
     * @param cycleParams 计划信息
     * @param offset 偏移量，用于偏移生成计划实例的开始时间
     * @param hisInsName 历史生成计划实例的名称，用以过滤避免重复生成
     */
    public void makeCecycleWaitRunIns(DynamicObject cycleParams, int offset, List<String> hisInsName) {
        List<DynamicObject> insList = this.getCycleIns(cycleParams, offset, hisInsName);
        if(ObjectUtils.isEmpty(insList)){
            return;
        }
        // Generation stops at the first waiting instance, so this list holds at most that one
        // instance, and it is empty when that instance's name was in hisInsName.
        List<DynamicObject> waitRunInsList = insList.stream().filter(ins -> HRStringUtils.equals(ins.getString("insstatus"), "1")).collect(Collectors.toList());
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        DynamicObject waitRunIns = perfCecycleEntityService.getWaitRunTimeCycleIns(cycleParams.getLong("id"));
        if(ObjectUtils.isEmpty(waitRunInsList)){
            return;
        }
        // With no stored waiting instance the new one is inserted; otherwise the stored one is
        // overwritten field by field, so no second waiting row is added.
        if(HRObjectUtils.isEmpty(waitRunIns)){
            perfCecycleEntityService.batchSave(waitRunInsList.toArray(new DynamicObject[0]));
        } else {
            // Only the first element is used, since the list never holds more than one.
            DynamicObject dyc = waitRunInsList.get(0);
            waitRunIns.set("insstarttime", dyc.get("insstarttime"));
            waitRunIns.set("nextstarttime", dyc.get("nextstarttime"));
            waitRunIns.set("insendtime", dyc.get("insendtime"));
            waitRunIns.set("nextavltime", dyc.get("nextavltime"));
            waitRunIns.set("insstatus", dyc.get("insstatus"));
            waitRunIns.set("name", dyc.get("name"));
            perfCecycleEntityService.saveOne(waitRunIns);
        }
    }

    /***
     * 获取绩效计划运行周期
     * 1.按历史名称过滤
     * 2.绩效计划的开始时间+周期类型（月/季/半年/年）+提前可用天数
     * @param cycleParams 计划信息
     * @param offset 偏移量，用于偏移生成计划实例的开始时间
     * @param hisInsName 历史生成计划实例的名称，用以过滤避免重复生成
     */
    private List<DynamicObject> getCycleIns(DynamicObject cycleParams, int offset, List<String> hisInsName) {
        // Returns null, not an empty list, so callers must handle null.
        if(HRObjectUtils.isEmpty(cycleParams) || ObjectUtils.isEmpty(cycleParams.getDate("fstarttime"))) {
            return null;
        }
        List<DynamicObject> insList = new ArrayList<>(MAX_INIT);
        Calendar calendar = new GregorianCalendar();
        // Truncating to the start of the day means every later start, built by adding whole days
        // or months, also falls at midnight, and each end lands at 23:59.
        Date firstStartTime = HRDateTimeUtils.truncateDate(cycleParams.getDate("fstarttime"));
        int nextVal = cycleParams.getInt("nextavl");
        String cyclelen = cycleParams.getString("cyclelen");
        String customlen = cycleParams.getString("customlen");
        String customlenType = cycleParams.getString("customlentype");
        Date nextStartTime;
        Date nextEndTime;
        Date currentDate = new Date();
        // startAddTime stays fixed while offset grows, so each next start is the original start
        // plus the period times offset, not a chain of additions. Example with a monthly cycle
        // starting on day 31: chaining would drift to day 30 after a 30-day month and stay there,
        // while base plus 2 months returns to day 31 wherever the month has one.
        Date startAddTime = firstStartTime;
        // Starts as "3" and carries over between passes, so a pass that matches no branch keeps
        // the previous pass's status.
        String insStatus = "3";
        DynamicObject insDyc;
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        // 逐个生成实例，直到生成首个待运行实例
        do {
            insDyc = perfCecycleEntityService.generateEmpty();
            // 绩效计划开始时间
            insDyc.set("insstarttime", firstStartTime);
            // 绩效计划运行ID
            insDyc.set("cecycle", cycleParams);
            // 下一个绩效计划开始日期
            nextStartTime = this.getNextStartDate(startAddTime, cyclelen, customlen, customlenType, offset);
            // nextStartTime also becomes the start of the following instance. With offset 1 and a
            // three-month cycle, the first instance runs from fstarttime to three months later,
            // and the second runs from there to six months after fstarttime.
            insDyc.set("nextstarttime", nextStartTime);
            // 绩效计划结束日期
            nextEndTime = this.getEndDate(nextStartTime);
            insDyc.set("insendtime", nextEndTime);
            // 下一个绩效计划可用日期
            calendar.setTime(nextStartTime);
            // Moves the next start back by nextavl days; for example, nextavl 5 makes the next
            // period available five days before it begins.
            calendar.add(Calendar.DAY_OF_MONTH, nextVal * -1);
            insDyc.set("nextavltime", calendar.getTime());
            // 根据当前日期判断实例状态
            if(HRDateTimeUtils.dayBefore(firstStartTime, currentDate) && HRDateTimeUtils.dayBefore(currentDate, nextEndTime)) {
                insStatus = "2";
            // 当前日期，小于绩效开始日期，则为待运行
            } else if(HRDateTimeUtils.dayBefore(currentDate, firstStartTime)) {
                insStatus = "1";
            // 当前日期，比计划周期结束日期晚，则为已结束
            } else if(HRDateTimeUtils.dayBefore(nextEndTime, currentDate)) {
                insStatus = "3";
            }
            insDyc.set("insstatus", insStatus);
            // 绩效实例名称,用于绩效实例过滤,防止重复生成绩效实例
            insDyc.set("name", this.getInsName(cyclelen, firstStartTime, nextEndTime));
            // Marks each generated instance with status "C" and enable "1" before it is filtered
            // or saved.
            this.setStatus(insDyc);
            offset = offset + 1;
            firstStartTime = nextStartTime;
            // Filtering happens after the dates advance, so a skipped historic period still moves
            // the start forward. The loop condition tests insStatus, so a waiting period whose
            // name already exists still ends the loop without being added.
            if(HRObjectUtils.isEmpty(hisInsName) || !hisInsName.contains(insDyc.getString("name"))) {
                insList.add(insDyc);
            }
        } while(!HRStringUtils.equals(insStatus, "1"));
        // Periods come out oldest first, and the last one is the first still waiting to start;
        // each call regenerates every period from fstarttime onward and relies on the name filter
        // to drop stored ones.
        return insList;
    }

    private void setStatus(DynamicObject insDyc){
        insDyc.set("status", "C");
        insDyc.set("enable", "1");
    }

    /**
     * 删除进行中的绩效计划实例
     */
    public void deleteRunTimeCycleIns(Long id){
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        perfCecycleEntityService.deleteRunTimeCycleIns(id);
    }

    /**
     * 删除进行中的绩效计划实例
     */
    public void deleteRunTimeCycleIns(List<Long> ids){
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        perfCecycleEntityService.deleteRunTimeCycleIns(ids);
    }

    /**
     * Builds the display name that also serves as the duplicate key in getCycleIns; Calendar.MONTH
     * is 0-based, hence the +1. Example: a three-month period starting on the first of month 1
     * ends one minute before the first of month 4, so its end month is 3 and the name reads year,
     * month 1 to month 3.
     */
    private String getInsName(String cyclelen, Date startDate, Date endDate){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DATE);
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH) + 1;
        int endDay = calendar.get(Calendar.DATE);
        String insName = "";
        // requireNonNull throws NullPointerException when cyclelen matches no CeCycleLenEnum
        // value.
        switch (Objects.requireNonNull(CeCycleLenEnum.getByValue(cyclelen))){
            case ONE_MONTH:
                insName = ResManager.loadKDString("{0}年{1}月", "PerfCecycleSerivce_0", "opmc-pbs-business", new Object[] {String.valueOf(startYear), startMonth });
                break;
            case TWO_MONTH:
            case THREE_MONTH:
            case SIX_MONTH:
                // The end year is written only when the period crosses a year boundary; for
                // example, a six-month period starting in month 10 ends in month 3 of the next
                // year.
                insName = HRObjectUtils.equals(startYear, endYear) ? ResManager.loadKDString("{0}年{1}月～{2}月", "PerfCecycleSerivce_1", "opmc-pbs-business", new Object[] {String.valueOf(startYear), startMonth, endMonth}) : ResManager.loadKDString("{0}年{1}月～{2}年{3}月", "PerfCecycleSerivce_2", "opmc-pbs-business", new Object[] {String.valueOf(startYear), startMonth, String.valueOf(endYear), endMonth});
                break;
            case TWELVE_MONTH:
                // Twelve-month names carry only the start year, which stays distinct because
                // consecutive twelve-month periods start in different years.
                insName = ResManager.loadKDString("{0}年", "PerfCecycleSerivce_3", "opmc-pbs-business", new Object[] {String.valueOf(startYear)});
                break;
            // Custom periods show the full start and end dates, since their length may be any
            // number of days or months.
            case CUS_MONTH:
                insName = ResManager.loadKDString("{0}-{1}-{2}～{3}-{4}-{5}", "PerfCecycleSerivce_4", "opmc-pbs-business", new Object[] {String.valueOf(startYear), startMonth, startDay, String.valueOf(endYear), endMonth, endDay});
        }
        return  insName;
    }

    /**
     * 获取绩效首次开始日期：
     *  1.月份从下一个月1号开始，
     *  2.季度从下一个季度的第一个月开始，
     *  3.半年区分上/下半年
     * @param cyclelen 绩效运行周期，月/季/半年/年
     */
    public Date getDefaultFirstStartDate(String cyclelen){
        // Starts from the current moment; the helpers move the calendar to the first day of the
        // target month but keep the time of day.
        Date defaultFirstDate = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(defaultFirstDate);
        int month = calendar.get(Calendar.MONTH) + 1;
        // 获取绩效承诺周期类型
        CeCycleLenEnum cycleLenEnum = CeCycleLenEnum.getByValue(cyclelen);
        switch (Objects.requireNonNull(cycleLenEnum)){
            case ONE_MONTH:
            case CUS_MONTH:
                // Custom cycles share the monthly default: the first day of next month.
                calculationOneMonthFirstDate(calendar);
                break;
            case TWO_MONTH:
                calculationTwoMonthFirstDate(calendar, month);
                break;
            case THREE_MONTH:
                calculationThreeMonthFirstDate(defaultFirstDate, calendar, month);
                break;
            case SIX_MONTH:
                calculationSixMonthFirstDate(defaultFirstDate, calendar, month);
                break;
            case TWELVE_MONTH:
                calculationTwelveMonthFirstDate(defaultFirstDate, calendar);
                break;
            default:
                break;
        }
        defaultFirstDate = calendar.getTime();
        return defaultFirstDate;
    }

    /**
     * Steps to the next odd-numbered month: an even month adds 1 and an odd month adds 2. Example:
     * month 5 and month 6 both give day 1 of month 7, and adding past December rolls the year.
     */
    private void calculationTwoMonthFirstDate(Calendar calendar, int month) {
        if(month % 2 == 0){
            calendar.add(Calendar.MONTH, 1);
        } else {
            calendar.add(Calendar.MONTH, 2);
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Sets the month within the current year from QUARTER_MAP, and when that first-of-month is
     * earlier than today moves it into next year. Example: month 11 selects key 0, January of
     * this year, which is past, so it becomes next year's January.
     */
    private void calculationThreeMonthFirstDate(Date defaultFirstDate, Calendar calendar, int month) {
        QUARTER_MAP.forEach((key, value) -> {
            if(value.contains(month)) {
                calendar.set(Calendar.MONTH, key);
            }
        });
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if(HRDateTimeUtils.dayBefore(calendar.getTime(), defaultFirstDate)){
            calendar.add(Calendar.YEAR, 1);
        }
    }

    /**
     * Same steps as the quarter case, using HALF_MAP. Example: month 3 is in SECOND_HALF, so key 6
     * gives the first of July this year, which is still ahead and is kept.
     */
    private void calculationSixMonthFirstDate(Date defaultFirstDate, Calendar calendar, int month) {
        HALF_MAP.forEach((key, value) -> {
            if(value.contains(month)) {
                calendar.set(Calendar.MONTH, key);
            }
        });
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if(HRDateTimeUtils.dayBefore(calendar.getTime(), defaultFirstDate)){
            calendar.add(Calendar.YEAR, 1);
        }
    }

    /**
     * The first of January this year is moved to next year whenever dayBefore finds it earlier
     * than today.
     */
    private void calculationTwelveMonthFirstDate(Date defaultFirstDate, Calendar calendar) {
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if(HRDateTimeUtils.dayBefore(calendar.getTime(), defaultFirstDate)){
            calendar.add(Calendar.YEAR, 1);
        }
    }

    /**
     * Calendar.add rolls December over into January of the next year, and setting day 1 afterwards
     * discards any day clamping from a shorter month.
     */
    private void calculationOneMonthFirstDate(Calendar calendar) {
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * 填写的绩效运行的周期，不能超出
     * @return 超出范围时为true
     */
    public boolean isNotRangeNextVal(String nextVal, String cyclelen, String customlen, String customlenType){
        // Days counted per month when a month-based cycle length is converted into an upper bound
        // for nextVal.
        int monthMax = 30;
        CeCycleLenEnum cycleLenEnum = CeCycleLenEnum.getByValue(cyclelen);
        boolean rangeFlag;
        // Custom cycles are bounded by their own configured length; every other length uses a
        // fixed day count.
        if(HRObjectUtils.equals(cycleLenEnum, CeCycleLenEnum.CUS_MONTH)){
            rangeFlag = this.cusMonthCheck(nextVal, customlen, customlenType, monthMax);
        } else {
            // The assertion only runs with assertions enabled; otherwise a cyclelen matching no
            // enum reaches monthCheckFlag as null and fails on getIntValue.
            assert cycleLenEnum != null;
            rangeFlag = this.monthCheckFlag(nextVal, monthMax, cycleLenEnum);
        }
        return rangeFlag;
    }

    /**
     * Twelve-month cycles allow at most 365 days; others allow 30 per month, using the same
     * getIntValue month count that getDate adds. Example: a value of 3 allows up to 90 days, so
     * nextVal "91" returns true. Integer.parseInt throws NumberFormatException for an empty or
     * non-numeric nextVal.
     */
    private boolean monthCheckFlag(String nextVal, int monthMax, CeCycleLenEnum cycleLenEnum) {
        boolean rangeFlag;
        if(HRObjectUtils.equals(cycleLenEnum, CeCycleLenEnum.TWELVE_MONTH)) {
            rangeFlag = Integer.parseInt(nextVal) > 365;
        } else {
            // 按照月、季、半年默认展示天数
            rangeFlag = Integer.parseInt(nextVal) > (monthMax * cycleLenEnum.getIntValue());
        }
        return rangeFlag;
    }

    /**
     * Without both custom settings any value is accepted (false). For type "1" (by day) the limit
     * is customlen itself; for other types it is customlen months at 30 days each, so customlen
     * "2" gives 60.
     */
    private boolean cusMonthCheck(String nextVal, String customlen, String customlentype, int monthMax) {
        boolean rangeFlag = false;
        if(HRStringUtils.isNotEmpty(customlen) && HRStringUtils.isNotEmpty(customlentype)) {
            // 自定义绩效计划周期为“按天”
            if (HRStringUtils.equals(customlentype, "1")) {
                rangeFlag = Integer.parseInt(nextVal) > Integer.parseInt(customlen);
            } else {
                rangeFlag = Integer.parseInt(nextVal) > (monthMax * Integer.parseInt(customlen));
            }
        }
        return rangeFlag;
    }

    /**
     * Thin wrapper that passes every argument to getDate unchanged.
     */
    private Date getNextStartDate(Date startDate, String cyclelen, String customlen, String customlentype, int offset){
        Date defaultFirstDate = this.getDate(startDate, cyclelen, customlen, customlentype, offset);
        return defaultFirstDate;
    }

    /**
     * 按周期长度及offset倍数累加开始日期，自定义周期未配置时返回null
     */
    private Date getDate(Date startDate, String cyclelen, String customlen, String customlentype, int offset) {
        Date defaultFirstDate;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        // 默认累加周期
        CeCycleLenEnum ceCycleLenEnum = CeCycleLenEnum.getByValue(cyclelen);
        if(HRObjectUtils.equals(ceCycleLenEnum, CeCycleLenEnum.CUS_MONTH)) {
            if(HRStringUtils.isNotEmpty(customlen) && HRStringUtils.isNotEmpty(customlentype)) {
                // 自定义绩效计划周期为“按天”
                if (HRStringUtils.equals(customlentype, "1")) {
                    // Type "1" counts customlen in days and any other type counts it in months;
                    // both are scaled by offset, so offset 2 with customlen 15 by day adds 30
                    // days.
                    calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(customlen) * offset);
                } else {
                    calendar.add(Calendar.MONTH, Integer.parseInt(customlen) * offset);
                }
                defaultFirstDate = calendar.getTime();
            } else {
                defaultFirstDate = null;
            }
        } else {
            assert ceCycleLenEnum != null;
            // Every non-custom length adds getIntValue months per offset step, and Calendar clamps
            // the day when the target month is shorter.
            calendar.add(Calendar.MONTH, ceCycleLenEnum.getIntValue() * offset);
            defaultFirstDate = calendar.getTime();
        }
        return defaultFirstDate;
    }

    /**
     * 获取绩效结束日期（下一周期开始前一分钟）
     */
    private Date getEndDate(Date nextStartDate) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(nextStartDate);
        // Subtracting one minute lets consecutive periods adjoin without overlap: one ends at
        // 23:59 and the next begins at midnight.
        calendar.add(Calendar.MINUTE, -1);
        return calendar.getTime();
    }

    /**
     * 计算绩效结束时间
     * @param startDate 开始时间
     * @param cycleLen 周期类型
     * @param customLen 自定义周期长度
     * @param customLenType 自定义类型
     */
    public Date calculationEndDate(Date startDate, String cycleLen, String customLen, String customLenType) {
        // Uses a single period from startDate; the null that getDate gives for an unconfigured
        // custom cycle is passed straight through.
        Date defaultFirstDate = getDate(startDate, cycleLen, customLen, customLenType, 1);
        if(!HRObjectUtils.isEmpty(defaultFirstDate)){
            // Truncation places the end one minute before midnight of the day before the next
            // start, even when startDate carried a time of day.
            defaultFirstDate = HRDateTimeUtils.truncateDate(defaultFirstDate);
            defaultFirstDate = this.getEndDate(defaultFirstDate);
        }
        return defaultFirstDate;
    }

    /**
     * 获取配置的默认绩效计划
     */
    public DynamicObject getDefaultCycleIns(){
        PerfCecycleEntityService perfCecycleEntityService = new PerfCecycleEntityService();
        return perfCecycleEntityService.getDefaultCycleIns();
    }

    public BasedataEntityType getBaseDataEntityType(){
        // A new, unsaved pbs_perfcycleins object is created only to read its entity type; the cast
        // throws ClassCastException if that type is not a BasedataEntityType.
        DynamicObject ins = BusinessDataServiceHelper.newDynamicObject("pbs_perfcycleins");
        BasedataEntityType basedataEntityType = (BasedataEntityType) ins.getDataEntityType();
        return basedataEntityType;
    }

}
