/*
 * Holds message settings: a pair of FlowRuMsgMergeEnum values named single and multiple, plus a
 * custom template id, message type, tag and URL parameters. The two-argument constructor sets only
 * the enum pair, and the custom fields are filled only through setters. cusMsgType is a primitive
 * int, so it reads 0 when never set, while every other field reads null.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;

public class FlowMsgMergeEnumBO {

	
	private FlowRuMsgMergeEnum single;
	
	private FlowRuMsgMergeEnum multiple;
	
	private Long cusTemplateId;
	
	private int cusMsgType;
	
	private String cusMsgTag;
	
	private Map<String,String> cusUrlParam;
	
	public FlowMsgMergeEnumBO(FlowRuMsgMergeEnum single,FlowRuMsgMergeEnum multiple) {
		this.single=single;
		this.multiple=multiple;
	}
	
	/**
	 * Leaves every field unset, including single and multiple, so callers must set them before
	 * use.
	 */
	public FlowMsgMergeEnumBO() {
		
	}
	
	public FlowRuMsgMergeEnum getSingle() {
		return single;
	}
	public void setSingle(FlowRuMsgMergeEnum single) {
		this.single = single;
	}
	public FlowRuMsgMergeEnum getMultiple() {
		return multiple;
	}
	public void setMultiple(FlowRuMsgMergeEnum multiple) {
		this.multiple = multiple;
	}

	public Long getCusTemplateId() {
		return cusTemplateId;
	}

	public void setCusTemplateId(Long cusTemplateId) {
		this.cusTemplateId = cusTemplateId;
	}

	public int getCusMsgType() {
		return cusMsgType;
	}

	public void setCusMsgType(int cusMsgType) {
		this.cusMsgType = cusMsgType;
	}

	public String getCusMsgTag() {
		return cusMsgTag;
	}

	public void setCusMsgTag(String cusMsgTag) {
		this.cusMsgTag = cusMsgTag;
	}

	public Map<String, String> getCusUrlParam() {
		return cusUrlParam;
	}

	/**
	 * Keeps the caller's map reference as given, and getCusUrlParam hands back that same
	 * reference.
	 */
	public void setCusUrlParam(Map<String, String> cusUrlParam) {
		this.cusUrlParam = cusUrlParam;
	}
	
	
}
