/*
 * Parameters of a role-type handler lookup in the evaluation application: the evaluation object
 * ids to resolve handlers for.
 */
package kd.opmc.pbs.business.external.epa.po;

import java.io.Serializable;
import java.util.List;

public class RoleTypeCustomPo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> actevalobjIdList;

    public List<Long> getActevalobjIdList() {
        return actevalobjIdList;
    }

    public void setActevalobjIdList(List<Long> actevalobjIdList) {
        this.actevalobjIdList = actevalobjIdList;
    }
}
