package kd.epm.epdm.common.enums;

/**
 * The data models the app presets, with their fixed ids.
 */
public enum DataModelPresetEnum {
    T_EPM_VOUCHER(1001L),
    T_EPM_BALANCE(1002L),
    T_EPM_CASHFLOW(1003L);

    private final Long id;

    DataModelPresetEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /** The model's number: its table's name, e.g. "t_epm_voucher". */
    public String getNumber() {
        // Lower-cased with ROOT, so the number does not depend on the default locale.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The preset model with the id, or null for a model the user made. */
    public static DataModelPresetEnum getDataModelPreset(long id) {
        for (DataModelPresetEnum e : values()) {
            // The Long id is unboxed for the comparison with the primitive, so values are
            // compared, not Long identities.
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
