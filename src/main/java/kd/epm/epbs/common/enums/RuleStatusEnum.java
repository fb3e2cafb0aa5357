package kd.epm.epbs.common.enums;

/**
 * Status of a business rule; the status is the value kept in the rule's status field.
 */
public enum RuleStatusEnum {
    /**
     * Only the enabled status is listed; it is stored as the text "1".
     */
    ENABLE("1");

    private final String status;

    RuleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Status of one logic (segment) of a rule; the value is the one kept in the segment's enable
     * field.
     */
    public enum RuleLogicStatusEnum {
        /**
         * The disabled value is the text "0", so a segment's enable field holds text, not a
         * boolean.
         */
        DisEnabled("0");

        private final String value;

        RuleLogicStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
