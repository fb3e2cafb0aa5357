package kd.epm.epbs.common.tree;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Texts of tree nodes.
 */
public final class TreeBuilderUtils {
    private TreeBuilderUtils() {
    }

    /** The node text of the row as the show type asks: its name. */
    public static String getShowText(DynamicTreeContext.ShowTypeEnum showType, DynamicObject row) {
        return row.getString("name");
    }
}
