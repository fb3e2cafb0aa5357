package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Builds the member tree of a picker from the parameter's member entity: the top members and,
 * under each, the members below it.
 */
public abstract class BaseDynamicTreeBuilder {
    private final AbstractMemberF7Parameter f7Parameter;
    /**
     * Handed out as is by getSelected, and cleared at the start of every buildTree.
     */
    private final List<TreeNode> selected = new ArrayList<>();
    private boolean showRoot = true;

    protected BaseDynamicTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    /** The nodes shown selected when the tree opens. */
    public List<TreeNode> getSelected() {
        return selected;
    }

    /** Whether the tree shows its root node; false shows the root's children as the top level. */
    public boolean isShowRoot() {
        return showRoot;
    }

    protected void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    /** The tree the picker shows; the page cache is the picker page's. */
    public TreeNode buildTree(IPageCache pageCache) {
        // Clears what an earlier build selected, so selections never carry over between builds.
        selected.clear();
        return buildRootTree(pageCache);
    }

    /**
     * A node "root" holding the top members (getInitRootFilters, isRootMember), each with the
     * members below it (queryInitData) by their parent.id.
     */
    protected TreeNode buildRootTree(IPageCache pageCache) {
        TreeNode root = new TreeNode("", "root", "root");
        Map<String, List<Map<String, Object>>> byParent = new HashMap<>();
        for (Map<String, Object> row : queryInitData()) {
            // Keyed by the parent id's string form, which must match String.valueOf of the id in
            // addNode. Rows without parent.id group under "null".
            byParent.computeIfAbsent(String.valueOf(row.get("parent.id")), k -> new ArrayList<>()).add(row);
        }
        // The top members come from their own query; only their descendants are taken from the
        // rows grouped above.
        for (Map<String, Object> row : query(getInitRootFilters())) {
            if (isRootMember(f7Parameter, row)) {
                addNode(root, row, byParent);
            }
        }
        return root;
    }

    private void addNode(TreeNode parent, Map<String, Object> row, Map<String, List<Map<String, Object>>> byParent) {
        String id = String.valueOf(row.get("id"));
        TreeNode node = new TreeNode(parent.getId(), id, F7TreeUtils.nodeShowType(row, f7Parameter.getShowType()));
        parent.addChild(node);
        // A member without children gets an empty list. The parent ids must hold no loop, or this
        // recursion never ends.
        for (Map<String, Object> child : byParent.getOrDefault(id, new ArrayList<>())) {
            addNode(node, child, byParent);
        }
    }

    /** Whether a row the root filters found is a top member; every one is, unless a subclass says otherwise. */
    protected boolean isRootMember(AbstractMemberF7Parameter f7Param, Map<String, Object> data) {
        return true;
    }

    /** The filters of the top members: the parameter's tree filters and no parent. */
    protected QFilter[] getInitRootFilters() {
        QFBuilder builder = f7Parameter.filters(true);
        // Parent 0 marks a member without a parent.
        builder.add("parent", "=", 0L);
        return builder.toArray();
    }

    /** The members the tree may show, each as its fields by name. */
    protected List<Map<String, Object>> queryInitData() {
        return query(f7Parameter.filters(true).toArray());
    }

    protected String getInitFields() {
        return f7Parameter.fields();
    }

    protected String getInitOrder() {
        return f7Parameter.getOrderBy();
    }

    private List<Map<String, Object>> query(QFilter[] filters) {
        // The data set is closed once its rows are copied out.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", f7Parameter.getEntityNumber(), getInitFields(), filters, getInitOrder())) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }
}
