/*
 * Default of the task-status monitor extension point, run after every task save or delete with
 * the tasks before and after the write: nothing is watched, and the result is an empty map.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowTaskOutService;

public class WorkFlowTaskOutServiceImpl implements IWorkFlowTaskOutService {

    @Override
    public Map<Object, Object> taskStatusMonitor(DynamicObject[] taskDyns, DynamicObject[] evaObjIs) {
        return new HashMap<>(1);
    }
}
