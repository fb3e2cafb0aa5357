package kd.epm.epdm.common.enums.form;

/**
 * The list form that shows a query's result rows; its columns come with the rows.
 */
public enum EpdmResultViewEnum {
    /**
     * There are no constants; the enum only carries the form id.
     */
    ;

    public static String getFormId() {
        return "epdm_result_view";
    }
}
