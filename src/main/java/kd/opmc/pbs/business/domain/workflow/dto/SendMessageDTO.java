/*
 * Carries the inputs for sending workflow messages: either a batch number or a list of task ids,
 * plus the message settings, an optional reason, a cotask flag and custom message records. The
 * constructor used decides handleType: 0 when built from a batch number, 1 when built from a task
 * list. Every field the chosen constructor does not set stays null, or false for the flag, until a
 * setter fills it.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;

public class SendMessageDTO {

	private String batchNo;
	
	private FlowMsgMergeEnumBO  msgEnumBO;
	
	private List<Long> tasks;
	
	/**
	 * Boxed Short, so setHandleType can replace the constructor's 0 or 1 with any value, including
	 * null.
	 */
	private Short handleType;
	
	private String reason;
	
	private boolean isCotaskSendMsg;
	
	//自定义消息单
	DynamicObject[] cusTasks;
	
	/**
	 * Leaves tasks null, so a reader must check handleType before using tasks or batchNo.
	 */
	public SendMessageDTO(String batchNo,FlowMsgMergeEnumBO msgEnumBO) {
		this.batchNo=batchNo;
		this.msgEnumBO=msgEnumBO;
		this.handleType=(short)0;
	}
	/**
	 * Leaves batchNo null; handleType 1 marks that the task list is the identifier.
	 */
	public SendMessageDTO(List<Long> tasks,FlowMsgMergeEnumBO msgEnumBO) {
		this.tasks=tasks;
		this.msgEnumBO=msgEnumBO;
		this.handleType=(short)1;
	}
	
	public String getBatchNo() {
		return batchNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public FlowMsgMergeEnumBO getMsgEnumBO() {
		return msgEnumBO;
	}
	public void setMsgEnumBO(FlowMsgMergeEnumBO msgEnumBO) {
		this.msgEnumBO = msgEnumBO;
	}
	public List<Long> getTasks() {
		return tasks;
	}
	public void setTasks(List<Long> tasks) {
		this.tasks = tasks;
	}
	public Short getHandleType() {
		return handleType;
	}
	public void setHandleType(Short handleType) {
		this.handleType = handleType;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isCotaskSendMsg() {
		return isCotaskSendMsg;
	}

	public void setCotaskSendMsg(boolean IsCotaskSendMsg) {
		this.isCotaskSendMsg = IsCotaskSendMsg;
	}

	public DynamicObject[] getCusTasks() {
		return cusTasks;
	}

	public void setCusTasks(DynamicObject[] cusTasks) {
		this.cusTasks = cusTasks;
	}
	
	
}
