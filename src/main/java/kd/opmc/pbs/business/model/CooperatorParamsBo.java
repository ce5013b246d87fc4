/*
 * A cooperator change: the operation (add, adjust, delete) and main task id to cooperator user ids.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;

public class CooperatorParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setCooperatorEnum is called; the bean does not check that an operation
     * accompanies the map.
     */
    private FlowCooperatorEnum cooperatorEnum;

    /**
     * The caller's map is stored, not copied, so changes made to it after setCooperatorMap show
     * through getCooperatorMap.
     */
    private Map<Long, List<Long>> cooperatorMap;

    public FlowCooperatorEnum getCooperatorEnum() {
        return cooperatorEnum;
    }

    public void setCooperatorEnum(FlowCooperatorEnum cooperatorEnum) {
        this.cooperatorEnum = cooperatorEnum;
    }

    public Map<Long, List<Long>> getCooperatorMap() {
        return cooperatorMap;
    }

    public void setCooperatorMap(Map<Long, List<Long>> cooperatorMap) {
        this.cooperatorMap = cooperatorMap;
    }
}
