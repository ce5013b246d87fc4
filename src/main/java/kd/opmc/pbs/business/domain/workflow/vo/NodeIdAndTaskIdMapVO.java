/*
 * The runtime node ids of some tasks, in task order (repeats kept), and task id to node id.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.List;
import java.util.Map;

public class NodeIdAndTaskIdMapVO {

    private List<Long> nodeIds;

    private Map<Long, Long> taskIdToNodeId;

    public NodeIdAndTaskIdMapVO(List<Long> nodeIds, Map<Long, Long> taskIdToNodeId) {
        this.nodeIds = nodeIds;
        this.taskIdToNodeId = taskIdToNodeId;
    }

    public List<Long> getNodeIds() {
        return nodeIds;
    }

    public Map<Long, Long> getTaskIdToNodeId() {
        return taskIdToNodeId;
    }
}
