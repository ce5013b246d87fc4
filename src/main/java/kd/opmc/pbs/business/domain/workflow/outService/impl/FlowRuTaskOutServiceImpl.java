package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.outService.IFlowRuTaskOutService;

/**
 * Default batch task lookup that ignores all its arguments and always returns an empty array, so
 * this implementation never finds batch tasks.
 */
public class FlowRuTaskOutServiceImpl implements IFlowRuTaskOutService {

	@Override
	public DynamicObject[] getBatchTaskDtailsExt(Long taskId, QFilter cusFilter, Map<Long, String> taskUnicodeMap) {
		return new DynamicObject[0];
	}
}
