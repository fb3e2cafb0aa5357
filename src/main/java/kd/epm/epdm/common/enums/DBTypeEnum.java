package kd.epm.epdm.common.enums;

/**
 * Kinds of database a data link reaches. SELF is the platform's own database, reached through a route and spoken to
 * in the platform's SQL.
 */
public enum DBTypeEnum {
    SELF, ORACLE
}
