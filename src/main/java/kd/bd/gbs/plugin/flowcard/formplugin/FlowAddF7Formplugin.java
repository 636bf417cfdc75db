/*
 * Shows the quick-add and vectorap toolbar items only when the isadmin custom parameter is "true".
 * Clicking quick-add opens the gbs_flowscheme list as a modal dialog. When that dialog closes
 * under the addscheme callback id, the view is refreshed.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * @description:运营组织业务流程卡片 快速添加 弹窗处理
 */
public class FlowAddF7Formplugin extends AbstractFormPlugin {

    // 单据按钮值
    private static final String BAR_QUICKADD = "quickadd";
    private static final String BAR_VECTORAP = "vectorap";
    // 弹窗回调值
    private static final String KEY_ADD_BACK = "addscheme";

    // 注册事件
    public void registerListener(EventObject evt) {
        // Only quickadd gets a click listener, so beforeClick sees its clicks but not those of
        // vectorap.
        super.registerListener(evt);
        // 注册快捷添加按钮事件
        this.addClickListeners(BAR_QUICKADD);
    }

    // 创建后事件
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 当权限为管理员时，显示 快捷添加 按钮
        Object isAdmObj = this.getView().getFormShowParameter().getCustomParam("isadmin");
        // The parameter is cast to String, so only the text "true", in any letter case, shows the
        // items. Null or any other text hides them.
        if (isAdmObj != null && Boolean.parseBoolean((String)isAdmObj)) {
            this.getView().setVisible(true, BAR_QUICKADD);
            this.getView().setVisible(true, BAR_VECTORAP);
        } else {
            this.getView().setVisible(false, BAR_QUICKADD);
            this.getView().setVisible(false, BAR_VECTORAP);
        }
    }

    // 按钮点击
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Object source = e.getSource();
        // A source that is not a control yields an empty key, which matches no button.
        String key = (source instanceof Control) ? ((Control)source).getKey() : "";
        if (BAR_QUICKADD.equals(key)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            // 业务逻辑单据标识
            listShowParameter.setBillFormId("gbs_flowscheme");
            // 以弹窗的样式打开
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 指定自定义参数
            listShowParameter.setCustomParams(null);
            // 设置关闭后的回调
            listShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_ADD_BACK));
            // 打开弹窗
            this.getView().showForm(listShowParameter);
        }
    }

    // 快速添加弹窗关闭后刷新列表
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id matches the one set on the dialog's CloseCallBack, so only that dialog's
        // closing triggers the refresh.
        if (KEY_ADD_BACK.equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }
}
