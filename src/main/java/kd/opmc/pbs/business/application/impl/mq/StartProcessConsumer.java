/*
 * Consumes start-process queue messages: it parses the JSON body, takes the batchStartIds list,
 * and hands it to BatchFlowTaskService under a cache lock keyed by the comma-joined ids. The lock
 * is checked, then set, then removed in the finally block, so a batch key is handled by one
 * consumer at a time. An empty list is acked at once. A lock that cannot be taken causes a deny.
 * Every other path, including a caught exception, ends in an ack.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 启动流程Consumer
 */
public class StartProcessConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(StartProcessConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean backup, MessageAcker messageAcker) {
        String msg = (String) body;
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        String batchStartIds = "";
        try {
            // The parsed map's values are read as List<Long>; ids such as [12, 34] become the lock
            // key "12,34".
            Map<String, List<Long>> taskMap = SerializationUtils.fromJsonString(msg, Map.class);
            List<Long> batchStartIdList = taskMap.get("batchStartIds");
            // A missing or empty list returns with the key still empty, and the finally block
            // still runs removeMQMessageLock with "".
            if (CollectionUtils.isEmpty(batchStartIdList)) {
                messageAcker.ack(messageId);
                return;
            } else {
                batchStartIds = batchStartIdList.stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(","));
            }

            LOGGER.debug("[OPMC]-Enter StartProcessConsumer.onMessage messageId:{},batchStartIds is {}", messageId, batchStartIds);

            //处理MQ消息缓存锁
            Boolean isGetMsgLock = flowRuProcBatchDomainService.getMQMessageLock(batchStartIds);

            if (isGetMsgLock) {
                LOGGER.debug("[OPMC]-getMQMessageLock true, messageId:{},batchStartIds is {}", messageId, batchStartIds);
                //设置锁
                flowRuProcBatchDomainService.setMQMessageLock(batchStartIds, "1");
                //处理批量流程任务
                BatchFlowTaskService batchFlowTaskService = new BatchFlowTaskService();
                batchFlowTaskService.dealBatchFlowTask(taskMap.get("batchStartIds"));
            } else {
                //未取到锁时拒绝消息，不再确认
                messageAcker.deny(messageId);
                batchStartIds = "";
                return;
            }

        } catch (Exception ex) {
            OpmcLogUtils.error("[OPMC]-StartProcessConsumer.onMessage", ex);
        } finally {
            flowRuProcBatchDomainService.removeMQMessageLock(batchStartIds);
        }
        messageAcker.ack(messageId);
    }
}
