/*
 * The outcomes of one batch task, to be written back to the evaluation objects: task type, batch
 * number, one entry per evaluation object and the counts.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.ArrayList;
import java.util.List;

public class ReWriteEvalObjRequest {

    private String taskType;

    private String batchNo;

    private final List<ReWriteEvalObjInfo> reWriteEvalObjInfoList = new ArrayList<>(10);

    private int total;

    private int failureCount;

    private int suspendCount;

    private int successCount;

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public List<ReWriteEvalObjInfo> getReWriteEvalObjInfoList() {
        return reWriteEvalObjInfoList;
    }

    /** Appends the outcome of one evaluation object. */
    public void setReWriteEvalObjInfoList(Long evalObjId, Long ruProcId, boolean success) {
        reWriteEvalObjInfoList.add(new ReWriteEvalObjInfo(evalObjId, ruProcId, success));
    }

    public void setCount(int total, int failureCount, int suspendCount, int successCount) {
        this.total = total;
        this.failureCount = failureCount;
        this.suspendCount = suspendCount;
        this.successCount = successCount;
    }
}
