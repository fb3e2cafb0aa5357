package kd.epm.epdm.common.enums;

/**
 * Kinds of data model (integration resource), by type number, with the form that edits each.
 */
public enum ResourceTypeEnum {
    DataEntity("DataModel.Entity", "epdm_dm_entity"),
    DataTable("DataModel.Table", "epdm_dm_table"),
    DataView("DataModel.View", "epdm_dm_view");

    private final String number;
    private final String editFormId;

    ResourceTypeEnum(String number, String editFormId) {
        this.number = number;
        this.editFormId = editFormId;
    }

    public String getNumber() {
        return number;
    }

    public String getEditFormId() {
        return editFormId;
    }

    /** The kind with the type number, or null. */
    public static ResourceTypeEnum get(String number) {
        for (ResourceTypeEnum e : values()) {
            // Exact, case-sensitive match on the type number, e.g. "DataModel.View". A null number
            // matches nothing and gives null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
