/*
 * Type of a batch start task (tasktype), also passed by callers of batchFlowTaskWrite.
 * TASK_UPDATE is the businessType of a to-do update on the submit queue, so it differs from the
 * submit businessType "30".
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量任务类型
 */
public enum TaskTypeEnum {
    /**
     * 指标制定预实例化
     */
    INDICATOR_PRE_INSTANTIATION("10"),
    /**
     * 指标制定发起
     */
    INDICATOR_START("20"),
    /**
     * 评估预实例化
     */
    EVAL_PRE_INSTANTIATION("30"),
    /**
     * 评估发起
     */
    EVAL_START("40"),
    /**
     * 面谈预实例化
     */
    INT_PRE_INSTANTIATION("50"),
    /**
     * 面谈发起
     */
    INTERVIEW_START("60"),
    /**
     * 校准发起
     */
    CALIBRATION_START("70"),
    /**
     * 待办更新
     */
    TASK_UPDATE("80");


    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
