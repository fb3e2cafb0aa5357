package kd.epm.epdm.common.constant;

/**
 * Values of the voucher data model.
 */
public final class EPMDVoucherDescConstant {
    private EPMDVoucherDescConstant() {
    }

    /** Where a voucher row came from. */
    public enum SourcesType {
        /** Imported from a file. */
        C("C");

        private final String code;

        SourcesType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
