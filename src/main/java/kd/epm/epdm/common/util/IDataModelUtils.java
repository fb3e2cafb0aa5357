package kd.epm.epdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Values read from a form's data model and from data objects.
 */
public final class IDataModelUtils {
    private IDataModelUtils() {
    }

    /** The id of the object the form's field refers to; 0 when the field is empty. */
    public static long getDynamicObjectId(String name, IDataModel model) {
        Object value = model.getValue(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    /** The object's value of the property; null when the object has no such property. */
    public static Object getObjectValue(DynamicObject object, String name) {
        return object.containsProperty(name) ? object.get(name) : null;
    }
}
