// Stand-in for the platform's StandardTreeListPlugin: a list plug-in with the tree's events; a node's refresh
// gives its current children unless a plug-in builds them.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;

public class StandardTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
        TreeNode root = getTreeModel().getRoot();
        TreeNode node = root == null ? null : root.getTreeNode(e.getNodeId().toString());
        if (node != null) {
            e.setChildNodes(node.getChildren());
        }
    }

    public ITreeListView getTreeListView() {
        return ((ListView)getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}
