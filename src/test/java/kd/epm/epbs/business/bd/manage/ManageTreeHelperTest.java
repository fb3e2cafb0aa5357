/*
 * Checks the catalog tree built by ManageTreeHelper. The tests save catalogs whose longname is
 * "root.<root id>" followed by each ancestor's id, plus objects tied to a catalog. They then build
 * the tree through initTree on a plugin whose view holds a TreeView keyed "treeview". The helper's
 * setters name that control and the page-cache keys initTree writes, so they are set before it
 * runs. getNodeAllChildId is checked against the same longname chain.
 */
package kd.epm.epbs.business.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class ManageTreeHelperTest {

    @BeforeEach
    void setUp() {
        ModelTestData.context(6621L);
    }

    /**
     * longname is the dotted chain of ancestor ids; getNodeAllChildId looks for a catalog's id in
     * it.
     */
    private static long catalog(String number, long parent, String longname) {
        return ModelTestData.save("epbs_basedatacatalog", "number", number, "name", new LocaleString("catalog " + number),
                "parent", parent, "longname", longname);
    }

    /**
     * Sets catalog, type and mtype on a fresh object and saves it again.
     */
    private static DynamicObject object(String number, long catalog, String type, String mtype) {
        DynamicObject object = BaseDataTestData.object(number);
        object.set("catalog", catalog);
        object.set("type", type);
        object.set("mtype", mtype);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    @Test
    void theTreeHangsCatalogsAndObjectsUnderTheRootAndFocusesTheNewNode() {
        long root = ManageTreeHelper.addCatalogRoot().getLong("id");
        // A second call returns the existing root instead of adding another.
        assertEquals(root, ManageTreeHelper.addCatalogRoot().getLong("id"), "the root is made once");
        long catalog = catalog("I6C1", root, "root." + root);
        // The object with type "4" and mtype "1" is shown; the copy with type "1" and mtype "2" is
        // expected to be absent.
        String shown = object("I6T1", catalog, "4", "1").getString("id");
        String copied = object("I6T2", catalog, "1", "2").getString("id");

        FormView view = new FormView("epbs_basedatamanage", UUID.randomUUID().toString(), null);
        TreeView treeView = new TreeView();
        treeView.setKey("treeview");
        view.addControl(treeView);
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        ManageTreeHelper helper = new ManageTreeHelper();
        helper.setTreeViewctrlName("treeview");
        helper.setCache_headnodeid("head");
        helper.setCache_focusnodeid("focus");
        helper.setCache_treeList("tree");
        // The shown object's id is passed as the node to focus.
        helper.initTree(shown, plugin);

        TreeNode top = treeView.getNodes().get(0);
        assertEquals(String.valueOf(root), top.getId());
        assertEquals("基础资料", top.getText());
        TreeNode catalogNode = top.getTreeNode(String.valueOf(catalog));
        // Catalog nodes and object nodes get different icons.
        assertEquals("kdfont kdfont-wenjianjia2 ", catalogNode.getIcon());
        assertEquals(1, catalogNode.getChildren().size(), "the copy (mtype 2) is left out");
        TreeNode objectNode = catalogNode.getChildren().get(0);
        assertEquals("kdfont kdfont-zidingyi", objectNode.getIcon());
        assertEquals("dataset", ((Map<?, ?>) objectNode.getData()).get("type"));
        // The focused object node is opened.
        assertTrue(objectNode.isIsOpened());
        assertNull(top.getTreeNode(copied));
        // The page-cache keys set above hold the focused node and the head node after initTree.
        assertEquals(shown, view.getPageCache().get("focus"));
        assertEquals(String.valueOf(root), view.getPageCache().get("head"));
        assertEquals(shown, ManageTreeHelper.getSelectedNode(shown, plugin).getId());
    }

    @Test
    void allChildIdsAreTheNodeAndTheCatalogsWhoseLongNameHoldsIt() {
        long root = ManageTreeHelper.addCatalogRoot().getLong("id");
        long parent = catalog("I6C2", root, "root." + root);
        long child = catalog("I6C3", parent, "root." + root + "." + parent);
        catalog("I6C4", root, "root." + root);
        // Both parent and child are returned because the child's longname contains the parent's
        // id. I6C4's longname only holds the root, so it is not included.
        assertEquals(List.of(parent, child), ManageTreeHelper.getNodeAllChildId(String.valueOf(parent)));
    }
}
