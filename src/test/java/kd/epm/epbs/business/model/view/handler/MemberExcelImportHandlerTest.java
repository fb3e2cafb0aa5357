/*
 * Tests MemberExcelImportHandler importing spreadsheet rows into the Entity dimension of a fresh
 * model: adding members, refusing bad rows, and updating existing members. importRows builds a
 * SaveMemberContext for the dimension's view with the chosen operation, and feeds the handler
 * three empty rows followed by one data row. The tests read results.get(0) as the outcome of that
 * data row, and they read refusal messages under the key "3". member reads back the saved tree
 * row, including its linked base member.
 */
package kd.epm.epbs.business.model.view.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

class MemberExcelImportHandlerTest {

    @BeforeAll
    static void setUp() {
        ModelTestData.context();
    }

    /** An Entity dimension of a new model with its view and top member "Entity"; {modelId, dimId, viewId, rootId}. */
    private static long[] entityDimension(long modelId) {
        // Creates the model, then a tree holding only the top member "Entity". tree[2] is that top
        // member.
        ModelTestData.model(modelId);
        long[] tree = ModelTestData.tree(modelId, "Entity", "ENT");
        return new long[]{modelId, tree[0], tree[1], tree[2]};
    }

    private static List<ValidResult<String>> importRows(long[] dim, MemberOperEnum operation, Map<Integer, String> row) {
        // The context holds the model cache, the dimension number, the member tree entity, the
        // tree's table name and the view id.
        SaveMemberContext context = new SaveMemberContext(EpbsModelCacheHelper.get(dim[0]), "Entity", ModelTestData.TREE,
                "t_epbs_entitymembertree", dim[2]);
        context.setOperationType(operation);
        List<Map<Integer, String>> rows = new ArrayList<>(Arrays.asList(Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyMap()));
        rows.add(row);
        List<ValidResult<String>> results = new ArrayList<>();
        new MemberExcelImportHandler(context).execute(rows, results);
        return results;
    }

    /**
     * Column 0 holds the number, 1 the name, 2 the parent number and 3 the short number. Column 4
     * is always "-".
     */
    private static Map<Integer, String> row(String number, String name, String parent) {
        Map<Integer, String> row = new HashMap<>();
        row.put(0, number);
        row.put(1, name);
        row.put(2, parent);
        row.put(3, "short " + number);
        row.put(4, "-");
        return row;
    }

    private static DynamicObject member(long[] dim, String number) {
        // Returns null when no member with this number exists in the dimension; the third test
        // relies on that.
        return QueryServiceHelper.queryOne(ModelTestData.TREE, "id,parent,level,longnumber,dseq,sourcetype,isleaf,aggoprt,member,"
                + "member.number,member.name", new QFilter("dimension", "=", dim[1]).and("number", "=", number).toArray());
    }

    @Test
    void newMemberIsSavedUnderTheRootWithItsBaseMember() {
        long[] dim = entityDimension(5101L);
        // E00 takes sequence 4 under the root, so the imported member should get sequence 5.
        ModelTestData.member(dim[0], dim[1], dim[2], "E00", dim[3], 4, true);

        // A null parent is expected to place the member under the top member.
        List<ValidResult<String>> results = importRows(dim, MemberOperEnum.ADD, row("E01", "Company 1", null));

        assertTrue(results.get(0).isOk(), () -> results.get(0).getValidResultMap().toString());
        DynamicObject e01 = member(dim, "E01");
        // The new member is expected at level 2, with a long number "Entity!E01" joined by "!",
        // source type "2", aggregation 2 and the leaf flag, and linked to a base member numbered
        // E01.
        assertEquals(dim[3], e01.getLong("parent"));
        assertEquals(2, e01.getInt("level"));
        assertEquals("Entity!E01", e01.getString("longnumber"));
        assertEquals(5, e01.getInt("dseq"), "next after the parent's highest sequence");
        assertEquals("2", e01.getString("sourcetype"));
        assertEquals(2, e01.getInt("aggoprt"));
        assertTrue(e01.getBoolean("isleaf"));
        assertEquals("E01", e01.getString("member.number"));
        // Adding a child clears the top member's leaf flag.
        assertFalse(BusinessDataServiceHelper.loadSingle(dim[3], ModelTestData.TREE).getBoolean("isleaf"));
    }

    @Test
    void existingOrEmptyNumberIsReportedForItsRowAndNothingIsSaved() {
        long[] dim = entityDimension(5102L);
        ModelTestData.member(dim[0], dim[1], dim[2], "E01", dim[3], 1, true);

        List<ValidResult<String>> existing = importRows(dim, MemberOperEnum.ADD, row("E01", "Company 1", ""));
        assertFalse(existing.get(0).isOk());
        // A number already in the dimension is refused for its row.
        assertEquals("该编码已存在于系统中。", existing.get(0).getValidResultMap().get("3"));

        List<ValidResult<String>> empty = importRows(dim, MemberOperEnum.ADD, row("", "No number", ""));
        assertEquals("编码为空，或不是文本内容。", empty.get(0).getValidResultMap().get("3"));

        List<ValidResult<String>> reserved = importRows(dim, MemberOperEnum.ADD, row("none", "Reserved", ""));
        assertEquals("all | other | none | null为保留字，不允许使用", reserved.get(0).getValidResultMap().get("3"));
        // Only the top member and E01 remain, so none of the three refused rows was saved.
        assertEquals(2, QueryServiceHelper.query(ModelTestData.TREE, "id", new QFilter("dimension", "=", dim[1]).toArray()).size());
    }

    @Test
    void childOfUnknownParentIsRefusedAndUpdateRenamesTheBaseMember() {
        long[] dim = entityDimension(5103L);
        List<ValidResult<String>> orphan = importRows(dim, MemberOperEnum.ADD, row("E02", "Orphan", "X99"));
        // A parent number missing from the dimension refuses the row, and nothing is saved.
        assertEquals("不存在编码为(X99)的父成员，请检查父成员编码是否正确。", orphan.get(0).getValidResultMap().get("3"));
        assertNull(member(dim, "E02"));

        assertTrue(importRows(dim, MemberOperEnum.ADD, row("E01", "Company 1", "Entity")).get(0).isOk());
        // ADD_AND_UPDATE on an existing number with an empty parent renames the member. The new
        // name is read through the base member.
        assertTrue(importRows(dim, MemberOperEnum.ADD_AND_UPDATE, row("E01", "Company One", "")).get(0).isOk());
        DynamicObject e01 = member(dim, "E01");
        assertEquals("Company One", e01.getString("member.name"), "the update reaches the base member");
    }

    @Test
    void updateOfAParentKeepsItNotALeaf() {
        long[] dim = entityDimension(5104L);
        assertTrue(importRows(dim, MemberOperEnum.ADD, row("E01", "Company 1", "Entity")).get(0).isOk());
        assertTrue(importRows(dim, MemberOperEnum.ADD, row("E011", "Company 11", "E01")).get(0).isOk());
        // Updating E01 after it has gained the child E011 must not set it back to a leaf.
        assertTrue(importRows(dim, MemberOperEnum.ADD_AND_UPDATE, row("E01", "Company One", "Entity")).get(0).isOk());
        assertFalse(member(dim, "E01").getBoolean("isleaf"));
    }
}
