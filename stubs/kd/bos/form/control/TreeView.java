// Stand-in of the host platform's tree view control, written for this project.
package kd.bos.form.control;

/**
 * A tree shown on a form; its state says which node the user has focused.
 */
public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final java.util.List<kd.bos.entity.tree.TreeNode> nodes = new java.util.ArrayList<>();
    private boolean rootVisible = true;
    private boolean multi;
    private String expandedNodeId;

    /** The nodes added at the top of the tree, with their children. */
    public java.util.List<kd.bos.entity.tree.TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(kd.bos.entity.tree.TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /** Whether several nodes can be checked at once. */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** Opens the node's children to view. */
    public void expand(String nodeId) {
        this.expandedNodeId = nodeId;
    }

    /** Focuses the node: the client reports it as the focused one. */
    public void focusNode(kd.bos.entity.tree.TreeNode node) {
        treeState.setFocusNodeId(node.getId());
    }

    /** Clicks the node, as the user would; the stand-in has no tree-click plug-ins, so it focuses the node. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** What the client reports of the tree. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }
}
