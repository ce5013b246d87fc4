/*
 * Extension point for review or approval nodes with no assigned staff. Given a bill, an
 * implementation returns a map whose Boolean key is the jump condition and whose value is the log
 * data.
 */
package kd.opmc.pbs.business.domain.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 审核审批节点人员为空跳转规则
 */
public interface IJumpTaskForNoAuditorService {

    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    static IJumpTaskForNoAuditorService getInstance () {
        return ServiceFactory.getService(IJumpTaskForNoAuditorService.class);
    }

    /**
     * key-跳转的条件 value-日志信息
     * @param billObj 单据体
     */
    Map<Boolean,DynamicObject> needJumpTasks(DynamicObject billObj);

}
