/*
 * The outcome for one evaluation object of a batch task: its process id (null on failure) and
 * whether the process was created or started.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

public class ReWriteEvalObjInfo {

    private Long evalObjId;

    private Long ruProcId;

    private boolean success;

    public ReWriteEvalObjInfo(Long evalObjId, Long ruProcId, boolean success) {
        this.evalObjId = evalObjId;
        this.ruProcId = ruProcId;
        this.success = success;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }
}
