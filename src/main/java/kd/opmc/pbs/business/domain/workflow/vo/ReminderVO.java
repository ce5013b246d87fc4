/*
 * Carries the outcome of sending one task's reminder: the task id, a short error code, and a
 * success flag and localized message derived from that code. The constructor and setErrorType both
 * run setErrorTypeMsg, so the three fields stay consistent. setSucess and setErrorMessage each
 * change one field alone and can break that pairing.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import kd.bos.dataentity.resource.ResManager;

public class ReminderVO {

    private long taskId;

    /**任务是否发送成功*/
    private boolean isSucess ;

    /**发送失败所对应的错误信息*/

    private String errorMessage;

    /**
     * 0 is success, 1 and 2 are specific failures, and any other value gets the same message as 1.
     */
    private short  errorType;



    public ReminderVO(long taskId,short errorType){

          this.taskId = taskId;

          this.errorType = errorType;

          this.setErrorTypeMsg (errorType);
    }


    /**
     * Example: code 2 sets isSucess to false and loads the suspended-task text under key
     * ReminderVO_1, while code 0 gives true and an empty message.
     */
    public void setErrorTypeMsg(short errorType){
        switch (errorType){
            case (short) 0:
                this.isSucess = true;
                this.errorMessage = "";
                break;
            case (short) 1:
                this.isSucess = false;
                this.errorMessage = ResManager.loadKDString ("发送消息失败，请联系管理员或稍后再试。", "ReminderVO_0", "opmc-pbs-business", new Object[0]);
                break;
            case (short) 2:
                this.isSucess = false;
                this.errorMessage = ResManager.loadKDString ("处理人的系统账号已失效，其任务已挂起。","ReminderVO_1","opmc-pbs-business", new Object[0]);
                break;
            default:
                this.isSucess = false;
                this.errorMessage = ResManager.loadKDString ("发送消息失败，请联系管理员或稍后再试。", "ReminderVO_0", "opmc-pbs-business", new Object[0]);
        }
    }



    public Long getTaskId() {
        return taskId;
    }

    /**
     * The boxed parameter is unboxed into the long field, so passing null throws
     * NullPointerException.
     */
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public short getErrorType() {
        return errorType;
    }

    public void setErrorType(short errorType) {
        this.errorType = errorType;
        this.setErrorTypeMsg (errorType);
    }

    public boolean isSucess() {
        return isSucess;
    }

    public void setSucess(boolean sucess) {
        isSucess = sucess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
