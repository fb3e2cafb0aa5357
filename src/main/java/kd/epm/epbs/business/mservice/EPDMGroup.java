package kd.epm.epbs.business.mservice;

import java.io.Serializable;

/**
 * The grouping of a data-model query: the group-by fields, and the aggregate (COUNT, SUM, MAX, MIN, AVG) with its
 * argument.
 */
public class EPDMGroup implements Serializable {
    private String fields;
    /**
     * Any text is kept; nothing here checks it against the aggregate names.
     */
    private String action;
    /**
     * The field or expression the aggregate takes.
     */
    private String param;

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
