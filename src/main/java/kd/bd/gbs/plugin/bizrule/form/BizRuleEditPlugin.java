/*
 * Edit-form logic for a business rule. It limits the rule-library and entity pickers, fills the
 * operation combo from the chosen entity's operations, and keeps the shown combo
 * applyoperationshow in step with the stored applyoperation. Choosing an entity clears the library
 * and rebuilds the combo; choosing a library copies its field. Values written by code are marked
 * as not business-changed. On close, the parent list's tree is refreshed from its root.
 */
package kd.bd.gbs.plugin.bizrule.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BizRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for both pickers; beforeF7Select tells them apart by property
        // name.
        BasedataEdit libEdit = this.getView().getControl("bizrulelibrary");
        libEdit.addBeforeF7SelectListener(this);
        BasedataEdit entityEdit = this.getView().getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFieldVal();
        // 给下拉框赋值
        this.getModel().setValue("applyoperationshow", this.getModel().getValue("applyoperation"));
        // Clears the change flags on the shown combo and on "field", so these programmatic writes
        // do not count as user edits.
        setShowFieldNoChanged("applyoperationshow");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // 选择业务实体之后要置空规则库字段
        if (StringUtils.equals(propertyName, "entity")) {
            // Libraries are filtered by entity in beforeF7Select, so a library chosen for the
            // previous entity is cleared.
            this.getModel().setValue("bizrulelibrary", null);
            // 初始化动作
            this.initFieldVal();
        } else if (StringUtils.equals(propertyName, "bizrulelibrary")) {
            // 如果选择了规则库，字段填入规则库字段的内容
            Object bizrulelibrary = this.getModel().getValue("bizrulelibrary");
            if (Objects.isNull(bizrulelibrary)) {
                this.getModel().setValue("field", null);
                return;
            }
            // The library's field value is copied into the rule's own field.
            this.getModel().setValue("field", ((DynamicObject)bizrulelibrary).get("field"));
        } else if (StringUtils.equals(propertyName, "applyoperationshow")) {
            // Copies the user's combo choice back to the stored operation field.
            this.getModel().setValue("applyoperation", this.getModel().getValue("applyoperationshow"));
        }
    }

    /**
     * 初始化实体功能标识
     */
    private void initFieldVal() {
        // 操作下拉框初始化内容
        this.setMustInputOfOperation();
        DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
        if (entity == null) {
            return;
        }
        ComboEdit operationEdit = this.getControl("applyoperationshow");
        operationEdit.setComboItems(this.initComboFieldVal(entity.getString("number")));
        // 如果规则库中字段有值，设置字段值
        if (this.getModel().getValue("bizrulelibrary") != null) {
            this.getModel().setValue("field",
                ((DynamicObject)this.getModel().getValue("bizrulelibrary")).getString("field"));
        }
    }

    /**
     * 初始化下拉框
     */
    private List<ComboItem> initComboFieldVal(String entityNumber) {
        List<ComboItem> comboItemList = new ArrayList<>();
        List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (operateList == null || operateList.size() == 0) {
            return comboItemList;
        }
        operateList.stream().forEach(map -> {
            String operateKey = (String)map.get("key");
            String opTypeId = (String)map.get("type");
            if (OperationTypeCache.isEntityOperation(opTypeId) && !operateKey.endsWith("andnew")) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(new StringBuffer(
                        ((LinkedHashMap<String, String>)map.get("name")).get(Lang.get().toString())).append("(")
                            .append(operateKey).append(")").toString()));
                comboItem.setValue(operateKey);
                comboItemList.add(comboItem);
            }
        });
        return comboItemList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("bizrulelibrary".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // 获取业务实体
            DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
            // Limits the library picker to libraries whose entity number matches the chosen
            // entity.
            showParameter.getListFilterParameter()
                .setFilter(new QFilter("entity.number", "=", entity == null ? "" : entity.getString("number")));
        } else if ("entity".equals(key)) {
            List<String> numberList = new ArrayList<>(10);
            // Collects the numbers of design rows whose fmasterid is not a single space.
            // Try-with-resources closes the DataSet.
            try (DataSet dataSet = DB.queryDataSet("InterQueryMeta", DBRoute.of("sys.meta"),
                "select fnumber from t_meta_entitydesign where fmasterid != ' '")) {
                while (dataSet.hasNext()) {
                    numberList.add(dataSet.next().getString("fnumber"));
                }
            }
            // Those numbers are excluded from the entity picker; when none are found, no filter is
            // added.
            if (numberList.size() > 0) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", numberList));
            }
        }
    }

    private void setMustInputOfOperation() {
        ComboEdit keyFieldEdit = this.getControl("applyoperationshow");
        keyFieldEdit.setMustInput(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the change flags on the stored operation and on "field" before the close goes
        // ahead.
        setShowFieldNoChanged("applyoperation");
        IFormView parentView = this.getView().getParentView();
        // The tree is refreshed only when the form was opened from a list view, so rules added or
        // changed in this form show up there.
        if (parentView instanceof ListView) {
            // 加载应用树
            ITreeListView treeListView = ((ListView)parentView).getTreeListView();
            TreeNode root = treeListView.getTreeModel().getRoot();
            treeListView.getTreeModel().refreshNode(root.getId());
            treeListView.refreshTreeNode(root.getId());
        }
    }
    
    /**
     * Looks up both properties by ordinal in the entity type and clears their business-changed
     * flags.
     */
    private void setShowFieldNoChanged(String field) {
        DataEntityState entityState = this.getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        entityState.setBizChanged(props.get(field).getOrdinal(), Boolean.FALSE);
        entityState.setBizChanged(props.get("field").getOrdinal(), Boolean.FALSE);
    }
}
