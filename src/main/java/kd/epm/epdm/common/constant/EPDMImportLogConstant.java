package kd.epm.epdm.common.constant;

/**
 * Values of the import log (epdm_importlog): how an import writes rows, and how far it got.
 */
public final class EPDMImportLogConstant {
    private EPDMImportLogConstant() {
    }

    /**
     * The log stores the number, not the name or the ordinal; keep each number as it is.
     */
    public enum ImportTypeEnum {
        /** Overwrites rows found by candidate key; rows not found are refused. */
        OVERRIDE("1"),
        /** Overwrites rows found by candidate key and adds the others. */
        OVERRIDE_NEW("2"),
        /** Adds rows whose candidate key is not stored yet; the others are refused. */
        NEW_ADD("3");

        private final String number;

        ImportTypeEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    public enum ProcessEnum {
        /**
         * Stored in the log as the text "1" to "4".
         */
        RUNNING("1"), SUCCESS("2"), PARTIAL_SUCCESS("3"), FAIL("4");

        private final String number;

        ProcessEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
