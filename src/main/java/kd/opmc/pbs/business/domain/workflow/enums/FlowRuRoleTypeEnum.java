/*
 * Deprecated set of flow role types, each with a string code and display text from
 * FlowRuntimeConstants. getFlowRuRoleTypeByCode turns a stored code back into its constant, and
 * getText gives its label.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;

/**
 * 流转角色类型
 */
@Deprecated
public enum FlowRuRoleTypeEnum {
    /**
     * 被评估者
     */
    SELF("10"),
    /**
     * 指定人
     */
    APPOINT("20"),
    /**
     * 直接上级
     */
    SUPERIOR("30"),
    /**
     * 间接上级
     */
    SUBORDINATE("40"),
    /**
     * 当前方案负责人
     */
    INCHARGE("50"),
    /**
     * 经理+负责人
     */
    TOGETHER("60"),
    /**
     * 审核
     */
    AUDIT("70");


    private final String code;

    FlowRuRoleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Every current constant has a case that replaces res, so the empty initial value is returned
     * only for a constant added later without a case.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case SELF:
                res = FlowRuntimeConstants.getFlowRuRoleTypeSelfText();
                break;
            case APPOINT:
                res = FlowRuntimeConstants.getFlowRuRoleTypeAppointText();
                break;
            case SUPERIOR:
                res = FlowRuntimeConstants.getFlowRuRoleTypeSuperiorText();
                break;
            case SUBORDINATE:
                res = FlowRuntimeConstants.getFlowRuRoleTypeSubordinateText();
                break;
            case INCHARGE:
                res = FlowRuntimeConstants.getFlowRuRoleTypeInChargeText();
                break;
            case TOGETHER:
                res = FlowRuntimeConstants.getFlowRuRoleTypeTogetherText();
                break;
            case AUDIT:
                res = FlowRuntimeConstants.getFlowRuRoleTypeAuditText();
                break;
        }
        return res;
    }

    public static FlowRuRoleTypeEnum getFlowRuRoleTypeByCode(String code) {
        // Scans in declaration order and returns null when no code matches, including a null
        // argument, since equals on the stored code never throws.
        return  Arrays.stream(FlowRuRoleTypeEnum.values()).filter(timeStampEnums -> timeStampEnums.code.equals(code)).findFirst().orElse(null);
    }

}
