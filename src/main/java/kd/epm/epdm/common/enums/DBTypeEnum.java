package kd.epm.epdm.common.enums;

/**
 * Kinds of database a data link reaches. SELF is the platform's own database, reached through a route and spoken to
 * in the platform's SQL.
 */
public enum DBTypeEnum {
    SELF, ORACLE;

    /** True when the type (any case) is one of these. */
    public static boolean exists(String type) {
        for (DBTypeEnum e : values()) {
            // A null type matches no constant, so exists(null) returns false.
            if (e.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
