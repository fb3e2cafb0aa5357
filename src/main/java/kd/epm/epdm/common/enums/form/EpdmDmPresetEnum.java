package kd.epm.epdm.common.enums.form;

/**
 * Fields of the data model's field rows (epdm_dm_preset): a row belongs to a model built here (mainmodel) or to a
 * preset model (datamodel).
 */
public enum EpdmDmPresetEnum implements FromField {
    id, field, content, datatype, datalen, isprimary, required, idxname, status, mainmodel, datamodel, modeltype;

    /**
     * getMap copies all twelve fields, both mainmodel and datamodel, whichever of them holds the
     * row's owner.
     */
    private static final FormFields FORM = new FormFields("epdm_dm_preset", values());

    public static String getFormId() {
        return FORM.getFormId();
    }

    public static FormFields get() {
        return FORM;
    }
}
