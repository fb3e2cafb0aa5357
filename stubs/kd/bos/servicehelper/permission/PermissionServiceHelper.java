// Stand-in of the host platform's permission service, written for this project: roles given to users (perm_userrole)
// and to user groups (perm_usrgrprole) on objects of an isolation dimension, and the function permissions of each
// role (perm_roleperm and its rows in t_perm_rolepermdetial), all kept through the ORM stand-in.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PermissionServiceHelper {
    /** The isolation dimensions the platform ships: number, and the entity of its objects (how assignments name it). */
    private static final Map<String, String> DIMENSIONS = Map.of("DIM_EPBS_MODEL", "epbs_model", "DIM_ORG", "bos_org");
    /** The dimension of forms that isolate nothing: a role counts on whatever object it was given. */
    private static final String DIM_NULL = "DIM_NULL";

    private PermissionServiceHelper() {
    }

    /**
     * Gives (isAdd) or takes back the role from each user on the user's objects of the dimension.
     *
     * @param subOrgs the objects whose sub-objects the role also covers; the stand-in keeps no sub-object scope
     */
    public static void roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> userOrgs,
                                         Map<Long, List<Long>> subOrgs, boolean isAdd) {
        String dim = entityOf(dimType);
        List<DynamicObject> added = new ArrayList<>();
        userOrgs.forEach((userId, orgIds) -> {
            for (Long orgId : orgIds) {
                QFilter[] one = new QFilter("user", "=", userId).and("role", "=", roleId).and("org", "=", orgId)
                        .and("dimtype", "=", dim).toArray();
                if (!isAdd) {
                    DeleteServiceHelper.delete("perm_userrole", one);
                } else if (!QueryServiceHelper.exists("perm_userrole", one)) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                    row.set("user", userId);
                    row.set("role", roleId);
                    row.set("org", orgId);
                    row.set("dimtype", dim);
                    added.add(row);
                }
            }
        });
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Gives (isAdd) or takes back the role's function permissions: app id, then entity (form) id, then the
     * permission items.
     */
    public static void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityItems,
                                          boolean isAdd, StringBuilder message) {
        DynamicObject rolePerm = BusinessDataServiceHelper.loadSingle("perm_roleperm", "id",
                new QFilter("role", "=", roleId).toArray());
        if (rolePerm == null) {
            rolePerm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            rolePerm.set("role", roleId);
        }
        DynamicObjectCollection rows = rolePerm.getDynamicObjectCollection("entryentity");
        appEntityItems.forEach((appId, entityItems) -> entityItems.forEach((entity, items) -> {
            for (String item : items) {
                DynamicObject found = null;
                for (DynamicObject row : rows) {
                    if (appId.equals(row.getString("bizapp")) && entity.equals(row.getString("entitytype"))
                            && item.equals(row.getString("permitem"))) {
                        found = row;
                    }
                }
                if (!isAdd && found != null) {
                    rows.remove(found);
                } else if (isAdd && found == null) {
                    DynamicObject row = rows.addNew();
                    row.set("role", roleId);
                    row.set("bizapp", appId);
                    row.set("entitytype", entity);
                    row.set("permitem", item);
                }
            }
        }));
        SaveServiceHelper.save(new DynamicObject[] {rolePerm});
    }

    /**
     * 1 when one of the user's roles on the object (dimId) of the dimension (by number or entity), given to the user
     * or to one of the user's groups, holds the permission item on the form of the app; 0 otherwise.
     */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum,
                                      String permItemId) {
        Set<String> roles = new HashSet<>();
        for (Object[] assignment : assignments(userId, dimType)) {
            if (DIM_NULL.equals(dimType) || ((Long) assignment[1]) == dimId) {
                roles.add((String) assignment[0]);
            }
        }
        return !roles.isEmpty() && grants(roles, appId, entityNum, permItemId) ? 1 : 0;
    }

    /** The objects of the dimension on which the user, or one of the user's groups, holds a role. */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimNumber) {
        Set<Long> objs = new HashSet<>();
        for (Object[] assignment : assignments(userId, dimNumber)) {
            objs.add((Long) assignment[1]);
        }
        return new HasPermDimObjResult(false, new ArrayList<>(objs));
    }

    /** The objects on which one of the user's roles holds the permission item on the form of the app. */
    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        Set<Long> objs = new HashSet<>();
        for (Object[] assignment : assignments(userId, null)) {
            if (grants(java.util.Collections.singleton((String) assignment[0]), appId, entityNum, permItemId)) {
                objs.add((Long) assignment[1]);
            }
        }
        return new HasPermDimObjResult(false, new ArrayList<>(objs));
    }

    private static String entityOf(String dimType) {
        return DIMENSIONS.getOrDefault(dimType, dimType);
    }

    /** {role, object id} of the roles given to the user or the user's groups, in the dimension (any when null or DIM_NULL). */
    private static List<Object[]> assignments(long userId, String dimType) {
        List<Object[]> result = new ArrayList<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter groupFilter = new QFilter("usrgrpid", "in", groupsOf(userId));
        if (dimType != null && !DIM_NULL.equals(dimType)) {
            userFilter.and("dimtype", "=", entityOf(dimType));
            groupFilter.and("dimtype", "=", entityOf(dimType));
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role,org", userFilter.toArray())) {
            result.add(new Object[] {row.getString("role"), row.getLong("org")});
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_usrgrprole", "role,dimid", groupFilter.toArray())) {
            result.add(new Object[] {row.getString("role"), row.getLong("dimid")});
        }
        return result;
    }

    private static Set<Long> groupsOf(long userId) {
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
                new QFilter("user", "=", userId).toArray())) {
            groups.add(row.getLong("usergroup"));
        }
        return groups;
    }

    private static boolean grants(Set<String> roles, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_roleperm", new QFilter("entryentity.role", "in", roles)
                .and("entryentity.bizapp", "=", appId).and("entryentity.entitytype", "=", entityNum)
                .and("entryentity.permitem", "=", permItemId).toArray());
    }
}
