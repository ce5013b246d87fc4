/*
 * A user attached to a flow node.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class FlowUserBo implements Serializable {

    private static final long serialVersionUID = 1L;
}
