/*
 * Outflow rule of a role definition (outflow): when a role hands over to the next one. Calibration
 * flows store "10" for their single appointed-user role.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

/**
 * 角色流出条件
 */
public enum FlowDefRoleOutEnum {
    /**
     * 首个处理人提交
     */
    FIRST_SUBMIT("10"),
    /**
     * 指定人数提交
     */
    SET_OUT_NUM("20"),
    /**
     * 全部处理人提交
     */
    ALL_HANDLER("30");


    private final String code;

    FlowDefRoleOutEnum(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static FlowDefRoleOutEnum getOutEnumByCode(String code) {
        return Arrays.stream(FlowDefRoleOutEnum.values()).filter(outEnum -> outEnum.code.equals(code)).findFirst().orElse(null);
    }

}
