package kd.epm.epbs.common.constant;

/**
 * Separators used in numbers and formula parameters.
 */
public final class SystemSeparator {
    /** Between a dimension and its member in a formula parameter, e.g. "Entity.E01". */
    public static final String DIM_MEMB_SEPARATOR = ".";

    /** Between the numbers of a member's long number, from the top member down, e.g. "Entity!E01!E0101". */
    public static final String LONGNUMBER_SEPARAROT = "!";

    /**
     * Private, so the class only holds constants.
     */
    private SystemSeparator() {
    }
}
