package kd.epm.epbs.common.constant;

/**
 * Separators used in numbers and formula parameters.
 */
public final class SystemSeparator {
    /** Between a dimension and its member in a formula parameter, e.g. "Entity.E01". */
    public static final String DIM_MEMB_SEPARATOR = ".";

    private SystemSeparator() {
    }
}
