/*
 * Display texts of the runtime workflow: role type labels (FlowRuRoleTypeEnum) and the status
 * labels shared by the process, role and task status enums. Each text is loaded through
 * ResManager.loadKDString under a FlowRuntimeConstants_ key of the opmc-pbs-business project.
 */
package kd.opmc.pbs.business.domain.workflow.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程运行时常量
 */
public class FlowRuntimeConstants {

    /**
     * 被评估者
     */
    public static String getFlowRuRoleTypeSelfText() {
        // Nothing is cached: every call goes back to ResManager, so the text is resolved for the
        // language in effect at that call. Role labels take keys _0 to _6, starting with the
        // evaluated person under key _0.
        return ResManager.loadKDString("被评估者", "FlowRuntimeConstants_0", "opmc-pbs-business");
    }

    /**
     * 指定人
     */
    public static String getFlowRuRoleTypeAppointText() {
        // Label for an appointed person, key _1.
        return ResManager.loadKDString("指定人", "FlowRuntimeConstants_1", "opmc-pbs-business");
    }

    /**
     * 直接上级
     */
    public static String getFlowRuRoleTypeSuperiorText() {
        // Label for the direct superior, key _2.
        return ResManager.loadKDString("直接上级", "FlowRuntimeConstants_2", "opmc-pbs-business");
    }

    /**
     * 间接上级
     */
    public static String getFlowRuRoleTypeSubordinateText() {
        // Returns the indirect-superior text under key _3.
        return ResManager.loadKDString("间接上级", "FlowRuntimeConstants_3", "opmc-pbs-business");
    }

    /**
     * 当前方案负责人
     */
    public static String getFlowRuRoleTypeInChargeText() {
        // Label for the person in charge of the current plan, key _4.
        return ResManager.loadKDString("当前方案负责人", "FlowRuntimeConstants_4", "opmc-pbs-business");
    }

    /**
     * 经理+负责人
     */
    public static String getFlowRuRoleTypeTogetherText() {
        // Label for the manager together with the person in charge, key _5.
        return ResManager.loadKDString("经理+负责人", "FlowRuntimeConstants_5", "opmc-pbs-business");
    }

    /**
     * 审核
     */
    public static String getFlowRuRoleTypeAuditText() {
        // Audit role label under key _6, the last of the role keys.
        return ResManager.loadKDString("审核", "FlowRuntimeConstants_6", "opmc-pbs-business");
    }

    /**
     * 未激活
     */
    public static String getFlowRuProcNotActiveText() {
        // Status labels start at key _7 and run without gaps to _20; each key appears once in this
        // class, so a new label takes _21.
        return ResManager.loadKDString("未激活", "FlowRuntimeConstants_7", "opmc-pbs-business");
    }

    /**
     * 已挂起
     */
    public static String getFlowRuProcPendingText() {
        // Suspended status label, key _8.
        return ResManager.loadKDString("已挂起", "FlowRuntimeConstants_8", "opmc-pbs-business");
    }

    /**
     * 运行中
     */
    public static String getFlowRuProcRunningText() {
        // Running status label, key _9.
        return ResManager.loadKDString("运行中", "FlowRuntimeConstants_9", "opmc-pbs-business");
    }

    /**
     * 已终止
     */
    public static String getFlowRuProcStopText() {
        // Terminated status label, key _10.
        return ResManager.loadKDString("已终止", "FlowRuntimeConstants_10", "opmc-pbs-business");
    }

    /**
     * 已完成
     */
    public static String getFlowRuProcFinishedText() {
        // Completed status label, key _11.
        return ResManager.loadKDString("已完成", "FlowRuntimeConstants_11", "opmc-pbs-business");
    }

    /**
     * 已废弃
     */
    public static String getFlowRuProcDeprecatedText() {
        // Abandoned status label, key _12.
        return ResManager.loadKDString("已废弃", "FlowRuntimeConstants_12", "opmc-pbs-business");
    }

    /**
     * 待处理
     */
    public static String getFlowRuProcWaitingText() {
        // Pending status label, key _13.
        return ResManager.loadKDString("待处理", "FlowRuntimeConstants_13", "opmc-pbs-business");
    }

    /**
     * 处理中
     */
    public static String getFlowRuProcProcessingText() {
        // In-progress status label, key _14.
        return ResManager.loadKDString("处理中", "FlowRuntimeConstants_14", "opmc-pbs-business");
    }

    /**
     * 已处理
     */
    public static String getFlowRuProcProcessedText() {
        // Handled status label, key _15.
        return ResManager.loadKDString("已处理", "FlowRuntimeConstants_15", "opmc-pbs-business");
    }

    /**
     * 已退回
     */
    public static String getFlowRuProcReturnedText() {
        // Returned status label, key _16.
        return ResManager.loadKDString("已退回", "FlowRuntimeConstants_16", "opmc-pbs-business");
    }

    /**
     * 已驳回
     */
    public static String getFlowRuProcRejectedText() {
        // Rejected status label, key _17.
        return ResManager.loadKDString("已驳回", "FlowRuntimeConstants_17", "opmc-pbs-business");
    }

    /**
     * 已失效
     */
    public static String getFlowRuProcExpiredText() {
        // Expired status label, key _18.
        return ResManager.loadKDString("已失效", "FlowRuntimeConstants_18", "opmc-pbs-business");
    }

    /**
     * 待发送
     */
    public static String getFlowRuProcBeWaittingText() {
        // Waiting-to-send status label, key _19.
        return ResManager.loadKDString("待发送", "FlowRuntimeConstants_19", "opmc-pbs-business");
    }

    /**
     * 已跳过
     */
    public static String getFlowRuProcSkippedText() {
        // Skipped status label under key _20, the highest key used here.
        return ResManager.loadKDString("已跳过", "FlowRuntimeConstants_20", "opmc-pbs-business");
    }

}
