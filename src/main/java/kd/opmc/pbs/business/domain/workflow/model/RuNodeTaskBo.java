/*
 * The runtime nodes and tasks of one process as reported to outside callers: the evaluation object
 * id, the process id and the nodes.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class RuNodeTaskBo {

    private long evaObj;

    /** The runtime process id. */
    private long ruProc;

    private List<RuNodeBo> nodeBoList;

    public long getEvaObj() {
        return evaObj;
    }

    public void setEvaObj(long evaObj) {
        this.evaObj = evaObj;
    }

    public long getRuProc() {
        return ruProc;
    }

    public void setRuProc(long ruProc) {
        this.ruProc = ruProc;
    }

    public List<RuNodeBo> getNodeBoList() {
        return nodeBoList;
    }

    public void setNodeBoList(List<RuNodeBo> nodeBoList) {
        this.nodeBoList = nodeBoList;
    }
}
