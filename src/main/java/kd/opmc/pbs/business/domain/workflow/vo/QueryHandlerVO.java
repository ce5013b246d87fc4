/*
 * The cross-score setting of one indicator: its indicator role set row and the cross role sets of
 * the same batch. Both stay null when the indicator has no setting.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryHandlerVO {

    private Long indicatorId;

    private DynamicObject indroleset;

    private List<DynamicObject> crossRoleSets;

    public QueryHandlerVO(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public DynamicObject getIndroleset() {
        return indroleset;
    }

    public void setIndroleset(DynamicObject indroleset) {
        this.indroleset = indroleset;
    }

    public List<DynamicObject> getCrossRoleSets() {
        return crossRoleSets;
    }

    public void setCrossRoleSets(List<DynamicObject> crossRoleSets) {
        this.crossRoleSets = crossRoleSets;
    }
}
