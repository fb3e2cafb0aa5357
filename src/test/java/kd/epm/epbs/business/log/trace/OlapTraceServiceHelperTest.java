/*
 * Checks how operation information gathered during one request becomes a trace operation log row
 * when the request ends. Each test installs a request context with a hex trace id, calls
 * setTraceOpInfo and setTraceLog in some order, and then releases the thread locals, which
 * triggers the write. The row is keyed by the given unique id, or by the trace id read as hex when
 * none is given. A request that never calls setTraceLog writes no row. fillTracemsg later joins
 * transaction history entries to these rows by trace id and can filter them by user and by
 * operation type.
 */
package kd.epm.epbs.business.log.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.api.AppLogInfo;
import kd.bos.util.ThreadLocals;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.business.model.ModelTestData;

class OlapTraceServiceHelperTest {

    /**
     * The code is the lower-cased name, which is what the optype column stores. Every constant
     * reports group 1.
     */
    enum OpType implements IOlapOpType {
        SAVE, CALC;

        @Override
        public String getCode() {
            return name().toLowerCase();
        }

        @Override
        public String getDesc() {
            return name();
        }

        @Override
        public int getGroup() {
            return 1;
        }
    }

    /**
     * This single target stores "report" as its optarget.
     */
    enum OpTarget implements IOlapOpTarget {
        REPORT;

        @Override
        public String getCode() {
            return "report";
        }

        @Override
        public String getDesc() {
            return "Report";
        }
    }

    /** A request on this thread, as the platform starts it. */
    private static void request(String traceId, long userId) {
        // A fresh RequestContext for the user is installed on this thread. The trace id is hex
        // text, so "2329" becomes the log key 0x2329 (9001).
        RequestContext context = ModelTestData.context(userId);
        context.setUserName("user" + userId);
        context.setTraceId(traceId);
    }

    /**
     * Only the trace id is filled in, which is all fillTracemsg needs to match an entry against a
     * log.
     */
    private static TransactionTraceInfo history(long traceId) {
        TransactionTraceInfo info = new TransactionTraceInfo();
        info.setTraceId(traceId);
        return info;
    }

    @Test
    void requestEndWritesTheTraceOperationLog() {
        request("2329", 42L);
        OlapTraceServiceHelper.setTraceOpInfo(OpType.SAVE, OpTarget.REPORT);
        OlapTraceServiceHelper.setTraceOpInfo("RPT-01");
        // A null unique id lets the hex trace id stand in as the key. The extension JSON is stored
        // unchanged in extinfo.
        OlapTraceServiceHelper.setTraceLog(null, "{\"sheet\":1}");
        // Releasing the thread locals ends the request. Only after this call can the row be
        // queried.
        ThreadLocals.release();

        DynamicObjectCollection rows = TraceOpLogService.getInstance().queryTraceOpLogByTraceid("2329");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(0x2329L, row.getLong("uniqueid"), "no unique id given: the trace id stands in");
        assertEquals("save", row.getString("optype"));
        assertEquals("report", row.getString("optarget"));
        assertEquals("RPT-01", row.getString("optargetnum"));
        assertEquals("{\"sheet\":1}", row.getString("extinfo"));
        assertEquals("user42", row.getString("username"));
        assertNotNull(row.getDate("opdate"));
        assertNotNull(row.getString("detail"), "without an interface operation the call chain is kept");

        // 0x2329 matches the row just written, while 123 matches no row.
        List<TransactionTraceInfo> tis = new ArrayList<>(Arrays.asList(history(0x2329L), history(123L)));
        // With no user or type filter, an entry without a log stays in the list and gets the
        // shared EMPTY_LOG.
        TraceOpLogService.getInstance().fillTracemsg(tis, null, null);
        assertEquals("save", tis.get(0).getOpLog().getOptype());
        assertSame(TraceOpLogService.EMPTY_LOG, tis.get(1).getOpLog(), "history without a log keeps its row");
    }

