/*
 * Lets a user pick one application menu for a task card: a tree of clouds and applications is
 * built when the form is created, each application's menus are added to the tree the first time it
 * is clicked or found by search, and the menus under the clicked node are listed in an entry grid.
 * Confirming returns the chosen row's app id, menu id and menu name to the parent view and closes
 * the form. State between events lives in the page cache as JSON: the app id set, the tree built
 * at creation, a map from each loaded app id to its menu ids, and the last search text, its
 * matches and position. Clicks and searches read what afterCreateNewData caches, so it must run
 * first.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.flow.common.Enum.FlowCardJumpTypeEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/****
 * 自定义任务卡片-关联应用-应用菜单选择插件
 */
public class FlowAppMenuFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Page cache keys: the map from app id to the menu ids loaded for it, the set of all app ids,
     * and the JSON of the cloud/app tree built at creation.
     */
    private static final String CACHEKEY_APPMENUMAP = "appmenumap";
    private static final String CACHEKEY_APPIDS = "appids";
    private static final String CACHEKEY_ROOTNODE = "rootnode";
    /**
     * Keys of the tree control and of the entry grid that lists the menus of the clicked node.
     */
    private static final String MENU_TREE = "menutreeview";
    private static final String MENUENTRYENTITY = "menuentryentity";
    private static final String BTNOK = "btnok";
    /**
     * Entry grid columns read on confirm; they also serve as keys in the per-menu maps built by
     * showMenuList.
     */
    private static final String FIELD_APPID = "appid";
    private static final String FIELD_MENUID = "menuid";
    private static final String FIELD_MENUNAME = "menuname";

    @Override
    public void registerListener(EventObject e) {
        // The search box is looked up by its literal key rather than by a constant.
        Search search = this.getView().getControl("searchap");
        //注册enter监听
        search.addEnterListener(this);
        //树注册点击事件
        TreeView treeView = this.getView().getControl(MENU_TREE);
        treeView.addTreeNodeClickListener(this);

        // Routes clicks on the OK button to beforeClick.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The input is read by buildMenuNode as an array of groups; each group holds one cloud
        // entry and that cloud's application entries.
        PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(this.getView());
        JSONArray userHasPerAppWithCache = portalUsableFuncUtil.getAllAppsInSystem();
        Set<String> appIds = new HashSet<>(16);
        // appIds is filled as a side effect of building the tree, one id per application node.
        TreeNode treeNode = buildMenuNode(userHasPerAppWithCache, appIds);
        TreeView treeView = this.getView().getControl(MENU_TREE);
        treeView.addNode(treeNode);
        // The tree holds only root, cloud and application levels here; menus are added lazily by
        // addAppNode.
        treeView.focusNode(treeNode);
        //缓存所有应用id，用于判断是否需要加载菜单
        this.getPageCache().put(CACHEKEY_APPIDS, SerializationUtils.toJsonString(appIds));
        // This snapshot is written only here, so later reads get the cloud and app levels; search
        // adds menus to its in-memory copy without saving it back.
        this.getPageCache().put(CACHEKEY_ROOTNODE, SerializationUtils.toJsonString(treeNode));
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Object source = e.getSource();
        String key = source instanceof Control ? ((Control) source).getKey() : "";
        // Only the first selected row is used, even if several are selected.
        if (BTNOK.equals(key)) {
            EntryGrid entryGrid = this.getControl(MENUENTRYENTITY);
            int[] selectRow = entryGrid.getSelectRows();
            if (selectRow.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择一个应用菜单", "FlowAppMenuFormPlugin_0", "bd-gbs-plugin"));
                return;
            }
            String appId = (String) this.getModel().getValue(FIELD_APPID, selectRow[0]);
            String menuId = (String) this.getModel().getValue(FIELD_MENUID, selectRow[0]);
            String menuName = (String) this.getModel().getValue(FIELD_MENUNAME, selectRow[0]);
            // The menu id is returned under "formId" and the menu name under "formName", tagged
            // with the application jump type.
            JSONObject jsonObject = new JSONObject().fluentPut("appId", appId)
                .fluentPut("formId", menuId)
                .fluentPut("formName", menuName)
                .fluentPut("jumpType", FlowCardJumpTypeEnum.APP.getJumpType());
            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = evt.getParentNodeId().toString();
        // "0".contains(parentId) is true for a parent id of "0" or an empty string, so the root
        // (parent "") and the cloud nodes (parent "0") clear the list and load nothing.
        if ("0".equals(nodeId) || "0".contains(parentId)) {
            this.getModel().deleteEntryData(MENUENTRYENTITY);
            return;
        }
        this.treeNodeClick(nodeId, parentId, true);
    }

    /**
     * isInitAppMenu is true for real clicks, which may load an app's menus; search passes false
     * and relies on menus it already loaded itself.
     */
    private void treeNodeClick(String nodeId, String parentId, boolean isInitAppMenu) {
        Map<String, List<String>> appMenuMap = getAppMenuMap();
        if (isInitAppMenu) {
            //初始化应用菜单，首次点击应用加载菜单
            Set<String> appidset =
                SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_APPIDS), HashSet.class);
            TreeNode rootNode =
                SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_ROOTNODE), TreeNode.class);
            // Only application nodes trigger menu loading; menu node ids are not in the app id
            // set.
            if (!appidset.isEmpty() && appidset.contains(nodeId)) {
                // The node is looked up in the cached tree snapshot, not in the live tree control.
                TreeNode appNode = this.findNodeById(nodeId, rootNode);
                this.addAppNode(appNode, appMenuMap);
            }
            // The map is saved even when nothing was loaded, keeping the cache in step with later
            // reads.
            this.getPageCache().put(CACHEKEY_APPMENUMAP, SerializationUtils.toJsonString(appMenuMap));
        }
        // The grid is cleared before the owner check, so a node whose app is unknown leaves an
        // empty list.
        this.getModel().deleteEntryData(MENUENTRYENTITY);
        // Returns null when the node belongs to an app whose menus were never loaded, which ends
        // the handler.
        String bizAppId = getNodeAppId(nodeId, parentId, appMenuMap);
        if (StringUtils.isEmpty(bizAppId)) {
            return;
        }
        //根据应用id加载元数据
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        this.showMenuList(nodeId, appMeta, bizAppId);
    }

    private void addAppNode(TreeNode appNode, Map<String, List<String>> appMenuMap) {
        // Loads menus only when the node has no children yet; a null node does nothing.
        if (appNode != null && (appNode.getChildren() == null || appNode.getChildren().isEmpty())) {
            String nodeId = appNode.getId();
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(nodeId, false);
            if (metadata != null) {
                List<String> menuIdList = new ArrayList<>(16);
                // menuIdList collects every menu id of the app, and is then stored in appMenuMap
                // so getNodeAppId can find the owner of a menu node.
                List<TreeNode> nodeList = getMenuNodeList(metadata, menuIdList);
                TreeView treeView = this.getView().getControl(MENU_TREE);
                appNode = appNode == null ? new TreeNode() : appNode;
                appNode.addChildren(nodeList);
                // updateNode pushes the node with its new menu children to the tree control in the
                // browser.
                treeView.updateNode(appNode);
                appMenuMap.put(nodeId, menuIdList);
            }
        }
    }

    /**
     * Resolves which loaded application owns a node: the node itself when it is an app key,
     * otherwise the first app whose menu ids contain the node or whose id equals the parent id.
     * Entries come from a HashMap, so iteration order is not fixed.
     */
    private String getNodeAppId(String nodeId, String parentId, Map<String, List<String>> appMenuMap) {
        if (appMenuMap.containsKey(nodeId)) {
            return nodeId;
        }
        for (Map.Entry<String, List<String>> entry : appMenuMap.entrySet()) {
            String appId = entry.getKey();
            List<String> menuIds = entry.getValue();
            if (menuIds.contains(nodeId) || parentId.equals(appId)) {
                return appId;
            }
            if (menuIds.contains(parentId) && menuIds.contains(nodeId)) {
                return appId;
            }
        }
        return null;
    }

    /**
     * Collects menus into an ordered set, then writes them into new grid rows. The caller has
     * already cleared the grid, so a node with no form-bearing menus leaves it empty.
     */
    public void showMenuList(String selectNodeId, AppMetadata appMeta, String bizAppId) {
        /* 显示应用菜单，当选中应用时，带出该应用包含的所有菜单；当选中应用菜单时，带出该菜单包含的所有子菜单 */
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        Set<Map<String, Object>> selectedMenuInfos = new LinkedHashSet<>();
        // For an app node, collects every menu reachable from entries whose parent id equals the
        // app id.
        if (selectNodeId.equals(bizAppId)) {
            recursionMenuInfo(menuElements, selectedMenuInfos, selectNodeId, bizAppId);
        }
        // For a menu node, the matching entry is added first when it has a form number, then its
        // descendants follow in depth-first order.
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            if (!selectNodeId.equals(menuId)) {
                continue;
            }
            // Menus without a form number (folders) are skipped, but their children are still
            // collected.
            if (!StringUtils.isEmpty(menuElement.getFormNumber())) {
                Map<String, Object> menuInfo = new HashMap<>(16);
                menuInfo.put("formname", menuElement.getFormName());
                menuInfo.put("formnumber", menuElement.getFormNumber());
                menuInfo.put(FIELD_MENUNAME, menuElement.getName().getLocaleValue());
                menuInfo.put(FIELD_MENUID, menuId);
                menuInfo.put(FIELD_APPID, bizAppId);
                // Duplicate entries collapse because HashMap equality compares contents.
                selectedMenuInfos.add(menuInfo);
            }
            recursionMenuInfo(menuElements, selectedMenuInfos, menuId, bizAppId);
        }
        // 没数据不刷新表单
        if (selectedMenuInfos.size() < 1) {
            return;
        }
        // 分录构造数据行数
        this.getModel().batchCreateNewEntryRow(MENUENTRYENTITY, selectedMenuInfos.size());
        // 从第一个分录行开始
        Iterator<Map<String, Object>> menuInfo = selectedMenuInfos.iterator();
        int i = 0;
        while (menuInfo.hasNext()) {
            Map<String, Object> menuJsonObject = menuInfo.next();
            this.getModel().setValue(FIELD_MENUNAME, menuJsonObject.get(FIELD_MENUNAME), i);
            this.getModel().setValue("formname", menuJsonObject.get("formname"), i);
            this.getModel().setValue("formnumber", menuJsonObject.get("formnumber"), i);
            this.getModel().setValue(FIELD_MENUID, menuJsonObject.get(FIELD_MENUID), i);
            this.getModel().setValue(FIELD_APPID, menuJsonObject.get(FIELD_APPID), i);
            i++;
        }
    }

    /**
     * Depth-first walk: for each element whose parent id equals filterMenuId, adds it when it has
     * a form number, then recurses with its id as the new filter. The same set is filled and
     * returned.
     */
    private Set<Map<String, Object>> recursionMenuInfo(List<AppMenuElement> menuElements,
        Set<Map<String, Object>> menuList, String filterMenuId, String bizAppId) {
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            String parentMenuId = menuElement.getParentId();
            if (filterMenuId.equals(parentMenuId)) {
                if (!StringUtils.isEmpty(menuElement.getFormNumber())) {
                    Map<String, Object> menuInfo = new HashMap<>(10);
                    menuInfo.put("formname", menuElement.getFormName());
                    menuInfo.put("formnumber", menuElement.getFormNumber());
                    menuInfo.put(FIELD_MENUNAME, menuElement.getName().getLocaleValue());
                    menuInfo.put(FIELD_MENUID, menuId);
                    menuInfo.put(FIELD_APPID, bizAppId);
                    menuList.add(menuInfo);
                }
                recursionMenuInfo(menuElements, menuList, menuId, bizAppId);
            }
        }
        return menuList;
    }

    /**
     * Builds the root node "0" with one child per group in the input. The iscloud entry gives the
     * cloud node its id, name and parent "0", and every other entry becomes an app node under its
     * cloudid. A group without a cloud entry still adds a cloud node with no id.
     */
    public static TreeNode buildMenuNode(JSONArray cloudAndAppJsonArray, Set<String> appIds) {
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setParentid("");
        rootNode.setText(ResManager.loadKDString("应用菜单", "FlowAppMenuFormPlugin_2", "bd-gbs-plugin"));
        rootNode.setIsOpened(true);
        for (Object value : cloudAndAppJsonArray) {
            JSONArray cloudNext = (JSONArray) value;
            TreeNode cloudNode = new TreeNode();
            List<TreeNode> appNodeList = new ArrayList<>(16);
            for (Object o : cloudNext) {
                JSONObject next = (JSONObject) o;
                if (next == null) {
                    continue;
                }
                // The "name" object is a map of locale values that LocaleString turns into the
                // current-language text.
                Map localNameMap = (Map) JSONObject.toJavaObject(next.getJSONObject("name"), Map.class);
                String nodeName = LocaleString.fromMap(localNameMap).getLocaleValue();
                if (Boolean.TRUE.equals(next.getBoolean("iscloud"))) {
                    // 云节点
                    cloudNode.setId(next.getString("id"));
                    cloudNode.setText(nodeName);
                    cloudNode.setParentid("0");
                } else {
                    // 应用节点
                    String appId = next.getString("id");
                    appIds.add(appId);
                    TreeNode appNode = new TreeNode();
                    appNode.setId(appId);
                    appNode.setText(nodeName);
                    appNode.setParentid(next.getString("cloudid"));
                    appNodeList.add(appNode);
                }
            }
            if (!appNodeList.isEmpty()) {
                cloudNode.addChildren(appNodeList);
            }
            // The cloud node is added even when it has no applications.
            rootNode.addChild(cloudNode);
        }
        return rootNode;
    }

    /**
     * Builds the first menu level under the app, then hands off to getMenuTreeNode for deeper
     * levels. All menu ids are added to menuIdList, and first-level ids are added a second time.
     */
    private static List<TreeNode> getMenuNodeList(AppMetadata appMeta, List<String> menuIdList) {
        String bizAppId = appMeta.getBizappId();
        // Ids returned for the app; a menu whose parent is one of them counts as first level.
        JSONArray appIds = DevportalUtil.getBizAppIds(bizAppId);
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        List<String> menuIds = new ArrayList<>(menuElements.size());
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            menuIds.add(menuId);
            menuIdList.add(menuId);
        }
        List<String> firMenuIds = new ArrayList<>();
        List<TreeNode> firMenuList = new ArrayList<>();
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            String menuId = menuElement.getId();
            String menuName = menuElement.getName().getLocaleValue();
            // A menu is first level when its parent is blank, is one of those app ids, or is not a
            // menu of this app. Example: menus A (parent blank) and B (parent A) give first level
            // [A] only.
            if ((StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId)) || !menuIds.contains(parentMenuId)) {
                firMenuIds.add(menuId);
                // First-level nodes take the app id as their parent id.
                TreeNode treeNode = new TreeNode(bizAppId, menuId, menuName);
                firMenuList.add(treeNode);
                menuIdList.add(menuId);
            }
        }
        Map<String, Integer> nodeLevel = new HashMap<>();
        // Deeper levels start at 2; nodeLevel records the level of each menu id below the first.
        getMenuTreeNode(menuElements, firMenuIds, firMenuList, nodeLevel, 2);
        return firMenuList;
    }

    /**
     * Breadth-first level builder: collects the menus whose parent is in the current level's ids,
     * passes them to DevportalUtil.buildNode for each parent node, and recurses with them as the
     * next level. It stops at the first level that finds no children.
     */
    private static void getMenuTreeNode(List<AppMenuElement> menuElements, List<String> parentMenuIds,
        List<TreeNode> parentMenuList, Map<String, Integer> nodeLevel, Integer level) {
        List<String> menuIds = new ArrayList<>();
        List<TreeNode> menuList = new ArrayList<>();
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            String menuId = menuElement.getId();
            String menuName = menuElement.getName().getLocaleValue();
            if (parentMenuIds.contains(parentMenuId)) {
                nodeLevel.put(menuId, level);
                menuIds.add(menuId);
                // The false argument is passed for each node below the first level.
                TreeNode treeNode = new TreeNode(parentMenuId, menuId, menuName, false);
                menuList.add(treeNode);
            }
        }
        if (!menuList.isEmpty()) {
            for (int i = 0; i < parentMenuList.size(); ++i) {
                TreeNode pNode = parentMenuList.get(i);
                DevportalUtil.buildNode(pNode, menuList);
            }
            level++;
            getMenuTreeNode(menuElements, menuIds, menuList, nodeLevel, level);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        TreeView treeView = this.getControl(MENU_TREE);
        String searchText = evt.getText();
        // Page cache keys here hold the last searched text, the index of the next match to focus,
        // and the JSON list of matches.
        String searchTextFromCache = this.getPageCache().get("searchText");
        String searchTextTimeString = this.getPageCache().get("searchText_time");
        // With no stored index, the next repeat of a search focuses the second match (index 1).
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(CACHEKEY_ROOTNODE), TreeNode.class);
        // A new text queries the platform's app and menu search and loads menus for the
        // applications found. A repeated text skips the query and steps through the cached
        // matches.
        if (!searchText.equals(searchTextFromCache)) {
            Object resultObj = BizAppServiceHelp.searchAppAndMenu(searchText);
            Map<String, List<String>> appMenuMap = getAppMenuMap();
            Set<String> appIdSet = new HashSet<>(16);
            if (resultObj instanceof JSONObject) {
                JSONObject searchData = (JSONObject) resultObj;
                // App hits take priority; menu hits are used only when no app matched.
                if (searchData.getJSONArray("apps") != null && searchData.getJSONArray("apps").size() > 0) {
                    for (Object obj : searchData.getJSONArray("apps")) {
                        JSONObject appJsonObj = (JSONObject) obj;
                        String appId = appJsonObj.getString("id");
                        appIdSet.add(appId);
                    }
                } else if (searchData.getJSONArray("menus") != null) {
                    Set<String> existAppNums = new HashSet<>(16);
                    for (Object obj : searchData.getJSONArray("menus")) {
                        JSONObject appJsonObj = (JSONObject) obj;
                        // Menu hits carry the app number under "appId"; it is mapped to the app id
                        // through the metadata cache, each app number once.
                        String appNum = appJsonObj.getString("appId");
                        if (existAppNums.contains(appNum)) {
                            continue;
                        }
                        String appId = AppMetadataCache.getAppInfo(appNum).getId();
                        appIdSet.add(appId);
                        existAppNums.add(appNum);
                    }
                }
                if (!appIdSet.isEmpty()) {
                    for (String appId : appIdSet) {
                        TreeNode appNode = this.findNodeById(appId, rootNode);
                        // addAppNode adds children to a node of the in-memory rootNode, so the
                        // loaded menus become searchable in getAllNode below.
                        this.addAppNode(appNode, appMenuMap);
                    }
                    this.getPageCache().put(CACHEKEY_APPMENUMAP, SerializationUtils.toJsonString(appMenuMap));
                }
            }
        }
        List<TreeNode> cloudNode = rootNode.getChildren();
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode tn : cloudNode) {
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        List<TreeNode> allNode = new ArrayList<>();
        // Gathers every node below the root in pre-order: clouds, apps and any menus loaded into
        // rootNode.
        this.getAllNode(allNode, rootNode);
        if (searchText.equals(searchTextFromCache)) {
            String searchDataString = this.getPageCache().get("searchData");
            List<TreeNode> listFromCache = null;
            if (searchDataString != null) {
                listFromCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
                if (!listFromCache.isEmpty()) {
                    // Cycles through the matches. With 3 matches: the first search focuses index 0
                    // and stores 1; each Enter then focuses 1 and stores 2, focuses 2 and stores
                    // 3, then 3 is not below size 3, so it wraps to index 0 and stores 1.
                    if (listFromCache.size() > searchTextTime) {
                        TreeNode focusNode = listFromCache.get(searchTextTime);
                        treeView.focusNode(focusNode);
                        // Menus are not reloaded here; the owner must already be in the cached app
                        // menu map for the grid to fill.
                        this.treeNodeClick(focusNode.getId(), focusNode.getParentid(), false);
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", String.valueOf(searchTextTime + 1));
                    } else {
                        TreeNode focusNode = listFromCache.get(0);
                        treeView.focusNode(focusNode);
                        this.treeNodeClick(focusNode.getId(), focusNode.getParentid(), false);
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", "1");
                    }
                }
            }
        } else {
            List<TreeNode> list = new ArrayList<>();
            for (TreeNode node : allNode) {
                // Plain substring match on the node text; the case must match.
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            // When nothing matches, the text is not cached, so repeating it runs the platform
            // search again.
            if (list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "搜索不到符合条件的数据。", "FlowAppMenuFormPlugin_1", "bd-gbs-plugin"));
            } else {
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                // Focuses the first match, fills the grid and opens its parent, then stores the
                // text, index 1 and the full match list for the next Enter.
                this.treeNodeClick(focusNode.getId(), focusNode.getParentid(), false);
                treeView.expand(focusNode.getParentid());
                this.getPageCache().put("searchText", searchText);
                this.getPageCache().put("searchText_time", "1");
                this.getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * Pre-order depth-first search below rootNode; returns the first node with the given id or
     * null. rootNode itself is never compared.
     */
    private TreeNode findNodeById(String searchNodeId, TreeNode rootNode) {
        List<TreeNode> childNodes = rootNode.getChildren();
        if (childNodes != null && !childNodes.isEmpty()) {
            for (TreeNode childNode : childNodes) {
                if (childNode.getId().equals(searchNodeId)) {
                    return childNode;
                }
                TreeNode findNode = this.findNodeById(searchNodeId, childNode);
                if (findNode != null) {
                    return findNode;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the cached map, or a new empty one before any app's menus have been loaded.
     */
    private Map<String, List<String>> getAppMenuMap() {
        Object appMenuMapObj = this.getPageCache().get(CACHEKEY_APPMENUMAP);
        return appMenuMapObj == null ? new HashMap<>(16) : SerializationUtils.fromJsonString((String) appMenuMapObj, HashMap.class);
    }

    /**
     * Appends every descendant of rootNode in pre-order, parents before their children.
     */
    private void getAllNode(List<TreeNode> allNode, TreeNode rootNode) {
        List<TreeNode> childNodes = rootNode.getChildren();
        if (childNodes != null && !childNodes.isEmpty()) {
            for (TreeNode childNode : childNodes) {
                allNode.add(childNode);
                this.getAllNode(allNode, childNode);
            }
        }
    }
}
