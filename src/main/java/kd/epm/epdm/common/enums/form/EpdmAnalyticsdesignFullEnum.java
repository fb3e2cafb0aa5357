package kd.epm.epdm.common.enums.form;

/**
 * Fields of the query designer form (epdm_analyticsdesign_full): the data model and link, and the entries of
 * selected fields, filters, orders and groups.
 */
public enum EpdmAnalyticsdesignFullEnum implements FromField {
    model, link, fields, filters, orders, groups;

    /**
     * Built from values(), so the form's field list follows the order in which the constants are
     * declared.
     */
    private static final FormFields FORM = new FormFields("epdm_analyticsdesign_full", values());

    public static String getFormId() {
        return FORM.getFormId();
    }
}
