/*
 * Builds the left-hand tree of a business-rule list and filters the list by the selected node. The
 * tree has a root "all" node over clouds, then apps, then entities. getCloudNodes reads the
 * distinct entity numbers stored for the current list and resolves each one to its app and cloud.
 * It then fetches the runtime subsystem tree for those ids, prefixes cloud and app ids, drops
 * disabled, unauthorized or empty branches, and hangs entity leaves under apps.
 * buildTreeListFilter maps the selected node id back to a filter on cloud id, app id or entity
 * number; the tree is rebuilt on every refresh and after a successful delete.
 */
package kd.bd.gbs.plugin.bizrule.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.instance.AppGroup;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * Description 业务规则配置左树
 * 
 */
public class BizRuleConfigTreeListPlugin extends StandardTreeListPlugin {
    private static final Log LOG = LogFactory.getLog(BizRuleConfigTreeListPlugin.class);
    /**
     * The "app_" and "cloud_" prefixes keep app and cloud node ids apart from entity leaves, whose
     * id is the bare entity number. getFilter and beforeShowBill tell node kinds apart by these
     * prefixes.
     */
    private final static String APP_PREFIX = "app_";
    private final static String CLOUD_PREFIX = "cloud_";
    private final static String TYPE = "type";
    /**
     * 升级灰度上线中的应用信息
     */
    private List<AppInfo> grayAppInfoList = null;

    @Override
    public void initialize() {
        super.initialize();
        // Hides the new, edit and delete tree buttons, because this tree is derived from data and
        // is not edited directly.
        setTreeBarVisible(false);
        // 刷新树节点
        ((ListView) this.getView()).setNeedRefreshTree(true);
    }

    @Override
    public void initializeTree(EventObject e) {
        // The root that initTree returns is not needed here, since initTree has already installed
        // it in the tree model.
        initTree();
        setTreeBarVisible(false);
    }

    /**
     * Creates a fresh expanded root with id "root" and an empty parent id, attaches the filtered
     * cloud nodes, installs it as the model root and makes it the current node. Any previously
     * selected node is therefore reset.
     */
    private TreeNode initTree() {
        List<TreeNode> cloudNodes = getCloudNodes();
        TreeNode root = new TreeNode();
        root.setId("root");
        root.setText(ResManager.loadKDString("全部", "BizRuleConfigTreeListPlugin_0", "bd-gbs-plugin"));
        root.setParentid("");
        root.setIsOpened(true);
        root.setChildren(cloudNodes);
        getTreeModel().setRoot(root);
        // 设置当前节点
        getTreeModel().setCurrentNodeId(root.getId());
        return root;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        // For the root node getFilter returns null, which leaves the list unrestricted.
        QFilter filter = getFilter(nodeId);
        e.addQFilter(filter);
        // 自己实现filter，必须设置setCancel为true，否则会走到标准逻辑
        e.setCancel(true);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String currentNodeId = e.getNodeId().toString();
        // The whole tree is rebuilt for any refresh, so every refresh runs the database query and
        // metadata lookups again.
        TreeNode root = initTree();
        getTreeListView().getTreeView().addNode(root);
        // The refreshed node can vanish after a rebuild, for example when its entity no longer has
        // any rules. In that case no child nodes are set.
        TreeNode treeNode = root.getTreeNode(currentNodeId);
        if (treeNode == null) {
            return;
        }
        e.setChildNodes(treeNode.getChildren());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter param = e.getParameter();
        String currentNodeId = getTreeModel().getCurrentNodeId().toString();
        String rootId = getTreeModel().getRoot().getId();
        // Only entity leaves pass a group to the new bill. For the root, a "cloud_" node or an
        // "app_" node, the show parameters are left untouched.
        if (currentNodeId.contains(CLOUD_PREFIX) || currentNodeId.contains(APP_PREFIX) || rootId.equals(currentNodeId)) {
            return;
        }
        param.setCustomParam("tree_parent_id", null);
        // The group number is the bare entity number held in the leaf id.
        param.setCustomParam("groupNumber", currentNodeId);
    }

