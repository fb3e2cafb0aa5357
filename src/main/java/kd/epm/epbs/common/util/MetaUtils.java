package kd.epm.epbs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

/**
 * Checks against entity metadata.
 */
public final class MetaUtils {
    private MetaUtils() {
    }

    /** False when the value is longer than the text field's maximum length; true for no value or no limit. */
    public static boolean verifyMetaLength(DynamicObjectType type, String field, String value) {
        IDataEntityProperty p = type.getProperty(field);
        return value == null || !(p instanceof TextProp) || ((TextProp) p).getMaxLenth() <= 0
                || value.length() <= ((TextProp) p).getMaxLenth();
    }
}
