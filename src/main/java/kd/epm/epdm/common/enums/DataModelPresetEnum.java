package kd.epm.epdm.common.enums;

/**
 * The data models the app presets, with their fixed ids.
 */
public enum DataModelPresetEnum {
    T_EPM_VOUCHER(1001L),
    T_EPM_BALANCE(1002L);

    private final Long id;

    DataModelPresetEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
