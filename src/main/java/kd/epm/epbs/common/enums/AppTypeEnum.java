package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.epm.epbs.common.bean.IAppType;

/**
 * The apps of the performance-management suite, by app number.
 */
public enum AppTypeEnum implements IAppType {
    EPBS("epbs"),
    EB("eb"),
    BG("bg"),
    BGMD("bgmd"),
    CM("cm"),
    RPT("rpt"),
    EMR("emr"),
    EPDM("epdm"),
    BGBD("bgbd"),
    BGC("bgc"),
    BGM("bgm"),
    BGRP("bgrp"),
    FAR("far");

    /** The cloud the suite's apps are deployed in. */
    private static final String CLOUD = "epm";

    /** Budget (EB) family: the apps whose models share EB's forms and audit index layout. */
    private static final Set<AppTypeEnum> EB_APPS = EnumSet.of(EB, BG, BGMD);
    /** Consolidation (CM) family: consolidation and its reports. */
    private static final Set<AppTypeEnum> CM_APPS = EnumSet.of(CM, RPT);

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    @Override
    public String getAppNum() {
        return appNum;
    }

    /** The app's id on the platform. */
    public String getAppId() {
        // The id is looked up in the app metadata on every call; the constant keeps only the
        // number.
        return AppMetadataCache.getAppInfo(appNum).getId();
    }

    @Override
    public String getId() {
        return getAppId();
    }

    /** The number of the cloud the app is deployed in. */
    public String getColudNum() {
        // Every app returns the same cloud.
        return CLOUD;
    }

    /** The id under which the app offers its services by name. */
    public String getMserivceAppId() {
        return getAppId();
    }

    /** The app with the number (case ignored), or null. */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        // A null or unknown number matches no constant, because equalsIgnoreCase is false for
        // null.
        for (AppTypeEnum e : values()) {
            if (e.appNum.equalsIgnoreCase(appNum)) {
                return e;
            }
        }
        return null;
    }

    /** The apps whose models the app with the number may use: every app for EPBS, else the app itself. */
    public static List<AppTypeEnum> getApps(String appNum) {
        AppTypeEnum app = getEnumByAppnum(appNum);
        // "EPBS" gives all 13 constants, EPBS included, and "cm" gives [CM]. Null or "xyz" gives
        // an empty list. None of these lists accepts add.
        return app == EPBS ? Arrays.asList(values()) : app == null ? Collections.emptyList() : Collections.singletonList(app);
    }

    /** True when the app number is the financial reporting app's (case ignored). */
    public static boolean isFarApp(String appNum) {
        // A null number gives false.
        return FAR.appNum.equalsIgnoreCase(appNum);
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
