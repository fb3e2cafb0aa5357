package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The service the integration platform reports a run's status to: the data-management app's ETL callback service.
 */
public class StatusCallback {

    /**
     * All four values are final and have no setters, so every callback written names the same
     * cloud, app, service and method.
     */
    @JsonProperty("cloud_id")
    private final String cloudId = "epm";

    @JsonProperty("app_id")
    private final String appId = "epdm";

    @JsonProperty("remote_service")
    private final String remoteService = "EtlCallbackService";

    /**
     * Without a JsonProperty this goes out under its own name, "method".
     */
    private final String method = "iscxRunningStatus";

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getRemoteService() {
        return remoteService;
    }

    public String getMethod() {
        return method;
    }
}
