/*
 * Status of a runtime process (pbs_flowruproc.procstatus). The codes are shared with the node, role
 * and task status enums: one status name has one code in all of them.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流程运行状态
 */
public enum FlowRuProcStatusEnum {
    /**
     * 未激活
     */
    NOTACTIVE("05"),
    /**
     * 挂起
     */
    PENDING("10"),
    /**
     * 运行中
     */
    RUNNING("25"),
    /**
     * 终止
     */
    STOP("15"),
    /**
     * 已完成
     */
    FINISHED("45"),
    /**
     * 已废弃
     */
    DEPRECATED("90");


    private final String code;

    FlowRuProcStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        String res = "";
        switch (this) {
            case NOTACTIVE:
                res = FlowRuntimeConstants.getFlowRuProcNotActiveText();
                break;
            case PENDING:
                res = FlowRuntimeConstants.getFlowRuProcPendingText();
                break;
            case RUNNING:
                res = FlowRuntimeConstants.getFlowRuProcRunningText();
                break;
            case STOP:
                res = FlowRuntimeConstants.getFlowRuProcStopText();
                break;
            case FINISHED:
                res = FlowRuntimeConstants.getFlowRuProcFinishedText();
                break;
            case DEPRECATED:
                res = FlowRuntimeConstants.getFlowRuProcDeprecatedText();
                break;
        }
        return res;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        return Arrays.stream(FlowRuProcStatusEnum.values()).filter(statusEnum -> statusEnum.code.equals(code)).findFirst().orElse(null);
    }

}
