package kd.epm.epbs.common.enums.model;

/**
 * How a business model aggregates a dimension's members (epbs_dimmodelref's aggoprttype); with
 * neither value each member's own aggregation applies.
 */
public enum BizModelAggoprtTypeEnum {
    /** No aggregation: every member is stored. */
    NONE("0"),
    /** Every child adds into its parent. */
    TOTAL("1");

    /**
     * The enum has no lookup, so callers compare the text value themselves.
     */
    private final String value;

    BizModelAggoprtTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
