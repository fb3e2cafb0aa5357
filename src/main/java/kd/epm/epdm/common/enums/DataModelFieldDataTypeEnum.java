package kd.epm.epdm.common.enums;

/**
 * Business data types of a data model's fields.
 */
public enum DataModelFieldDataTypeEnum {
    VARCHAR, TEXT, BOOLEAN, LONG, INTEGER, DECIMAL, DATETIME;

    /**
     * Whether the value can be compared with a field of the type (any case; "bigint" counts as LONG): a whole
     * number, a number, a date ("yyyy-MM-dd[ HH:mm:ss]"), a flag; any text for the other types.
     */
    public static boolean validity(String type, String value) {
        String t = type == null ? "" : type.trim().toUpperCase(java.util.Locale.ROOT);
        // BIGINT is folded into LONG before the switch. A null or unknown type falls to default
        // and accepts any value.
        switch ("BIGINT".equals(t) ? "LONG" : t) {
            case "LONG":
            case "INTEGER":
                return value.trim().matches("-?\\d+");
            case "DECIMAL":
                // A decimal needs digits on both sides of the point: "1.5" and "-2" pass, but ".5"
                // and "1." do not.
                return value.trim().matches("-?\\d+(\\.\\d+)?");
            case "BOOLEAN":
                return value.trim().matches("(?i)0|1|true|false");
            case "DATETIME":
                try {
                    kd.epm.epbs.common.util.D.t(value);
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            default:
                return true;
        }
    }
}
