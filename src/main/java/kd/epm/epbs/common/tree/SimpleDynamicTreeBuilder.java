package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A tree whose nodes are the rows of the context's entity, hung under their parents from the root down; the
 * subclass makes the root.
 */
public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<T> {

    public SimpleDynamicTreeBuilder(T cxt) {
        super(cxt);
    }

    /** The node of a row (fields id, parent, name). */
    protected TreeNode newTreeNode(Row row) {
        return new TreeNode(row.getString("parent"), row.getString("id"), row.getString("name"));
    }

    /** The nodes of the rows, by their parent's id. */
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> byParent = new LinkedHashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), _cxt.getEntityName(),
                _cxt.getSelectFields(), _cxt.getFilters(), null)) {
            for (Row row : rows) {
                TreeNode node = newTreeNode(row);
                byParent.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
            }
        }
        return byParent;
    }

    @Override
    protected TreeNode createTreeNode() {
        Map<String, List<TreeNode>> byParent = queryTreeNode();
        hang(root, byParent);
        return root;
    }

    private static void hang(TreeNode parent, Map<String, List<TreeNode>> byParent) {
        for (TreeNode child : byParent.getOrDefault(parent.getId(), new ArrayList<>())) {
            parent.addChild(child);
            hang(child, byParent);
        }
    }
}
