// Part of the stand-in host's form runtime (the platform's tree list view): the tree beside a list; refreshing a
// node asks the plug-ins for its children.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TreeListView implements ITreeListView {
    private final ListView view;
    private final TreeModel treeModel = new TreeModel();

    TreeListView(ListView view) {
        this.view = view;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return view.getControl("treeview");
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
        view.firePlugins(StandardTreeListPlugin.class, p -> p.refreshNode(e));
        TreeNode node = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(e.getChildNodes());
        }
    }
}
