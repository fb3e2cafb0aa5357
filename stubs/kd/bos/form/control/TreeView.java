// Stand-in of the host platform's tree view control, written for this project.
package kd.bos.form.control;

/**
 * A tree shown on a form; its state says which node the user has focused.
 */
public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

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
