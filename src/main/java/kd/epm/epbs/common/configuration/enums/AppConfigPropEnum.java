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
    LICENCE_CONTROL_OBJID("licence.control.objid"),
    /** Classpath resource listing the app's permission items: form, then button key, then the item it checks. */
    PERMITEM_FILE_PATH("permitem.file.path"),
    /** Address of the defect-tracking (DMP) service the metadata scan reports to. */
    DMP_POST_URL("dmp.post.url"),
    /** Class of the model's member reference checks (MemberRefHelper or a subclass). */
    MEMBERREF_CACHE_CLASS("memberref.cache.class"),
    /** Class of the model's dimension delete checks (DimDeleteRefHelper or a subclass). */
    DIMREF_CACHE_CLASS("dimref.cache.class"),
    /** Class of the model's delete checks (ModelDeleteRefHelper or a subclass). */
    MODELREF_CACHE_CLASS("modelref.cache.class"),
    /** Class of the business model delete checks (BizModelDeleteRefHelper or a subclass). */
    BIZMODELREF_CACHE_CLASS("bizmodelref.cache.class"),
    /** Class of the business model enable checks (BizModelMuitlEnableRefHelper or a subclass). */
    BIZMODELMUITLENABLEREF_CACHE_CLASS("bizmodelmuitlenableref.cache.class"),
    /** The entity the app keeps its models in (the source of the base service's epbs_model rows). */
    MODEL_ENTITY("model.entity"),
    /** Key text of the AES cipher (EncryptUtils) that writes the ids into exported workbooks. */
    ENCRYPT_AES_KEY("encrypt.aes.key");

    /**
     * The key exactly as written in epbs/config/<appnum>.properties. Changing its text leaves
     * existing settings files unread, and loadProp then gives null.
     */
    private final String key;

    AppConfigPropEnum(String key) {
        this.key = key;
    }

    /**
     * Used as is by ConfigurationContext.loadProp, case and dots included.
     */
    @Override
    public String getKey() {
        return key;
    }
}
