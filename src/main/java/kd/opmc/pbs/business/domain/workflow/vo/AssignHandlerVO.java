/*
 * The outcome of one handler change: the request id, task, role, handler and indicator it
 * concerns, a success flag, and the error message ("" on success).
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * Plain holder with no checks. The ids are boxed and null until set, and the success flag is a
 * primitive that starts false, so an outcome that is never filled in reads as a failure.
 */
public class AssignHandlerVO {

    private Long id;

    private Long taskId;

    private Long roleId;

    private Long handlerId;

    private Long indicatorId;

    /**处理是否成功*/
    private boolean isSucess;

    /**失败所对应的错误信息*/
    private String errorMessage;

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

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    /**
     * Bean-style accessors on a field named isSucess: isSucess and setSucess expose a property
     * named sucess, so code that binds by name must use that spelling.
     */
    public boolean isSucess() {
        return isSucess;
    }

    public void setSucess(boolean sucess) {
        isSucess = sucess;
    }

    /**
     * Null until set, so read isSucess for the outcome rather than testing the message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
