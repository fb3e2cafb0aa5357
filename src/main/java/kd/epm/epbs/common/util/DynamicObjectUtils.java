package kd.epm.epbs.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data-object helpers.
 */
public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /** Saves the objects; an empty list saves nothing. */
    public static void save(List<DynamicObject> objects) {
        if (!objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }
}
