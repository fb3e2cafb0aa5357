/*
 * A plain mutable bean with a public no-argument constructor and one getter and setter per field.
 * It does no validation, so every field is null until its setter runs, and any value is accepted,
 * null or empty included. Callers fill it field by field before it is written out, and nothing in
 * the class decides which fields must be set.
 */
package kd.epm.epbs.common.elasticsearch.bean;

import java.util.Date;

/**
 * The summary document of one audited OLAP command: who ran it, from where, in which operation,
 * and the command itself. The event id joins it to the data documents the command wrote.
 */
public class OlapAuditSummaryEvent {
    /**
     * Plain text with no default; nothing here derives it or checks it.
     */
    private String esIndex;
    private String cubeNumber;
    private String traceId;
    /**
     * Kept exactly as given, since the class neither generates nor checks it, so the caller must
     * set the same value on the data documents for the join to hold.
     */
    private String eventId;
    private String ip;
    private String operateType;
    private String operateData;
    /**
     * The setter stores the caller's Date object itself rather than a copy, and the getter hands
     * out that same object, so changing it later changes this event's time.
     */
    private Date operateTime;
    private String userId;
    private String userName;
    private String appId;
    private String formId;
    private String opMethod;
    private String opKey;

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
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

    public String getOperateData() {
        return operateData;
    }

    public void setOperateData(String operateData) {
        this.operateData = operateData;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
