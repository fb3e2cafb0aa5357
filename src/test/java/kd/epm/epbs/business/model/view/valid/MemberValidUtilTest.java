/*
 * Checks two member validators against a model fixture. checkNumber returns null for an acceptable
 * member code, or a message naming the rule that was broken. checkByImport decides whether a new
 * child may be added under a given parent. The second test builds a dimension tree and disables
 * one member directly in the database. Only after that does it read the model and member caches,
 * so the caches are loaded after the change.
 */
package kd.epm.epbs.business.model.view.valid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

class MemberValidUtilTest {
    /**
     * Expected text for any malformed code. It lists four rules: half-width characters only; only
     * digits, letters, dots, underscores and hyphens, starting with a digit or letter; no two dots
     * side by side; at most 50 characters.
     */
    private static final String FORMAT = "编码：1、只能使用半角字符；2、只能使用数字、字母（不区分大小写）、小数点、下划线和减号组成，并且只能由数字、字母（不区分大小写）开头；3、两个小数点之间必须由其他字符隔开；4、最多录入50个字符。";

    @BeforeAll
    static void setUp() {
        // @BeforeAll runs once, so a single context serves every test in the class.
        ModelTestData.context();
    }

    @Test
    void reservedWordsAndMalformedNumbersAreRefused() {
        // E01_a.b-c uses each allowed separator and starts with a letter, so it passes.
        assertNull(MemberSaveValidUtil.checkNumber("E01_a.b-c"));
        // Reserved words are matched without regard to case, as NULL and Other both show.
        assertEquals("all | other | none | null为保留字，不允许使用", MemberSaveValidUtil.checkNumber("NULL"));
        assertEquals("all | other | none | null为保留字，不允许使用", MemberSaveValidUtil.checkNumber("Other"));
        // A leading underscore, a doubled dot and a space each break a different rule, yet all
        // three yield the same whole message.
        assertEquals(FORMAT, MemberSaveValidUtil.checkNumber("_E01"));
        assertEquals(FORMAT, MemberSaveValidUtil.checkNumber("E..01"));
        assertEquals(FORMAT, MemberSaveValidUtil.checkNumber("E 01"));
    }

    @Test
    void noChildUnderTheNoneMemberOrADisabledParent() {
        long modelId = ModelTestData.model(5901L);
        // The array is read by position: 0 is the dimension id, 2 the root, 3 the none member and
        // 4 the member disabled below.
        long[] tree = ModelTestData.tree(modelId, "Entity", "ENT", "NoneEntity", "E01");
        long dimId = tree[0];
        long root = tree[2];
        long none = tree[3];
        long disabled = tree[4];
        DB.execute(DBRoute.basedata, "update t_epbs_entitymembertree set fenable = '0' where fid = ?", new Object[]{disabled});
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        EpbsMemberCache members = EpbsMemberCacheHelper.get(modelId, dimId);

        assertNull(MemberAddNewValidUtil.checkByImport(modelCache, members, root));
        // Refusals come back in two forms. The none member and an id missing from the cache return
        // a message, while a disabled parent throws KDBizException.
        assertEquals("“不区分成员”不允许新增下级。", MemberAddNewValidUtil.checkByImport(modelCache, members, none));
        assertEquals("禁用的成员不允许新增下级成员。",
                assertThrows(KDBizException.class, () -> MemberAddNewValidUtil.checkByImport(modelCache, members, disabled)).getMessage());
        assertEquals("成员不存在。", MemberAddNewValidUtil.checkByImport(modelCache, members, 1L));
    }
}
