// Stand-in for the platform's TreeView: keeps its nodes, the focused node and the expanded ids; a click reaches the
// listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private TreeNode root;
    private TreeNode focused;

    public TreeView(String key, FormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Adds a node under its parent, or as the root when it has no parent here. */
    public void addNode(TreeNode node) {
        TreeNode parent = root == null ? null : root.getTreeNode(node.getParentid());
        if (parent == null || node.getId().equals(root.getId())) {
            root = node;
        } else {
            parent.getChildren().removeIf(c -> c.getId().equals(node.getId()));
            parent.addChild(node);
        }
    }

    public void updateNode(TreeNode node) {
        TreeNode old = root == null ? null : root.getTreeNode(node.getId());
        if (old == null) {
            addNode(node);
        } else {
            old.setText(node.getText());
            old.setChildren(node.getChildren());
        }
    }

    public void focusNode(TreeNode node) {
        focused = node;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public TreeNode getRoot() {
        return root;
    }

    public TreeNode getFocusedNode() {
        return focused;
    }

    /** The user clicks a node. */
    public void click(String nodeId, String parentId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        listeners.forEach(l -> view.fire(() -> l.treeNodeClick(e)));
    }
}
