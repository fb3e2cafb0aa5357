/*
 * Holds one row of an authorization-setting group as three final strings. Only the constructor
 * sets them, so a row never changes once it is made.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

/**
 * 授权设置分组中的一行：实体编码、维度（或业务）编码和显示名称
 */
public class AuthSetDetailBean implements Serializable {
    private static final long serialVersionUID = -1L;
    private final String entityNumber;
    private final String dimNumber;
    private final String name;

    /**
     * Each value is kept as given; nulls are not checked.
     */
    public AuthSetDetailBean(String entityNumber, String dimNumber, String name) {
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getName() {
        return name;
    }
}
