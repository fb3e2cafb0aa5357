package kd.epm.epdm.business.etl;

import java.util.Map;

/**
 * The service "EtlCallbackService": the integration platform reports the status of an ETL run here.
 */
public class EtlCallbackService {

    /** Records the run's status; the answer is IscxService.callback's. */
    public Map<String, Object> iscxRunningStatus(Map<String, Object> status) {
        // A new IscxService is made for each callback.
        return new IscxService().callback(status);
    }
}
