/*
 * A runtime node as reported to outside callers: its id, node type id, status and task ids.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.ArrayList;
import java.util.List;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;

public class RuNodeBo {

    /**
     * Primitive long, so an unset id reads as 0 rather than null; nodeType behaves the same way.
     */
    private long ruNodeId;

    private long nodeType;

    /**
     * The only field here that stays null until it is set.
     */
    private FlowRuNodeStatusEnum nodeStatus;

    /**
     * Preset empty list with capacity 10, so a node with no tasks reports an empty list unless
     * setRuTaskIdList is given null.
     */
    private List<Long> ruTaskIdList = new ArrayList<>(10);

    public long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public long getNodeType() {
        return nodeType;
    }

    public void setNodeType(long nodeType) {
        this.nodeType = nodeType;
    }

    public FlowRuNodeStatusEnum getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(FlowRuNodeStatusEnum nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    /**
     * Returns the held list, so ids added to it belong to this node.
     */
    public List<Long> getRuTaskIdList() {
        return ruTaskIdList;
    }

    public void setRuTaskIdList(List<Long> ruTaskIdList) {
        this.ruTaskIdList = ruTaskIdList;
    }
}
