/*
 * Bundles a parameter value with a collection of operation log strings and a show flag. The
 * constructor without isShow leaves the flag false until setShow is called.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.util.Collection;

public class PsResultModel {
    private Object params;
    private Collection<String> operationLogs;
    private boolean isShow;

    public PsResultModel(Object params, boolean isShow, Collection<String> operationLogs) {
        this.params = params;
        this.isShow = isShow;
        this.operationLogs = operationLogs;
    }

    public PsResultModel(Object params, Collection<String> operationLogs) {
        this.params = params;
        this.operationLogs = operationLogs;
    }

    public Object getParams() {
        return params;
    }

    public Collection<String> getOperationLogs() {
        return operationLogs;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public void setOperationLogs(Collection<String> operationLogs) {
        this.operationLogs = operationLogs;
    }


}
