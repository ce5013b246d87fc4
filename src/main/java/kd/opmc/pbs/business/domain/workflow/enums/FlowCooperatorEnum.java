/*
 * Cooperator (co-handler) operations; the code selects the handler in FlowCooperateDomainService.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 协办操作类型
 */
public enum FlowCooperatorEnum {
    /**
     * 新增协办
     */
    ADD_COOPERATOR("10"),
    /**
     * 调整协办
     */
    ADJUST_COOPERATOR("20"),
    /**
     * 删除协办
     */
    DEL_COOPERATOR("30");


    private final String code;

    FlowCooperatorEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

}
