package kd.epm.epdm.common.enums.form;

/**
 * Fields of the data-model request task (epdm_query_task): one queued query or write, its request text and status.
 */
public enum EpdmDataQueryTaskEnum implements FromField {
    id, number, status, action, app, params;

    public static String getFormId() {
        // The form id is returned directly; no FormFields list is kept for this form.
        return "epdm_query_task";
    }
}
