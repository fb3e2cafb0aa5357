package kd.epm.epdm.common.enums.form;

/**
 * Fields and controls of the query designer's function picker: the column name, the script and its return type,
 * and the trees of fields and functions.
 */
public enum EpdmAnalysisFuncEnum implements FromField {
    /**
     * Each constant's name must equal the key of the picker's field or control.
     */
    field, script, returntype, fieldstreeviewap, funcstreeviewap
}
