/*
 * Status of a message log row (pbs_msglog.status): WAITING once the message center accepted the
 * message, then SUCCEEDED or FAILED from its callback; FAILED also for a send that was refused.
 */
package kd.opmc.pbs.common.enums;

/**
 * 消息日志状态
 */
public enum MsgLogStatusEnum {
    /**
     * 等待回执
     */
    WAITING("10"),
    /**
     * 发送成功
     */
    SUCCEEDED("20"),
    /**
     * 发送失败
     */
    FAILED("30");


    private final String value;

    MsgLogStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
