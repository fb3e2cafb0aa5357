package kd.epm.epbs.common.configuration.enums;

/**
 * The app settings read through ConfigurationContext.
 */
public enum AppConfigPropEnum implements IAppConfigProp {
    /** Classpath resource holding the Elasticsearch mapping of the OLAP audit summary index. */
    OLAP_AUDIT_ESMAPPING_SUMMARY("olap.audit.esmapping.summary"),
    /** Classpath resource holding the Elasticsearch mapping of the OLAP audit data index. */
    OLAP_AUDIT_ESMAPPING_DATA("olap.audit.esmapping.data"),
    /** The app's licence-controlled forms, "objId:form1,form2": the licence object and the forms it covers. */
    LICENCE_CONTROL_OBJID("licence.control.objid");

    private final String key;

    AppConfigPropEnum(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
