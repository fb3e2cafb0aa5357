/*
 * Plain bean for the top-level request. Jackson writes each field under the key named by its
 * @JsonProperty, or under its own name when there is none, alongside Base's id, number, name,
 * catalog and node_class_type. The nodes themselves live in the nested DataFlow, and this class
 * only carries settings and references around it. Nothing here validates or defaults a value, so
 * what a caller sets is exactly what gets serialized.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;

/**
 * The request that deploys a task on the integration platform as a data trigger: how it runs, where it reports
 * its start and end, its notices, its connectors and its data flow. Its number is the trigger's number.
 */
public class IscxRequest extends Base {

    /**
     * Free text serialized as "event_type"; it is not checked against any enum here.
     */
    @JsonProperty("event_type")
    private String eventType;

    /**
     * Being an int, an unset value is written as 0, not left out; the same holds for the other int
     * settings.
     */
    @JsonProperty("max_threads")
    private int maxThreads;

    @JsonProperty("work_area_size")
    private int workAreaSize;

    private int checkpoint;

    @JsonProperty("max_retry_times")
    private int maxRetryTimes;

    /**
     * A String, not a number, so its format and unit are whatever the caller puts in.
     */
    @JsonProperty("retry_interval")
    private String retryInterval;

    @JsonProperty("log_level")
    private String logLevel;

    /**
     * Start and end each have a notice queue and a topic, set independently; any left unset
     * serialize as null.
     */
    @JsonProperty("start_notice_mq")
    private String startNoticeMq;

    @JsonProperty("end_notice_mq")
    private String endNoticeMq;

    @JsonProperty("start_mq_topic")
    private String startMqTopic;

    @JsonProperty("end_mq_topic")
    private String endMqTopic;

    /**
     * Success and error notices are separate Notice objects; either may be null.
     */
    @JsonProperty("success_notice")
    private Notice successNotice;

    @JsonProperty("error_notice")
    private Notice errorNotice;

    /**
     * Flat string-to-string map serialized as "connector_ref". It is separate from the connector
     * items and settings held in the DataFlow.
     */
    @JsonProperty("connector_ref")
    private Map<String, String> connectorRef;

    /**
     * Keyed "callback" and distinct from callbackFunction just below, which is a plain string map.
     */
    private StatusCallback callback;

    @JsonProperty("callback_function")
    private Map<String, String> callbackFunction;

    @JsonProperty("data_flow")
    private DataFlow dataFlow;

    /**
     * Flat string map under "param". It is not the query's InputParam node.
     */
    private Map<String, String> param;

    /**
     * The no-argument constructor lets Jackson create the request when reading JSON. It also fixes
     * the catalog to Other, so getCatalog always reports Other's catalog.
     */
    public IscxRequest() {
        super(CatalogEnum.Other);
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getWorkAreaSize() {
        return workAreaSize;
    }

    public void setWorkAreaSize(int workAreaSize) {
        this.workAreaSize = workAreaSize;
    }

    public int getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(int checkpoint) {
        this.checkpoint = checkpoint;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public String getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(String retryInterval) {
        this.retryInterval = retryInterval;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getStartNoticeMq() {
        return startNoticeMq;
    }

    public void setStartNoticeMq(String startNoticeMq) {
        this.startNoticeMq = startNoticeMq;
    }

    public String getEndNoticeMq() {
        return endNoticeMq;
    }

    public void setEndNoticeMq(String endNoticeMq) {
        this.endNoticeMq = endNoticeMq;
    }

    public String getStartMqTopic() {
        return startMqTopic;
    }

    public void setStartMqTopic(String startMqTopic) {
        this.startMqTopic = startMqTopic;
    }

    public String getEndMqTopic() {
        return endMqTopic;
    }

    public void setEndMqTopic(String endMqTopic) {
        this.endMqTopic = endMqTopic;
    }

    public Notice getSuccessNotice() {
        return successNotice;
    }

    public void setSuccessNotice(Notice successNotice) {
        this.successNotice = successNotice;
    }

    public Notice getErrorNotice() {
        return errorNotice;
    }

    public void setErrorNotice(Notice errorNotice) {
        this.errorNotice = errorNotice;
    }

    public Map<String, String> getConnectorRef() {
        return connectorRef;
    }

    public void setConnectorRef(Map<String, String> connectorRef) {
        this.connectorRef = connectorRef;
    }

    public StatusCallback getCallback() {
        return callback;
    }

    public void setCallback(StatusCallback callback) {
        this.callback = callback;
    }

    public Map<String, String> getCallbackFunction() {
        return callbackFunction;
    }

    public void setCallbackFunction(Map<String, String> callbackFunction) {
        this.callbackFunction = callbackFunction;
    }

    public DataFlow getDataFlow() {
        return dataFlow;
    }

    public void setDataFlow(DataFlow dataFlow) {
        this.dataFlow = dataFlow;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }
}