    @Test
    void interfaceOperationsAreJoinedAndOnlyOlapTracesAreSaved() {
        request("3a01", 43L);
        AppLogInfo open = new AppLogInfo();
        open.setOpName("open");
        open.setOpDescription("open the report");
        open.setOpTime(new Date(0L));
        AppLogInfo calc = new AppLogInfo();
        calc.setOpName("calculate");
        // open has a description and calc has none, so calc's name stands in. The parts join with
        // ";", giving "open the report;calculate". opname and opdate come from the first
        // operation.
        OlapTraceServiceHelper.setTraceLog(Arrays.asList(open, calc));
        OlapTraceServiceHelper.setTraceOpInfo(OpType.CALC, null, "R1");
        // A null type and an empty target number are ignored, but the target is taken, so the row
        // ends up calc / report / R1.
        OlapTraceServiceHelper.setTraceOpInfo(null, OpTarget.REPORT, "");
        // The explicit unique id 14849 keys the row instead of 0x3a01. The row can still be found
        // by its trace id string.
        OlapTraceServiceHelper.setTraceLog(14849L, null);
        ThreadLocals.release();

        Map<Long, DynamicObject> logs = TraceOpLogService.getInstance().queryTraceOpLog(Collections.singleton(14849L), null, null);
        DynamicObject row = TraceOpLogService.getInstance().queryTraceOpLogByTraceid("3a01").get(0);
        assertEquals("calc", logs.get(14849L).getString("optype"), "a later call without a type keeps the first one");
        assertEquals("R1", row.getString("optargetnum"), "an empty target number keeps the earlier one");
        assertEquals("open the report;calculate", row.getString("opdesc"));
        assertEquals("open", row.getString("opname"));
        assertEquals(new Date(0L), row.getDate("opdate"));
        assertEquals("", row.getString("detail"), "the call chain is kept only without an interface operation");

        // A new context replaces the old one on this thread. Without a setTraceLog call nothing is
        // written for 3a02.
        request("3a02", 43L);
        OlapTraceServiceHelper.setTraceOpInfo(OpType.SAVE, OpTarget.REPORT, "R2");
        ThreadLocals.release();
        assertTrue(TraceOpLogService.getInstance().queryTraceOpLogByTraceid("3a02").isEmpty(), "no OLAP trace, no log");
    }

    @Test
    void filtersOfTheHistoryKeepOnlyMatchingLogs() {
        // big is 2147483657, past the int range. Its hex text becomes the trace id, so the row is
        // keyed by that long.
        long big = Integer.MAX_VALUE + 10L;
        request(Long.toHexString(big), 44L);
        OlapTraceServiceHelper.setTraceOpInfo(OpType.SAVE, OpTarget.REPORT, "R3");
        // Calling setTraceLog with two nulls is enough to mark the request for logging, keyed by
        // the trace id.
        OlapTraceServiceHelper.setTraceLog(null, null);
        ThreadLocals.release();
        request("4b01", 45L);
        OlapTraceServiceHelper.setTraceOpInfo(OpType.CALC, OpTarget.REPORT, "R4");
        OlapTraceServiceHelper.setTraceLog(null, null);
        ThreadLocals.release();

        assertEquals(2, TraceOpLogService.getInstance().queryTraceOpLog(Arrays.asList(big, 0x4b01L), null, null).size(),
                "ids on both sides of Integer.MAX_VALUE are found");
        List<TransactionTraceInfo> tis = new ArrayList<>(Arrays.asList(history(big), history(0x4b01L), history(77L)));
        // Filtering on user 45 with types "calc,,save" keeps only 0x4b01 (user 45, calc). big
        // belongs to user 44 and 77 has no log, so both are removed. With a filter set, an entry
        // without a log is dropped instead of getting EMPTY_LOG, and the empty type between the
        // commas does no harm.
        TraceOpLogService.getInstance().fillTracemsg(tis, Collections.singletonList(45L), "calc,,save");
        assertEquals(1, tis.size());
        assertEquals("calc", tis.get(0).getOpLog().getOptype());
        // The one entry left belongs to user 45, so a filter on user 44 removes it.
        TraceOpLogService.getInstance().fillTracemsg(tis, Collections.singletonList(44L), "calc");
        assertTrue(tis.isEmpty(), "a filter matching no log leaves no history");
    }
}
