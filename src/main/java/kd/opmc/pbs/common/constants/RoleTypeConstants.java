/*
 * Ids of the preset role-type base-data rows. Each id selects a built-in handler resolver; any other
 * role type is resolved through the custom role-type extension.
 */
package kd.opmc.pbs.common.constants;

/**
 * 角色类型
 */
public class RoleTypeConstants {

    /**
     * 员工本人
     */
    public static final Long EMP_SELF = 900101L;

    /**
     * 直接上级
     */
    public static final Long DIRECT_SUPERIOR = 900102L;

    /**
     * 间接上级
     */
    public static final Long INDIRECT_SUPERIOR = 900103L;

    /**
     * 员工所在部门负责人
     */
    public static final Long EMP_DEPHEADER = 900104L;

    /**
     * 指定部门负责人
     */
    public static final Long APPOINT_DEPHEADER = 900105L;

    /**
     * 指定人
     */
    public static final Long APPOINTOR = 900106L;

    /**
     * 指定岗位
     */
    public static final Long APPOINT_POSITION = 900107L;

    /**
     * 考核方案创建人
     */
    public static final Long ASSESSMENT_PLAN_CREATOR = 900108L;

    /**
     * 考核活动创建人
     */
    public static final Long ASSESSMENT_ACTIVITY_CREATOR = 900109L;

    /**
     * 考核负责人
     */
    public static final Long ASSESSMENT_RESPONSIBLE_PERSON = 900110L;

}
