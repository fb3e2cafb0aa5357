/*
 * Receives ETL scheme status messages as raw maps and forwards each one unchanged to the remote
 * service described by a new StatusCallback. On success it logs the elapsed time, the message's
 * trigger_number and the JSON of the result, then acknowledges. Any exception discards the message
 * and logs it with the trigger number.
 */
package kd.epm.epbs.business.mq.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;

/**
 * @description etl方案执行消息
 */
public class EtlCallbackConsumer implements MessageConsumer {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EtlCallbackConsumer.class);

    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        // The cast sits outside the try, so a payload that is not a Map throws ClassCastException
        // without this method acking or discarding it.
        Map<?, ?> msg = (Map<?, ?>) message;

        try {
            // Starts the timer whose elapsed time infoEnd reports below.
            log.startWatch();
            StatusCallback statusCallback = new StatusCallback();
            Map<String, Object> rs = (Map<String, Object>) DispatchServiceHelper.invokeBizService(statusCallback.getCloudId(), statusCallback.getAppId(), statusCallback.getRemoteService(), statusCallback.getMethod(), new Object[]{message});

            ObjectMapper mapper = new ObjectMapper();
            log.infoEnd(String.format("epbs-consumer message-->%1$s:%2$s", msg.get("trigger_number"), mapper.writeValueAsString(rs)));
            // Ack comes only after the remote call and logging succeed; a failure in either leads
            // to discard instead.
            messageAcker.ack(messageId);
        } catch (Exception e) {
            messageAcker.discard(messageId);
            log.error(String.format("epbs-consumer-error,message is::%s", msg.get("trigger_number")), e);
        }
    }

}
