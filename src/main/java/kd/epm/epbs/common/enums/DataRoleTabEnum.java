package kd.epm.epbs.common.enums;

/**
 * The first-level tabs of the data-role page, one per kind of rule set.
 */
public enum DataRoleTabEnum {
    DIMENSION("tab_dimension"),
    BUSINESS("tab_business"),
    /**
     * Each key must equal the tab's key on the data-role page as it stands.
     */
    MANAGE("tab_mange");

    private final String tabKey;

    DataRoleTabEnum(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
