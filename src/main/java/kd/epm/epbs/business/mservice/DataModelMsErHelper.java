/*
 * Calls the EPDM MainModelService to create tables, check reverse generation, list fields and add
 * or delete fields. Instances hold appNum and formId, set through init or setters, but the calls
 * shown send only the caller's request map. invokeBizService logs timestamped input and output
 * JSON around the dispatch and turns a null or non-200 response into a KDBizException, which its
 * catch then wraps in a RuntimeException. invokeBizServiceReList applies the same status rule
 * without logging or wrapping.
 */
package kd.epm.epbs.business.mservice;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * @description DataEr数据模型服务调用的帮助类
 */
public class DataModelMsErHelper {
    private static final Log LOG = LogFactory.getLog(DataModelMsErHelper.class);
    /**
     * Remote service name used by every call in this class.
     */
    public static final String serviceName = "MainModelService";

    /**
     * Remote method names passed as methodName to the two invoke methods.
     */
    public static final String CREATE = "create";
    public static final String FIELDS = "fields";
    public static final String DELFIELD = "delField";
    public static final String ADDFIELD = "addField";
    public static final String ISCREVERSE = "iscReverse";

    /**
     * Start as empty strings, not null, until init or a setter runs.
     */
    private String appNum = "";
    private String formId = "";

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void init(String appNum, String formId) {
        this.appNum = appNum;
        this.formId = formId;
    }

    /**
     * Logs under '<method>-in' and '<method>-out' with fastjson-serialized request and response;
     * the response is logged before its status is checked, so failed replies are still recorded.
     */
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String methodName, Object request) {
        EPDMDataResponse<Map<String, Object>> response = null;
        try {
            StringBuilder inparam = new StringBuilder();
            inparam.append("[time]").append(DateTimeUtils.format(new Date())).append("[params-in]").append(JSON.toJSONString(request));
            StringBuilder methodNamesb = new StringBuilder();
            methodNamesb.append(methodName).append("-in");
            LOG.info(methodNamesb.toString(), inparam.toString());
            response = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService(AppTypeEnum.EPDM.getColudNum(), AppTypeEnum.EPDM.getMserivceAppId(), serviceName, methodName, new Object[]{request});
            StringBuilder outparam = new StringBuilder();
            StringBuilder methodNamesbOut = new StringBuilder();
            methodNamesbOut.append(methodName).append("-out");
            outparam.append("[time]").append(DateTimeUtils.format(new Date())).append("[params-out]").append(JSON.toJSONString(response));
            LOG.info(methodNamesbOut.toString(), outparam.toString());
            // A null response reports code 0 and an empty message; e.g. code 500 with message 'x'
            // becomes KDBizException with ErrorCode('500', 'x').
            if (null == response || response.getCode() != 200) {
                int code = null != response ? response.getCode() : 0;
                String msg = null != response ? response.getMessage() : "";
                throw new KDBizException(new ErrorCode(String.valueOf(code), msg));
            }
            return response;
        } catch (Exception e) {
            StringBuilder outparam = new StringBuilder();
            StringBuilder methodNamesbOut = new StringBuilder();
            methodNamesbOut.append(methodName).append("-error");
            outparam.append("[ex]").append(e);
            LOG.error(methodNamesbOut.toString(), outparam.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Same null and non-200 rule for list-valued data, but with no logging, so the KDBizException
     * reaches the caller unwrapped.
     */
    public EPDMDataResponse<List<Map<String, Object>>> invokeBizServiceReList(String methodName, Object request) {
        EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService(AppTypeEnum.EPDM.getColudNum(), AppTypeEnum.EPDM.getMserivceAppId(), serviceName, methodName, new Object[]{request});
            if (null != response && response.getCode() == 200) {
                return response;
            }
            int code = null != response ? response.getCode() : 0;
            String msg = null != response ? response.getMessage() : "";
            throw new KDBizException(new ErrorCode(String.valueOf(code), msg));
    }


    //创建表
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(CREATE, request);
        return response;
    }

    //判断表是否已经反向生成过表结构
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(ISCREVERSE, request);
        return response;
    }

    //根据编目查询表字段
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> request) {
        // Uses the list variant because this method's response data is typed as a list of maps.
        EPDMDataResponse<List<Map<String, Object>>> response = this.invokeBizServiceReList(FIELDS, request);
        return response;
    }

    //删除字段
    public EPDMDataResponse<Map<String, Object>> delField(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(DELFIELD, request);
        return response;
    }

    //新增字段
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(ADDFIELD, request);
        return response;
    }


}
