/*
 * One process definition to save, with its nodes: name (also its number), position, whether it is
 * the major or a matrix process, and its workflow type ("4" for calibration).
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

/**
 * Fields stay null, 0 or false until set; nothing here ties the nodes list to the flow fields or
 * checks any of them.
 */
public class FlowDefProcItemBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String flowName;

    /**
     * An int, so an item whose position is never set reads as 0 and shares that position with any
     * other unset item.
     */
    private int flowSeq;

    /**
     * The major and matrix flags are independent booleans; this bean lets both, or neither, be
     * true.
     */
    private boolean isMajorProc;

    private boolean isMatrixProc;

    /**
     * A string code, so callers compare it with equals, not with ==.
     */
    private String workflowtype;

    /**
     * The caller's list is kept as is, so later edits to that list change this item too.
     */
    private List<FlowNodeItemBo> nodes;

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public int getFlowSeq() {
        return flowSeq;
    }

    public void setFlowSeq(int flowSeq) {
        this.flowSeq = flowSeq;
    }

    public boolean isMajorProc() {
        return isMajorProc;
    }

    public void setIsMajorProc(boolean isMajorProc) {
        this.isMajorProc = isMajorProc;
    }

    public boolean isMatrixProc() {
        return isMatrixProc;
    }

    public void setIsMatrixProc(boolean isMatrixProc) {
        this.isMatrixProc = isMatrixProc;
    }

    public String getWorkflowtype() {
        return workflowtype;
    }

    public void setWorkflowtype(String workflowtype) {
        this.workflowtype = workflowtype;
    }

    public List<FlowNodeItemBo> getNodes() {
        return nodes;
    }

    public void setNodes(List<FlowNodeItemBo> nodes) {
        this.nodes = nodes;
    }
}
