/*
 * Publishes an ETL status message, as a plain map, to the queue. It then checks that the consumer
 * acknowledges it and records the run in epdm_etl_running_status. A body that is not a map makes
 * publish throw ClassCastException, so the payload must be a map.
 */
package kd.epm.epbs.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueues;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class EtlCallbackConsumerTest {
    /** The ETL status queue IscxService names (EPM_ETL_QUEUE); its consumer comes from the app's queue settings. */
    private static final String QUEUE = "1959480839792249856";

    @BeforeAll
    static void setUp() {
        ModelTestData.context(42L);
    }

    @Test
    void statusMessageReachesTheCallbackServiceAndIsAcked() {
        Map<String, Object> message = new HashMap<>();
        message.put("trigger_number", "EPM_T9");
        message.put("trigger_id", 9009L);
        message.put("stream_id", 8001L);
        message.put("state", "S");

        // publish returns a handle whose state, read at once, is already ACKED, so the consumer
        // has run by then.
        assertEquals(MessageQueues.ACKED, MessageQueues.getState(MessageQueues.publish(QUEUE, message)));

        // The running-status row is found by deployid, which holds the stream_id value 8001; its
        // task column takes the trigger_id 9009.
        DynamicObject row = QueryServiceHelper.queryOne("epdm_etl_running_status", "task,status,state",
                new QFilter("deployid", "=", 8001L).toArray());
        assertEquals(9009L, row.getLong("task"));
        // The message state S is stored as status 4.
        assertEquals("4", row.getString("status"));
        assertThrows(ClassCastException.class, () -> MessageQueues.publish(QUEUE, "not a map"));
    }
}
