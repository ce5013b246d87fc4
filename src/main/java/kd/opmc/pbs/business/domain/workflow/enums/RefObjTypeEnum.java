/*
 * Reference object type of a runtime process (refobjtype): AREA for a matrix flow, FORM otherwise.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程关联对象类型
 */
public enum RefObjTypeEnum {
    /**
     * 区域（矩阵流程）
     */
    AREA("10"),
    /**
     * 表单
     */
    FORM("20");


    private final String code;

    RefObjTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

}
