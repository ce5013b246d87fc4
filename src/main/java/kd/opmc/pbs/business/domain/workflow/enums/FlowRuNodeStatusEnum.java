/*
 * Status of a runtime node (pbs_flowrunode.nodestatus). PENDING "10" and STOP "15" are also written
 * as literals in FlowRuNodeEntityService.queryPendingOrStopNodeByPks. The codes are shared with the
 * process, role and task status enums: one status name has one code in all of them.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 流程运行节点状态
 */
public enum FlowRuNodeStatusEnum {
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
     * 终止
     */
    STOP("15"),
    /**
     * 已完成
     */
    FINISHED("45"),
    /**
     * 已退回
     */
    RETURNED("50"),
    /**
     * 已失效
     */
    EXPIRED("80"),
    /**
     * 待发送
     */
    BE_WAITTING("70"),
    /**
     * 已跳过
     */
    SKIPPED("85");


    private final String code;

    FlowRuNodeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static FlowRuNodeStatusEnum getFlowRuNodeStatusByCode(String code) {
        return Arrays.stream(FlowRuNodeStatusEnum.values()).filter(statusEnum -> statusEnum.code.equals(code)).findFirst().orElse(null);
    }

}
