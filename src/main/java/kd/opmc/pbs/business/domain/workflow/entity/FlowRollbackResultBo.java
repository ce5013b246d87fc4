/*
 * Result of a task rollback: code "1" for success and "-1" for failure, a message, and the ids of
 * the tasks that failed.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.List;

public class FlowRollbackResultBo {

    private String code;

    private String message;

    private List<Long> failList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Long> getFailList() {
        return failList;
    }

    public void setFailList(List<Long> failList) {
        this.failList = failList;
    }
}
