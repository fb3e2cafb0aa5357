/*
 * Envelope for one rule page message: a type tag, a payload of any type and a key, stamped with
 * the current user time when it is built.
 */
package kd.epm.epbs.business.rules.models;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * <pre>
 *     业务规则请求类
 * </pre>
 */
public class PluginCallbackEvent<T> {

    /**
     * <pre>
     *     请求类型
     * </pre>
     */
    public String  dataType;

    /**
     * <pre>
     *     请求时间
     * </pre>
     */
    public String t;

    public T data;

    public String primaryKey;

    /**
     * Leaves dataType and data null, while primaryKey starts as an empty string rather than null.
     */
    public  PluginCallbackEvent(){
        this.t= TimeServiceHelper.formatUserNow();
        this.primaryKey = "";
    }

    public  PluginCallbackEvent(String dataType,T data){
        this.dataType= dataType;
        this.data = data;
        this.t=TimeServiceHelper.formatUserNow();
        this.primaryKey = "";
    }

    /**
     * Stores primaryKey as passed, so a null here stays null, unlike the other two constructors.
     */
    public  PluginCallbackEvent(String dataType,T data,String primaryKey){
        this.dataType= dataType;
        this.data = data;
        this.t=TimeServiceHelper.formatUserNow();
        this.primaryKey = primaryKey;
    }

}
