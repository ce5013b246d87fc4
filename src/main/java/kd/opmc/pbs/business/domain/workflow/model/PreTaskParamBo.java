/*
 * A request for the task before a given task: the task id, the indicator ids it covers, and whether
 * the score refers to the previous node.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class PreTaskParamBo {

    private Long taskId;

    private List<Long> indicatorIds;

    private Boolean scoreNext = Boolean.FALSE;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public Boolean getScoreNext() {
        return scoreNext;
    }

    public void setScoreNext(Boolean scoreNext) {
        this.scoreNext = scoreNext;
    }
}
