/*
 * Runs the audit summary queue consumer against an embedded Elasticsearch server. The server's
 * port reaches the search service through the epbs.es.audit.port system property. Each message is
 * wrapped as an MQMessage of the audit summary type, and the consumer indexes the body's content
 * JSON under the index named by _esindex. A body without _esindex is discarded. Text that is not
 * JSON, or that names an unknown message type, makes publish throw, so the message is never
 * settled.
 */
package kd.epm.epbs.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONException;

import kd.bos.es.ElasticsearchServer;
import kd.bos.mq.MessageQueues;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.MQMessageTypeEnum;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

class MQConsumerFacadeTest {
    private static final String QUEUE = "epbs_audit_summary_log";
    private static ElasticsearchServer es;

    @BeforeAll
    static void setUp() throws IOException {
        // The port the server actually took is read back with getPort, not assumed from the
        // argument.
        es = ElasticsearchServer.start(0);
        System.setProperty("epbs.es.audit.port", String.valueOf(es.getPort()));
    }

    @AfterAll
    static void tearDown() {
        es.stop();
        // Clearing the property stops later test classes from pointing at the stopped server.
        System.clearProperty("epbs.es.audit.port");
    }

    private static String publish(Map<String, Object> body) {
        // genSendMQFormatMessage turns the typed message into the text the queue carries; tests
        // that bypass it publish raw strings instead.
        return MessageQueues.publish(QUEUE, new MQMessage(MQMessageTypeEnum.Type_Audit_Summary_Log, body).genSendMQFormatMessage());
    }

    @Test
    void auditSummaryMessageLandsInItsIndexAndIsAcked() {
        Map<String, Object> body = new HashMap<>();
        body.put("_esindex", "mq-audit-summary");
        body.put("content", "{\"eventId\":\"ev-mq\",\"cubeNumber\":\"C451\"}");
        assertEquals(MessageQueues.ACKED, MessageQueues.getState(publish(body)));

        // The term query on eventId finds the one document stored, whose fields come from parsing
        // the content string.
        SearchHits hits = ElasticSearchService.getInstance().search("mq-audit-summary",
                new SearchSourceBuilder().query(QueryBuilders.termQuery("eventId", "ev-mq")));
        assertEquals(1, hits.getTotalHits().value);
        assertEquals("C451", hits.getHits()[0].getSourceAsMap().get("cubeNumber"));
    }

    @Test
    void messageWithoutIndexIsDiscardedAndBadTextIsNotSettled() {
        Map<String, Object> body = new HashMap<>();
        body.put("content", "{\"eventId\":\"ev-lost\"}");
        assertEquals(MessageQueues.DISCARDED, MessageQueues.getState(publish(body)));

        // Raw strings skip MQMessage. Invalid JSON fails while parsing, and valid JSON with an
        // unknown messageType fails with IllegalArgumentException when the type is resolved.
        assertThrows(JSONException.class, () -> MessageQueues.publish(QUEUE, "not json"));
        assertThrows(IllegalArgumentException.class, () -> MessageQueues.publish(QUEUE, "{\"messageType\":\"Type_Unknown\"}"));
    }
}
