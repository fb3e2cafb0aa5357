/*
 * Field names of the data model form, with its form id and ordered field list.
 */
package kd.epm.epdm.common.enums.form;

/**
 * Fields of the data model form (epdm_dm).
 */
public enum EpdmDatamodelEnum implements FromField {
    id, number, name, type, table, status, tableexists;

    /**
     * Built once, in the constants' declaration order.
     */
    private static final FormFields FORM = new FormFields("epdm_dm", values());

    public static String getFormId() {
        return FORM.getFormId();
    }

    public static FormFields get() {
        return FORM;
    }
}
