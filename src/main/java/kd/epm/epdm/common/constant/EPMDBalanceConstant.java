package kd.epm.epdm.common.constant;

/**
 * Values of the balance data model.
 */
public final class EPMDBalanceConstant {
    private EPMDBalanceConstant() {
    }

    /** Where a balance row came from. */
    public enum SourceType {
        /** Imported from a file. */
        C("C");

        /**
         * The code is the same letter as the constant's name; callers read it through getCode.
         */
        private final String code;

        SourceType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
