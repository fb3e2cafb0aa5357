package kd.epm.epbs.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The apps deployed on the platform.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The numbers of the deployed apps, read from the platform's app list (bos_devportal_bizapp). */
    public static Set<String> getAppNumsCache() {
        Set<String> nums = new HashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "number", null)) {
            nums.add(app.getString("number"));
        }
        return nums;
    }
}
