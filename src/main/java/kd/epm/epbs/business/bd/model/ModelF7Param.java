/*
 * Serializable parameter object for a model F7 picker. It carries a list of app numbers, an entity
 * number and the isLimitManager flag, which starts as true.
 */
package kd.epm.epbs.business.bd.model;

import java.io.Serializable;
import java.util.List;

public class ModelF7Param implements Serializable {

    private static final long serialVersionUID = -6201633528243709267L;

    private List<String> appnums;

    /**
     * Reachable only through newInstance; the object it creates has null appnums until setAppnums
     * is called.
     */
    private ModelF7Param(){

    }

    public ModelF7Param(List<String> appnums) {
        this.appnums = appnums;
    }

    public static ModelF7Param newInstance(){
        return new ModelF7Param();
    }


    /**
     * Defaults to true, so isLimitManager reports true unless setLimitManager(false) is called.
     */
    private boolean isLimitManager = true;

    private String entityNum;

    public List<String> getAppnums() {
        return appnums;
    }

    public void setAppnums(List<String> appnums) {
        this.appnums = appnums;
    }

    public boolean isLimitManager() {
        return isLimitManager;
    }

    /**
     *  是否只显示管理的体系
     * @param limitManager
     */
    public void setLimitManager(boolean limitManager) {
        isLimitManager = limitManager;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }
}
