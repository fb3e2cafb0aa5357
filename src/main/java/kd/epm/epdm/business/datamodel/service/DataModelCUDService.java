package kd.epm.epdm.business.datamodel.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;

/**
 * The service "DataModelCUDService": writes to a data model's table as one queued task (see
 * DataModelCURDServiceHelper).
 */
public class DataModelCUDService {

    /** Queues the requests as one task; data: {"CUDid": task id}. */
    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests) {
        return ServiceAnswer.of(() -> Collections.singletonMap("CUDid", DataModelCURDServiceHelper.createMultCUDid(requests)));
    }

    /**
     * Runs the queued requests of a task. Each entry holds the task id ("CUDid"), the request's key ("pkey") and
     * its rows: "rows" (a list) for a create, "row" (the new values) for an update. The data lists one result per
     * entry: "pkey", "count" and "time" (and the update's or delete's "where"). The entries run in one transaction: a
     * failed one undoes the others.
     */
    public EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params) {
        return ServiceAnswer.of(() -> {
            // The task id is read from the first entry only; an empty list throws before any
            // transaction starts.
            long cudId = D.l(params.get(0).get("CUDid"));
            Map<String, EPDMCUDRequest> requests = new HashMap<>();
            // Requests are keyed by pkey; when two share a key, the last one is kept.
            DataModelCURDServiceHelper.toRequest(cudId, EPDMCUDRequest.class).forEach(r -> requests.put(r.getPkey(), r));
            List<Map<String, Object>> results = new ArrayList<>(params.size());
            // required joins a transaction already open on the thread, so a failure here also
            // rolls back the caller's work in that transaction.
            TXUtils.required(tx -> {
                for (Map<String, Object> param : params) {
                    EPDMCUDRequest request = requests.get(D.s(param.get("pkey")));
                    // An unknown pkey stops the run, and the entries already done roll back with
                    // the transaction.
                    if (request == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("请求[%s]不在该任务中。",
                                "DataModelCUDService_1", "epm-epbs-business"), param.get("pkey")));
                    }
                    Map<String, Object> result;
                    // String.valueOf turns a null action into "null", which reaches default
                    // instead of throwing NullPointerException.
                    switch (String.valueOf(request.getAction())) {
                        case "C":
                            // A "rows" value that is not a list throws ClassCastException, which
                            // rolls back the whole run.
                            result = DataModelCURDServiceHelper.create(request, cudId, (List<Map<String, Object>>) param.get("rows"));
                            break;
                        case "U":
                            result = DataModelCURDServiceHelper.update(request, cudId, (Map<String, Object>) param.get("row"));
                            break;
                        case "D":
                            result = DataModelCURDServiceHelper.delete(request, cudId);
                            break;
                        default:
                            throw new KDBizException(String.format(ResManager.loadKDString("不支持的操作[%s]。",
                                    "DataModelCUDService_2", "epm-epbs-business"), request.getAction()));
                    }
                    // The helpers' result maps are written to here, so they must be mutable.
                    result.put("pkey", request.getPkey());
                    results.add(result);
                }
            });
            // The results follow the order of the entries, one per entry.
            return results;
        });
    }
}
