package kd.epm.epbs.common.tree;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * What a dynamic tree is built from: the entity whose rows are its nodes (each row with its id and its parent's
 * id), the fields and filters they are read with, how a node's text is shown and the node to focus.
 */
public class DynamicTreeContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private String focusTreeId;

    /** How a node's text is made from its row: its name. */
    public enum ShowTypeEnum {
        NAME
    }

    public DynamicTreeContext(String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public ShowTypeEnum getShowTypeEnum() {
        return ShowTypeEnum.NAME;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }
}
