/*
 * Supplies the labels and validation messages used when checking workflow configuration. Each one
 * is loaded through ResManager.loadKDString with a FlowCheckConfigConstants_ key in the
 * opmc-pbs-business project, and the Chinese literal serves as the default text. Every method is
 * static and stateless and looks the resource up on each call, so the returned text follows the
 * current language. The members fall into check types (flow, node), check classifications
 * (required, uniqueness, node config, weight, role config) and per-field messages.
 */
package kd.opmc.pbs.business.domain.workflow.constants;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程校验配置实体常量
 */
public class FlowCheckConfigConstants {

    /**
     * 流程
     */
    public static String getCheckTypeFlow() {
        // Label for the check type that covers a whole flow, paired with the node check type
        // below.
        return ResManager.loadKDString("流程", "FlowCheckConfigConstants_0", "opmc-pbs-business");
    }

    /**
     * 节点
     */
    public static String getCheckTypeNode() {
        return ResManager.loadKDString("节点", "FlowCheckConfigConstants_1", "opmc-pbs-business");
    }

    /**
     * 必填校验
     */
    public static String getCheckClassifyMust() {
        // The classification labels from here to role configuration group the messages below by
        // the kind of rule being checked.
        return ResManager.loadKDString("必填校验", "FlowCheckConfigConstants_2", "opmc-pbs-business");
    }

    /**
     * 唯一性校验
     */
    public static String getCheckClassifyUnique() {
        return ResManager.loadKDString("唯一性校验", "FlowCheckConfigConstants_3", "opmc-pbs-business");
    }

    /**
     * 节点配置
     */
    public static String getCheckClassifyNodeConf() {
        return ResManager.loadKDString("节点配置", "FlowCheckConfigConstants_4", "opmc-pbs-business");
    }

    /**
     * 权重校验
     */
    public static String getCheckClassifyWeight() {
        return ResManager.loadKDString("权重校验", "FlowCheckConfigConstants_5", "opmc-pbs-business");
    }

    /**
     * 角色配置
     */
    public static String getCheckClassifyRoleConf() {
        return ResManager.loadKDString("角色配置", "FlowCheckConfigConstants_6", "opmc-pbs-business");
    }

    /**
     * 校验提示： 同一矩阵流程下，存在相同的“子流程名称”。
     */
    public static String getCheckInfoFlowMatrixRepeat() {
        // Used when two sub-flows under one matrix flow share a name; the next message covers
        // plain performance flows.
        return ResManager.loadKDString("同一矩阵流程下，存在相同的“子流程名称”。", "FlowCheckConfigConstants_7", "opmc-pbs-business");
    }

    /**
     * 校验提示： 同一个绩效流程下，存在相同的“流程名称”。
     */
    public static String getCheckInfoFlowRepeat() {
        return ResManager.loadKDString("同一个绩效流程下，存在相同的“流程名称”。", "FlowCheckConfigConstants_8", "opmc-pbs-business");
    }

    /**
     * 校验提示： 至少设置流程节点数量：1。
     */
    public static String getCheckInfoNodeCount() {
        // A flow with no nodes gets this message, since the stated minimum is 1.
        return ResManager.loadKDString("至少设置流程节点数量：1。", "FlowCheckConfigConstants_9", "opmc-pbs-business");
    }

    /**
     * 校验提示： 流程所有节点“权重”之和须等于100%。
     */
    public static String getCheckInfoNodeWeight() {
        // Node weights are percentages that must total exactly 100: for example, weights of 40 and
        // 50 give 90 and break the rule, while 40 and 60 meet it.
        return ResManager.loadKDString("流程所有节点“权重”之和须等于100%。", "FlowCheckConfigConstants_10", "opmc-pbs-business");
    }

    /**
     * 校验提示： 同一流程下，存在相同的“节点名称”。
     */
    public static String getCheckInfoNodeRepeat() {
        return ResManager.loadKDString("同一流程下，存在相同的“节点名称”。", "FlowCheckConfigConstants_11", "opmc-pbs-business");
    }

    /**
     * 校验提示： 请填写“节点名称”。
     */
    public static String getCheckInfoNodeNameMust() {
        return ResManager.loadKDString("请填写“节点名称”。", "FlowCheckConfigConstants_12", "opmc-pbs-business");
    }

    /**
     * 校验提示： 请填写“节点类型”。
     */
    public static String getCheckInfoNodeTypeMust() {
        return ResManager.loadKDString("请填写“节点类型”。", "FlowCheckConfigConstants_13", "opmc-pbs-business");
    }

    /**
     * 校验提示：请填写“指定人”。
     */
    public static String getCheckInfoNodeHandlerMust() {
        return ResManager.loadKDString("请填写“指定人”。", "FlowCheckConfigConstants_14", "opmc-pbs-business");
    }
    /**
     * Returns the same text and resource key as getCheckInfoNodeHandlerMust, so a translation of
     * that key changes both prompts.
     */
    public static String getCheckInfoNodeApproveMust() {
        return ResManager.loadKDString("请填写“指定人”。", "FlowCheckConfigConstants_14", "opmc-pbs-business");
    }

    /**
     * 校验提示： 请配置工作流角色。
     */
    public static String getCheckInfoRoleCount() {
        return ResManager.loadKDString("请配置工作流角色。", "FlowCheckConfigConstants_15", "opmc-pbs-business");
    }

