package kd.epm.epbs.common.apitest.enums;

/**
 * Features that API-test classes are grouped by.
 */
public enum ApiTestFeatureEnum {
    /** Parameter settings. */
    PARAM_SETTING,
    /** Trace and audit logs. */
    LOG,
    /** Permissions. */
    PERMISSION,
    /** Model sync between the apps and the base service. */
    MODEL_SYNC
}
