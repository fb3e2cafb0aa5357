package kd.epm.epbs.business.mservice;

import java.io.Serializable;

/**
 * One sort key of a data-model query: the field and its direction ("asc" or "desc").
 */
public class EPDMOrder implements Serializable {
    private String field;
    /**
     * The sort direction, not a field value.
     */
    private String value;

    /**
     * Leaves field and direction null until set.
     */
    public EPDMOrder() {
    }

    public EPDMOrder(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
