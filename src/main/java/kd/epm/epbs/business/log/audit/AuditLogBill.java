/*
 * Plain bean with no logic or checks: every setter stores its argument as is and every getter
 * returns it, so the Date and the Map are shared with the caller rather than copied. Every field
 * stays null until it is set.
 */
package kd.epm.epbs.business.log.audit;

import java.util.Date;
import java.util.Map;

/**
 * One line of the audit log page: a data document (one cell change) joined with the summary of
 * the command that made it.
 */
public class AuditLogBill {

    private String eventId;
    /**
     * Declared as Object, so its concrete type is whatever the caller stores; readers must cast it
     * or call toString.
     */
    private Object dataDocId;
    private String traceId;
    private String userDy;
    private String ip;
    private String operateType;
    private String transactionType;
    /**
     * A mutable Date held by reference; changing the returned object changes this line's time.
     */
    private Date operateTime;
    /**
     * Maps text to text; the map is kept as given, so the caller that built it still owns it.
     */
    private Map<String, String> dimMemberToDojMap;
    /**
     * The old and new values are kept as text, the cell's value before and after the change.
     */
    private String oldValue;
    private String newValue;
    /**
     * Also a plain Object, with no type fixed here.
     */
    private Object typeChange;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Object getDataDocId() {
        return dataDocId;
    }

    public void setDataDocId(Object dataDocId) {
        this.dataDocId = dataDocId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserDy() {
        return userDy;
    }

    public void setUserDy(String userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public Map<String, String> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }

    public void setDimMemberToDojMap(Map<String, String> dimMemberToDojMap) {
        this.dimMemberToDojMap = dimMemberToDojMap;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Object getTypeChange() {
        return typeChange;
    }

    public void setTypeChange(Object typeChange) {
        this.typeChange = typeChange;
    }
}
