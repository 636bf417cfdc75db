/*
 * Drives a graph-editing page whose content lives in a custom control. After new data is created,
 * it pushes an initial graph to the control: empty for a new record, editable for edit or copy, or
 * read-only for a preset. The control then raises "cusflow" custom events to open pickers, save
 * the graph or cancel editing. Picker results come back through closed callbacks and are sent to
 * the node whose id was cached from the last event. Closing is two-step: an unconfirmed close is
 * cancelled and routed through the control's cancel flow. A confirmed close releases the modify
 * mutex on the flow scheme and clears the parent page's lock entry.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.flow.business.BusinessFlowCardServiceHelper;
import kd.bd.gbs.core.flow.common.Enum.FlowCardJumpTypeEnum;
import kd.bd.gbs.core.flow.common.Enum.FlowCardMethodTypeEnum;
import kd.bd.gbs.core.flow.common.Enum.FlowCardOpenTypeEnum;
import kd.bd.gbs.core.flow.common.util.FlowCardFormUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class FlowCardEditPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key for the id of the persisted flow. It is empty for new or copied graphs until
     * their first successful save.
     */
    private static final String KEY_FLOWID_CACHE  = "flowidcache";
    /**
     * Page-cache key for the close-confirmation flag. A null value means closing has not been
     * confirmed, so beforeClosed blocks the close.
     */
    private static final String KEY_ISCONFIRMCLOSE  = "isconfirmclose";
    private static final String KEY_SELECTFORM_BACK = "selectformback";
    private static final String KEY_SELECTMENU_BACK = "selectmenuback";
    private static final String KEY_SELECTICON_BACK = "selecticonback";
    private static final String KEY_CANCEL_BACK = "cancelcallback";
    /**
     * Page-cache key for the node id from the most recent event that carried one. Picker callbacks
     * attach it so the control knows which node to update.
     */
    private static final String KEY_CURRENT_NODEID = "crtnodeid";
    /**
     * Page-cache key for the id passed with every setDataToCustomCtl call, so all messages to the
     * control share one id per page.
     */
    private static final String KEY_GLOBALID = "globalid";
    /**
     * Suffix of the parent page's lock cache key, which is flow id + current user id + this text.
     */
    private static final String IS_LOCKED = "isLocked";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An existing id is reused, so it stays stable if this runs again. Otherwise the current
        // epoch milliseconds become the id, e.g. "1700000000000".
        String globalId = getPageCache().get(KEY_GLOBALID);
        if(StringUtils.isEmpty(globalId)){
            globalId = String.valueOf(System.currentTimeMillis());
            getPageCache().put(KEY_GLOBALID, globalId);
        }
        // Must come after the global id is cached, because initFlowCardConfig sends it to the
        // control.
        initFlowCardConfig();
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String isConfirmClose = this.getPageCache().get(KEY_ISCONFIRMCLOSE);
        // First close attempt: ask the control to cancel editing and veto this close. The control
        // answers with a cancelEdit event, which either closes directly or asks the user first.
        if(isConfirmClose == null){
            JSONObject mainData = new JSONObject();
            FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                    FlowCardMethodTypeEnum.CANCELEDIT, mainData, null, true, null);
            e.setCancel(true);
            return;
        }
        //解锁操作
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object flowIdObj = customParamMap.get("flowid");
        if(flowIdObj != null){
            // Assumes the flowid custom param was passed as a Long.
            String idStr = String.valueOf((Long)flowIdObj);
            MutexHelper.release("gbs_flowscheme", "modify", idStr);
            if(this.getView().getParentView() != null){
                // For flow 100 and user 5, the removed key is "1005isLocked".
                this.getView().getParentView().getPageCache().remove(idStr + UserServiceHelper.getCurrentUserId() + IS_LOCKED);
            }
        }
        // Resets the flag so any later close attempt goes through the cancel flow again.
        this.getPageCache().put(KEY_ISCONFIRMCLOSE, null);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        if("cusflow".equals(key)){
            String eventName = e.getEventName();
            String eventArgs = e.getEventArgs();
            JSONObject argsJson = new JSONObject();
            // Blank arguments leave an empty object, so nodeId and jumpType read as null.
            if(StringUtils.isNotBlank(eventArgs)){
                argsJson = SerializationUtils.fromJsonString(eventArgs, JSONObject.class);
            }

            String nodeId = argsJson.getString("nodeId");
            // Only a non-empty node id overwrites the cache, so events without one keep the
            // previous node.
            if(!StringUtils.isEmpty(nodeId)){
                this.getPageCache().put(KEY_CURRENT_NODEID, nodeId);
            }

           switch (eventName){
                case "openF7":
                    String jumpType  = argsJson.getString("jumpType");
                    showFormF7(jumpType);
                    break;
                case "openF7Icon":
                    showIconF7();
                    break;
                case "saveGraph":
                    Long flowId = null;
                    // The flow id is null until the graph has been saved from this page, which is
                    // the case for new and copied graphs.
                    if(!StringUtils.isEmpty(this.getPageCache().get(KEY_FLOWID_CACHE))){
                        String flowIdStr = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_FLOWID_CACHE), String.class);
                        flowId = Long.parseLong(flowIdStr);
                    }
                    boolean isExsit = FlowCardFormUtil.isExsitScheme(flowId, argsJson);
                    if(isExsit){
                        String errMsg = ResManager.loadKDString("流程名称已存在，请重新输入。", "FlowCardEditPlugin_0", "bd-gbs-plugin");
                        this.getView().showErrorNotification(errMsg);
                        return;
                    }
                    // The save runs only after the name check passes; a null result shows no
                    // notification and caches nothing.
                    Long saveId = this.confirmSaveFlow(flowId, argsJson);
                        if(saveId != null){
                            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","FlowCardEditPlugin_4","bd-gbs-plugin"));
                            // Caching the returned id makes later saves from this page pass it to
                            // the name check and to saveFlowConfig.
                            this.getPageCache().put(KEY_FLOWID_CACHE,  String.valueOf(saveId));
                            JSONObject mainData = new JSONObject().fluentPut("id", saveId);
                            FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                                    FlowCardMethodTypeEnum.SAVEGRAPH, mainData, null, true, null);
                        }
                    break;
                case "cancelEdit":
                    // Expects the arguments to carry data.graphData.isChange.
                    boolean isChange = argsJson.getJSONObject("data")
                            .getJSONObject("graphData")
                            .getBoolean("isChange");
                    if(isChange){
                        ConfirmCallBackListener confirm = new ConfirmCallBackListener(KEY_CANCEL_BACK, this);
                        this.getView().showConfirm(ResManager.loadKDString("流程图未保存，确认退出？","FlowCardEditPlugin_5", "bd-gbs-plugin"),
                                MessageBoxOptions.OKCancel, confirm);
                    }else {
                        // The flag must be set before close(), or beforeClosed would cancel the
                        // close again.
                        this.getPageCache().put(KEY_ISCONFIRMCLOSE, "true");
                        this.getView().close();
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the Yes result closes the page; any other answer leaves the editor open with
        // unsaved changes.
        if(KEY_CANCEL_BACK.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.toString().equals(e.getResultValue())){
            this.getPageCache().put(KEY_ISCONFIRMCLOSE, "true");
            this.getView().close();
        }
    }

    /**
     * The app id comes from the crtappid custom param, and the graph is read from data.graphData
     * of the event arguments.
     */
    private Long confirmSaveFlow(Long flowId, JSONObject argsJson){
        String appId = (String) this.getView().getFormShowParameter().getCustomParam("crtappid");
        return BusinessFlowCardServiceHelper.saveFlowConfig(flowId, appId, argsJson.getJSONObject("data").getJSONObject("graphData"));
    }

    private void showFormF7(String formType){
        // A blank jump type opens nothing. The APP type opens a modal menu picker; every other
        // type opens a form-metadata list filtered by model type.
        if(StringUtils.isBlank(formType)){
            return;
        }
        if(formType.equals(FlowCardJumpTypeEnum.APP.getJumpType())){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gbs_appmenulist");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_SELECTMENU_BACK));
            getView().showForm(showParameter);
            return;
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false);
        listShowParameter.setCaption(ResManager.loadKDString("通用表单选择", "FlowCardEditPlugin_1", "bd-gbs-plugin"));
        listShowParameter.setFormId("bos_devp_formtreelistf7");
        listShowParameter.setCustomParam("onlyvisible", Boolean.FALSE);
        listShowParameter.setCustomParam("onlydeployed", Boolean.FALSE);
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // The OTHER type matches any model type in the list from getOthereJumpType. Other types
        // match the single model type that getJumpModelType maps them to.
        if(formType.equals(FlowCardJumpTypeEnum.OTHER.getJumpType())){
            List<String> modelTypes = FlowCardFormUtil.getOthereJumpType();
            qFilters.add(new QFilter("modeltype", "in", modelTypes));
        }else {
            String modelType = FlowCardFormUtil.getJumpModelType(formType);
            qFilters.add(new QFilter("modeltype", "=", modelType));
        }
        // The callback id routes the selection back to the first branch of closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_SELECTFORM_BACK));
        getView().showForm(listShowParameter);
    }

    private void showIconF7(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_vectorlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_SELECTICON_BACK));
        getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (KEY_SELECTFORM_BACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Any other return data, such as a null from a dismissed picker, sends nothing to the
            // control.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used; its number and name become formId and
                // formName for the cached node.
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                JSONObject mainData = new JSONObject()
                        .fluentPut("nodeId", this.getPageCache().get(KEY_CURRENT_NODEID))
                        .fluentPut("formId", listSelectedRow.getNumber())
                        .fluentPut("formName", listSelectedRow.getName());
                FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                        FlowCardMethodTypeEnum.OPENF7, mainData, null, true, null);
            }
        } else if (KEY_SELECTMENU_BACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The menu picker returns a JSONObject, which is forwarded as is with the current node
            // id added.
            if(returnData instanceof JSONObject){
                JSONObject mainData = (JSONObject)returnData;
                mainData = mainData.fluentPut("nodeId", this.getPageCache().get(KEY_CURRENT_NODEID));
                FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                        FlowCardMethodTypeEnum.OPENF7, mainData, null, true, null);
            }
        }else if (KEY_SELECTICON_BACK.equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result means the icon picker closed without a choice.
            if(returnData == null){
                return;
            }
            // The icon picker returns a map whose "value" entry becomes the node's icon.
            Map<String, Object> paraMap = (Map<String, Object>)returnData;
            String picValue = (String)paraMap.get("value");
            JSONObject mainData = new JSONObject();
            mainData = mainData.fluentPut("nodeId", this.getPageCache().get(KEY_CURRENT_NODEID));
            mainData = mainData.fluentPut("icon", picValue);
            FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                    FlowCardMethodTypeEnum.OPENF7ICON, mainData, null, true, null);
        }
    }

    private void initFlowCardConfig(){
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object flowIdObj = customParamMap.get("flowid");
        Object isCopyObj = customParamMap.get("iscopy");
        Object isPreSetObj = customParamMap.get("ispreset");
        // A missing flag counts as false; a present flag is expected to be a Boolean.
        boolean isCopy = isCopyObj != null && (Boolean)isCopyObj;
        boolean isPreSet = isPreSetObj != null && (Boolean)isPreSetObj;
        // Without a flowid the control gets a NEW open type and no graph, and the flow id cache
        // stays empty, so the first save has no id.
        if(flowIdObj == null){
            //新建
            JSONObject mainData = new JSONObject().fluentPut("openType", FlowCardOpenTypeEnum.NEW.getOpenType());
            FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                    FlowCardMethodTypeEnum.INITGRAPH, mainData, null, true, null);
            return;
        }
        Long flowId = (Long)flowIdObj;
        // A copy does not cache the source id, so its saves pass a null id rather than the
        // source's.
        if(!isCopy){
            this.getPageCache().put(KEY_FLOWID_CACHE, SerializationUtils.toJsonString(flowId));
        }
        JSONObject flowCardConfig = BusinessFlowCardServiceHelper.getFlowConfig(flowId);
        JSONObject mainData = new JSONObject();
        //初始化流程图
        if(isPreSet && !isCopy){
            //预置流程
            JSONArray  jsonArr = new JSONArray(1);
            jsonArr.add(flowCardConfig);
            mainData.fluentPut("openType", FlowCardOpenTypeEnum.VIEW.getOpenType());
            mainData.fluentPut("graphData", jsonArr);
        }else {
            //复制
            if(isCopy){
                // A copy starts with an empty name instead of the source scheme's name.
                flowCardConfig.remove("name");
                flowCardConfig.fluentPut("name", "");
            }
            //编辑
            mainData.fluentPut("openType", FlowCardOpenTypeEnum.EDIT.getOpenType());
            mainData.fluentPut("graphData", flowCardConfig);
        }
        FlowCardFormUtil.setDataToCustomCtl(this.getView(), getGlobalId(),
                FlowCardMethodTypeEnum.INITGRAPH, mainData, null, true, null);
    }

    /**
     * Returns null until afterCreateNewData has stored the id.
     */
    private String getGlobalId(){
        return getPageCache().get(KEY_GLOBALID);
    }
}
