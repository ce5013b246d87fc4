/*
 * Sends task id lists to opmc_pbs_submittask_queue for SubmitTaskConsumer as JSON with taskIds and
 * businessType keys. publish always sends businessType "30". publishToDoMsgToMq takes the type
 * from its caller. The consumer compares that value with the TASK_UPDATE value to choose between
 * refreshing to-do messages and submitting tasks.
 */
package kd.opmc.pbs.business.application.impl.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRJSONUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 提交任务Publisher
 */
public class SubmitTaskPublisher {
    private static final Log LOGGER = LogFactory.getLog(SubmitTaskPublisher.class);

    /**
     * A null or empty list returns before a publisher is created. A publisher that has been opened
     * is closed in finally, and send errors are only logged.
     */
    public static void publish(List<Long> taskIdList) {

        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        LOGGER.info("【OPMC】-begin submittask publish");
        //实例化简单队列PUB对象
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "opmc_pbs_submittask_queue");
        try {
            //json对象
            JSONObject paramJsonObject = new JSONObject();
            //消息内容
            paramJsonObject.put("taskIds", taskIdList);
            //流程类别
            paramJsonObject.put("businessType", "30");
            //发消息
            pub.publish(HRJSONUtils.toString(paramJsonObject));
        } catch (Exception ex) {
            LOGGER.error("【OPMC】-SubmitTaskPublisher publish error,message : {0}", ex.getMessage());
        } finally {
            //关闭对象
            pub.close();
            LOGGER.info("SubmitTaskPublisher.close");
        }
        LOGGER.info("【OPMC】-end submittask publish");
    }



    /**
     * Uses the same queue and message shape as publish. businessType is passed through unchecked,
     * so the consumer's branch depends entirely on the caller's value.
     */
    public static void publishToDoMsgToMq(List<Long> taskIdList, String businessType){
        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        LOGGER.info("【OPMC】-begin publishToDoMsgToMq publish");
        //实例化简单队列PUB对象
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "opmc_pbs_submittask_queue");
        try {
            //json对象
            JSONObject paramJsonObject = new JSONObject();
            //消息内容
            paramJsonObject.put("taskIds", taskIdList);
            //流程类别
            paramJsonObject.put("businessType", businessType);
            //发消息
            pub.publish(HRJSONUtils.toString(paramJsonObject));
        } catch (Exception ex) {
            LOGGER.error("【OPMC】-SubmitTaskPublisher publishToDoMsgToMq error,message : {0}", ex.getMessage());
        } finally {
            //关闭对象
            pub.close();
            LOGGER.info("SubmitTaskPublisher.publishToDoMsgToMq.close");
        }
        LOGGER.info("【OPMC】-end publishToDoMsgToMq publish");
    }
}
