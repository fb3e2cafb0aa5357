package kd.epm.epbs.common.enums;

/**
 * The aggregate functions a data-model query can group with; the constant's name is the SQL function.
 */
public enum DataQueryGroupActionEnum {
    COUNT, SUM, MAX, MIN, AVG;

    /** The function with the name (any case), or null. */
    public static DataQueryGroupActionEnum get(String action) {
        for (DataQueryGroupActionEnum e : values()) {
            // "sum" and "Sum" both give SUM; a null or unlisted name gives null.
            if (e.name().equalsIgnoreCase(action)) {
                return e;
            }
        }
        return null;
    }
}
