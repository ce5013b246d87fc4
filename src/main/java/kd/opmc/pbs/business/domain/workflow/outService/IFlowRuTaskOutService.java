package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 封装工作流任务接口
 *
 */
public interface IFlowRuTaskOutService {

	/**
	 * 批量查询待办
	 *
	 * @param taskId        任务id
	 * @param cusFilter     附加查询条件
	 * @param taskUnicodeMap key=任务id,value=待办流水号
	 * @return DynamicObject[] 当前用户处理的任务信息
	 */
	DynamicObject[] getBatchTaskDtailsExt(Long taskId,QFilter cusFilter,Map<Long, String> taskUnicodeMap);
}