    /**
     * Returns the cloud nodes of the runtime tree, changed in place. A cloud is kept only if it is
     * enabled and still has at least one permitted, enabled app after filtering.
     */
    private List<TreeNode> getCloudNodes() {
        Set<String> bizAppIds = new HashSet<>();
        // appid + entitynumber
        Map<String, List<Map<String, String>>> bizappMap = new HashMap<>();
        // 当前列表使用的实体
        Set<String> entityNumberset = getEntityNumbers();
        Set<String> bizCloudIds = new HashSet<>();
        // 获取bizApp和已配置的业务实体id
        for (String entityNumber : entityNumberset) {
            // A failure for one entity is logged and skipped, so a single bad entity number does
            // not empty the whole tree.
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                String appNumber = dataEntityType.getAppId();
                AppInfo appInfo = EntityMetadataCache.getProvider().getAppInfo(appNumber);
                String appId = appInfo.getId();
                bizAppIds.add(appId);
                bizCloudIds.add(appInfo.getCloudId());
                // 实体信息
                Map<String, String> entityDataMap = new HashMap<>();
                entityDataMap.put("name", dataEntityType.getDisplayName().getLocaleValue());
                entityDataMap.put("number", entityNumber);
                // Groups entities by app id. For example, entities e1 and e2 of app A give {A:
                // [e1, e2]}, with one name/number map per entity.
                List<Map<String, String>> configTreeList = bizappMap.getOrDefault(appId, new ArrayList<>());
                configTreeList.add(entityDataMap);
                bizappMap.put(appId, configTreeList);
            } catch (Exception e) {
                LOG.error("EntityMetadataCache.getDataEntityType.entityNumber={} error", entityNumber, e);
            }
        }
        // 获取运行态的组织树
        TreeNode root = (TreeNode) BizAppServiceHelp
            .getRuntimeSubsysTree(bizCloudIds.toArray(new String[0]), bizAppIds.toArray(new String[0]), null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        // If there is no runtime tree or no clouds, an empty list is returned and only the root
        // node is shown.
        if (clouds == null) {
            return new ArrayList<>();
        }
        // Apps in gray upgrade are added under their cloud only when the cloud is found, the app
        // is not already present, and the app owns at least one configured entity.
        if (AppGroup.isGrayUpgrade()) {
            // 灰度上线中的应用不在运行态组织树中，将灰度的应用加入组织树中
            List<AppInfo> appInfoList = getGrayAppInfos();
            for (AppInfo appInfo : appInfoList) {
                String cloudId = appInfo.getCloudId();
                String appId = appInfo.getId();
                TreeNode cloudNode = root.getTreeNode(cloudId, 5);
                TreeNode appNode = root.getTreeNode(appId, 5);
                // 云存在且应用不存在时才加入树中
                if (cloudNode != null && appNode == null && bizAppIds.contains(appId)) {
                    List<TreeNode> appTreeNodes = cloudNode.getChildren();
                    if (appTreeNodes == null) {
                        appTreeNodes = new ArrayList<>(10);
                        cloudNode.setChildren(appTreeNodes);
                    }
                    // The new node's parent is the unprefixed cloud id. The app loop below
                    // prefixes the app id and overwrites its parent with the prefixed cloud id.
                    appTreeNodes.add(new TreeNode(cloudId, appId, appInfo.getName().toString()));
                }
            }
        }
        // 获取主开发的应用关系
        Map<String, String> originExtendAppRelMap = new HashMap<>();
        Map<String, String> appNumIndex = new HashMap<>();
        getOriginExtendAppRelMap(originExtendAppRelMap, appNumIndex);
        // Disabled ids are compared against raw, unprefixed ids, so the checks below run on the
        // saved ids and not on the node ids.
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // 获取当前用户的业务组织权限
        AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId());
        LOG.info("Cloud is diabled : {}, Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}",
            disabledCloudIds, disabledAppIds, adminAppResult.needAdminAppRange(),
            adminAppResult.getAppIds() == null ? "null" : adminAppResult.getAppIds().size());
        if (LOG.isDebugEnabled()) {
            LOG.debug("rangeAppIds:{}",
                adminAppResult.getAppIds() == null ? "null" : String.join(",", adminAppResult.getAppIds()));
        }
        // 云
        Iterator<TreeNode> cloudIterator = clouds.iterator();
        // Explicit iterators are used so clouds and apps can be removed while the loop is walking
        // the lists.
        while (cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            // 云-原始数据为cloudid
            Map<String, Object> cloudData = new HashMap<>();
            cloudData.put(TYPE, "cloud");
            String cloudId = cloud.getId();
            String cloudNodeId = CLOUD_PREFIX + cloudId;
            // The node id becomes, for example, "cloud_X" for cloud X, while the raw id stays in
            // cloudId for the disabled check.
            cloud.setId(cloudNodeId);
            cloud.setData(cloudData);
            // 应用
            List<TreeNode> apps = cloud.getChildren();
            // A cloud with no app children or a disabled cloud is removed before its apps are
            // processed.
            if (apps == null || disabledCloudIds.contains(cloudId)) {
                cloudIterator.remove();
                continue;
            }
            Iterator<TreeNode> appIterator = apps.iterator();
            while (appIterator.hasNext()) {
                TreeNode app = appIterator.next();
                // app-原始数据为appid
                Map<String, Object> appData = new HashMap<>();
                appData.put(TYPE, "app");
                String appId = app.getId();
                String appNodeId = APP_PREFIX + appId;
                // 1. 没有管理员权限 2. 需要鉴权但是不在权限范围
                boolean adminNotCharge =
                    adminAppResult.needAdminAppRange() && (adminAppResult.getAppIds() == null || !adminAppResult.getAppIds().contains(appId));
                if (disabledAppIds.contains(appId) || adminNotCharge) {
                    appIterator.remove();
                    continue;
                }
                // The id is rewritten only after the checks that need the raw appId, and the
                // parent points to the prefixed cloud id so the links stay consistent.
                app.setId(appNodeId);
                app.setParentid(cloudNodeId);
                app.setData(appData);

                // 业务实体
                app.setChildren(buildBizEntityNode(app, bizappMap.get(appId)));
            }
            // 剔除空节点
            if (apps.isEmpty()) {
                cloudIterator.remove();
            }
        }
        // Returns the same list the runtime tree returned, now pruned and with its ids rewritten.
        return clouds;
    }

    /**
     * Chooses the rule table from the list's bill form id. Any other form returns an empty set,
     * which leaves the tree with only its root.
     */
    private Set<String> getEntityNumbers() {
        Set<String> entityIds = new HashSet<>();
        // 当前列表使用的实体
        String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        String sql = "";
        if ("gbs_bizrule".equals(entityNumber)) {
            sql = "select distinct fentity from t_gbs_bizrule";
        } else if ("gbs_bizrulelibrary".equals(entityNumber)) {
            sql = "select distinct fentity from t_gbs_bizrulelibrary";
        } else {
            return entityIds;
        }
        // Distinct entity numbers are read through the "sys" route and collected into the set,
        // which is then returned.
        return DB.query(new DBRoute("sys"), sql, rs -> {
            while (rs.next()) {
                String number = rs.getString("fentity");
                entityIds.add(number);
            }
            return entityIds;
        });
    }

    /**
     * Builds one leaf per entity, with the prefixed app id as parent and the bare entity number as
     * id. getFilter later treats that id as an entity-number filter.
     */
    private List<TreeNode> buildBizEntityNode(TreeNode app, List<Map<String, String>> entityDyList) {
        List<TreeNode> nodes = new ArrayList<>(entityDyList.size());
        entityDyList.forEach(entityMap -> {
            TreeNode treeNode = new TreeNode(app.getId(), entityMap.get("number"), entityMap.get("name"));
            Map<String, Object> bizEntityData = new HashMap<>();
            bizEntityData.put(TYPE, "bizenity");
            treeNode.setData(bizEntityData);
            nodes.add(treeNode);
        });
        return nodes;
    }

    /**
     * 获取模型服务中灰度上线中的应用
     *
     */
    private List<AppInfo> getGrayAppInfos() {
        // Once cached, even an empty list is returned as is, so the service is called at most once
        // per plugin instance.
        if (grayAppInfoList != null) {
            return grayAppInfoList;
        }
        grayAppInfoList = new ArrayList<>(10);
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        // Outside gray upgrade, an empty list is cached and returned.
        if (AppGroup.isGrayUpgrade()) {
            // 灰度上线
            List<String> appInfoStrList = metadataService.loadGrayAppInfoList();
            for (String infoStr : appInfoStrList) {
                // Blank entries are skipped instead of being deserialized.
                if (StringUtils.isBlank(infoStr)) {
                    continue;
                }
                AppInfo appInfo = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
                grayAppInfoList.add(appInfo);
            }
        }
        return grayAppInfoList;
    }

    /**
     * 获取主开发业务应用的对应关系，key为id
     *
     */
    private Map<String, String> getOriginExtendAppRelMap(Map<String, String> originExtendAppRelMap,
        Map<String, String> appNumIndex) {
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : allApps) {
            String type = app.getString("type");
            String number = app.getString("number");
            String appId = app.getString("id");
            String nodeId = APP_PREFIX + appId;
            // 0=开发态业务应用,1=扩展态业务应用
            if ("0".equals(type)) {
                originExtendAppRelMap.put(nodeId, nodeId);
                appNumIndex.put(number, appId);
            } else {
                // 扩展态业务应用
                String masterId = app.getString("masterid");
                String masterNodeId = APP_PREFIX + masterId;
                originExtendAppRelMap.put(nodeId, masterNodeId);
                appNumIndex.put(number, masterId);
            }
        }
        // 灰度上线中的应用不在运行态组织树中，将灰度的应用加入origin和number关系集合中
        // 灰度上线的应用不可能是扩展态的应用
        if (AppGroup.isGrayUpgrade()) {
            List<AppInfo> appInfoList = getGrayAppInfos();
            for (AppInfo appInfo : appInfoList) {
                String nodeId = APP_PREFIX + appInfo.getId();
                // 灰度上线获取的appId就是主开发的Id，所以此处都为0
                originExtendAppRelMap.put(nodeId, nodeId);
                appNumIndex.put(appInfo.getAppId(), appInfo.getId());
            }
        }
        return originExtendAppRelMap;
    }

    /**
     * Strips the prefix at the first underscore: "cloud_ABC" gives cloud id "ABC" and "app_123"
     * gives app id "123". The cloud check runs before the app check, and any other id is used
     * whole as an entity number.
     */
    private QFilter getFilter(String nodeId) {
        if (isTopNode(nodeId)) {
            // 全部默认返回数据
            return null;
        }
        if (nodeId.contains(CLOUD_PREFIX)) {
            return new QFilter("entity.bizappid.bizcloud.id", "=", nodeId.substring(nodeId.indexOf("_") + 1));
        }
        if (nodeId.contains(APP_PREFIX)) {
            return new QFilter("entity.bizappid.id", "=", nodeId.substring(nodeId.indexOf("_") + 1));
        }
        return new QFilter("entity.number", "=", nodeId);
    }

    private boolean isTopNode(String currNodeId) {
        String rootId = getTreeModel().getRoot().getId();
        return StringUtils.equals(rootId, currNodeId);
    }

    private void setTreeBarVisible(boolean visible) {
        this.getView().setVisible(visible, "btnnew", "btnedit", "btndel");
    }

    /**
     * After a successful delete, both the tree model and the tree view refresh from the root.
     * Entities that have no rules left then drop out of the tree.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (result != null && result.isSuccess() && "delete".equals(operateKey)) {
            // 加载应用树
            ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
            TreeNode root = treeListView.getTreeModel().getRoot();
            treeListView.getTreeModel().refreshNode(root.getId());
            treeListView.refreshTreeNode(root.getId());
        }
    }
}
