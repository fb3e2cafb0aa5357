package kd.epm.epdm.common.enums.form;

/**
 * Fields of the analysis scheme's information panel.
 */
public enum EpdmAnalysisInfoEnum implements FromField {
    /**
     * The constant's name is the key read on the data object.
     */
    number
}
