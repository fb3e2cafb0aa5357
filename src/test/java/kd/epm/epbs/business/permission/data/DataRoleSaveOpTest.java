/*
 * Drives DataRoleSaveOp against a hand-built data-role page and reads back what it stored.
 * rolePage assembles a FormView from several pieces: the role's number, name and group, a cached
 * tree whose one child node carries the model id, and one dimension tab filled with rows from row.
 * The save turns that page state into an epbs_dataperm_role record, an epbs_dataperm_tree for the
 * model and epbs_dataperm_assign rows for the tab rows. roleId, trees and rows follow those
 * records in that order: by role number, then by role id, then by tree id. The last test passes
 * the saved role to DataPermRoleHelper to copy and delete it.
 */
package kd.epm.epbs.business.permission.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

class DataRoleSaveOpTest {

    @BeforeEach
    void setUp() {
        // Runs every test as user 7501, set afresh before each one.
        ModelTestData.context(7501L);
    }

    /** The data-role page as the user leaves it: the role's fields, the model on the left, one dimension tab with the rows. */
    private static FormView rolePage(String number, long modelId, TabRowBean... rows) {
        // The page id includes the role number, so pages built for different roles in one test get
        // different ids.
        FormView view = new FormView("epbs_dataperm_auth", "role_page_" + number, new MainEntityType("epbs_dataperm_auth"));
        view.getModel().setValue("role_number", number);
        view.getModel().setValue("role_name", "role " + number);
        view.getModel().setValue("role_group", 7599L);
        TreeView tree = new TreeView();
        tree.setKey("treeviewap");
        tree.setView(view);
        view.addControl(tree);
        TreeNode root = new TreeNode("", "0", "root");
        // The child node's id is the model id; in the first test, 75001 here is what the saved
        // tree reports as its model.
        root.addChild(new TreeNode("0", String.valueOf(modelId), "model", DataRoleUtils.genTreeNodeData(0L, "epbs_model")));
        // The tree is cached, not built, so no stored model record is needed for the id above.
        AbstractTreeBuilder.cacheRoot(tree, root);
        // The tab id 75901 comes back as the tree entry's groupset, and authType 1 as the entry's
        // authtype, as the first test checks.
        TabManagerBean tab = new TabManagerBean(75901L);
        tab.setAuthType(1);
        tab.setName("实体");
        tab.setNumber("entity");
        for (TabRowBean row : rows) {
            tab.addTabRowBean(row);
        }
        // The tab is filed in the page cache as a dimension tab under the model id, the same id
        // the tree node carries.
        TabManagerHelper.<TabManagerBean>getInstance(view.getPageCache(), String.valueOf(modelId))
                .addTab(view.getPageCache(), DataRoleUtils.TAB_DIMENSION, true, tab);
        return view;
    }

    /**
     * Builds one tab row for a single Entity member; a permVal of 0 stands for no value and makes
     * the save refuse the page, as badNumbersAndRowsStopTheSave shows.
     */
    private static TabRowBean row(long memberId, int permVal) {
        TabRowBean row = new TabRowBean(75901L, 0L);
        row.setPermVal(permVal);
        PermMemberBean member = new PermMemberBean();
        member.setMemberid(String.valueOf(memberId));
        member.setDimnumber("Entity");
        member.setEntityNumber("epbs_entitymembertree");
        row.addPermMemberBean(member);
        return row;
    }

