/*
 * Describes one authorization business to be wired to the authorization setting entity: its id,
 * number, name, entity number, category and authorization type. Detail beans are grouped into
 * setting rows keyed by group id. The map is a LinkedHashMap by default, so groups keep the order
 * of their first insertion.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 授权业务Bean，对接授权设置实体
 *
 */
public class AuthBizBean implements Serializable {
    private static final long serialVersionUID = -1L;
    private long authbiz;
    private String name;
    private String entityNumber;

    private String number;

    /**
     * Has no constructor argument and stays null until setType runs.
     */
    private String type;// 授权业务分类

    /**
     * Zero until setAuthType runs.
     */
    private byte authType;// 授权类型

    /**
     * groupingby groupid
     * 使用linkedHashMap 实现组的有序性
     */
    private Map<Long, AuthSetRowBean> authSets = new LinkedHashMap<>(16);

    /**
     * Leaves authSets as the empty default map.
     */
    public AuthBizBean(long authbiz, String number, String name, String entityNumber) {
        this.authbiz = authbiz;
        this.name = name;
        this.entityNumber = entityNumber;
        this.number = number;
    }

    /**
     * Uses the given map itself in place of the default one, so later addData calls also change
     * the caller's map.
     */
    public AuthBizBean(long authbiz, String number, String name, String entityNumber, Map<Long, AuthSetRowBean> authSets) {
        this(authbiz, number, name, entityNumber);
        this.authSets = authSets;
    }

    public Map<Long, AuthSetRowBean> getDatas() {
        return authSets;
    }

    /**
     * The hasPerm value counts only when a group is first seen. For example, addData(7, a, true)
     * then addData(7, b, false) gives group 7 holding [a, b] with hasPerm still true.
     */
    public void addData(Long group, AuthSetDetailBean data, boolean hasPerm) {
        authSets.computeIfAbsent(group, k -> new AuthSetRowBean(group, hasPerm))
                .getDetails()
                .add(data);
    }

    public void setAuthSets(Map<Long, AuthSetRowBean> authSets) {
        this.authSets = authSets;
    }

    public long getAuthbiz() {
        return authbiz;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public byte getAuthType() {
        return authType;
    }

    public void setAuthType(byte authType) {
        this.authType = authType;
    }
}
