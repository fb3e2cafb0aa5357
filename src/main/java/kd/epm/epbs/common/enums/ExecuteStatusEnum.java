package kd.epm.epbs.common.enums;

/**
 * Outcome of a run, as kept in an execution record.
 */
public enum ExecuteStatusEnum {
    /**
     * The status is stored as the text "1" or "2", not as a number.
     */
    SUCCESS("1"),
    FAILED("2");

    private final String index;

    ExecuteStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
