/*
 * Collects the login data for the defect service. The post address is loaded from app
 * configuration when the object is built. The app id and secret, account, tenant, user and defect
 * owner stay null until the caller sets them. The object is serializable, so it can be passed
 * along as one value.
 */
package kd.epm.epbs.business.permission.util;

import java.io.Serializable;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 缺陷服务的登录信息：服务地址、应用凭据、账套、租户、登录用户和缺陷负责人
 */
public class DmpLoginModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String postUrl;
    private String appId;
    private String appSecret;
    private String accountId;
    private String tenantId;
    private String userId;
    private String pic;

    /** The service's address is the EPBS app setting dmp.post.url; the rest is set by the caller. */
    public DmpLoginModel() {
        // The setting is read only here, so a later change to it does not reach an object already
        // built; setPostUrl replaces the value.
        this.postUrl = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(), AppConfigPropEnum.DMP_POST_URL);
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the secret exactly as stored.
     */
    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
