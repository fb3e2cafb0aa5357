// Stand-in of the host platform's request context, written for this project: the current user, tenant, account and language of one thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String tenantId;
    private String accountId;
    private Lang lang;
    private String traceId;
    private String userName;
    private String loginIP;
    private String client;
    private long orgId;

    /** The context of the current thread, or null when none is set. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** The context of the current thread; an empty one is created and set when none is set. */
    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The tenant's code; the stand-in knows a tenant by its id alone. */
    public String getTenantCode() {
        return tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /** The id of the request's trace, in hex (e.g. "1a2b"). */
    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The address the user logged in from. */
    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    /** The kind of client the user works in, e.g. "web". */
    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
