/*
 * Process-wide cache of workflow definitions used when processes are created and started in batch.
 * Keyed by workflow id (equal to the flow version id); values are CommonWorkflowCacheBo.
 */
package kd.opmc.pbs.common.constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkFlowRuConstants {

    public static final Map<Long, Object> WORKFLOW_MAP = new ConcurrentHashMap<>(16);

}
