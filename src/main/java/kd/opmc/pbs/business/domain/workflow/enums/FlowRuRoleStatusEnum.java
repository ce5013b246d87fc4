/*
 * Status of a runtime role (pbs_flowrurole.rolestatus). The codes are shared with the process, node
 * and task status enums: one status name has one code in all of them.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流程运行角色状态
 */
public enum FlowRuRoleStatusEnum {
    /**
     * 未激活
     */
    NOT_ACTIVE("05"),
    /**
     * 挂起
     */
    PENDING("10"),
    /**
     * 运行中
     */
    RUNNING("25"),
    /**
     * 待发送
     */
    BE_WAITTING("70"),
    /**
     * 已退回
     */
    RETURNED("50"),
    /**
     * 已完成
     */
    FINISHED("45"),
    /**
     * 已失效
     */
    EXPIRED("80"),
    /**
     * 已跳过
     */
    SKIPPED("85");


    private final String code;

    FlowRuRoleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        String res = "";
        switch (this) {
            case NOT_ACTIVE:
                res = FlowRuntimeConstants.getFlowRuProcNotActiveText();
                break;
            case PENDING:
                res = FlowRuntimeConstants.getFlowRuProcPendingText();
                break;
            case RUNNING:
                res = FlowRuntimeConstants.getFlowRuProcRunningText();
                break;
            case BE_WAITTING:
                res = FlowRuntimeConstants.getFlowRuProcBeWaittingText();
                break;
            case RETURNED:
                res = FlowRuntimeConstants.getFlowRuProcReturnedText();
                break;
            case FINISHED:
                res = FlowRuntimeConstants.getFlowRuProcFinishedText();
                break;
            case EXPIRED:
                res = FlowRuntimeConstants.getFlowRuProcExpiredText();
                break;
            case SKIPPED:
                res = FlowRuntimeConstants.getFlowRuProcSkippedText();
                break;
        }
        return res;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        return Arrays.stream(FlowRuRoleStatusEnum.values()).filter(statusEnum -> statusEnum.code.equals(code)).findFirst().orElse(null);
    }

}
