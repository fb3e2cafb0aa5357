/*
 * Checks that afterCollect fills in the collector and collect time of voucher rows from the
 * running-status row of their batch. The rows cover four cases: a batch with a status row, a batch
 * without one, no batch, and a row already filled. The results are read after waiting, first by
 * polling and then on a lock.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class EPMDVoucherCollectBackServiceTest {

    @BeforeAll
    static void setUp() {
        VoucherTestData.setUp();
    }

    private static DynamicObject row(String number) {
        return QueryServiceHelper.queryOne("epdm_voucherdesc", "collectorrow,collecttime",
                new QFilter("numberrow", "=", number).toArray());
    }

    @Test
    void afterCollectFillsTheCollectorOfEachBatchRow() throws InterruptedException {
        Date started = new Date(1_700_000_000_000L);
        Date before = new Date(1_600_000_000_000L);
        // The status row for batch 9101 gives collector 77 and the start time used below.
        ModelTestData.save("epdm_etl_running_status", "deployid", 9101L, "creater", 77L, "createtime", started);
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-CB-1", "batchno", "9101");
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-CB-2", "batchno", "9102", "collectorrow", 5L);
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-CB-3", "collectorrow", 5L);
        ModelTestData.save("epdm_voucherdesc", "numberrow", "V-CB-4", "batchno", "9101", "collectorrow", 5L, "collecttime", before);

        new EPMDVoucherCollectBackService().afterCollect();

        // The update happens later, so the test polls until V-CB-1 gets collector 77.
        assertTrue(VoucherTestData.waitFor(() -> row("V-CB-1").getLong("collectorrow") == 77L));
        // Taking and releasing the lock waits for any holder to finish before collecttime is read.
        DLock lock = DLock.create("EPMDVoucherHeadCreateService/createHead");
        lock.lock();
        lock.unlock();
        assertEquals(started, row("V-CB-1").getDate("collecttime"));
        // Batch 9102 has no status row, and its stored collector 5 is expected to read back as 0
        // with no time.
        assertEquals(0L, row("V-CB-2").getLong("collectorrow"));
        assertNull(row("V-CB-2").getDate("collecttime"));
        assertEquals(5L, row("V-CB-3").getLong("collectorrow"));
        // V-CB-4 already had a collector and time, and both are kept.
        assertEquals(5L, row("V-CB-4").getLong("collectorrow"));
        assertEquals(before, row("V-CB-4").getDate("collecttime"));
    }
}
