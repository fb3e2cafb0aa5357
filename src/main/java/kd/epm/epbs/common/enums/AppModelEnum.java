package kd.epm.epbs.common.enums;

/**
 * The apps whose models the base service lists: the app, the report type its models are kept under in a
 * shared model entity (empty: its own entity), and the entity where the app gives users its models (empty:
 * the app gives them through the base service's model administrators).
 */
public enum AppModelEnum {
    EB(AppTypeEnum.EB, "", ""),
    BG(AppTypeEnum.BG, "", ""),
    BGMD(AppTypeEnum.BGMD, "", ""),
    CM(AppTypeEnum.CM, "", ""),
    RPT(AppTypeEnum.RPT, "", "");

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
