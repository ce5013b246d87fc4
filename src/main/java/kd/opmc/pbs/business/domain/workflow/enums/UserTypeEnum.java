/*
 * Kind of ids given for a handler check: platform user ids or HR person ids.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 用户类型
 */
public enum UserTypeEnum {
    /**
     * 平台用户
     */
    PLATFORM_USER("10"),
    /**
     * 人员
     */
    HRPI_PERSON("20");


    private final String code;

    UserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

}
