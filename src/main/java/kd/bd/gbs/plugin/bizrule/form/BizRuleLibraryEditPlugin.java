/*
 * Backs the edit form of a business rule library entry, where the user picks an entity, a
 * validation type, a field of that entity and a level. When data is bound, and whenever the entity
 * or validation type changes, the fieldshow combo is refilled from the entity's metadata and
 * filtered by validation type. The level combo that matches the type is made mandatory and seeded
 * from level. Edits to level0, level1 and fieldshow are copied back into level and field. The
 * entity lookup hides entities that have a master id in design metadata, and closing clears the
 * change flags and refreshes the parent list's tree root.
 */
package kd.bd.gbs.plugin.bizrule.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 业务规则库Edit
 */
public class BizRuleLibraryEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Maps each level combo key to the stored level values it may show. setLevelField keeps level
     * only when the value is in that set: "1" survives in level1 but is cleared in level0, while
     * "0" and "2" fit both.
     */
    private static final Map<String, Set<String>> LEVEL_MAP = new HashMap<>(16);
    
    static {
        Set<String> mustInputSet = new HashSet<>(16);
        mustInputSet.add("0");
        mustInputSet.add("2");
        Set<String> formatSet = new HashSet<>(16);
        formatSet.add("0");
        formatSet.add("1");
        formatSet.add("2");
        LEVEL_MAP.put("level0", mustInputSet);
        LEVEL_MAP.put("level1", formatSet);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes the entity control's lookup events to beforeF7Select.
        BasedataEdit entityEdit = this.getView().getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String entityNumber = dataEntity.getString("entity.number");
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        //若作为集团或组织下规则，将实体字段设置为不可编辑.
        this.checkRefByEntity(entityNumber);
        // Items are rebuilt from the saved entity and validation type before fieldshow receives
        // the stored field.
        ComboEdit keyFieldEdit = this.getControl("fieldshow");
        keyFieldEdit.setComboItems(this.initComboFieldVal(entityNumber, this.getModel().getDataEntity()
            .getString("validatetype")));
        this.getModel().setValue("fieldshow", this.getModel().getValue("field"));
        String validateType = (String)this.getModel().getValue("validatetype");
        setMustInputOfField(validateType, keyFieldEdit);
        // Copying field into fieldshow on load marks fieldshow as changed, so its biz-changed flag
        // is cleared to keep the load from counting as a user edit.
        this.setShowFieldNoChanged("fieldshow");
    }

    private void checkRefByEntity(String entityNumber) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return;
        }
        Object iscopy = customParams.get("iscopy");
        // Defaults to false when no iscopy parameter is passed, so only an explicit copy keeps the
        // entity editable.
        Boolean isCopyFrom = false;
        if (Objects.nonNull(iscopy)) {
            isCopyFrom = (Boolean)iscopy;
        }
        // The entity is locked only if some gbs_bizrule already references this entity number and
        // the form was not opened as a copy.
        if (QueryServiceHelper.exists("gbs_bizrule", new QFilter[] {new QFilter("entity.number", "=", entityNumber)}) && !isCopyFrom) {
            this.getView().setEnable(false, "entity");
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A different entity or validation type makes the chosen field invalid, so initFieldVal
        // clears fieldshow and rebuilds its items.
        if (StringUtils.equals(propertyName, "entity") || StringUtils.equals(propertyName, "validatetype")) {
            // 实体或者验证类型变更，则实体字段路由变更.
            this.initFieldVal();
        } else if (StringUtils.equals(propertyName, "level0")) {
            // level0 and level1 both edit the single stored level, and whichever one the user
            // edits overwrites it.
            this.getModel().setValue("level", this.getModel().getValue("level0"));
        } else if (StringUtils.equals(propertyName, "level1")) {
            this.getModel().setValue("level", this.getModel().getValue("level1"));
        } else if (StringUtils.equals(propertyName, "fieldshow")) {
            // fieldshow is only the display editor, and the value actually kept is field.
            this.getModel().setValue("field", this.getModel().getValue("fieldshow"));
        }
    }

    private void initFieldVal() {
        if (this.getModel().getDataEntity() == null) {
            return;
        }
        String validateType = (String)this.getModel().getValue("validatetype");
        // 必填字段
        ComboEdit keyFieldEdit = this.getControl("fieldshow");
        setMustInputOfField(validateType, keyFieldEdit);
        // fieldshow is cleared before the entity check, so removing the entity still leaves no
        // stale field choice.
        this.getModel().setValue("fieldshow", null);
        DynamicObject obj = (DynamicObject)this.getModel().getValue("entity");
        if (obj == null) {
            return;
        }
        keyFieldEdit.setComboItems(this.initComboFieldVal(obj.getString("number"), validateType));
    }

    /**
     * 输入数据格式：0必填，1：字段格式
     */
    private List<ComboItem> initComboFieldVal(String entityNumber, String validateType) {
        List<ComboItem> comboItemList = new ArrayList<>(10);
        // Without a validation type the list stays empty and no entity metadata is loaded.
        if (StringUtils.isEmpty(validateType)) {
            return comboItemList;
        }

        // Callers pass a non-empty number: afterBindData returns on an empty number and
        // initFieldVal returns on a null entity.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        addCombo(allFields, comboItemList, validateType);

        return comboItemList;
    }

    private void addCombo(Map<String, IDataEntityProperty> allFields, List<ComboItem> comboItemList, String validateType) {
        if (allFields == null) {
            return;
        }
        allFields.forEach((num, pro) -> {
            // Type "1" checks field format, so only text properties are offered.
            if ("1".equals(validateType) && !(pro instanceof TextProp)) {
                return;
            }
            // Type "0" checks required input, so properties already marked must-input on the
            // entity are skipped.
            if ("0".equals(validateType) && ((pro instanceof FieldProp && ((FieldProp)pro).isMustInput())
                || (pro instanceof BasedataProp && ((BasedataProp)pro).isMustInput()))) {
                return;
            }
            ComboItem comboItem = new ComboItem();
            // Caption is the display name followed by the property name in brackets, e.g.
            // "Name(name)", or "(name)" when there is no display name. The item value is the field
            // map key.
            comboItem.setCaption(new LocaleString(new StringBuffer(pro.getDisplayName() != null ? pro.getDisplayName().getLocaleValue() : "").append("(")
                .append(pro.getName()).append(")").toString()));
            comboItem.setValue(num);
            comboItemList.add(comboItem);
        });
    }

    private void setMustInputOfField(String validateType, ComboEdit keyFieldEdit) {
        // Types "0" and "1" make fieldshow mandatory and seed their level combo. Any other value,
        // null included, only makes fieldshow optional and leaves both level combos as they are.
        if ("0".equals(validateType) || "1".equals(validateType)) {
            if ("0".equals(validateType)) {
                setLevelField("level0");
            } else {
                setLevelField("level1");
            }
            keyFieldEdit.setMustInput(true);
        } else {
            keyFieldEdit.setMustInput(false);
        }
    }

    private void setLevelField(String levelField) {
        ComboEdit levelEdit = this.getControl(levelField);
        levelEdit.setMustInput(true);
        // 设置默认值
        if (this.getModel().getValue("level") != null && LEVEL_MAP.containsKey(levelField)
            && LEVEL_MAP.get(levelField).contains(this.getModel().getValue("level"))) {
            this.getModel().setValue(levelField, this.getModel().getValue("level"));
        } else {
            this.getModel().setValue(levelField, null);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 设置字段状态为未修改，并刷新父列表的树节点
        this.setShowFieldNoChanged("field", "level1", "level0");
        IFormView parentView = this.getView().getParentView();
        // The tree is refreshed only when the form was opened from a list view, and the root is
        // refreshed both in the tree model and in the tree control.
        if (parentView instanceof ListView) {
            ITreeListView treeListView = ((ListView)parentView).getTreeListView();
            TreeNode root = treeListView.getTreeModel().getRoot();
            treeListView.getTreeModel().refreshNode(root.getId());
            treeListView.refreshTreeNode(root.getId());
        }
    }

    /**
     * An empty or null argument does nothing. Otherwise each key is looked up by ordinal in the
     * form's entity type and its biz-changed flag is cleared.
     */
    private void setShowFieldNoChanged(String... fields) {
        if (fields == null || fields.length == 0) {
            return;
        }
        DataEntityState entityState = this.getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        Arrays.stream(fields).forEach(field -> entityState.setBizChanged(props.get(field).getOrdinal(), false));
    }

    /**
     * 设置实体选中F7界面
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the entity field's lookup is filtered, and other lookups pass through unchanged.
        if ("entity".equals(key)) {
            // 查询有主实体的设计元数据编码，从F7中排除
            List<String> numberList = new ArrayList<>(10);
            // Reads from the system metadata route. The data set is closed by try-with-resources
            // even if reading fails.
            try (DataSet dataSet = DB.queryDataSet("InterQueryMeta", DBRoute.of("sys.meta"),
                "select fnumber from t_meta_entitydesign where fmasterid != ' '")) {
                while (dataSet.hasNext()) {
                    numberList.add(dataSet.next().getString("fnumber"));
                }
            }
            // The filter is added only when numbers were found, so an empty result leaves the
            // lookup unfiltered and never builds an empty "not in" list.
            if (numberList.size() > 0) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", numberList));
            }
        }
    }
}
