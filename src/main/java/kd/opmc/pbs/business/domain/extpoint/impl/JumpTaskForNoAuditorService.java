/*
 * Default of the jump extension point for audit nodes without auditors: no task is jumped. The map
 * is empty but not null, since the caller reads it.
 */
package kd.opmc.pbs.business.domain.extpoint.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.extpoint.IJumpTaskForNoAuditorService;

public class JumpTaskForNoAuditorService implements IJumpTaskForNoAuditorService {

    @Override
    public Map<Boolean, DynamicObject> needJumpTasks(DynamicObject billObj) {
        return new HashMap<>(1);
    }
}
