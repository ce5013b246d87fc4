/*
 * Operations recorded on a runtime process (field optype of the operation record). RESET also
 * makes pre-creation rebuild an existing process instance.
 */
package kd.opmc.pbs.common.enums;

/**
 * 流程操作类型
 */
public enum FLowOpEnum {
    /**
     * 启动
     */
    START("10"),
    /**
     * 挂起
     */
    PAUSE("20"),
    /**
     * 终止
     */
    STOP("30"),
    /**
     * 退出
     */
    EXIT("40"),
    /**
     * 重置
     */
    RESET("50"),
    /**
     * 恢复
     */
    RESTORE("60"),
    /**
     * 退回
     */
    ROLLBACK("70");


    private final String value;

    FLowOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
