/*
 * Status of one evaluation object row of a batch start task (entryentity.entrytaskstatus). Rows
 * start UNEXECUTE; rows not COMPLETED are taken up again.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量任务分录执行状态
 */
public enum EntryTaskStatusEnum {
    /**
     * 未执行
     */
    UNEXECUTE("10"),
    /**
     * 已完成
     */
    COMPLETED("20"),
    /**
     * 失败
     */
    FAILED("30");


    private final String value;

    EntryTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
