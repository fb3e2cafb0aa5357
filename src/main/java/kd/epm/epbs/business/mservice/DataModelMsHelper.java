/*
 * Calls the EPDM DataModelService for queries and DataModelCUDService for create, update and
 * delete. A query takes two round trips: getQueryId sends the request and reads 'qid', then
 * queryData sends that id. A batch change also takes two: getMultCUDId registers the request list
 * and returns a 'CUDid', then actionMult sends one parameter map per request carrying that id, the
 * pkey and, for C or U, the row data found by pkey. Every dispatch passes through the
 * three-argument invokeBizService.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.relation.RdQueryService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class DataModelMsHelper {
    /**
     * Created for RdQueryService's class, so entries are logged under that name.
     */
    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(RdQueryService.class);
    public static final String serviceName = "DataModelService";
    public static final String serviceNameCUD = "DataModelCUDService";

    public static final String getQueryId = "getQueryId";
    public static final String queryData = "queryData";

    public static final String getCUDId = "createCUDid";
    public static final String create = "create";
    public static final String update = "update";
    public static final String delete = "delete";

    public static final String getMultCUDId = "createMultCUDid";
    public static final String actionMult = "actionMult";

    /**
     * Action codes compared with EPDMCUDRequest.getAction() in actionMult.
     */
    public static final String ACTION_C = "C";
    public static final String ACTION_U = "U";
    public static final String ACTION_D = "D";

    public static final String COUNT = "count";
    public static final String PKEY = "pkey";



    /**
     * Keys for row data: created rows go under 'rows', an updated row under 'row'.
     */
    public static final String ACTION_C_ROW = "rows";
    public static final String ACTION_U_ROW = "row";

    /**
     * Returns the response only when it is non-null with code 200; otherwise logs service, method,
     * request JSON, code and message, then throws KDBizException, using code 0 and an empty
     * message for a null response.
     */
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String serviceName, String methodName, Object request) {
        EPDMDataResponse<Map<String, Object>> response = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService(AppTypeEnum.EPDM.getColudNum(), AppTypeEnum.EPDM.getMserivceAppId(), serviceName, methodName, new Object[]{request});
            if (null != response && response.getCode() == 200) {
                return response;
            }
            int code = null != response ? response.getCode() : 0;
            String msg = null != response ? response.getMessage() : "";

            LOG.error(String.format("%s-%s:req=[%s], rsp=[%s,%s]",serviceName, methodName,
                          SerializationUtils.toJsonString(request), code, msg));
            throw new KDBizException(new ErrorCode(String.valueOf(code), msg));
    }


    //查询
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String methodName, Object request) {
        return invokeBizService(serviceName, methodName, request);
    }

    //增删改
    public EPDMDataResponse<Map<String, Object>> invokeBizServiceCUD(String methodName, Object request) {
        return invokeBizService(serviceNameCUD, methodName, request);
    }

    //获取查询id
    public Long getQueryId(EPDMDataRequest request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(getQueryId, request);
        // The response data must hold 'qid' as a Long.
        return (Long) response.getData().get("qid");
    }

    public EPDMDataResponse<Map<String, Object>> queryData(EPDMDataRequest request) {
        Long qid = this.getQueryId(request);
        // Sends the bare id, not the original request, as the query payload.
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(queryData, qid);
        return response;
    }


    public Long getMultCUDId(List<EPDMCUDRequest> requests) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizServiceCUD(getMultCUDId, requests);
        return (Long) response.getData().get("CUDid");
    }

    /**
     * A new map on each call, seeded only with 'CUDid'.
     */
    protected Map<String, Object> buildCUDParams(Long cudid) {
        Map<String, Object> params = new HashMap<>();
        params.put("CUDid", cudid);
        return params;
    }

    public EPDMDataResponse<Map<String, Object>> actionMult(List<EPDMCUDRequest> requests, Map<String, Object> requestRows) {
        List<Map<String, Object>> paramList = new ArrayList<>(requests.size());
        // One id is obtained for the whole list and shared by every parameter map built below.
        Long cudid = this.getMultCUDId(requests);

        for (EPDMCUDRequest request : requests) {
            Map<String, Object> params = buildCUDParams(cudid);

            // Delete and any other action keep rowKey empty, so only CUDid and pkey are sent for
            // them.
            String rowKey = "";
            if (ACTION_C.equals(request.getAction())) {
                rowKey = ACTION_C_ROW;
            } else if (ACTION_U.equals(request.getAction())) {
                rowKey = ACTION_U_ROW;
            }

            params.put(PKEY, request.getPkey());

            if (StringUtils.isNotEmpty(rowKey)) {
                // e.g. action U with pkey 'k1' yields {CUDid: id, pkey: 'k1', row:
                // requestRows.get('k1')}; a pkey absent from requestRows puts null.
                params.put(rowKey, requestRows.get(request.getPkey()));
            }

            paramList.add(params);
        }
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizServiceCUD(actionMult, paramList);
        return response;

    }


}
