/*
 * A thin application layer over PerfCecycleSerivce for performance cycle documents. Each method
 * creates a new service and delegates to it, adding only the id and name handling needed to build
 * cycle instances. The two build methods first read the cycle's existing instances and pass their
 * names to the service along with a fixed argument of 1. makeCecycleIns first deletes the cycle's
 * run-time instances. makeCycleWaitRunIns keeps them and leaves instances whose insstatus is "1"
 * out of the name list.
 */
package kd.opmc.pbs.business.application.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.perfcecycle.service.PerfCecycleSerivce;

public class PerfCecycleApplicationService {

    /**
     * Deprecated lookup through ServiceFactory. The class has no fields, and every method builds
     * its own PerfCecycleSerivce.
     */
    @Deprecated
    public static PerfCecycleApplicationService getInstance() {
        return ServiceFactory.getService(PerfCecycleApplicationService.class);
    }


    /**
     * 创建绩效周期实例
     * @param dynamicObject 绩效周期单据
     */
    public void makeCecycleIns(DynamicObject dynamicObject) {
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        // Deletion runs first, so the instance names read next reflect the cycle after its
        // run-time instances are removed; Long.valueOf passes the id as a boxed Long.
        perfCecycleSerivce.deleteRunTimeCycleIns(Long.valueOf(dynamicObject.getLong("id")));
        DynamicObject[] cycleInsList = perfCecycleSerivce.getCycleIns(dynamicObject.getLong("id"));
        perfCecycleSerivce.makeCecycleIns(dynamicObject,1,
                Arrays.stream(cycleInsList).map(ins -> ins.getString("name")).collect(Collectors.toList()));
    }

    /**
     * 删除立即执行的绩效周期实例
     * @param ids 周期
     */
    public void deleteRunTimeCycleIns(List<Long> ids) {
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        perfCecycleSerivce.deleteRunTimeCycleIns(ids);
    }

    /**
     * 创建待执行的绩效周期实例
     * @param dynamicObject 绩效周期单据
     */
    public void makeCycleWaitRunIns(DynamicObject dynamicObject) {
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        DynamicObject[] cycleInsList = perfCecycleSerivce.getCycleIns(dynamicObject.getLong("id"));
        // Names of instances with insstatus "1" are filtered out. For example, instances A (status
        // "1") and B (status "0") pass only [B] to the service.
        perfCecycleSerivce.makeCecycleWaitRunIns(dynamicObject,1,
                Arrays.stream(cycleInsList).filter(ins -> !HRStringUtils.equals(ins.getString("insstatus"), "1"))
                        .map(ins -> ins.getString("name")).collect(Collectors.toList()));
    }


    /**
     * 默认第一个开始时间
     * @param cycleLen 周期长度
     * @return Date
     */
    public Date getDefaultFirstDate(String cycleLen) {
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.getDefaultFirstStartDate(cycleLen);
    }


    /**
     * 获取第一个结束时间
     * @param startDate 开始时间
     * @param cycleLen 周期长度
     * @param customLen 自定义周期
     * @param customLenType 自定义周期单位
     * @return Date
     */
    public Date getFirstEndDate(Date startDate, String cycleLen, String customLen, String customLenType) {
        // The end date uses the custom length and its unit as well as cycleLen; all are passed as
        // strings with no parsing here.
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.calculationEndDate(startDate,cycleLen,customLen,customLenType);
    }


    /**
     * 获取立即执行的周期实例
     * @param ids 周期
     * @return 立即执行实例
     */
    public DynamicObject[] getRunTimeCycleIns(List<Long> ids){
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.getRunTimeCycleIns(ids);
    }


    /**
     * 判断下一个周期是否在范围内
     * @param nextVal 下一周期
     * @param cycleLen 周期长度
     * @param customLen 自定义周期
     * @param customLenType 自定义周期长度单位
     */
    public boolean isNotRangeNextVal(String nextVal,String cycleLen,String customLen,String customLenType){
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.isNotRangeNextVal(nextVal, cycleLen, customLen,customLenType);
    }

    /**
     * 通过周期ID 获取周期实例
     * @param id 周期ID
     */
    public DynamicObject[] getCycleIns(Long id){
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.getCycleIns(id);
    }

    /**
     * 通过周期实例ID 获取立即执行周期实例
     * @param id 周期实例ID
     */
    public DynamicObject getRunTimeCycleIns(Long id){
        // This overload of getRunTimeCycleIns takes one instance id and returns a single object
        // rather than the array the list overload returns.
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.getRunTimeCycleIns(id);
    }

    /**
     * 获取默认周期实例
     */
    public DynamicObject getDefaultCycleIns(){
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.getDefaultCycleIns();
    }

    public BasedataEntityType getBaseDataEntityType(){
        PerfCecycleSerivce perfCecycleSerivce = new PerfCecycleSerivce();
        return perfCecycleSerivce.getBaseDataEntityType();
    }

}
