/*
 * Builds a tree of clouds and their applications from PortalUsableFuncUtil.getAllAppsInSystem, and
 * turns the selected node into a bizapp filter for the flow scheme list. Building the tree also
 * stores, as JSON in the page cache, the map of cloud id to application ids that cloud filtering
 * reads back. Choosing an application node stores its id under "appid", and any other selection
 * clears that key.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.SerializationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务流程列表界面-树界面插件
 */
public class FlowSchemeTreeListPlugin extends StandardTreeListPlugin {
    // 新增按钮标识key
    protected static final String BTN_NEW = "btnnew";
    // 编辑按钮标识key
    protected static final String BTN_EDIT = "btnedit";
    // 删除按钮标识key
    protected static final String BTN_DELETE = "btndel";
    /**
     * Filters target the list's bizapp field.
     */
    private static final String FILTER_KEYFIELD = "bizapp";
    /**
     * Holds the chosen app's id; getFilter clears it on every node selection and sets it only for
     * app nodes.
     */
    private static final String CACHE_APPID = "appid";
    /**
     * Holds the JSON of the cloud-id-to-app-ids map written by buildMenuNode.
     */
    private static final String CACHE_APPMAP = "appmapcache";

    @Override
    public void initialize() {
        super.initialize();
        // 新增、修改、删除按钮设置为不可见
        this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DELETE);
    }

    @Override
    public void initializeTree(EventObject e) {
        // 组织云以及应用树构建
        ITreeModel treeModel = this.getTreeModel();
        // A fresh root is created each time, and the clouds from buildMenuNode become its direct
        // children.
        TreeNode root = treeModel.createRootNode();
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        root.setIsOpened(true);
        root.setChildren(this.buildMenuNode());
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode rootNode = this.getTreeModel().getRoot();
        String curNodeId = e.getNodeId().toString();
        // Refreshing the root rebuilds the whole tree, which also rewrites the cached cloud-to-app
        // map; other nodes use the standard refresh.
        if (StringUtils.equals(rootNode.getId(), curNodeId)) {
            e.setChildNodes(this.buildMenuNode());
            // The node is searched to depth 20; when found, it is expanded so the rebuilt children
            // show.
            TreeNode parent = rootNode.getTreeNode(curNodeId, 20);
            if (parent != null) {
                this.getTreeListView().getTreeView().expand(curNodeId);
            }
        } else {
            super.refreshNode(e);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // A node id not found within depth 20 yields null, and getFilter then returns a null
        // filter.
        TreeNode node = root.getTreeNode(nodeId, 20);
        QFilter filter = this.getFilter(node);
        e.addQFilter(filter);
        e.setCancel(true);
    }

    /**
     * 默认过滤条件
     */
    private QFilter getFilter(TreeNode node) {
        // The app id is cleared first, so that after root, cloud, unknown or null nodes no stale
        // app remains for creating new schemes.
        this.getPageCache().put(CACHE_APPID, null);
        if (node == null) {
            return null;
        } else {
            String nodeId = node.getId();
            if (this.isTopNode(nodeId)) {
                return null;
            } else {
                // The node data is the level tag set in buildMenuNode, either "cloud" or "app".
                String level = (String)node.getData();
                switch(level) {
                    case "cloud":
                        // 获取缓存
                        @SuppressWarnings("unchecked")
                        Map<String, List<String>> cloudAppMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_APPMAP), Map.class);
                        List<String> appIds = cloudAppMap.get(nodeId);
                        if (appIds != null && !appIds.isEmpty()) {
                            return new QFilter(FILTER_KEYFIELD, "in", appIds);
                        } else {
                            // A cloud with no apps gets an always-false filter, so the list shows
                            // no rows instead of all rows.
                            return QFilter.of("1 != 1");
                        }
                    case "app":
                        this.getPageCache().put(CACHE_APPID, nodeId);
                        // An app node filters to its own id and also becomes the app for new
                        // schemes.
                        return new QFilter(FILTER_KEYFIELD, "in", nodeId);
                    default:
                        return null;
                }
            }
        }
    }

    /**
     * 构建树
     */
    private List<TreeNode> buildMenuNode(){
        PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(this.getView());
        // Each element is an array holding one cloud entry (iscloud true) and that cloud's app
        // entries.
        JSONArray cloudAndAppJsonArray = portalUsableFuncUtil.getAllAppsInSystem();
        List<TreeNode> cloudNodeList = new ArrayList<>(16);
        Map<String, List<String>> cloudAppMap = new HashMap<>(16);
        // 设置树形结构
        for (Object value : cloudAndAppJsonArray) {
            JSONArray cloudNext = (JSONArray) value;
            TreeNode cloudNode = new TreeNode();
            List<TreeNode> appNodeList = new ArrayList<>(16);
            List<String> appIds = new ArrayList<>(16);
            for (Object o : cloudNext) {
                JSONObject next = (JSONObject) o;
                // Null entries are skipped, so one gap does not break the whole cloud.
                if (next == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, String> localNameMap = (Map<String, String>) JSONObject.toJavaObject(next.getJSONObject("name"), Map.class);

                // The localized name map is resolved to the current user's language.
                String nodeName = LocaleString.fromMap(localNameMap).getLocaleValue();
                Boolean isCloud = next.getBoolean("iscloud");
                if (Boolean.TRUE.equals(isCloud)) {
                    cloudNode.setData("cloud");
                    cloudNode.setId(next.getString("id"));
                    cloudNode.setText(nodeName);
                    // Cloud nodes hang under parent id "0"; app nodes below use their own cloudid.
                    cloudNode.setParentid("0");
                } else {
                    String appId = next.getString("id");
                    TreeNode appNode = new TreeNode();
                    appNode.setData("app");
                    appNode.setId(appId);
                    appNode.setText(nodeName);
                    appNode.setParentid(next.getString("cloudid"));
                    appIds.add(appId);
                    appNodeList.add(appNode);
                }
            }
            if (!appNodeList.isEmpty()) {
                cloudNode.addChildren(appNodeList);
            }
            cloudNodeList.add(cloudNode);
            // Every cloud is mapped, even with an empty app list, which is what produces the
            // always-false filter in getFilter.
            cloudAppMap.put(cloudNode.getId(), appIds);
        }
        // 缓存云跟应用的层级关系
        this.getPageCache().put(CACHE_APPMAP, SerializationUtils.toJsonString(cloudAppMap));
        return cloudNodeList;
    }

    /**
     * 判断给出的节点是否顶层节点
     * @param currNodeId 树形菜单节点ID
     * @return true-是顶层节点，否则不是顶层节点
     */
    protected boolean isTopNode(String currNodeId) {
        // A node is top-level only when its id equals the current root's id.
        String rootId = this.getTreeModel().getRoot().getId();
        return StringUtils.equals(rootId, currNodeId);
    }
}
