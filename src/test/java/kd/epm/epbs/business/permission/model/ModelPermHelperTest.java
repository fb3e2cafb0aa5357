/*
 * Covers model administrators. createOrAppendModelAdmin keeps one epbs_model_admin row per model
 * and user, whose appnums is a comma-wrapped list of apps, and grants the user admin roles on that
 * model through perm_userrole. delete takes rows and roles away per model, and checkPermission
 * answers from the roles the current user holds on a model. appnums and hasRole read those two
 * tables back.
 */
package kd.epm.epbs.business.permission.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.mservice.EbBizCommonMsService;
import kd.epm.epbs.business.model.ModelTestData;

class ModelPermHelperTest {
    /**
     * Role id expected on every new administrator, under both epbs_model and bos_org.
     */
    private static final String ADMIN_ROLE = "3VK4H5=JCWAD";

    @BeforeEach
    void setUp() {
        ModelTestData.context(7001L);
    }

    private static List<String> appnums(long modelId, long userId) {
        List<String> rows = new java.util.ArrayList<>();
        QueryServiceHelper.query("epbs_model_admin", "appnums", new QFilter("model", "=", modelId).and("user", "=", userId).toArray())
                .forEach(row -> rows.add(row.getString("appnums")));
        return rows;
    }

    private static boolean hasRole(String role, long userId, long modelId, String dimType) {
        return QueryServiceHelper.exists("perm_userrole", new QFilter("role", "=", role).and("user", "=", userId)
                .and("org", "=", modelId).and("dimtype", "=", dimType).toArray());
    }

    @Test
    void creatorBecomesAdminAndASecondAppUpdatesTheRow() {
        // The first call for model 71001 writes ",epbs," and grants ADMIN_ROLE under both
        // dimension types.
        ModelPermHelper.createOrAppendModelAdmin(71001L, 7001L, "epbs", ",epbs,");
        assertEquals(List.of(",epbs,"), appnums(71001L, 7001L));
        assertTrue(hasRole(ADMIN_ROLE, 7001L, 71001L, "epbs_model"));
        assertTrue(hasRole(ADMIN_ROLE, 7001L, 71001L, "bos_org"));

        // Passing ",eb," appends eb to the same row, giving ",epbs,eb,", and adds the EB model
        // admin role.
        ModelPermHelper.createOrAppendModelAdmin(71001L, 7001L, "epbs", ",eb,");
        assertEquals(List.of(",epbs,eb,"), appnums(71001L, 7001L));
        assertTrue(hasRole(EbBizCommonMsService.MODEL_ADMIN_ROLE, 7001L, 71001L, "epbs_model"));
        ModelPermHelper.createOrAppendModelAdmin(71001L, 7001L, "epbs", ",epbs,eb,");
        assertEquals(List.of(",epbs,eb,"), appnums(71001L, 7001L), "known apps add nothing");
    }

    @Test
    void aNewAdminRowAlwaysCarriesEpbsAndBlankInputsAddNone() {
        // A new row built from ",eb," gets epbs appended, giving ",eb,epbs,".
        ModelPermHelper.createOrAppendModelAdmin(71002L, 7002L, "eb", ",eb,");
        assertEquals(List.of(",eb,epbs,"), appnums(71002L, 7002L));
        // User 0 writes no row.
        ModelPermHelper.createOrAppendModelAdmin(71003L, 0L, "epbs", ",epbs,");
        // An empty app "" writes no row either, so model 71003 ends with none.
        ModelPermHelper.createOrAppendModelAdmin(71003L, 7003L, "", ",epbs,");
        assertEquals(0, QueryServiceHelper.query("epbs_model_admin", "id", new QFilter("model", "=", 71003L).toArray()).size());
    }

    @Test
    void deleteDropsTheRowsAndTakesTheRolesBack() {
        ModelPermHelper.createOrAppendModelAdmin(71004L, 7004L, "epbs", ",epbs,eb,");
        ModelPermHelper.createOrAppendModelAdmin(71005L, 7004L, "epbs", ",epbs,");
        // Deleting model 71004 clears its row and all three role grants, while the same user's
        // admin role on 71005 stays.
        ModelPermHelper.delete(Collections.singleton(71004L));
        assertTrue(appnums(71004L, 7004L).isEmpty());
        assertFalse(hasRole(ADMIN_ROLE, 7004L, 71004L, "epbs_model"));
        assertFalse(hasRole(ADMIN_ROLE, 7004L, 71004L, "bos_org"));
        assertFalse(hasRole(EbBizCommonMsService.MODEL_ADMIN_ROLE, 7004L, 71004L, "epbs_model"));
        assertTrue(hasRole(ADMIN_ROLE, 7004L, 71005L, "epbs_model"), "other models keep their admins");
    }

    @Test
    void checkPermissionAsksTheRolesOfTheUserOnTheModel() {
        // checkPermission uses the current user, so 7006 replaces the 7001 set before the test.
        RequestContext.get().setCurrUserId(7006L);
        // Gives the admin role an item, which 7006 then gets on model 71006 by becoming its
        // administrator.
        PermissionServiceHelper.roleAssignFuncPerm(ADMIN_ROLE, Map.of("epbs", Map.of("epbs_model", List.of("perm_view_71"))), true, new StringBuilder());
        ModelPermHelper.createOrAppendModelAdmin(71006L, 7006L, "epbs", ",epbs,");
        assertTrue(ModelPermHelper.checkPermission(71006L, "epbs", "epbs_model", "perm_view_71"));
        // User 7006 holds no role on 71007, and perm_edit_71 was never granted, so both checks
        // fail.
        assertFalse(ModelPermHelper.checkPermission(71007L, "epbs", "epbs_model", "perm_view_71"));
        assertFalse(ModelPermHelper.checkPermission(71006L, "epbs", "epbs_model", "perm_edit_71"));
    }
}
