package kd.epm.epbs.business.log.olap;

import kd.epm.epbs.business.log.trace.TraceOpLog;

/**
 * One change of a cell in the OLAP transaction history: the transaction that wrote it, the trace
 * id that transaction carried, the value written and when. The operation log is filled in
 * afterwards from epbs_traceoplog.
 */
public class TransactionTraceInfo {

    /**
     * A primitive, so it reads 0 until set.
     */
    private long transactionId;
    /**
     * A Long, so unlike the transaction id it can stay null.
     */
    private Long traceId;
    private String value;
    /**
     * The time is kept as text, not parsed.
     */
    private String time;
    /**
     * Null until filled in from epbs_traceoplog.
     */
    private TraceOpLog opLog;

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public TraceOpLog getOpLog() {
        return opLog;
    }

    public void setOpLog(TraceOpLog opLog) {
        this.opLog = opLog;
    }
}
