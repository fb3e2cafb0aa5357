package kd.epm.epdm.common.enums.form;

/**
 * Fields of the analysis scheme (epdm_analysis): a saved query of the query designer. A user's draft has the
 * user's id as number and status "1"; a published scheme has status "2" and a security level ("1" creator only,
 * "2" the listed users, "4" everyone).
 */
public enum EpdmAnalysisEnum implements FromField {
    id, number, name, status, security, creatorid, modifierid, model, link, filters, orders, groups, users, fields;

    /**
     * Built from values(), so the constants' order is the field order of selectFields and getMap
     * for this form.
     */
    private static final FormFields FORM = new FormFields("epdm_analysis", values());

    public static String getFormId() {
        return FORM.getFormId();
    }

    public static FormFields get() {
        return FORM;
    }
}
