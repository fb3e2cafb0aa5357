package kd.epm.epbs.common.enums;

import java.util.EnumSet;
import java.util.Set;

/**
 * The apps of the performance-management suite, by app number.
 */
public enum AppTypeEnum {
    EPBS("epbs"),
    EB("eb"),
    BG("bg"),
    BGMD("bgmd"),
    CM("cm"),
    RPT("rpt"),
    EMR("emr");

    /** Budget (EB) family: the apps whose models share EB's forms and audit index layout. */
    private static final Set<AppTypeEnum> EB_APPS = EnumSet.of(EB, BG, BGMD);
    /** Consolidation (CM) family: consolidation and its reports. */
    private static final Set<AppTypeEnum> CM_APPS = EnumSet.of(CM, RPT);

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    /** True when the app number belongs to the EB family (case ignored); false for null or unknown numbers. */
    public static boolean isEbApp(String appNum) {
        return EB_APPS.stream().anyMatch(e -> e.appNum.equalsIgnoreCase(appNum));
    }

    /** True when the app number belongs to the CM family (case ignored); false for null or unknown numbers. */
    public static boolean isCMApp(String appNum) {
        return CM_APPS.stream().anyMatch(e -> e.appNum.equalsIgnoreCase(appNum));
    }
}
