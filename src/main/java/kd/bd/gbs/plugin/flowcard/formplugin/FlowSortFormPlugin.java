/*
 * Lets the user reorder flow schemes passed as comma-separated ids in the custom parameter
 * flowids. Each id becomes one entryentity row. The OK click joins the rows back in their current
 * order, returns that string to the parent if it differs from the input, and then closes the form.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 流程排序表单插件。
 * 
 */
public class FlowSortFormPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化明细。
        String flowids = (String)this.getView().getFormShowParameter().getCustomParam("flowids");
        String[] flowIdArr = flowids.split(",");
        // Rows are cleared first so the entry holds exactly one row per passed id, in the passed
        // order; for flowids 3,1,2 the rows get schemes 3, 1 and 2.
        this.getModel().deleteEntryData("entryentity");
        for(String flowId : flowIdArr){
            int entryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("flowscheme", Long.valueOf(flowId), entryRow);
        }
    }

    @Override
    public void click(EventObject evt) {
    	//确认。
        if (evt.getSource() instanceof Button && BTN_OK.equals(((Button)evt.getSource()).getKey())) {
            StringBuilder sBuilder = new StringBuilder();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            for(DynamicObject entry : entrys){
                Long schemeId = entry.getDynamicObject("flowscheme").getLong("id");
                // The first id is appended without a leading comma, so rows holding schemes 1, 3
                // and 2 give 1,3,2, the same format as flowids.
                if(sBuilder.length() < 1){
                    sBuilder.append(schemeId);
                    continue;
                }
                sBuilder.append(',');
                sBuilder.append(schemeId);
            }

            // 返回参数。
            String newFlowIds = sBuilder.toString();
            // This is a plain string comparison, so an unchanged order returns nothing to the
            // parent, but the form still closes.
            if(!this.getView().getFormShowParameter().getCustomParam("flowids").equals(newFlowIds)){
                // 是否调整过顺序。
                this.getView().returnDataToParent(newFlowIds);
            }
            
            this.getView().close();
        }
    }

    /** 确认按钮标识。 */
    private final static String BTN_OK = "btnok";
}
