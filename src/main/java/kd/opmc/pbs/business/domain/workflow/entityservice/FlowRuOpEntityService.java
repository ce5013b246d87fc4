/*
 * Builds and checks operation records of the pbs_flowruoprecord entity for a process run, through
 * the helpers inherited from OpmcEntityService. generateOpRecord fills a new record from a run
 * without saving it; judgeIsExistTargetOpByProcId tests whether a run already has a record of a
 * given operation type.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * @Description 工作流实例操作记录实体服务类 FlowRuOpEntityService
 */
public class FlowRuOpEntityService extends OpmcEntityService {
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowruoprecord");

    /*******************************************************************************************************
     * BEGIN 单例对象获取 方式
     **/

    @Deprecated
    public static FlowRuOpEntityService getInstance() {
        return ServiceFactory.getService(FlowRuOpEntityService.class);
    }

    /**
     * @see OpmcEntityService#getServiceHelper()
     **/

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 生成流程实例操作记录表
     *
     * @param ruProc 流程实例数据
     * @return DynamicObject 流程实例操作记录
     */
    public DynamicObject generateOpRecord(DynamicObject ruProc) {
        // The record is only built, never saved here; the caller must set the rest, such as
        // optype, and save it.
        DynamicObject opRecord = this.generateEmptyDynamicObject();

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        opRecord.set("creator", userId);
        opRecord.set("createtime", date);
        opRecord.set("modifier", userId);
        opRecord.set("modifytime", date);
        // Stores the run's id rather than the run object.
        opRecord.set("flowruproc", ruProc.getLong("id"));
        opRecord.set("assessyear", ruProc.get("assessyear"));
        opRecord.set("assessperiod", ruProc.get("assessperiod"));
        opRecord.set("activity", ruProc.get("activity"));
        // perforg is copied as its id only when the run has one; otherwise the record's perforg
        // stays unset.
        if (!HRObjectUtils.isEmpty(ruProc.getDynamicObject("perforg"))) {

            opRecord.set("perforg", ruProc.getDynamicObject("perforg").getLong("id"));
        }
        return opRecord;
    }

    /**
     * 通过流程id,操作类型判断 是否存在目标类型的操作
     *
     * @param procId  流程id
     * @param fLowOpEnum 流程操作枚举
     * @return boolean 是否存在目标类型的操作
     */
    public boolean judgeIsExistTargetOpByProcId(Long procId, FLowOpEnum fLowOpEnum) {
        QFilter qFilter = new QFilter("flowruproc", "=", procId);
        // Compares optype with the enum's value, so records must be saved with that same value to
        // be found.
        qFilter.and("optype", "=", fLowOpEnum.getValue());
        return  this.isExists(qFilter);
    }
}
