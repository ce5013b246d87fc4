/*
 * One rollback request: the task (or merged tasks) to roll back, its process, target node and
 * indicators, the reason, and the rollback type ("1" indicator, "2" evaluation, "3" interview).
 * A request counts as a normal (not merged) one unless mergeTask is set.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/**
 * Plain holder with no checks. Every field is stored as given, and every field except mergeTask
 * starts null.
 */
public class RollbackParamBo {

    private Long ruTaskId;

    /**
     * Ids of the merged tasks, read together with mergeTask; nothing here keeps this list in step
     * with ruTaskId.
     */
    private List<Long> mergeTaskIds;

    /**
     * Boxed and preset to FALSE, so an untouched request reads as normal. setMergeTask(null)
     * stores null, and unboxing that later throws NullPointerException.
     */
    private Boolean mergeTask = Boolean.FALSE;

    private Long ruProcId;

    private Long ruNodeId;

    /**
     * Indicator ids, null until set. Unlike mergeTask there is no default, so callers must tell
     * null apart from an empty list.
     */
    private List<Long> indicatorIds;

    private String reason;

    /**
     * Kept as the string code rather than an enum, so a value outside "1", "2" and "3" is stored
     * without complaint.
     */
    private String rollbackType;

    /**
     * Boxed Long ids are null until set, which is not the same as 0.
     */
    private Long actevalobjId;

    private Long activityId;

    public Long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public List<Long> getMergeTaskIds() {
        return mergeTaskIds;
    }

    public void setMergeTaskIds(List<Long> mergeTaskIds) {
        this.mergeTaskIds = mergeTaskIds;
    }

    public Boolean getMergeTask() {
        return mergeTask;
    }

    public void setMergeTask(Boolean mergeTask) {
        this.mergeTask = mergeTask;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public Long getActevalobjId() {
        return actevalobjId;
    }

    public void setActevalobjId(Long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
}
