/*
 * Result of starting one runtime process: its id, whether it waits for handlers to be set
 * (pending), and the handler acquisition mode ("10" automatic, "20" manual).
 */
package kd.opmc.pbs.business.domain.workflow.entity;

public class FlowRuResultBo {

    private Long ruProcId;

    private boolean pending;

    private String handlerGetMode;

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getHandlerGetMode() {
        return handlerGetMode;
    }

    public void setHandlerGetMode(String handlerGetMode) {
        this.handlerGetMode = handlerGetMode;
    }
}
