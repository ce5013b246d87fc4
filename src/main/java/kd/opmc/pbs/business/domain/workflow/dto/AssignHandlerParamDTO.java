/*
 * One request to add, change or delete handlers of a started process: the caller's request id,
 * the task, role and indicator concerned, the handler user ids, the evaluation object, the workflow
 * type ("2" evaluation, "3" interview, ...) and handType (2 deletes cross-node handlers).
 */
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

public class AssignHandlerParamDTO {

    private Long id;

    private Long taskId;

    private Long roleId;

    private Long indicatorId;

    private List<Long> handlerIds;

    private Long actevaObj;

    private String workFlowType;

    private Short handType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        this.handlerIds = handlerIds;
    }

    public Long getActevaObj() {
        return actevaObj;
    }

    public void setActevaObj(Long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public String getWorkFlowType() {
        return workFlowType;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }

    public Short getHandType() {
        return handType;
    }

    public void setHandType(Short handType) {
        this.handType = handType;
    }
}
