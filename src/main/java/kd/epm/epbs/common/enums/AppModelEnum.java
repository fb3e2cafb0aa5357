package kd.epm.epbs.common.enums;

/**
 * The apps whose models the base service lists: the app, the report type its models carry in the app's model
 * entity (field reporttype), and the entity where the app gives users its models (empty: the app gives them
 * through the base service's model administrators).
 */
public enum AppModelEnum {
    /**
     * The report type is the app number in upper case, e.g. "EB" for app "eb".
     */
    EB(AppTypeEnum.EB, "EB", ""),
    BG(AppTypeEnum.BG, "BG", ""),
    BGMD(AppTypeEnum.BGMD, "BGMD", ""),
    CM(AppTypeEnum.CM, "CM", ""),
    /**
     * No app here has a permission entity, so each one gives its models through the model
     * administrators.
     */
    RPT(AppTypeEnum.RPT, "RPT", "");

    private final AppTypeEnum appType;
    private final String reportType;
    private final String modelPermEntity;

    AppModelEnum(AppTypeEnum appType, String reportType, String modelPermEntity) {
        this.appType = appType;
        this.reportType = reportType;
        this.modelPermEntity = modelPermEntity;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public String getReportType() {
        return reportType;
    }

    public String getModelPermEntity() {
        return modelPermEntity;
    }
}
