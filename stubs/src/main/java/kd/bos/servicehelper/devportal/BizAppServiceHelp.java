// Stand-in for the platform's BizAppServiceHelp: the runtime cloud/app tree, all apps, and a search of app and menu names.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** Root -> the given clouds -> the given apps of each cloud; apps in gray upgrade are not in the runtime tree. */
    public static TreeNode getRuntimeSubsysTree(String[] cloudIds, String[] appIds, Object options, String leafType) {
        // In this stub, options and leafType are ignored, so the tree always ends at app nodes.
        // The platform's runtime tree depends on these arguments.
        TreeNode root = new TreeNode();
        root.setId("root");
        root.setParentid("");
        root.setText("root");
        QFilter appFilter = new QFilter("id", "in", Arrays.asList(appIds));
        appFilter.and("graystate", "=", false);
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,bizcloud",
            appFilter.toArray(), "seq");
        List<TreeNode> clouds = new ArrayList<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name",
            new QFilter("id", "in", Arrays.asList(cloudIds)).toArray(), "seq")) {
            String cloudId = cloud.getString("id");
            TreeNode cloudNode = new TreeNode(root.getId(), cloudId, cloud.getString("name"));
            List<TreeNode> appNodes = new ArrayList<>();
            for (DynamicObject app : apps) {
                if (cloudId.equals(app.getString("bizcloud"))) {
                    appNodes.add(new TreeNode(cloudId, app.getString("id"), app.getString("name")));
                }
            }
            cloudNode.setChildren(appNodes);
            clouds.add(cloudNode);
        }
        root.setChildren(clouds);
        return root;
    }

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,type,masterid", new QFilter[0]);
    }

    /** Apps and menus whose name contains the text; a menu carries its app's number as appId. */
    public static JSONObject searchAppAndMenu(String text) {
        JSONArray apps = new JSONArray();
        Map<String, String> appNumbers = new HashMap<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name", new QFilter[0])) {
            appNumbers.put(app.getString("id"), app.getString("number"));
            if (contains(app.getString("name"), text)) {
                apps.add(new JSONObject().fluentPut("id", app.getString("id")).fluentPut("number", app.getString("number"))
                    .fluentPut("name", app.getString("name")));
            }
        }
        JSONArray menus = new JSONArray();
        for (DynamicObject menu : QueryServiceHelper.query("bos_devportal_appmenu", "id,name,app", new QFilter[0])) {
            if (contains(menu.getString("name"), text)) {
                menus.add(new JSONObject().fluentPut("id", menu.getString("id")).fluentPut("name", menu.getString("name"))
                    .fluentPut("appId", appNumbers.get(menu.getString("app"))));
            }
        }
        return new JSONObject().fluentPut("apps", apps).fluentPut("menus", menus);
    }

    private static boolean contains(String name, String text) {
        return name != null && text != null && name.contains(text);
    }
}
