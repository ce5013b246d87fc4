/*
 * Status of a batch start task (taskstatus): UNPROCESS when written, PUSHED once published to the
 * queue, PROCESSING while it runs and PROCESSED when done.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量任务状态
 */
public enum TaskStatusEnum {
    /**
     * 未处理
     */
    UNPROCESS("10"),
    /**
     * 已推送
     */
    PUSHED("20"),
    /**
     * 处理中
     */
    PROCESSING("30"),
    /**
     * 已处理
     */
    PROCESSED("40");


    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
