package kd.epm.epbs.common.tree;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Texts of tree nodes.
 */
public final class TreeBuilderUtils {
    private TreeBuilderUtils() {
    }

    /** The node text of the row (fields number and name) as the show type asks: "name", "number" or "number name". */
    public static String getShowText(DynamicTreeContext.ShowTypeEnum showType, DynamicObject row) {
        switch (showType) {
            case NUMBER:
                return row.getString("number");
            case NUMBER_NAME:
                return row.getString("number") + " " + row.getString("name");
            default:
                return row.getString("name");
        }
    }
}
