/*
 * Receives success and failure events for sent messages and turns each one into a status update on
 * the logs for that message id. Each handler stamps the current time, pairs it with SUCCEEDED or
 * FAILED, and passes the result to MsgLogDomainService without forcing a flush. As a result, the
 * change is usually queued in the shared cache until enough callbacks have collected.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.dto.MessageCenterCallBackDto;
import kd.opmc.pbs.common.enums.MsgLogStatusEnum;

public class MessageCenterCallBackService implements IMsgEventListener {
	private static final Log LOG = LogFactory.getLog(MessageCenterCallBackService.class);
	
	@Deprecated
	public static MessageCenterCallBackService getInstance() {
		return (MessageCenterCallBackService)ServiceFactory.getService(MessageCenterCallBackService.class);
	}
	
    public void subSuccessMsgInfo(Long msgId,Map<String, Object> data) {
    	LOG.info("MessageCenterCallBackService.subSuccessMsgInfo:data[{}]", data);
    	// The push time is kept as text in DatePattern.YYYY_MM_DD_HH_MM_MS, so it can be parsed
    	// back with the same pattern when the queue is flushed; the data map is only logged.
    	MessageCenterCallBackDto successDto = new MessageCenterCallBackDto(msgId,DateUtils.dateToString(new Date(),DatePattern.YYYY_MM_DD_HH_MM_MS),MsgLogStatusEnum.SUCCEEDED.getValue());
    	MsgLogDomainService msgLogDomainService = new MsgLogDomainService();
    	msgLogDomainService.updateMsgLogsByMsgId(successDto,false);
    }

    public void subFailMsgInfo(Long msgId,Map<String, Object> data) {
    	LOG.info("MessageCenterCallBackService.subFailMsgInfo:data[{}]", data);
    	MessageCenterCallBackDto failDto = new MessageCenterCallBackDto(msgId,DateUtils.dateToString(new Date(),DatePattern.YYYY_MM_DD_HH_MM_MS),MsgLogStatusEnum.FAILED.getValue());
    	MsgLogDomainService msgLogDomainService = new MsgLogDomainService();
    	msgLogDomainService.updateMsgLogsByMsgId(failDto,false);
    }
}
