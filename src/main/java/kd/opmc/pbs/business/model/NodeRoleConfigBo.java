/*
 * The role definition's confjson as a bean. Only isscorenext (the score refers to the previous
 * node) is read here; other keys of the JSON are left to their own readers.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class NodeRoleConfigBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isscorenext;

    public boolean getIsscorenext() {
        return isscorenext;
    }

    public void setIsscorenext(boolean isscorenext) {
        this.isscorenext = isscorenext;
    }
}
