package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Builds a tree's nodes from its context. The root shown in a tree view is kept in the page cache of the
 * view's form, so later requests work on the tree the user sees.
 */
public abstract class AbstractTreeBuilder<T extends DynamicTreeContext> {
    private static final String ROOT_CACHE = "treeRoot#";
    protected final T _cxt;
    protected TreeNode root;

    protected AbstractTreeBuilder(T cxt) {
        this._cxt = cxt;
    }

    /** The tree's root with its nodes under it. */
    protected abstract TreeNode createTreeNode();

    /** Keeps the root as the one shown in the tree view. */
    public static void cacheRoot(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(ROOT_CACHE + treeView.getKey(), ObjectSerialUtil.toByteSerialized(root));
    }

    /** A copy of the root shown in the tree view; null when none is kept. */
    public static TreeNode getRootWithCache(TreeView treeView) {
        String root = treeView.getView().getPageCache().get(ROOT_CACHE + treeView.getKey());
        return root == null ? null : ObjectSerialUtil.deSerializedBytes(root);
    }
}
