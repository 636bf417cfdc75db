/*
 * Fills the dynamic "applyoperationname" list column with the localized name of the row's applied
 * operation, read from the operation metadata of the row's entity. Rows with no operation key are
 * skipped.
 */
package kd.bd.gbs.plugin.bizrule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description 业务校验规则设置列表插件
 */
public class BizRuleListPlugin extends AbstractListPlugin {

	private static final Log LOGGER = LogFactory.getLog(BizRuleListPlugin.class); 

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		Object source = e.getSource();
		if (source instanceof DynamicTextColumnDesc) {
			DynamicTextColumnDesc dynCol = (DynamicTextColumnDesc)source;
			if ("applyoperationname".equals(dynCol.getKey())) {
				DynamicObject obj = e.getRowData();
				if (StringUtils.isEmpty(obj.getString("applyoperation"))) {
				    return;
				}
				// Any failure in the metadata lookup or the casts is logged at info level, and the
				// cell keeps its default text.
				try {
                    String operaKey = obj.getString("applyoperation");
                    Map<String, Object> map = EntityMetadataCache.getDataEntityOperate(obj.getString("entity.number"), operaKey);
                    // The operation's name entry is read as a map keyed by language code, and the
                    // entry for the current language is shown.
                    e.setFormatValue(((LinkedHashMap) map.get("name")).get(Lang.get().toString()));
                } catch (Exception ex) {
                    LOGGER.info("业务校验规则页面渲染出现异常！");
                    ex.printStackTrace();
                }
			}
		}
	}
	
}
