package kd.epm.epbs.common.enums.model;

/**
 * Where a member came from (the member's sourcetype).
 */
public enum MemberSourceTypeEnum {
    /** Imported from a file. */
    FILEIMPORT("2");

    /**
     * The value is stored as the text "2"; file import is the only source listed.
     */
    private final String value;

    MemberSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
