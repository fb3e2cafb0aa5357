package kd.epm.epdm.common.entity;

/**
 * One field row of a preset data model (epdm_dm_preset): the column, its display name, and whether the app
 * presets it (a user-added field, such as a row dimension "fdim1", is not preset).
 */
public class EPDMDataModelPreset {
    /**
     * The row is immutable: all three values are set once in the constructor and no setter changes
     * them afterwards.
     */
    private final String field;
    private final String content;
    private final boolean preSet;

    public EPDMDataModelPreset(String field, String content, boolean preSet) {
        this.field = field;
        this.content = content;
        this.preSet = preSet;
    }

    public String getField() {
        return field;
    }

    public String getContent() {
        return content;
    }

    public boolean isPreSet() {
        return preSet;
    }
}
