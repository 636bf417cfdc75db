// Part of the stand-in host's form runtime (the platform's form view): builds a form from its metadata file,
// creates its plug-ins and fires their events in the host's order; keeps what the plug-ins show (visibility,
// enable state, notifications, confirms, opened forms, URLs, downloads) for anyone to read. A KDBizException thrown
// by a plug-in is shown as an error notification, as the host shows it to the user.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Plugins;

/**
 * Each event runs synchronously in this process. What the platform would send to the browser
 * client (notifications, confirms, downloads, URLs, visibility) is only recorded here for later
 * reading.
 */
public class FormView implements IFormView {
    protected FormShowParameter parameter;
    protected FormView parent;
    protected MainEntityType type;
    protected DataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private boolean closed;

    /** Opens a form: a list for a ListShowParameter, else the form, or the bill of its key. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter ? new ListView() : new FormView();
        view.parameter = parameter;
        view.parent = parent;
        String entityId = view.entityId();
        view.type = Host.meta(entityId) != null ? EntityMetadataCache.getDataEntityType(entityId)
            : new MainEntityType(new JSONObject().fluentPut("number", entityId));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter)parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId);
        view.model = new DataModel(view, view.type, data == null ? new DynamicObject(view.type) : data);
        for (String className : view.pluginClasses()) {
            AbstractFormPlugin plugin = Plugins.create(className);
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        if (parent != null) {
            parent.children.add(view);
        }
        view.start(data != null);
        return view;
    }

    protected String entityId() {
        return parameter.getFormId();
    }

    protected List<String> pluginClasses() {
        return names(Host.meta(parameter.getFormId()), "plugins");
    }

    protected static List<String> names(JSONObject meta, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = meta == null ? null : meta.getJSONArray(key);
        if (array != null) {
            array.forEach(o -> list.add(o.toString()));
        }
        return list;
    }

    protected void start(boolean loaded) {
        firePlugins(AbstractFormPlugin::initialize);
        firePlugins(p -> p.registerListener(new EventObject(this)));
        if (!loaded) {
            firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
        }
        firePlugins(p -> p.afterBindData(new EventObject(this)));
    }

    /** Runs an event; a KDBizException becomes an error notification. */
    public void fire(Runnable event) {
        try {
            event.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    public void firePlugins(Consumer<AbstractFormPlugin> event) {
        firePlugins(AbstractFormPlugin.class, event);
    }

    /** Fires an event on the plug-ins of a type (list events reach list plug-ins only). */
    public <T> void firePlugins(Class<T> type, Consumer<T> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (type.isInstance(plugin)) {
                fire(() -> event.accept(type.cast(plugin)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T)controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        IDataEntityProperty field = type.getAllFields().get(key);
        if (field instanceof BasedataProp) {
            return new BasedataEdit(key, this);
        }
        if (field != null) {
            return "combo".equals(((FieldProp)field).getType()) ? new ComboEdit(key, this) : new FieldEdit(key, this);
        }
        if (type.getProperty(key) instanceof EntryProp) {
            return new EntryGrid(key, this);
        }
        String kind = null;
        for (JSONObject meta : new JSONObject[] {Host.meta(parameter.getFormId()), Host.meta(entityId())}) {
            if (kind == null && meta != null && meta.getJSONObject("controls") != null) {
                kind = meta.getJSONObject("controls").getString(key);
            }
        }
        switch (kind == null ? "" : kind) {
            case "button":
                return new Button(key, this);
            case "label":
                return new Label(key, this);
            case "custom":
                return new CustomControl(key, this);
            case "treeview":
                return new TreeView(key, this);
            case "search":
                return new Search(key, this);
            case "attachmentpanel":
                return new AttachmentPanel(key, this);
            case "entrygrid":
                return new EntryGrid(key, this);
            default:
                return new Control(key, this);
        }
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** The user clicks a control: beforeClick, then click, to the plug-ins that listen to it. */
    public void click(String key) {
        Control control = getControl(key);
        List<AbstractFormPlugin> listeners = clickListeners.getOrDefault(key, new ArrayList<>());
        BeforeClickEvent before = new BeforeClickEvent(control);
        listeners.forEach(p -> fire(() -> p.beforeClick(before)));
        listeners.forEach(p -> fire(() -> p.click(new EventObject(control))));
    }

    /** The user clicks a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String itemKey) {
        firePlugins(p -> p.itemClick(new ItemClickEvent(getControl(itemKey), itemKey)));
        JSONObject toolbar = toolbar();
        String operationKey = toolbar == null ? null : toolbar.getString(itemKey);
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The metadata's toolbar items that are bound to operations (item key -> operation key), or null. */
    protected JSONObject toolbar() {
        JSONObject meta = Host.meta(parameter.getFormId());
        return meta == null ? null : meta.getJSONObject("toolbar");
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        firePlugins(p -> p.customEvent(new CustomEventArgs(getControl(key), key, eventName, eventArgs)));
    }

    /** The user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        confirmMessage = null;
        AbstractFormPlugin plugin = (AbstractFormPlugin)listener.getPlugin();
        fire(() -> plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result.toString())));
    }

    @Override
    public void invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operationKey));
        firePlugins(p -> p.beforeDoOperation(before));
        JSONObject op = type.getOperation(operationKey);
        OperationResult result = doOperation(operationKey, op == null ? operationKey : op.getString("type"));
        firePlugins(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, operationKey, result)));
    }

    /** A save or submit is refused while a must-input field (by metadata or by its control) is empty. */
    protected OperationResult doOperation(String operationKey, String opType) {
        OperationResult check = new OperationResult();
        if ("save".equals(opType) || "submit".equals(opType)) {
            for (IDataEntityProperty field : type.getProperties()) {
                Control control = controls.get(field.getName());
                boolean mustInput = field instanceof FieldProp && ((FieldProp)field).isMustInput()
                    || control instanceof FieldEdit && ((FieldEdit)control).isMustInput();
                if (mustInput && StringUtils.isBlank(model.getDataEntity().getString(field.getName()))) {
                    check.getErrors().add("请填写“" + field.getDisplayName().getLocaleValue() + "”。");
                }
            }
        }
        if (!check.getErrors().isEmpty()) {
            check.setSuccess(false);
            showErrorNotification(check.getMessage());
        } else if (OperationTypeCache.isEntityOperation(opType)) {
            return execute(operationKey, new DynamicObject[] {model.getDataEntity()});
        }
        return check;
    }

    protected OperationResult execute(String operationKey, DynamicObject[] dataEntities) {
        OperationResult result =
            OperationServiceHelper.executeOperate(operationKey, type.getName(), dataEntities, OperateOption.create());
        if (!result.isSuccess()) {
            showErrorNotification(result.getMessage());
        }
        return result;
    }

    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /** Whether a control was last shown (true), hidden (false), or never set (null). */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Whether a control was last enabled (true), locked (false), or never set (null). */
    public Boolean isEnable(String key) {
        return enable.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub. The platform uses it as how long the tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /** The notifications shown, oldest first, as "tip: ...", "error: ..." or "success: ...". */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options are ignored in this stub. The platform uses them to choose the confirm's
        // buttons.
        confirmMessage = message;
        confirmListener = listener;
    }

    /** The confirm waiting for an answer, or null. */
    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** Opens a form, or shows again the open page of its page id. */
    @Override
    public void showForm(FormShowParameter parameter) {
        // When a page of that id is still open, this stub does nothing. The platform brings that
        // page to the front again.
        if (parameter.getPageId() == null || ((FormView)getMainView()).findPage(parameter.getPageId()) == null) {
            open(parameter, this);
        }
    }

    private FormView findPage(String pageId) {
        if (!closed && pageId.equals(parameter.getPageId())) {
            return this;
        }
        for (FormView child : children) {
            FormView page = child.findPage(pageId);
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    /** The forms opened from this one, oldest first. */
    public List<FormView> getChildren() {
        return children;
    }

    public FormView lastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Closes the form unless a plug-in cancels; the opener's plug-in hears it through its close callback, and a list
     * that opened this bill reads its rows again.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            AbstractFormPlugin plugin = (AbstractFormPlugin)parameter.getCloseCallBack().getPlugin();
            String actionId = parameter.getCloseCallBack().getActionId();
            parent.fire(() -> plugin.closedCallBack(new ClosedCallBackEvent(this, actionId, returnData)));
        }
        if (parent instanceof ListView && parameter instanceof BillShowParameter) {
            ((ListView)parent).refresh();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void updateView() {
        // In this stub updateView only records the call. The platform sends the model's current
        // values to the client.
        invokedOperations.add("updateView");
    }

    /** The operations invoked on this form (and updateView calls), oldest first. */
    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public void download(String url) {
        // The platform makes the client download the file. Here the URL is only recorded.
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    @Override
    public void openUrl(String url) {
        // The platform makes the client open the URL. Here it is only recorded.
        openedUrls.add(url);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }
}
