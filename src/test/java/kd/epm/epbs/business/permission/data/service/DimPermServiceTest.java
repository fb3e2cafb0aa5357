/*
 * Builds, once before all tests, a model with an Entity member tree, two rule sets, a data role
 * bound to user 7601 with grant rows, and a model administrator 7602. The tests then ask the
 * dimension and business permission services what the current user may see. Every test shares this
 * data and only reads it, except priorityParametersAreReadAsTheHelperSays, which defines and
 * stores parameter values. asRoleUser resets the current user to 7601 before each test because
 * adminsOtherUsersAndUncontrolledDimensions switches to other users.
 */
package kd.epm.epbs.business.permission.data.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamTestData;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.permission.data.DataPermServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.factory.BizPermFactory;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

class DimPermServiceTest {
    private static final long MODEL = 76001L;
    /**
     * Member ids of the Entity tree: R is the root, A and B are its children, and A1 is the child
     * of A.
     */
    private static final long R = 76101L, A = 76102L, A1 = 76103L, B = 76104L;
    /**
     * Candidate list passed to getMembIds; results are limited to these ids.
     */
    private static final List<Long> ALL = Arrays.asList(R, A, A1, B);

    /** Model 76001 with dimension Entity (R > A > A1, R > B); role 76501 of user 7601 writes A and below, reads B. */
    @BeforeAll
    static void setUp() {
        ModelTestData.save("epbs_model", "id", MODEL, "number", "M76", "shownumber", "M76", "srcappnum", "epbs");
        // The dimension type ties dimension Entity to the epbs_entitymembertree member table.
        long dimType = ModelTestData.save("epbs_dimtype", "number", "Entity76", "membertreemodel", "epbs_entitymembertree");
        long dim = ModelTestData.save("epbs_dimension", "number", "Entity", "model", MODEL, "dtypeid", dimType);
        member(R, 0L, dim);
        member(A, R, dim);
        member(A1, A, dim);
        member(B, R, dim);
        // Auth type "1" rule set: group 76901 controls members of Entity.
        ruleSet("1", 1L, 76901L, "Entity", "epbs_entitymembertree");
        // Auth type "2" rule set: group 76902 controls records of business rpt_biz stored in
        // rpt_template.
        ruleSet("2", 76950L, 76902L, "rpt_biz", "rpt_template");
        ModelTestData.save("epbs_dataperm_role", "id", 76501L, "number", "DR76");
        // Binds role 76501 to user 7601, so that user's permissions come from the tree below.
        ModelTestData.save("epbs_dataperm_roleuser", "role", 76501L, "user", 7601L, "usertype", "user");
        long tree = ModelTestData.save("epbs_dataperm_tree", "role", 76501L, "model", MODEL, "entitynumber", "epbs_model");
        // Worked result for Entity: permval 2 with scope 50 on A gives write on A and its
        // descendant A1, while permval 1 with scope 10 on B gives read on B alone; R has no row at
        // all.
        grant(tree, 76901L, 2, A, 50);
        grant(tree, 76901L, 1, B, 10);
        // Business rows: 76801 gets permval 2, and 76802 gets permval 2 plus a permval 8 row,
        // which the business tests show removes it from the result.
        grant(tree, 76902L, 2, 76801L, 10);
        grant(tree, 76902L, 2, 76802L, 10);
        grant(tree, 76902L, 8, 76802L, 10);
        // User 7602 administers the model for app epbs and so is not limited by the role.
        ModelTestData.save("epbs_model_admin", "user", 7602L, "model", MODEL, "appnums", ",epbs,");
    }

    @BeforeEach
    void asRoleUser() {
        // Runs as the role's user; one test switches users, so this reset keeps the others
        // independent.
        ModelTestData.context(7601L);
    }

    private static void member(long id, long parent, long dim) {
        // Only A1 and B have no children, matching the tree R > A > A1, R > B.
        ModelTestData.save("epbs_entitymembertree", "id", id, "number", "E" + id, "model", MODEL, "dimension", dim,
                "parent", parent, "isleaf", id == A1 || id == B);
    }

