package kd.epm.epbs.common.util;

import kd.bos.db.DBRoute;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

/**
 * DB_ROUTE is read once, when this class is first loaded.
 */
public final class ProjectConstant {
    /** Route of the module's own tables (t_epbs_*). */
    public static final DBRoute DB_ROUTE = AppDBRouteEnum.EPBS.getDbRoute();

    private ProjectConstant() {
    }
}
