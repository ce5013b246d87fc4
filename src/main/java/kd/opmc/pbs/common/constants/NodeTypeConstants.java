/*
 * Ids of the preset node-type base-data rows. Nodes are matched on flownodedef.nodetype.id, so
 * these must equal the ids of the rows the module ships.
 */
package kd.opmc.pbs.common.constants;

/**
 * 节点类型
 */
public class NodeTypeConstants {

    /**
     * 指标制定
     */
    public static final Long INDICATOR_FORMULATE = 900001L;

    /**
     * 指标审核
     */
    public static final Long INDICATOR_AUDIT = 900002L;

    /**
     * 指标确认
     */
    public static final Long INDICATOR_CONFIRM = 900003L;

    /**
     * 评估打分
     */
    public static final Long EVALUATE_SCORE = 900004L;

    /**
     * 评估审核
     */
    public static final Long EVALUATE_AUDIT = 900005L;

    /**
     * 批量评估总分
     */
    public static final Long BATCH_EVALUSUMSCORE = 900006L;

    /**
     * 批量调整总分
     */
    public static final Long BATCH_ADJUSTSUMSCORE = 900007L;

    /**
     * 面谈填写
     */
    public static final Long INTERVIEW_WRITE = 900008L;

}
