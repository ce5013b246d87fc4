/*
 * One handler change on a started process: the role, the task (null when a task is to be created),
 * the handler user id, and handType: 0 creates a task for the role, 1 gives the task to another
 * handler, 2 expires the task.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

public class AssignHandlerDTO {

    private Long roleId;

    private Long taskId;

    private Long handlerId;

    private Short handType;

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public Short getHandType() {
        return handType;
    }

    public void setHandType(Short handType) {
        this.handType = handType;
    }
}
