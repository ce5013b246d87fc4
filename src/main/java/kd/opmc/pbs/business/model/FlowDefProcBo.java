/*
 * A process definition handed to the node initialisation of saved definitions.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class FlowDefProcBo implements Serializable {

    private static final long serialVersionUID = 1L;
}
