package kd.epm.epdm.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the data-management app.
 */
public final class EPDMConstant {
    /**
     * No instances; the class only holds constants.
     */
    private EPDMConstant() {
    }

    /** The route of the app's own tables, the data-model tables among them. */
    public static final DBRoute DB_ROUTE = new DBRoute("epm");
}
