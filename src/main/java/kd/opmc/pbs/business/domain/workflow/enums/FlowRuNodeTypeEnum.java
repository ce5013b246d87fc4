/*
 * Deprecated lookup of flow node types by a two-digit string code, from 10 to 70 in steps of ten.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 流转节点类型
 */
@Deprecated
public enum FlowRuNodeTypeEnum {
    /**
     * 自己
     */
    SELF("10"),
    /**
     * 并行
     */
    TOGETHER("20"),
    /**
     * 上级
     */
    SUPERIOR("30"),
    /**
     * 间接上级
     */
    INDIRECT_SUPERIOR("40"),
    /**
     * 负责人
     */
    IN_CHARGE("50"),
    /**
     * 自定义
     */
    CUSTOM("60"),
    /**
     * 审批
     */
    AUDIT("70");


    private final String code;

    FlowRuNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
    /**
     * Returns null for an unknown or null code; the stored code is never null, so equals never
     * throws.
     */
    public static FlowRuNodeTypeEnum getNodeTypeByCode(String code) {
        return Arrays.stream(FlowRuNodeTypeEnum.values()).filter(nodeTypeEnum -> nodeTypeEnum.code.equals(code)).findFirst().orElse(null);
    }

}
