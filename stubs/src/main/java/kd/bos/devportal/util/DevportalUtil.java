// Stand-in for the platform's DevportalUtil: an app's id with its extension apps' ids, and hanging nodes under their parents.
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DevportalUtil {

    public static JSONArray getBizAppIds(String bizAppId) {
        JSONArray ids = new JSONArray();
        ids.add(bizAppId);
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
            new QFilter("masterid", "=", bizAppId).toArray())) {
            ids.add(app.getString("id"));
        }
        return ids;
    }

    /** Attaches each node to the parent, or to a node below it, whose id is the node's parentid. */
    public static void buildNode(TreeNode parent, List<TreeNode> nodes) {
        if (parent.getChildren() != null) {
            for (TreeNode child : new ArrayList<>(parent.getChildren())) {
                buildNode(child, nodes);
            }
        }
        for (TreeNode node : nodes) {
            if (parent.getId().equals(node.getParentid())) {
                parent.addChild(node);
            }
        }
    }
}
