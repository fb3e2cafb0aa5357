/*
 * Holds one sort entry of the query, filled from a task-entry row. The mode is kept as read and is
 * never checked against ASC or DESC.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field the query orders by, ASC or DESC.
 */
public class OrderField implements IField {

    private String field;

    private String mode;

    /**
     * Copies sort_field and sort_mode from the row, then returns this so the call can be chained.
     */
    @Override
    public OrderField init(DynamicObject src) {
        setField(src.getString("sort_field"));
        setMode(src.getString("sort_mode"));
        return this;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
