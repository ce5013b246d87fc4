/*
 * Extension point for deciding whether a bill's approval type supports carbon copy. It receives
 * the bill and a flag telling whether the node is a review or approval, and it returns nothing.
 */
package kd.opmc.pbs.business.domain.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 自定义支持抄送的审批类型插件
 *
 */
public interface IWorkflowSupportCopyService {

    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    static IWorkflowSupportCopyService getInstance () {
        return ServiceFactory.getService(IWorkflowSupportCopyService.class);
    }

    /**
     * 是否支持抄送
     * @param billObj 单据体
     * @param isAuditor 是否是审核 审批
     */
    void supportCopy(DynamicObject billObj,boolean isAuditor);

}
