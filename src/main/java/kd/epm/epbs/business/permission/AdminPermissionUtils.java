/*
 * Derives an admin group number for an application number by taking the name of its
 * ManagerGroupEnum constant as a prefix, reading every perm_admingroup number that starts with it,
 * and stepping through two-digit suffixes until an unused number is found.
 */
package kd.epm.epbs.business.permission;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ManagerGroupEnum;

public class AdminPermissionUtils {
    private AdminPermissionUtils() {
    }

    public static Long createAdminGroup(Long modelId, String appnum) {
        ManagerGroupEnum managerGroupEnum = ManagerGroupEnum.getByAppNum(appnum);
        // An application number with no matching enum constant yields null before any query runs.
        if (managerGroupEnum == null) {
            return null;
        }
        String groupNumber = managerGroupEnum.name();

        DynamicObjectCollection list = QueryServiceHelper.query("perm_admingroup", "number",
                new QFilter[]{new QFilter("number", "like", groupNumber + "%")},
                "level");
        List<String> numbers = list.stream().map(e -> e.getString("number")).collect(Collectors.toList());

        int i = 1;
        // Tries the bare prefix first, then prefix01, prefix02 and so on; if the prefix and
        // prefix01 are taken, the loop stops at prefix02, and it gives up after prefix99.
        while (numbers.contains(groupNumber) && i < 100) {
            groupNumber = managerGroupEnum.name() + String.format("%02d", i);
            i++;
        }
        return null;
    }

    public static boolean deleteModelAdminGroup(Collection<Long> groupIds) {
        return true;
    }
}
