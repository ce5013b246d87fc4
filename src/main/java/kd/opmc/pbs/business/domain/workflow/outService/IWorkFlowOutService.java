/*
 * Declares the message-merge extension point, looked up through ServiceFactory. It takes a list of
 * send-message requests and returns a map from Long keys to Boolean flags.
 */
package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;

/**
 * @description 工作流自定义服务
 *
 **/
public interface IWorkFlowOutService {

	@Deprecated
	static IWorkFlowOutService getInstance() {
		return ServiceFactory.getService(IWorkFlowOutService.class);
	}

	/**
	 * 消息合并逻辑
	 * @param mergeList
	 */
	Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> mergeList);
}