    private static void ruleSet(String authType, long authBiz, long group, String dimNumber, String entity) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
        set.set("model", MODEL);
        set.set("authtype", authType);
        set.set("authbiz", authBiz);
        DynamicObject entry = set.getDynamicObjectCollection("entryentity").addNew();
        entry.set("group", group);
        entry.set("dimnumber", dimNumber);
        entry.set("entitynumber", entity);
        SaveServiceHelper.save(new DynamicObject[] {set});
    }

    private static void grant(long tree, long group, int permval, long memberId, int scope) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_assign");
        row.set("groupset", group);
        row.set("permtree", tree);
        row.set("permval", permval);
        DynamicObject member = row.getDynamicObjectCollection("entryentity").addNew();
        member.set("memberid", memberId);
        member.set("scope", scope);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Collected into a set so the checks ignore result order.
     */
    private static Set<Long> membIds(DataPermTypeEnum type) {
        return new HashSet<>(DimPermFactory.getInstance().getMembIds(new EpbsPermContext(MODEL, type), "Entity", ALL));
    }

    @Test
    void theRolesTreeGivesWriteReadOrNothingPerMember() {
        // Traced from the grants: WRITE gives {A, A1}, READ_WRITE adds B, ONLY_READ gives {B}, and
        // READ_NO gives {R, B}, the members without write, since R has no grant.
        assertEquals(Set.of(A, A1), membIds(DataPermTypeEnum.WRITE));
        assertEquals(Set.of(A, A1, B), membIds(DataPermTypeEnum.READ_WRITE));
        assertEquals(Set.of(B), membIds(DataPermTypeEnum.ONLY_READ));
        // A null member list is accepted and gives the same {B} as the full list.
        assertEquals(Set.of(B), new HashSet<>(DimPermFactory.getInstance().getMembIds(new EpbsPermContext(MODEL, DataPermTypeEnum.ONLY_READ),
                "Entity", null)), "no member list puts no limit on them");
        assertEquals(Set.of(R, B), membIds(DataPermTypeEnum.READ_NO));
        IDimPermService service = DimPermFactory.getInstance();
        // A1 is writable through A's scope 50, while B is only readable.
        assertTrue(service.check(new EpbsPermContext(MODEL, DataPermTypeEnum.WRITE), "Entity", A1));
        assertFalse(service.check(new EpbsPermContext(MODEL, DataPermTypeEnum.WRITE), "Entity", B));
        // The filter, built on column id, selects exactly A and A1 from the member table; 76999
        // matches no member.
        QFilter filter = service.getQFitler(new EpbsPermContext(MODEL, DataPermTypeEnum.WRITE), "Entity", "id", Set.of(76999L));
        Set<Long> rows = new HashSet<>();
        QueryServiceHelper.query("epbs_entitymembertree", "id", new QFilter[] {filter}).forEach(r -> rows.add(r.getLong("id")));
        assertEquals(Set.of(A, A1), rows);
    }

    @Test
    void adminsOtherUsersAndUncontrolledDimensions() {
        ModelTestData.context(7602L);
        // The administrator gets every candidate under WRITE, with no role involved.
        assertEquals(new HashSet<>(ALL), membIds(DataPermTypeEnum.WRITE), "a model administrator sees all");
        // For the administrator the filter's property is "1", not the given field name entity.
        assertEquals("1", DimPermFactory.getInstance().getQFitler(new EpbsPermContext(MODEL, DataPermTypeEnum.WRITE), "Entity", "entity",
                Set.of()).getProperty());
        ModelTestData.context(7603L);
        // User 7603 has no role bound and gets nothing.
        assertTrue(membIds(DataPermTypeEnum.READ_WRITE).isEmpty(), "a user without a role sees none");
        // Account has no rule set, so even this role-less user gets the candidate list back
        // unchanged and in order.
        assertEquals(ALL, DimPermFactory.getInstance().getMembIds(new EpbsPermContext(MODEL, DataPermTypeEnum.WRITE), "Account", ALL));
    }

    @Test
    void businessRecordsFollowWriteRowsLessExceptions() {
        // The empty braces create an anonymous subclass of BizPermContext for business rpt_biz
        // under WRITE.
        BizPermContext ctx = new BizPermContext(MODEL, "rpt_biz", DataPermTypeEnum.WRITE) {
        };
        // 76801 has a write row, 76802's permval 8 row cancels its write row, and 76803 has no
        // row, so only 76801 is returned.
        assertEquals(Set.of(76801L), new HashSet<>(BizPermFactory.getInstance().getBizRecords(ctx, List.of(76801L, 76802L, 76803L))));
    }

    @Test
    void allBusinessRecordsAreTheRolesWriteRowsLessExceptions() {
        BizPermContext ctx = new BizPermContext(MODEL, "rpt_biz", DataPermTypeEnum.WRITE) {
        };
        // With no candidate list, the records come from the role's own rows, giving the same
        // {76801}.
        assertEquals(Set.of(76801L), new HashSet<>(BizPermFactory.getInstance().getAllBizRecords(ctx)));
    }

    @Test
    void priorityParametersAreReadAsTheHelperSays() {
        // Each parameter is defined as a boolean with default "0" only if it is missing, so
        // repeated runs don't define it twice.
        for (String number : List.of("EPM003", "PermissionPriority", "EPM005")) {
            if (!QueryServiceHelper.exists("epbs_preset_param", new QFilter("number", "=", number).toArray())) {
                ParamTestData.define(ParamTestData.definition(number, PsDataTypeEnum.BOOL, "0"));
            }
        }
        ParamSettingServiceHelper.save(MODEL, "EPM003", v -> true);
        ParamSettingServiceHelper.save(MODEL, "PermissionPriority", v -> true);
        ParamSettingServiceHelper.save(0L, "EPM005", v -> true);
        assertTrue(DataPermServiceHelper.openPermClass(MODEL));
        assertTrue(DataPermServiceHelper.openPermPriority(MODEL));
        // EPM003 and PermissionPriority were stored for MODEL only, so MODEL + 1 reads priority as
        // false.
        assertFalse(DataPermServiceHelper.openPermPriority(MODEL + 1));
        // Nothing was stored for MODEL + 1; the true here comes from the EPM005 value saved under
        // model 0.
        assertTrue(DataPermServiceHelper.openExcept(MODEL + 1), "exceptions are switched for all models at once");
    }
}
