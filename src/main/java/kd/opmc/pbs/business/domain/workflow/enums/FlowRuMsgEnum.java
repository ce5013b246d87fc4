/*
 * Single-recipient runtime messages: the id of the preset msg_template row and a localized tag.
 * Tags are loaded under keys FlowRuMsgEnum_n in the opmc-pbs-business resource project.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant pairs a fixed template id with a tag from getTag; the two are unrelated in code,
 * so a new constant needs both a constructor argument and its own switch case.
 */
public enum FlowRuMsgEnum {
    //评估任务发起
    START(900201L),
    //评估任务代替处理
    REPLACE(900202L),
    //流程重新启动
    RESTART(900203L),
    //流程挂起，通知创建人
    PENDING(900204L),
    //评估退回
    EVALUATION_ROLLBACK(900205L),
    //指标制定
    FORMULATE_SIN(900206L),
    //指标审核
    FORMULATEAUDIT_SIN(900207L),
    //指标确认
    FORMULATECONFIRM_SIN(900208L);

    /**
     * Final and set only by the constructor, so a constant's template id never changes while
     * running.
     */
    private final Long templateId;

    FlowRuMsgEnum(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Loads the tag through ResManager on every call instead of storing it in the constant.
     */
    public String getTag() {
        // Stays at this initial value for a constant that has no case below, so getTag never
        // returns null.
        String res = "";
        switch (this) {
            case START:
                // Key suffixes follow declaration order, 0 for START up to 7 for
                // FORMULATECONFIRM_SIN, so a new constant would take key FlowRuMsgEnum_8.
                res = ResManager.loadKDString("启动评估", "FlowRuMsgEnum_0", "opmc-pbs-business", new Object[0]);
                break;
            case REPLACE:
                res = ResManager.loadKDString("评估-代替处理", "FlowRuMsgEnum_1", "opmc-pbs-business", new Object[0]);
                break;
            case RESTART:
                res = ResManager.loadKDString("流程重启", "FlowRuMsgEnum_2", "opmc-pbs-business", new Object[0]);
                break;
            case PENDING:
                res = ResManager.loadKDString("流程挂起", "FlowRuMsgEnum_3", "opmc-pbs-business", new Object[0]);
                break;
            case EVALUATION_ROLLBACK:
                res = ResManager.loadKDString("退回重新评估", "FlowRuMsgEnum_4", "opmc-pbs-business", new Object[0]);
                break;
            case FORMULATE_SIN:
                res = ResManager.loadKDString("启动制定", "FlowRuMsgEnum_5", "opmc-pbs-business", new Object[0]);
                break;
            case FORMULATEAUDIT_SIN:
                res = ResManager.loadKDString("指标审核", "FlowRuMsgEnum_6", "opmc-pbs-business", new Object[0]);
                break;
            case FORMULATECONFIRM_SIN:
                res = ResManager.loadKDString("指标确认", "FlowRuMsgEnum_7", "opmc-pbs-business", new Object[0]);
                break;
        }
        return res;
    }

}
