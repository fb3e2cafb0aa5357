package kd.epm.epbs.common.enums;

/**
 * The data type of a member's values (the member's datatype).
 */
public enum DataTypeEnum {
    /**
     * The code is kept as the text "0", not as a number.
     */
    DEFAULT("0");

    private final String code;

    DataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
