// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        propertyType = kd.bos.dataentity.entity.LocaleString.class;
    }

    private DynamicCollectionProperty localeProperty;
    private DynamicSimpleProperty localeTextProperty;

    @Override
    public Object getDefaultValue() {
        return new LocaleString();
    }

    public void setLocaleProperty(DynamicCollectionProperty localeProperty, DynamicSimpleProperty localeTextProperty) {
        this.localeProperty = localeProperty;
        this.localeTextProperty = localeTextProperty;
    }
}
