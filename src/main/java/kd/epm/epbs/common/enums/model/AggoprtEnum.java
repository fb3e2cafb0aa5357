package kd.epm.epbs.common.enums.model;

/**
 * How a member adds into its parent (the member's aggoprt); the value is the OLAP aggregation
 * factor code (OlapUtils.createAggFactorMetadataItem).
 */
public enum AggoprtEnum {
    ADD("1"),
    SUB("2"),
    /** Not consolidated into its parent. */
    SKIP("5");

    private final String value;

    AggoprtEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The operator with the value; ADD for an unknown value. */
    public static AggoprtEnum getByValue(String value) {
        // A null or unknown value falls to ADD, so such a member adds into its parent.
        for (AggoprtEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return ADD;
    }
}
