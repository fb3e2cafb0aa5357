package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

/**
 * Database routes used by the module: its own tables (EPBS) and the platform's system tables (SYS).
 */
public enum AppDBRouteEnum {
    EPBS("epbs"),
    SYS("sys");

    private final DBRoute dbRoute;

    AppDBRouteEnum(String routeKey) {
        // Each constant builds one route when the enum loads, and every caller shares it.
        this.dbRoute = new DBRoute(routeKey);
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
