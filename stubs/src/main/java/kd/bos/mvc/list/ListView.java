// Part of the stand-in host's form runtime (the platform's list view): lists an entity's rows with the list
// plug-ins of its metadata file (and the form plug-ins of the list form, when another form shows it), its tree,
// its columns (dynamic ones filled by packageData), selection, links, bills and operations on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Orm;

/**
 * Rows are read straight from the stub ORM on each refresh, with no paging, so every matching row
 * is held at once. The tree exists only when the list metadata sets "tree". A pick list closes
 * itself on "btnok" rather than through the platform's returned-data handling.
 */
public class ListView extends FormView {
    private final List<ListColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private TreeListView treeListView;
    private boolean needRefreshTree;
    private Object focusRowPkId;
    private String f7Field;

    private JSONObject listMeta() {
        JSONObject meta = Host.meta(entityId());
        return meta == null || meta.getJSONObject("list") == null ? new JSONObject() : meta.getJSONObject("list");
    }

    @Override
    protected String entityId() {
        return ((ListShowParameter)parameter).getBillFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> classes = names(listMeta(), "plugins");
        if (parameter.getFormId() != null && !parameter.getFormId().equals(entityId())) {
            classes.addAll(names(Host.meta(parameter.getFormId()), "plugins"));
        }
        return classes;
    }

    @Override
    protected void start(boolean loaded) {
        firePlugins(p -> p.initialize());
        firePlugins(p -> p.registerListener(new EventObject(this)));
        for (Object c : listMeta().getJSONArray("columns") == null ? new ArrayList<>() : listMeta().getJSONArray("columns")) {
            columns.add(c instanceof JSONObject ? new ListColumn(((JSONObject)c).getString("key"), ((JSONObject)c).getString("type"))
                : new ListColumn(c.toString(), null));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        firePlugins(AbstractListPlugin.class, p -> p.beforeCreateListColumns(args));
        if (listMeta().getBooleanValue("tree")) {
            treeListView = new TreeListView(this);
            firePlugins(StandardTreeListPlugin.class, p -> p.initializeTree(new EventObject(this)));
        }
        firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
        refresh();
        Object[] preselected = ((ListShowParameter)parameter).getSelectedRows();
        if (preselected != null) {
            select(preselected);
        }
    }

    @Override
    protected JSONObject toolbar() {
        return listMeta().getJSONObject("toolbar");
    }

    /**
     * On a list opened for picking, OK returns the selected rows to the opener (and to its F7 field) and closes; with
     * no row selected it returns nothing.
     */
    @Override
    public void click(String key) {
        super.click(key);
        if ("btnok".equals(key) && ((ListShowParameter)parameter).isLookUp()) {
            if (!selectedRows.isEmpty()) {
                returnDataToParent(selectedRows);
                if (f7Field != null) {
                    parent.getModel().setValue(f7Field, selectedRows.get(0).getPrimaryKeyValue());
                }
            }
            close();
        }
    }

    /** The basedata field of the opener whose F7 this list is. */
    public void setF7Field(String f7Field) {
        this.f7Field = f7Field;
    }

    @Override
    protected Control createControl(String key) {
        return "treeview".equals(key) ? new TreeView(key, this) : super.createControl(key);
    }

    /** Reads the rows again with the list's filters and the current tree node's filter; the selection keeps the rows shown. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter listFilter = ((ListShowParameter)parameter).getListFilterParameter();
        if (listFilter.getFilter() != null) {
            filters.add(listFilter.getFilter());
        }
        filters.addAll(listFilter.getQFilters());
        if (treeListView != null && treeListView.getTreeModel().getCurrentNodeId() != null) {
            BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, treeListView.getTreeModel().getCurrentNodeId());
            firePlugins(StandardTreeListPlugin.class, p -> p.buildTreeListFilter(e));
            filters.addAll(e.getQFilters());
        }
        rows.clear();
        for (DynamicObject obj : Orm.load(type, filters.toArray(new QFilter[0]), "id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", obj.getPkValue());
            for (ListColumn column : columns) {
                if ("dynamictext".equals(column.getType())) {
                    PackageDataEvent e = new PackageDataEvent(new DynamicTextColumnDesc(column.getKey()), obj);
                    firePlugins(AbstractListPlugin.class, p -> p.packageData(e));
                    row.put(column.getKey(), e.getFormatValue());
                } else {
                    Object v = obj.get(column.getKey());
                    row.put(column.getKey(), v instanceof DynamicObject ? ((DynamicObject)v).getString("name") : obj.getString(column.getKey()));
                }
            }
            rows.add(row);
        }
        selectedRows.removeIf(selected -> rows.stream()
            .noneMatch(row -> String.valueOf(row.get("id")).equals(String.valueOf(selected.getPrimaryKeyValue()))));
    }

    /** The rows shown: id and each column's text. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public List<ListColumn> getColumns() {
        return columns;
    }

    /** The user selects rows by their keys; the first is the focused row. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityId());
            selectedRows.add(new ListSelectedRow(pk, obj == null ? null : obj.getString("number"), obj == null ? null : obj.getString("name")));
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user clicks a tree node: the list shows that node's rows. */
    public void clickTreeNode(String nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        refresh();
    }

    /** The user clicks a cell's link in the row of the key. */
    public void clickHyperlink(String fieldName, Object pk) {
        if (columns.stream().noneMatch(c -> c.getKey().equals(fieldName) && c.isHyperlink())) {
            return;
        }
        focusRowPkId = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName);
        firePlugins(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(pk);
        }
    }

    /** Opens the bill of the key, or a new one for null. */
    public void openBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(entityId());
        bill.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        firePlugins(AbstractListPlugin.class, p -> p.beforeShowBill(e));
        showForm(bill);
    }

    @Override
    protected OperationResult doOperation(String operationKey, String opType) {
        if ("new".equals(opType)) {
            openBill(null);
        } else if ("refresh".equals(opType)) {
            refresh();
        } else if (OperationTypeCache.isEntityOperation(opType)) {
            if (selectedRows.isEmpty()) {
                showTipNotification("请选择要执行的数据。");
                OperationResult none = new OperationResult();
                none.setSuccess(false);
                return none;
            }
            List<DynamicObject> objs = new ArrayList<>();
            for (Object pk : selectedRows.getPrimaryKeyValues()) {
                objs.add(BusinessDataServiceHelper.loadSingle(pk, entityId()));
            }
            OperationResult result = execute(operationKey, objs.toArray(new DynamicObject[0]));
            if (!result.getSuccessPkIds().isEmpty()) {
                refresh();
            }
            return result;
        }
        return new OperationResult();
    }

    @Override
    public void updateView() {
        // Besides recording the call, this stub reloads the list rows. The platform's updateView
        // only pushes the current state to the client.
        super.updateView();
        refresh();
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    /**
     * This stub only stores the flag, so the tree is never rebuilt here. The platform uses it to
     * reload the tree on the next refresh.
     */
    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }
}
