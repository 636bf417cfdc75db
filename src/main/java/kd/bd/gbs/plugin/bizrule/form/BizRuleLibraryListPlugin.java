/*
 * Fills the dynamic "fieldname" list column with a readable field name. For each row that has a
 * field key, it loads the row entity's metadata, finds that key among all of its fields and shows
 * the property's localized display name. Rows with no field, an unknown key or no display name
 * keep the default cell text.
 */
package kd.bd.gbs.plugin.bizrule.form;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;

public class BizRuleLibraryListPlugin extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc dynCol = (DynamicTextColumnDesc)source;
            if ("fieldname".equals(dynCol.getKey())) {
                DynamicObject obj = e.getRowData();
                if (StringUtils.isEmpty(obj.getString("field"))) {
                    return;
                }
                // Field keys are keys of getAllFields, the same map the edit form uses for its
                // fieldshow combo values, so a direct map lookup finds them.
                MainEntityType mainEntityType =
                    EntityMetadataCache.getDataEntityType(obj.getString("entity.number"));
                Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                IDataEntityProperty property = allFields.get(obj.getString("field"));
                if (property == null || property.getDisplayName() == null) {
                    return;
                }
                e.setFormatValue(property.getDisplayName().getLocaleValue());
            }
        }
    }
}
