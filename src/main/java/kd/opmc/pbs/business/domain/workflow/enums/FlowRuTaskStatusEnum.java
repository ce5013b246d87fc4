/*
 * Status of a runtime task (pbs_flowrutask.taskstatus). FlowRuTaskEntityService also writes WAITING
 * "20", PROCESSING "30", PROCESSED "40" and BE_WAITTING "70" as literals. The codes are shared
 * with the process, node and role status enums: one status name has one code in all of them.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流程运行任务状态
 */
public enum FlowRuTaskStatusEnum {
    /**
     * 未激活
     */
    NOT_ACTIVE("05"),
    /**
     * 挂起
     */
    PENDING("10"),
    /**
     * 待处理
     */
    WAITING("20"),
    /**
     * 处理中
     */
    PROCESSING("30"),
    /**
     * 已处理
     */
    PROCESSED("40"),
    /**
     * 已退回
     */
    RETURNED("50"),
    /**
     * 已驳回
     */
    REJECTED("60"),
    /**
     * 已失效
     */
    EXPIRED("80"),
    /**
     * 待发送
     */
    BE_WAITTING("70");


    private final String code;

    FlowRuTaskStatusEnum(String code) {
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
            case WAITING:
                res = FlowRuntimeConstants.getFlowRuProcWaitingText();
                break;
            case PROCESSING:
                res = FlowRuntimeConstants.getFlowRuProcProcessingText();
                break;
            case PROCESSED:
                res = FlowRuntimeConstants.getFlowRuProcProcessedText();
                break;
            case RETURNED:
                res = FlowRuntimeConstants.getFlowRuProcReturnedText();
                break;
            case REJECTED:
                res = FlowRuntimeConstants.getFlowRuProcRejectedText();
                break;
            case EXPIRED:
                res = FlowRuntimeConstants.getFlowRuProcExpiredText();
                break;
            case BE_WAITTING:
                res = FlowRuntimeConstants.getFlowRuProcBeWaittingText();
                break;
        }
        return res;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        return Arrays.stream(FlowRuTaskStatusEnum.values()).filter(statusEnum -> statusEnum.code.equals(code)).findFirst().orElse(null);
    }

}
