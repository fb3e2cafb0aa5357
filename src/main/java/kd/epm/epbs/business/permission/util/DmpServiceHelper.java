/*
 * Sends a bug record to a remote Dmp service over HTTP, using two login calls and then one insert
 * call. getAppToken posts the app credentials from the DmpLoginModel and reads app_token. apiLogin
 * trades that token plus the user id for an access_token. sendBugData runs both calls once per
 * instance before it posts the record. The login flag, the access token and the parameter map are
 * instance fields, so one helper reuses its token and its default parameters across sends. Each
 * failure is logged and rethrown as KDBizException with the original message.
 */
package kd.epm.epbs.business.permission.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class DmpServiceHelper {
    protected static final Log log = LogFactory.getLog(DmpServiceHelper.class);
    /**
     * Supplies the base URL, the credentials, the user id and the pic value for every request this
     * helper makes.
     */
    private DmpLoginModel dmpLogin;
    /**
     * Becomes true only after apiLogin has returned. A failed login leaves it false, so the next
     * sendBugData retries the whole login chain.
     */
    private boolean isLogin=false;
    private String accessToken=null;
    /**
     * Filled with default values on the first send and then reused. Values the consumer sets for
     * one send stay in the map for later sends unless they are overwritten.
     */
    private Map<String,String> queryParaMap=new HashMap<>(16);
    public DmpServiceHelper(DmpLoginModel dmpLogin) {
        this.dmpLogin=dmpLogin;
    }

    public String getAppToken() {
        try {
            Map<String, String> bodyMap = new HashMap<>(8);
            bodyMap.put("appId", dmpLogin.getAppId());
            bodyMap.put("appSecret", dmpLogin.getAppSecret());
            bodyMap.put("accountId", dmpLogin.getAccountId());
            bodyMap.put("tenantid", dmpLogin.getTenantId());
            String bodyStr = JSONObject.toJSONString(bodyMap);
            String appTokenURL = dmpLogin.getPostUrl() + "/api/getAppToken.do";
            String resultObj = doPostByHttpClient(appTokenURL, bodyStr);
            Map res = SerializationUtils.fromJsonString(resultObj, Map.class);
            Object data = res.get("data");
            String appToken = null;
            // When data is absent, the state is not checked and null is returned. When data is
            // present but state is missing, the toString call throws, and the catch turns that
            // into a KDBizException.
            if (null != data) {
                if ("success".equalsIgnoreCase(res.get("state").toString())) {
                    //data可能是map，也可能是jsonObject
                    if (data instanceof Map) {
                        // Map and JSONObject are the only shapes that are read; any other type of
                        // data leaves appToken null.
                        appToken = ((Map) data).get("app_token").toString();
                    } else if (data instanceof JSONObject) {
                        appToken = ((JSONObject) data).getString("app_token");
                    }
                } else {
                    throw new KDException("url " + appTokenURL + " login fail " + resultObj);
                }
            }
            return appToken;
        } catch (Exception e) {
            // The KDException thrown above is caught here as well, so callers receive a
            // KDBizException that carries the same message.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Posts the body as JSON with a UTF-8 content type and returns the raw response text. An
     * IOException is left to the caller's catch block.
     */
    private String doPostByHttpClient(String url, String data) throws IOException {
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json; charset=UTF-8");
        return HttpClientUtils.postjson(url, header, data);
    }

    /**
     * Exchanges the app token from getAppToken for an access token by posting the user id, a fixed
     * Mobile user type, the account and the tenant. Unlike getAppToken, this method checks the
     * state first, so any non-success reply throws even when it has no data.
     */
    public String apiLogin(String appToken) {
        try {
            Map<String, String> accessMap = new HashMap<>(8);
            accessMap.put("user", dmpLogin.getUserId());
            accessMap.put("usertype", "Mobile");
            accessMap.put("accountId", dmpLogin.getAccountId());
            accessMap.put("tenantid", dmpLogin.getTenantId());
            accessMap.put("apptoken", appToken);
            String accessString = JSONObject.toJSONString(accessMap);
            String accessTokenURL = dmpLogin.getPostUrl() + "/api/login.do";
            String resultObj = doPostByHttpClient(accessTokenURL, accessString);
            Map res = SerializationUtils.fromJsonString(resultObj, Map.class);
            String accessToken = null;
            if (!"success".equalsIgnoreCase(res.get("state").toString())) {
                throw new KDException(resultObj);
            }
            //data可能是map，也可能是jsonObject
            Object data = res.get("data");
            if (data instanceof Map) {
                accessToken = ((Map) data).get("access_token").toString();
            } else if (data instanceof JSONObject) {
                accessToken = ((JSONObject) data).getString("access_token");
            }
            return accessToken;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * @param consumer 每次发送前用于补充本次的查询参数
     */
    public void sendBugData(Consumer<Map<String, String>> consumer) {

        // The login chain and the default parameters run only on the first send of this instance;
        // later sends reuse the cached access token.
        if (!isLogin) {
            accessToken = apiLogin(getAppToken());
            isLogin = true;
            queryParaMap.put("product", ResManager.loadKDString("财务云数据检查服务", "DmpServiceHelper_1", "epm-epbs-business", new Object[0]));
            queryParaMap.put("bugtitle", ResManager.loadKDString("用例路径：苍穹&星瀚/财务云", "DmpServiceHelper_2", "epm-epbs-business", new Object[0]));
            queryParaMap.put("route", "667288590585171968");
            // The tenant code here, and the tenant id and account id below, come from the current
            // RequestContext and are fixed at the first send.
            String dataenv = String.format(ResManager.loadKDString("客户名称：%s", "DmpServiceHelper_3", "epm-epbs-business", new Object[0]), RequestContext.get().getTenantCode());
            queryParaMap.put("dataenv", dataenv);
            String name = String.format(ResManager.loadKDString("二开元数据隔离维度扫描数据：%1$s %2$s", "DmpServiceHelper_4", "epm-epbs-business", new Object[0]), RequestContext.getOrCreate().getTenantId(), RequestContext.get().getAccountId());
            queryParaMap.put("name", name);
            queryParaMap.put("bugdes", "");
            // The same pic value from the login model is sent as both pic and uid.
            queryParaMap.put("pic", dmpLogin.getPic());
            queryParaMap.put("uid", dmpLogin.getPic());
        }
        try {
            // The consumer edits the shared map in place before it is serialized, so its changes
            // also apply to later sends.
            consumer.accept(queryParaMap);
            String bodyStr = JSONObject.toJSONString(queryParaMap);
            // Wraps the single record in a data array with action insert, for example
            // {"data":[{...}],"action":"insert"}.
            String importData = "{\"data\":[\r\n" + bodyStr + "],\r\n" + "\"action\":\"insert\"}";
            System.out.println(importData);
            // The access token is passed in the query string, not in a header.
            String url = dmpLogin.getPostUrl() + "/kapi/app/dmp/DmpBugApi?access_token=" + accessToken;
            String msg = doPostByHttpClient(url, importData);
            // A blank reply counts as success. Otherwise the success field must be exactly the
            // string true, or the send fails.
            if (StringUtils.isNotBlank(msg)) {
                Map map = SerializationUtils.fromJsonString(msg, Map.class);
                String isSuccess = (String) map.get("success");
                if (!"true".equals(isSuccess)) {
                    throw new KDException("fail to send dmp bug:" + dmpLogin.getPostUrl() + "/kapi/app/dmp/DmpBugApi");
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns the live map, so callers see, and can change, the parameters the next send will
     * post. The map is empty until the first send.
     */
    public Map<String, String> getParams() {
        return queryParaMap;
    }
}
