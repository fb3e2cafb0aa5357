// Stand-in of the host platform's entity metadata, written for this project.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private String appId;
    private DynamicCollectionProperty localeProperty;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The type of the rows of the "multilanguagetext" collection (one row per language). */
    public DynamicObjectType getOrCreateLocaleType() {
        return getLocaleProperty().getItemType();
    }

    public DynamicCollectionProperty getLocaleProperty() {
        if (localeProperty == null) {
            DynamicObjectType localeType = new DynamicObjectType(getName() + "_l");
            localeType.setAlias(getAlias() == null ? null : getAlias() + "_l");
            localeProperty = new kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty("multilanguagetext", localeType);
            localeProperty.setDbIgnore(true);
            addProperty(localeProperty);
        }
        return localeProperty;
    }
}
