package kd.epm.epdm.common.constant;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Values of the voucher data model.
 */
public final class EPMDVoucherDescConstant {
    private EPMDVoucherDescConstant() {
    }

    /** Where a voucher row came from. */
    public enum SourcesType {
        /** Collected from the general ledger by a collection task. */
        A("A"),
        /** Imported from a file. */
        C("C");

        /**
         * The codes are the same letters as the constants' names.
         */
        private final String code;

        SourcesType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** A voucher's status, with its name and the action that brings a voucher to it. */
    public enum BillStatus {
        A("A", new MultiLangEnumBridge("暂存", "EPMDVoucherDescConstant_1", "epm-epbs-common"),
                new MultiLangEnumBridge("驳回", "EPMDVoucherDescConstant_2", "epm-epbs-common")),
        B("B", new MultiLangEnumBridge("已提交", "EPMDVoucherDescConstant_3", "epm-epbs-common"),
                new MultiLangEnumBridge("提交", "EPMDVoucherDescConstant_4", "epm-epbs-common")),
        C("C", new MultiLangEnumBridge("已过账", "EPMDVoucherDescConstant_5", "epm-epbs-common"),
                new MultiLangEnumBridge("过账", "EPMDVoucherDescConstant_6", "epm-epbs-common"));

        /**
         * Each status carries two texts: des, its name, and action, the action that brings a
         * voucher to it.
         */
        private final String code;
        private final MultiLangEnumBridge des;
        private final MultiLangEnumBridge action;

        BillStatus(String code, MultiLangEnumBridge des, MultiLangEnumBridge action) {
            this.code = code;
            this.des = des;
            this.action = action;
        }

        public String getCode() {
            return code;
        }

        /**
         * The text is loaded from its resource key on every call and is not held in the enum.
         */
        public String getDes() {
            return des.loadKDString();
        }

        public String getAction() {
            return action.loadKDString();
        }
    }
}
