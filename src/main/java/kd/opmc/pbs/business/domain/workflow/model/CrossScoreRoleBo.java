/*
 * One scoring role of a cross-score setting: role definition id, weight, turnover order and the
 * user ids that handle it.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class CrossScoreRoleBo {

    private Long roleDef;

    private Double roleWeight;

    private Integer turnoverSort;

    private List<Long> roleHandlerList;

    public Long getRoleDef() {
        return roleDef;
    }

    public void setRoleDef(Long roleDef) {
        this.roleDef = roleDef;
    }

    public Double getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(Double roleWeight) {
        this.roleWeight = roleWeight;
    }

    public Integer getTurnoverSort() {
        return turnoverSort;
    }

    public void setTurnoverSort(Integer turnoverSort) {
        this.turnoverSort = turnoverSort;
    }

    public List<Long> getRoleHandlerList() {
        return roleHandlerList;
    }

    public void setRoleHandlerList(List<Long> roleHandlerList) {
        this.roleHandlerList = roleHandlerList;
    }
}
