package kd.epm.epbs.common.enums;

/**
 * The administrator group of each app; its name starts the numbers of the app's groups.
 */
public enum ManagerGroupEnum {
    EPBS(AppTypeEnum.EPBS),
    EB(AppTypeEnum.EB),
    CM(AppTypeEnum.CM);

    private final AppTypeEnum appType;

    ManagerGroupEnum(AppTypeEnum appType) {
        this.appType = appType;
    }

    /** The app's group, or null when the app has none. */
    public static ManagerGroupEnum getByAppNum(String appNum) {
        // Only EPBS, EB and CM have groups. BG, RPT or a null number gives null.
        for (ManagerGroupEnum e : values()) {
            if (e.appType.getAppNum().equalsIgnoreCase(appNum)) {
                return e;
            }
        }
        return null;
    }
}
