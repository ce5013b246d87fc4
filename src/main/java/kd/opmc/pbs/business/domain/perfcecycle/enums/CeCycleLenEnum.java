/*
 * Length of a performance cycle (cyclelen): a code and the number of months. CUS_MONTH is a custom
 * length read from customlen/customlentype, so its month count is not used.
 */
package kd.opmc.pbs.business.domain.perfcecycle.enums;

import java.util.Arrays;

/**
 * 绩效周期长度
 */
public enum CeCycleLenEnum {
    /**
     * 月度
     */
    ONE_MONTH("10", 1),
    /**
     * 双月
     */
    TWO_MONTH("20", 2),
    /**
     * 季度
     */
    THREE_MONTH("30", 3),
    /**
     * 半年度
     */
    SIX_MONTH("40", 6),
    /**
     * 年度
     */
    TWELVE_MONTH("50", 12),
    /**
     * 自定义
     */
    CUS_MONTH("60", 0);


    private final String value;

    private final int intValue;

    CeCycleLenEnum(String value, int intValue) {
        this.value = value;
        this.intValue = intValue;
    }

    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static CeCycleLenEnum getByValue(String value) {
        return Arrays.stream(CeCycleLenEnum.values()).filter(lenEnum -> lenEnum.value.equals(value)).findFirst().orElse(null);
    }

}
