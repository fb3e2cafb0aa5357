/*
 * Tests upgrade, which reads mapping rows of six strings: old app, old form, old item, new app,
 * new form, new item. For each row it gives every role holding the old item the new item too, and
 * moves field schemes, data rules and operation rules from the old app and form to the new ones.
 * setUp runs as user 7301 and queries each listed platform table once before any test; count and
 * roleItems count matching rows.
 */
package kd.epm.epbs.business.permission.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class AppendPermBySureAppEntPermItemUtilTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context(7301L);
        // the platform's permission tables
        for (String entity : List.of("perm_roleperm", "perm_userperm", "perm_disfunperm", "perm_admingroupfunperm", "perm_bizrole",
                "perm_fieldscheme", "perm_datarule", "perm_operationrule")) {
            QueryServiceHelper.query(entity, "id", null);
        }
    }

    private static int count(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).size();
    }

    /**
     * Counts role entries holding exactly this app, form and item.
     */
    private static int roleItems(String app, String form, String item) {
        return QueryServiceHelper.query("perm_roleperm", "entryentity.role", new QFilter("entryentity.bizapp", "=", app)
                .and("entryentity.entitytype", "=", form).and("entryentity.permitem", "=", item).toArray()).size();
    }

    @Test
    void oldItemsAreCopiedOnceAndRulesMove() {
        PermissionServiceHelper.roleAssignFuncPerm("upg_role_73", Map.of("old73", Map.of("old_form73", List.of("old_item73"))), true, new StringBuilder());
        ModelTestData.save("perm_fieldscheme", "entnum", "old_form73", "app", "old73");
        ModelTestData.save("perm_datarule", "entitynum", "old_form73", "bizapp", "old73");
        ModelTestData.save("perm_operationrule", "entitytype", "old_form73", "bizapp", "old73");
        List<Object[]> mapping = Collections.singletonList(new Object[] {"old73", "old_form73", "old_item73", "new73", "new_form73", "new_item73"});

        // A null second argument is accepted, and the result reports success.
        assertTrue(AppendPermBySureAppEntPermItemUtil.upgrade(mapping, null).isSuccess());
        assertEquals(1, roleItems("new73", "new_form73", "new_item73"));
        // Role items are copied, so the old entry is still there.
        assertEquals(1, roleItems("old73", "old_form73", "old_item73"), "the old row stays");
        assertEquals(1, count("perm_fieldscheme", new QFilter("entnum", "=", "new_form73").and("app", "=", "new73")));
        assertEquals(1, count("perm_datarule", new QFilter("entitynum", "=", "new_form73").and("bizapp", "=", "new73")));
        assertEquals(1, count("perm_operationrule", new QFilter("entitytype", "=", "new_form73").and("bizapp", "=", "new73")));
        // Field schemes are moved, not copied: none remain under old73.
        assertEquals(0, count("perm_fieldscheme", new QFilter("app", "=", "old73")));

        // A rerun with the same mapping does not add the new item twice.
        AppendPermBySureAppEntPermItemUtil.upgrade(mapping, new StringBuilder());
        assertEquals(1, roleItems("new73", "new_form73", "new_item73"), "a second run adds nothing");
    }

    @Test
    void aMappingWithoutItsNewItemIsSkipped() {
        PermissionServiceHelper.roleAssignFuncPerm("upg_role_74", Map.of("old74", Map.of("old_form74", List.of("old_item74"))), true, new StringBuilder());
        // An empty new item makes upgrade skip the row, so nothing is written under new74.
        AppendPermBySureAppEntPermItemUtil.upgrade(Collections.singletonList(new Object[] {"old74", "old_form74", "old_item74", "new74", "new_form74", ""}), null);
        assertEquals(0, count("perm_roleperm", new QFilter("entryentity.bizapp", "=", "new74")));
    }
}
