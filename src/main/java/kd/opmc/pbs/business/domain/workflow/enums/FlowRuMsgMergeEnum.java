/*
 * Maps each kind of runtime workflow message to a template id, a localized tag and a work type
 * code. Most actions (start, urge, return, copy, coop) come as MUL and SIN constants that share
 * one tag and one work type. A caller that holds only a template id resolves it with
 * getEnumByCode, and getWorkType builds on that lookup to classify it. Tags are loaded through
 * ResManager.loadKDString under keys FlowRuMsgMergeEnum_n in the opmc-pbs-business resource
 * project.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum FlowRuMsgMergeEnum {
    START_EVALUATE_MUL(1803112644224269312L),
    START_EVALUATE_SIN(1647281440557206528L),

    START_FORMULATE_MUL(1803105688415677440L),
    START_FORMULATE_SIN(1749224182215885824L),

    URG_EVALUATE_MUL(1759582220793690112L),
    URG_EVALUATE_SIN(1759581885811405824L),

    URG_FORMULATE_MUL(1759580884622653440L),
    URG_FORMULATE_SIN(1759565883350464512L),

    RETURN_EVALUATE_MUL(1803122231623072768L),
    RETURN_EVALUATE_SIN(1758104512457064448L),

    RETURN_FORMULATE_MUL(1803125603558272000L),
    RETURN_FORMULATE_SIN(1783433460178788352L),

    COPY_EVALUATE_MUL(1803128451717180416L),
    /**
     * Several constants carry template id 0. getEnumByCode returns the first one declared, so a
     * lookup of 0 always resolves to COPY_EVALUATE_SIN, and getWorkType(0L) gives 2.
     */
    COPY_EVALUATE_SIN(0L),

    COPY_FORMULATE_MUL(1803130093283879936L),
    COPY_FORMULATE_SIN(0L),

    START_INTERVIEW_SIN(1923249507265473536L),
    START_INTERVIEW_MUL(0L),

    URG_INTERVIEW_SIN(1923250125640100864L),
    URG_INTERVIEW_MUL(0L),

    RETURN_INTERVIEW_SIN(1923250641556270080L),
    RETURN_INTERVIEW_MUL(0L),
    //绩效评估协办
    PBS_EVALUATION_COOP(1778184480872339456L),
    PBS_EVALUATION_COOP_MUL(1959362449169734656L),
    //指标制定协办
    EPA_INDICATORFORMULATE_COOP(1778185911608154112L),
    EPA_INDICATORFORMULATE_COOP_MUL(1959367045816540160L),
    //发起校准
    START_CALIBRATION_SIN(1990719349358361600L),
    //催办校准
    URG_CALIBRATION_SIN(2001421653464085504L),
    //退回
    RETURN_CALIBRATION_SIN(2001424425555096576L),

    /**
     * The CONFIRM constants have no case in getTag, so their tag is an empty string, but
     * getWorkType still maps them to 8.
     */
    CONFIRM_TERMINATE(1904457236181311488L),
    
    CONFIRM_START(1802961363883146240L),

    CONFIRM_URGE(1802962625622061056L),
    
    CONFIRM_DISAGREE(1802964291129850880L);

    /**
     * Boxed Long that is always set from a non-null literal, so calling equals on it in
     * getEnumByCode never throws.
     */
    private final Long templateId;

    FlowRuMsgMergeEnum(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Both constants of a MUL/SIN pair share one case and so one tag. Constants without a case
     * reach default and yield an empty string.
     */
    public String getTag() {
        String res = "";
        switch (this) {
            case START_EVALUATE_MUL:
            case START_EVALUATE_SIN: {
                res = ResManager.loadKDString("启动评估", "FlowRuMsgMergeEnum_0", "opmc-pbs-business", new Object[0]);
                break;
            }
            case START_FORMULATE_MUL:
            case START_FORMULATE_SIN: {
                res = ResManager.loadKDString("启动制定", "FlowRuMsgMergeEnum_1", "opmc-pbs-business", new Object[0]);
                break;
            }
            case URG_EVALUATE_MUL:
            case URG_EVALUATE_SIN: {
                res = ResManager.loadKDString("评估-催办", "FlowRuMsgMergeEnum_2", "opmc-pbs-business", new Object[0]);
                break;
            }
            case URG_FORMULATE_MUL:
            case URG_FORMULATE_SIN: {
                res = ResManager.loadKDString("制定-催办", "FlowRuMsgMergeEnum_3", "opmc-pbs-business", new Object[0]);
                break;
            }
            case RETURN_EVALUATE_MUL:
            case RETURN_EVALUATE_SIN: {
                res = ResManager.loadKDString("退回重新评估", "FlowRuMsgMergeEnum_4", "opmc-pbs-business", new Object[0]);
                break;
            }
            case RETURN_FORMULATE_MUL:
            case RETURN_FORMULATE_SIN: {
                res = ResManager.loadKDString("退回重新制定", "FlowRuMsgMergeEnum_5", "opmc-pbs-business", new Object[0]);
                break;
            }
            case COPY_EVALUATE_MUL:
            case COPY_EVALUATE_SIN: {
                res = ResManager.loadKDString("绩效评估抄送", "FlowRuMsgMergeEnum_6", "opmc-pbs-business", new Object[0]);
                break;
            }
            case COPY_FORMULATE_MUL:
            case COPY_FORMULATE_SIN: {
                res = ResManager.loadKDString("指标制定抄送", "FlowRuMsgMergeEnum_7", "opmc-pbs-business", new Object[0]);
                break;
            }
            case START_INTERVIEW_MUL:
            case START_INTERVIEW_SIN: {
                res = ResManager.loadKDString("启动面谈", "FlowRuMsgMergeEnum_8", "opmc-pbs-business", new Object[0]);
                break;
            }
            case URG_INTERVIEW_MUL:
            case URG_INTERVIEW_SIN: {
                res = ResManager.loadKDString("面谈-催办", "FlowRuMsgMergeEnum_9", "opmc-pbs-business", new Object[0]);
                break;
            }
            case RETURN_INTERVIEW_MUL:
            case RETURN_INTERVIEW_SIN: {
                res = ResManager.loadKDString("退回绩效面谈", "FlowRuMsgMergeEnum_10", "opmc-pbs-business", new Object[0]);
                break;
            }
            case PBS_EVALUATION_COOP:
            case PBS_EVALUATION_COOP_MUL: {
                res = ResManager.loadKDString("绩效评估协办", "FlowRuMsgMergeEnum_11", "opmc-pbs-business", new Object[0]);
                break;
            }
            case EPA_INDICATORFORMULATE_COOP:
            case EPA_INDICATORFORMULATE_COOP_MUL: {
                res = ResManager.loadKDString("指标制定协办", "FlowRuMsgMergeEnum_12", "opmc-pbs-business", new Object[0]);
                break;
            }
            // Calibration has only SIN constants, and each one has its own tag and resource key
            // rather than sharing a paired case.
            case START_CALIBRATION_SIN: {
                res = ResManager.loadKDString("绩效校准-发起", "FlowRuMsgMergeEnum_70", "opmc-pbs-business",
                    new Object[0]);
                break;
            }
            case URG_CALIBRATION_SIN: {
                res = ResManager.loadKDString("绩效校准-催办", "FlowRuMsgMergeEnum_80", "opmc-pbs-business",
                    new Object[0]);
                break;
            }
            case RETURN_CALIBRATION_SIN: {
                res = ResManager.loadKDString("绩效校准-退回", "FlowRuMsgMergeEnum_90", "opmc-pbs-business",
                    new Object[0]);
                break;
            }
            default: {
                break;
            }
        }
        return res;
    }
    
    public static String getWorkType(Long templateId) {
		// An unknown or null id leaves msgMergeEnum null, and the method returns an empty string.
		// For example, getWorkType(1647281440557206528L) finds START_EVALUATE_SIN and returns 2.
		FlowRuMsgMergeEnum msgMergeEnum = getEnumByCode(templateId);
		String workType = "";
		if (null != msgMergeEnum) {
			// Groups constants by the part of their names after the action: EVALUATE and
			// EVALUATION give 2, FORMULATE and INDICATORFORMULATE give 1, INTERVIEW gives 3,
			// CALIBRATION gives 4 and CONFIRM gives 8.
			switch (msgMergeEnum) {
			case START_EVALUATE_MUL:
			case START_EVALUATE_SIN:
			case URG_EVALUATE_MUL:
			case URG_EVALUATE_SIN:
			case RETURN_EVALUATE_MUL:
			case RETURN_EVALUATE_SIN:
			case COPY_EVALUATE_MUL:
			case COPY_EVALUATE_SIN:
			case PBS_EVALUATION_COOP:
			case PBS_EVALUATION_COOP_MUL:
				workType = "2";
				break;
			case START_FORMULATE_MUL:
			case START_FORMULATE_SIN:
			case URG_FORMULATE_MUL:
			case URG_FORMULATE_SIN:
			case RETURN_FORMULATE_MUL:
			case RETURN_FORMULATE_SIN:
			case COPY_FORMULATE_MUL:
			case COPY_FORMULATE_SIN:
			case EPA_INDICATORFORMULATE_COOP:
			case EPA_INDICATORFORMULATE_COOP_MUL:
				workType = "1";
				break;
			case START_INTERVIEW_MUL:
			case START_INTERVIEW_SIN:
			case URG_INTERVIEW_MUL:
			case URG_INTERVIEW_SIN:
			case RETURN_INTERVIEW_MUL:
			case RETURN_INTERVIEW_SIN:
				workType = "3";
				break;
			case START_CALIBRATION_SIN:
			case URG_CALIBRATION_SIN:
			case RETURN_CALIBRATION_SIN:
				workType = "4";
				break;
            case CONFIRM_TERMINATE:
            case CONFIRM_START:
            case CONFIRM_URGE:
            case CONFIRM_DISAGREE:
                workType = "8";
                break;
                default:
                    break;

			}
		}
		return workType;
	}

    public static FlowRuMsgMergeEnum getEnumByCode(Long code) {
        // Scans in declaration order. Because equals with a null argument is false, a null code
        // returns null, and duplicate ids resolve to the first constant declared.
        return (FlowRuMsgMergeEnum) Arrays.stream(values()).filter(outEnum -> outEnum.templateId.equals(code)).findFirst().orElse(null);
    }

}