    /**
     * 校验提示： 节点下角色权重之和须等于100%。
     */
    public static String getCheckInfoRoleWeight() {
        // Applies the same 100% rule as node weights, here to the roles within one node.
        return ResManager.loadKDString("节点下角色权重之和须等于100%。", "FlowCheckConfigConstants_16", "opmc-pbs-business");
    }

    /**
     * 校验提示： 请填写“角色类型”。
     */
    public static String getCheckInfoRoleTypeMust() {
        return ResManager.loadKDString("请填写“角色类型”。", "FlowCheckConfigConstants_17", "opmc-pbs-business");
    }

    /**
     * 校验提示： 同一节点下，角色的最少参与人数须大于等于1。
     */
    public static String getCheckInfoRoleNumMinMust() {
        // The text requires at least 1 participant per role, while getCheckInfoMinumParticipate
        // says the count must be greater than 1.
        return ResManager.loadKDString("同一节点下，角色的最少参与人数须大于等于1。", "FlowCheckConfigConstants_18", "opmc-pbs-business");
    }

    /**
     * 校验提示： 同一节点下，角色的流转顺序不能为空。
     */
    public static String getCheckInfoRoleSortMust() {
        return ResManager.loadKDString("同一节点下，角色的流转顺序不能为空。", "FlowCheckConfigConstants_19", "opmc-pbs-business");
    }

    /**
     * 校验提示： 请填写“流程名称”。
     */
    public static String getCheckInfoWorkflowNameIsEmpty() {
        return ResManager.loadKDString("请填写“流程名称”。", "FlowCheckConfigConstants_20", "opmc-pbs-business");
    }




    /**
     * 调整分上限下下限如果不为空 下限不能大于上限
     */
    public static String checkAdjustScore() {
        // For an adjustment score range with, for example, a lower limit of 10 and an upper limit
        // of 5; equal limits satisfy the stated rule.
        return ResManager.loadKDString("“下限分数”应小于或等于“上限分数”。", "FlowCheckConfigConstants_35", "opmc-pbs-business");
    }

    /**
     * 调整分上下限不能同时为0
     */
    public static String checkAdjustScoreLimitZero() {
        // Covers both adjustment limits being 0, a case kept separate from the ordering message
        // above.
        return ResManager.loadKDString("调整分上下限不能同时设置为0。", "FlowCheckConfigConstants_22", "opmc-pbs-business");
    }

    @Deprecated
    public static String getOnlyOneAuditNode() {
        return ResManager.loadKDString("仅支持设置一个审核节点。", "FlowCheckConfigConstants_36", "opmc-pbs-business");
    }


    public static String getCopyPersonIsEmpty() {
        return ResManager.loadKDString("请选择“抄送人”。", "FlowCheckConfigConstants_24", "opmc-pbs-business");
    }

    public static String getAppointDepIsEmpty() {
        return ResManager.loadKDString("请填写“行政组织”。", "FlowCheckConfigConstants_25", "opmc-pbs-business");
    }

    public static String getAppointPosIsEmpty() {
        return ResManager.loadKDString("请填写“岗位”。", "FlowCheckConfigConstants_26", "opmc-pbs-business");
    }

    public static String getSubstituteIsEmpty() {
        // For a node whose handler is empty and that has no substitute set.
        return ResManager.loadKDString("处理人为空时代替人不能为空。", "FlowCheckConfigConstants_27", "opmc-pbs-business");
    }

    public static String getSubstituteNameIsEmpty() {
        return ResManager.loadKDString("请填写“姓名”。", "FlowCheckConfigConstants_28", "opmc-pbs-business");
    }

    public static String getCheckInfoRoleType() {
        // Same text as getCheckInfoRoleTypeMust but under its own resource key, so the two can be
        // translated differently.
        return ResManager.loadKDString("请填写“角色类型”。", "FlowCheckConfigConstants_29", "opmc-pbs-business");
    }

    public static String getCheckInfoMinumParticipate() {
        return ResManager.loadKDString("参与人数须大于1。", "FlowCheckConfigConstants_30", "opmc-pbs-business");
    }

    public static String getCheckInfoRoleRepeat(String roleName) {
        // MessageFormat puts the role name in {0} after the localized pattern is loaded, so every
        // translation must keep {0}. MessageFormat also treats single quotes as escapes, so an
        // apostrophe in a translation must be doubled.
        return MessageFormat.format(ResManager.loadKDString("节点下存在相同的角色名称：“{0}”。", "FlowCheckConfigConstants_31", "opmc-pbs-business"), roleName);
    }

    public static String getCheckInfoRoleNameIsEmpty() {
        return ResManager.loadKDString("请填写“角色名称”。", "FlowCheckConfigConstants_32", "opmc-pbs-business");
    }

    public static String getCheckInfoNodeNameMaxLength() {
        // The 60-character limit is written into the message text, so a change to the enforced
        // length also needs this resource and the role-name one updated.
        return ResManager.loadKDString("节点名称不能超过60个字符。", "FlowCheckConfigConstants_33", "opmc-pbs-business");
    }

    public static String getCheckInfoRoleNameMaxLength() {
        return ResManager.loadKDString("角色名称不能超过60个字符。", "FlowCheckConfigConstants_34", "opmc-pbs-business");
    }

    public static String getCheckInterviewFlowWriteNodeMust() {
        // Interview flows must contain at least one node whose type is fill-in.
        return ResManager.loadKDString("面谈流程需至少有一个节点类型为：“填写”。", "FlowCheckConfigConstants_808", "opmc-pbs-business");
    }

}
