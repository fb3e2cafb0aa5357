package kd.epm.epbs.common.enums.model;

/**
 * The kind of a period view (epbs_period_view's periodtype).
 */
public enum PeriodTypeEnum {
    MONTH("1"),
    CUSTOM("9");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The kind with the value, or null. */
    public static PeriodTypeEnum getByValue(String value) {
        // The text must match exactly; null, "01" or any other value gives null.
        for (PeriodTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
