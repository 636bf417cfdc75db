// Part of the stand-in host's form runtime (the platform's tree model): a tree list's nodes and current node.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode createRootNode() {
        TreeNode node = new TreeNode("", "0", "全部");
        node.setIsOpened(true);
        return node;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Drops the node's children so that the next refresh of the node builds them anew. */
    @Override
    public void refreshNode(Object nodeId) {
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId));
        if (node != null) {
            node.setChildren(null);
        }
    }
}
