/*
 * Exercises the functional-permission helpers against the platform's role tables. grant gives a
 * role items on one form of one app through PermissionServiceHelper. items reads a role's items
 * for one app back as sorted "form/item" strings, so tests can compare whole sets. The tests cover
 * button checks scoped by model, the upgrade that rewrites a role's items for an app, the
 * assignment of a role to user groups on a model, and the removal of every grant tied to a model.
 */
package kd.epm.epbs.business.permission.funcPerm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.common.enums.AppTypeEnum;

class EpbsFuncPermHelperTest {

    @BeforeEach
    void setUp() {
        // Runs each test as user 7101, the user who gets fp_role below.
        ModelTestData.context(7101L);
    }

    private static void grant(String role, String app, String form, String... items) {
        // Wraps the items in an app-to-form-to-items map with a single entry at each level.
        PermissionServiceHelper.roleAssignFuncPerm(role, Map.of(app, Map.of(form, Arrays.asList(items))), true, new StringBuilder());
    }

    private static Set<String> items(String role, String app) {
        // A TreeSet sorts the strings and drops duplicates, so the comparison ignores query order.
        Set<String> items = new TreeSet<>();
        QueryServiceHelper.query("perm_roleperm", "entryentity.entitytype,entryentity.permitem",
                new QFilter("role", "=", role).and("entryentity.bizapp", "=", app).toArray())
                .forEach(row -> items.add(row.getString("entryentity.entitytype") + "/" + row.getString("entryentity.permitem")));
        return items;
    }

    @Test
    void aRegisteredButtonNeedsTheItemOnTheModel() {
        // Gives user 7101 fp_role on model 72001 only, under dimension type epbs_model.
        PermissionServiceHelper.roleAssignUserOrg("fp_role", "epbs_model", Map.of(7101L, List.of(72001L)), null, true);
        // Button bar_new on the role list form needs item dataperm_role_new on the role form; the
        // role has no items yet, so the check fails.
        assertFalse(PermItemHelper.SERVICE.check("epbs_dataperm_rolelist", "bar_new", 72001L, "epbs"));
        grant("fp_role", "epbs", "epbs_dataperm_role", "dataperm_role_new");
        assertTrue(PermItemHelper.SERVICE.check("epbs_dataperm_rolelist", "bar_new", 72001L, "epbs"));
        // Model 72002 fails because the role is held on 72001 only.
        assertFalse(PermItemHelper.SERVICE.check("epbs_dataperm_rolelist", "bar_new", 72002L, "epbs"), "another model");
        assertFalse(PermItemHelper.SERVICE.check("epbs_dataperm_rolelist", "bar_del", 72001L, "epbs"), "another item");
        // A button with no registered item passes, even on a model where the user holds no role.
        assertTrue(PermItemHelper.SERVICE.check("epbs_dataperm_rolelist", "bar_other", 72002L, "epbs"), "not registered");
    }

    @Test
    void upgradeLeavesTheRoleWithExactlyTheRegisteredItems() {
        // Before the upgrade the role has a stale item on epbs_model, one registered item on the
        // role form, and an item of app eb.
        grant("upg_role_72", "epbs", "epbs_model", "stale_item");
        grant("upg_role_72", "epbs", "epbs_dataperm_role", "dataperm_role_new");
        grant("upg_role_72", "eb", "eb_form", "kept_item");
        EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.EPBS, "upg_role_72");
        // Afterwards the epbs items are exactly the registered pair: the stale item is gone,
        // dataperm_role_new stays, and dataperm_role_delete is added.
        assertEquals(new TreeSet<>(Arrays.asList("epbs_dataperm_role/dataperm_role_delete", "epbs_dataperm_role/dataperm_role_new")),
                items("upg_role_72", "epbs"));
        assertEquals(Collections.singleton("eb_form/kept_item"), items("upg_role_72", "eb"), "other apps are left alone");
    }

    @Test
    void removedGroupsLoseAndAddedGroupsGainTheRole() {
        ModelTestData.save("perm_usrgrprole", "dimtype", "epbs_model", "dimid", 72003L, "usrgrpid", 7211L, "role", "grp_role");
        ModelTestData.save("perm_usrgrprole", "dimtype", "epbs_model", "dimid", 72003L, "usrgrpid", 7212L, "role", "grp_role");
        // Groups 7211 and 7212 held the role; with 7212 and 7213 as the second list, 7211 loses
        // it, 7213 gains it, and 7212 ends with a single row.
        EpbsFuncPermHelper.roleAssignUserGroup(72003L, List.of(7211L, 7212L), List.of(7212L, 7213L), "grp_role", "epbs_model");
        List<Long> groups = new java.util.ArrayList<>();
        // Ordered by group id so the list comparison is stable.
        QueryServiceHelper.query("perm_usrgrprole", "usrgrpid", new QFilter("dimid", "=", 72003L).and("role", "=", "grp_role").toArray(), "usrgrpid")
                .forEach(row -> groups.add(row.getLong("usrgrpid")));
        assertEquals(List.of(7212L, 7213L), groups);
    }

    @Test
    void aGroupWithOneRoleInTheModelGainsASecondRole() {
        ModelTestData.save("perm_usrgrprole", "dimtype", "epbs_model", "dimid", 72006L, "usrgrpid", 7231L, "role", "grp_r1");
        // An empty first list removes nothing, so grp_r1 stays alongside the new grp_r2.
        EpbsFuncPermHelper.roleAssignUserGroup(72006L, List.of(), List.of(7231L), "grp_r2", "epbs_model");
        List<String> roles = new java.util.ArrayList<>();
        QueryServiceHelper.query("perm_usrgrprole", "role", new QFilter("dimid", "=", 72006L).and("usrgrpid", "=", 7231L).toArray(), "role")
                .forEach(row -> roles.add(row.getString("role")));
        assertEquals(List.of("grp_r1", "grp_r2"), roles);
    }

    @Test
    void removeAllPermOfModelClearsOnlyThatModel() {
        ModelTestData.save("perm_usrgrprole", "dimtype", "epbs_model", "dimid", 72004L, "usrgrpid", 7221L, "role", "r");
        ModelTestData.save("perm_usrgrprole", "dimtype", "epbs_model", "dimid", 72005L, "usrgrpid", 7221L, "role", "r");
        ModelTestData.save("perm_userrole", "dimtype", "epbs_model", "org", 72004L, "user", 7101L, "role", "r");
        // User permissions of a model use dimension type DIM_EPBS_MODEL, unlike the role rows
        // above.
        ModelTestData.save("perm_userperm", "dimtype", "DIM_EPBS_MODEL", "org", 72004L, "user", 7101L);
        // Only model 72004 is removed, so group 7221's row on 72005 has to survive.
        EpbsFuncPermHelper.removeAllPermOfModel(List.of(72004L));
        assertFalse(QueryServiceHelper.exists("perm_usrgrprole", new QFilter("dimid", "=", 72004L).toArray()));
        assertFalse(QueryServiceHelper.exists("perm_userrole", new QFilter("org", "=", 72004L).toArray()));
        assertFalse(QueryServiceHelper.exists("perm_userperm", new QFilter("org", "=", 72004L).toArray()));
        assertTrue(QueryServiceHelper.exists("perm_usrgrprole", new QFilter("dimid", "=", 72005L).toArray()));
    }
}
