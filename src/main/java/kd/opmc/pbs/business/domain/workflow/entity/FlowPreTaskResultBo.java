/*
 * The task that precedes a given task: the previous task id (null when there is none), whether the
 * task sits in a cross-score node, and for cross nodes the indicator id to previous task id map.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowPreTaskResultBo {

    private Long taskId;

    private Long preTask;

    private boolean cross;

    private Map<Long, Long> indicatorTaskMap;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getPreTask() {
        return preTask;
    }

    public void setPreTask(Long preTask) {
        this.preTask = preTask;
    }

    public boolean isCross() {
        return cross;
    }

    public void setCross(boolean cross) {
        this.cross = cross;
    }

    public Map<Long, Long> getIndicatorTaskMap() {
        return indicatorTaskMap;
    }

    public void setIndicatorTaskMap(Map<Long, Long> indicatorTaskMap) {
        this.indicatorTaskMap = indicatorTaskMap;
    }
}