    /**
     * Finds the saved role's id by its number; called only after a save that is expected to have
     * written that role.
     */
    private static long roleId(String number) {
        return QueryServiceHelper.queryOne("epbs_dataperm_role", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /**
     * Selecting entry fields returns one result per tree entry, so a size of 1 means a single tree
     * with a single tab entry.
     */
    private static DynamicObjectCollection trees(long roleId) {
        return QueryServiceHelper.query("epbs_dataperm_tree", "id,model,entryentity.groupset,entryentity.authtype",
                new QFilter("role", "=", roleId).toArray());
    }

    /**
     * Assign rows of one tree, with one result per member entry.
     */
    private static DynamicObjectCollection rows(long treeId) {
        return QueryServiceHelper.query("epbs_dataperm_assign", "groupset,permval,entryentity.memberid,entryentity.scope",
                new QFilter("permtree", "=", treeId).toArray());
    }

    @Test
    void saveWritesTheRoleItsTreeAndRows() {
        FormView view = rolePage("R75", 75001L, row(75101L, 2));
        assertTrue(new DataRoleSaveOp(view).save(false));
        DynamicObjectCollection trees = trees(roleId("R75"));
        assertEquals(1, trees.size());
        DynamicObject tree = trees.get(0);
        assertEquals(75001L, tree.getLong("model"));
        assertEquals(75901L, tree.getLong("entryentity.groupset"));
        assertEquals(1, tree.getInt("entryentity.authtype"));
        DynamicObjectCollection rows = rows(tree.getLong("id"));
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getInt("permval"));
        assertEquals(75101L, rows.get(0).getLong("entryentity.memberid"));
        // Scope 10 is filled in by the save, since row sets no scope on the member.
        assertEquals(10, rows.get(0).getInt("entryentity.scope"));
        assertTrue(view.getNotifications().contains("保存成功。"));

        // Saving the same page twice must replace the role's tree and rows rather than add a
        // second set, so both counts stay at one.
        assertTrue(new DataRoleSaveOp(view).save(false), "saving the page again");
        assertEquals(1, trees(roleId("R75")).size());
        assertEquals(1, rows(trees(roleId("R75")).get(0).getLong("id")).size());
    }

    @Test
    void badNumbersAndRowsStopTheSave() {
        // A number containing a hyphen is refused, and no role record is written.
        FormView badNumber = rolePage("R-76", 75002L, row(75102L, 2));
        assertFalse(new DataRoleSaveOp(badNumber).save(false));
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_role", new QFilter("number", "=", "R-76").toArray()));

        // Two rows on the same member 75102 with different values are refused; the message counts
        // rows from 1 and opens with the quoted authorisation-type name.
        FormView twice = rolePage("R77", 75002L, row(75102L, 2), row(75102L, 1));
        assertFalse(new DataRoleSaveOp(twice).save(false));
        assertTrue(twice.getNotifications().get(0).contains("第1行和第2配置成员相同。"));
        assertTrue(twice.getNotifications().get(0).startsWith("\"维度授权\"下"), "the refusal names its authorisation type");
        // permVal 0 on the first row is refused with a message naming row 1.
        FormView noValue = rolePage("R78", 75002L, row(75102L, 0));
        assertFalse(new DataRoleSaveOp(noValue).save(false));
        assertTrue(noValue.getNotifications().get(0).contains("第1行未设置权限值。"));
        // None of the three refused pages for model 75002 left a tree behind.
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_tree", new QFilter("model", "=", 75002L).toArray()));
    }

    @Test
    void copyRoleCopiesTreesAndRowsAndDeleteRemovesThem() {
        // The return value is not checked here; the lookup below needs the role to exist.
        new DataRoleSaveOp(rolePage("R79", 75003L, row(75103L, 2))).save(false);
        long source = roleId("R79");
        // The copy gets the source number with "_1" appended, so R79 becomes R79_1, and it gets
        // its own tree carrying the same model, group and member.
        long copy = DataPermRoleHelper.copyRole(source);
        assertEquals(copy, roleId("R79_1"));
        DynamicObjectCollection copiedTrees = trees(copy);
        assertEquals(1, copiedTrees.size());
        assertEquals(75003L, copiedTrees.get(0).getLong("model"));
        assertEquals(75901L, copiedTrees.get(0).getLong("entryentity.groupset"));
        assertEquals(75103L, rows(copiedTrees.get(0).getLong("id")).get(0).getLong("entryentity.memberid"));

        // Deleting the copy removes its role, its trees and their assign rows, while the source
        // role keeps its own.
        DataPermRoleHelper.delete(Collections.singleton(copy));
        assertFalse(DataPermRoleHelper.existsRole(copy));
        assertTrue(trees(copy).isEmpty());
        assertFalse(QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("permtree", "=", copiedTrees.get(0).getLong("id")).toArray()));
        assertEquals(1, rows(trees(source).get(0).getLong("id")).size(), "the source role keeps its rows");
    }
}
