/*
 * Carries one export step from the builder to its optional interceptor: the table node, the WHERE
 * condition and the loaded record. Because the builder reads the table and condition back after
 * the interceptor runs, the setters can change which table and rows one statement covers.
 */
package kd.epm.epbs.business.multilingual;

import kd.bos.dataentity.entity.DynamicObject;

public class KsqlHandlerModel {
    private TableTree tableTree;
    private String where;
    private DynamicObject dy;

    public KsqlHandlerModel(TableTree tableTree, String where, DynamicObject dy) {
        this.tableTree = tableTree;
        this.where = where;
        this.dy = dy;
    }

    public TableTree getTableTree() {
        return tableTree;
    }

    public void setTableTree(TableTree tableTree) {
        this.tableTree = tableTree;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public DynamicObject getDy() {
        return dy;
    }

    public void setDy(DynamicObject dy) {
        this.dy = dy;
    }
}
