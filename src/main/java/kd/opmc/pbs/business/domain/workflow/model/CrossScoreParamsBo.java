/*
 * A cross-score setting for one node definition: the roles that score, and per evaluation object
 * the indicator ids with their area registration ids.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;
import java.util.Map;

public class CrossScoreParamsBo {

    private Long nodeDefId;

    /** Evaluation object id to indicator id to area registration id. */
    private Map<Long, Map<Long, Long>> actEvaObjIndMap;

    private List<CrossScoreRoleBo> crossScoreRoleBo;

    public Long getNodeDefId() {
        return nodeDefId;
    }

    public void setNodeDefId(Long nodeDefId) {
        this.nodeDefId = nodeDefId;
    }

    public Map<Long, Map<Long, Long>> getActEvaObjIndMap() {
        return actEvaObjIndMap;
    }

    public void setActEvaObjIndMap(Map<Long, Map<Long, Long>> actEvaObjIndMap) {
        this.actEvaObjIndMap = actEvaObjIndMap;
    }

    public List<CrossScoreRoleBo> getCrossScoreRoleBo() {
        return crossScoreRoleBo;
    }

    public void setCrossScoreRoleBo(List<CrossScoreRoleBo> crossScoreRoleBo) {
        this.crossScoreRoleBo = crossScoreRoleBo;
    }
}
