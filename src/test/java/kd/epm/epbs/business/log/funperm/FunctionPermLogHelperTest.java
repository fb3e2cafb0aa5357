/*
 * Checks that the function-permission log helper writes log rows in chunks and stamps each with
 * the context user, client type and login IP. Role enable and disable logs from
 * RoleStatusChangeHandler are filed under the role model id. setUp runs once: it sets context user
 * 42, client "web" and the login IP.
 */
package kd.epm.epbs.business.log.funperm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class FunctionPermLogHelperTest {

    @BeforeAll
    static void setUp() {
        RequestContext context = ModelTestData.context(42L);
        context.setClient("web");
        context.setLoginIP("127.0.0.1");
    }

    /**
     * Rows are ordered by usernumber, so "ROLE1" sorts before every "U" number and "U1999" sorts
     * last.
     */
    private static DynamicObjectCollection logs(String field, Object value) {
        return QueryServiceHelper.query("epbs_functionpermlog",
                "modelid,usernumber,username,permentity,permname,operation,isunionperm,modifierid,modifytime,clienttype,clientaddress,appnumber",
                new QFilter[]{new QFilter(field, "=", value)}, "usernumber");
    }

    @Test
    void permissionLogsAreWrittenInChunks() {
        List<DynamicObject> batch = new ArrayList<>();
        // Zero-padding with %04d keeps text order equal to numeric order, so U1999 is the last of
        // the 2000 user logs.
        for (int i = 0; i < 2000; i++) {
            batch.add(FunctionPermLogHelper.newFunctionPermLog(431L, String.format("U%04d", i), "user" + i,
                    "epbs_model", "view", "0", "assign", "epbs"));
        }
        batch.add(FunctionPermLogHelper.newRolePermLog(431L, "ROLE1", "role one", "grant role", "epbs"));
        FunctionPermLogHelper.batchInsertFunctionPermLog(batch);

        DynamicObjectCollection rows = logs("modelid", 431L);
        assertEquals(2001, rows.size(), "999 + 999 + 3");
        DynamicObject first = rows.get(0);
        assertEquals("ROLE1", first.getString("usernumber"));
        // A role log stores an empty string for permentity, not null.
        assertEquals("", first.getString("permentity"), "a role log names no entity");
        assertEquals("grant role", first.getString("operation"));
        // modifierid, clienttype and clientaddress come from the request context set in setUp.
        assertEquals(42L, first.getLong("modifierid"));
        assertEquals("web", first.getString("clienttype"));
        assertEquals("127.0.0.1", first.getString("clientaddress"));
        assertEquals("U1999", rows.get(2000).getString("usernumber"));
        assertEquals("view", rows.get(2000).getString("permname"));
    }

    @Test
    void roleStatusChangesAreLoggedUnderTheRoleModel() {
        long role = ModelTestData.save("perm_role", "number", "R432", "name", "role 432");

        // The pair form logs a number and name directly, and true selects the enabling operation
        // text.
        RoleStatusChangeHandler.logHandler("app432", Collections.singletonList(Pair.of("R432A", "role A")), true);
        // The id form looks up roles by id. 999999 has no perm_role row and adds no log, and false
        // selects the disabling text.
        RoleStatusChangeHandler.logHandler(Arrays.<Object>asList(role, 999999L), false, "app432");
        // An empty list writes nothing, which leaves two rows in all.
        RoleStatusChangeHandler.logHandler("app432", Collections.emptyList(), true);

        DynamicObjectCollection rows = logs("appnumber", "app432");
        assertEquals(2, rows.size());
        // "R432" sorts before "R432A", so row 0 is the id-based disable log, filed under the
        // handler's RoleModelId.
        assertEquals(RoleStatusChangeHandler.RoleModelId.longValue(), rows.get(0).getLong("modelid"));
        assertEquals("R432", rows.get(0).getString("usernumber"));
        assertEquals("禁用角色", rows.get(0).getString("operation"));
        assertEquals("role A", rows.get(1).getString("username"));
        assertEquals("启用角色", rows.get(1).getString("operation"));
    }
}
