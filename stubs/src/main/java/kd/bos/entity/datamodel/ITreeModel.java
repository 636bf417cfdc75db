// Stand-in for the platform's ITreeModel: a tree list's nodes and current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void refreshNode(Object nodeId);
}
