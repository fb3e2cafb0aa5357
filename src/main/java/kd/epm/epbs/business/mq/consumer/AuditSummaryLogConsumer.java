/*
 * Consumes an audit summary message by reading the target index name from its '_esindex' entry and
 * writing the 'content' entry as one document into that Elasticsearch index. A missing or empty
 * index name rejects the message before anything is written.
 */
package kd.epm.epbs.business.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 审计汇总日志消费者，将日志内容写入ES索引
 */
public class AuditSummaryLogConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(AuditSummaryLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        LOG.debug("audit_log consume message: " + messageId);
        String indexName = (String) message.getSendMessageValue("_esindex", null);
        if (StringUtils.isEmpty(indexName)) {
            // The IllegalArgumentException propagates to MQConsumerFacade, which catches it and
            // discards the message.
            throw new IllegalArgumentException("message body does not contain 'indexName'");
        }
        Map<String, Object> messageBody = message.getSendMessage();
        // Removes the routing entry from the body map, leaving only payload entries; the insert
        // below still reads only 'content'.
        messageBody.remove("_esindex");
        ElasticSearchService.getInstance().insertDoc(indexName, (String) messageBody.get("content"));
    }
}
