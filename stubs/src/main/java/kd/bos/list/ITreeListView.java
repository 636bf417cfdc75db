// Stand-in for the platform's ITreeListView: the tree beside a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void refreshTreeNode(String nodeId);
}
