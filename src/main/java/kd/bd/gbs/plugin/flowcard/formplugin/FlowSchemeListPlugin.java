/*
 * Backs the flow scheme list (gbs_flowscheme) with admin-only toolbar buttons, edit-form opening,
 * export and import. The new and copy operations, and a click on the number column, all go through
 * showFlowEditView. For an existing, non-preset scheme, that method first takes a data mutex lock
 * and records success in the page cache, then opens gbs_flowedit in a new tab. Export groups the
 * selected schemes' node ids, gets SQL and XML text from FlowSchemeExportUtil, zips them into a
 * local file, uploads it to the temp file cache and downloads the URL. Import opens the modal
 * gbs_flowimport. closedCallBack then reports its ERROR/SUCCESS result, and refreshes the list
 * after editing.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bd.gbs.core.flow.common.util.FlowSchemeExportUtil;
import kd.bd.gbs.core.flow.common.util.ZipTools;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Page cache keys used here hold strings only, so flags such as isadmin and the lock marker are
 * stored as "true"/"false" or "1".
 */
public class FlowSchemeListPlugin extends AbstractListPlugin {
    // 业务流程编辑页面操作回调
    private static final String KEY_FLOWEDIT_BACK = "floweditback";
    // 缓存中的应用标识
    private static final String CACHE_APPID = "appid";
    // 流程导入页面操作回调
    private static final String KEY_IMPORT_BACK = "importcallback";
    // 业务流程编辑页面缓存key
    private static final String KEY_PAGE = "pagekey";
    // 是否管理员
    private static final String KEY_ISADMIN = "isadmin";
    // 新增按钮
    private static final String BAR_NEW = "tblnew";
    // 删除按钮
    private static final String BAR_DEL = "tbldel";
    // 导入按钮
    private static final String BAR_IMPORT = "import";
    // 导出按钮
    private static final String BAR_EXPORT = "export";
    // 锁定标识
    private static final String IS_LOCKED = "isLocked";
    // 导入结果
    public static final String ERROR = "ERROR";
    /**
     * ERROR and SUCCESS are the keys read from the JSONObject the import form returns to
     * closedCallBack.
     */
    public static final String SUCCESS = "SUCCESS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these two toolbar items is what routes their clicks to itemClick instead of
        // to an operation.
        this.addClickListeners(BAR_EXPORT);
        this.addClickListeners(BAR_IMPORT);
    }

    @Override
    public void initialize() {
        // 是否管理员
        Boolean isAdmin = false;
        // The admin check runs once per page; later initialize calls parse the cached
        // "true"/"false" string.
        String isAdminCache = this.getPageCache().get(KEY_ISADMIN);
        if (StringUtils.isEmpty(isAdminCache)){
            isAdmin =PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            this.getPageCache().put(KEY_ISADMIN, String.valueOf(isAdmin));
        }else {
            isAdmin = Boolean.parseBoolean(isAdminCache);
        }
        //如不是管理员则设置新建、删除、导入、导出按钮不显示
        if (!isAdmin){
            // Non-admins lose the new, delete, import and export buttons; other toolbar items stay
            // visible.
            this.getView().setVisible(Boolean.FALSE, BAR_NEW, BAR_DEL, BAR_IMPORT, BAR_EXPORT);
        }
    }

    /**
     * 初始化字段，使单据编号字段设置为不可超链接（即跳转到流程编辑页面）
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The caller can pass the custom param "nolink"; when it is Boolean true, the number
        // column is not a hyperlink, so billListHyperLinkClick never opens the editor.
        Object isLink = this.getView().getFormShowParameter().getCustomParam("nolink");
        if (isLink != null && (Boolean)isLink){
            args.getListColumn("number").setHyperlink(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 新增流程 或 复制流程
        FormOperate op = (FormOperate) args.getSource();
        // Only newscheme and copyscheme are handled; other operations pass through untouched.
        String key = op.getOperateKey();
        if ("newscheme".equals(key)){
            // 新增流程
            String appId = this.getPageCache().get(CACHE_APPID);
            // The appid cache entry is written by the tree plugin when an app node is chosen.
            // Without it, a new scheme has no owning application, so only a tip is shown.
            if (StringUtils.isEmpty(appId)){
                // 请先在左侧选择所属应用后再新增流程。
                this.getView().showTipNotification(ResManager.loadKDString("请先在左侧选择所属应用后再新增流程。", "FlowSchemeListPlugin_6", "bd-gbs-plugin"));
                return;
            }
            // A null flowId skips the locking block and the flowid/iscopy/ispreset params, so the
            // editor opens empty.
            this.showFlowEditView(null,null, appId, false);
        }else if ("copyscheme".equals(key)){
            // 复制流程
            if (getSelectedRows().size() > 1){
                // 不支持批量复制，请重新选择数据
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "FlowSchemeListPlugin_0", "bd-gbs-plugin"));
                return;
            }
            // 查询当前选中行
            DynamicObject flowDym = QueryServiceHelper.queryOne("gbs_flowscheme", "id,number,bizapp", new QFilter("id", "=", this.getFocusRowPkId()).toArray());
            if (flowDym == null){
                // A focus row that no longer exists in the database ends the operation without a
                // message.
                return;
            }
            // 打开流程编辑界面
            this.showFlowEditView(flowDym.getLong("id"),flowDym.getString("number"), flowDym.getString("bizapp"), true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        // Refresh happens only after a successful delete, so failed deletes keep the current rows
        // and messages.
        if ("delete".equals(arg.getOperateKey()) && arg.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 导入导出按钮处理
        String itemkey = evt.getItemKey();
        // Item keys are lower-cased with the English locale so they match the lower-case constants
        // regardless of the user's locale.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case BAR_IMPORT:
                // 流程导入
                String formNumber = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("gbs_flowimport");
                parameter.setCustomParam("formnumber", formNumber);
                // KEY_IMPORT_BACK tags the close event so closedCallBack can tell import results
                // apart from edit closes.
                CloseCallBack callBack = new CloseCallBack(this, KEY_IMPORT_BACK);
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            case BAR_EXPORT:
                // 流程导出
                ListSelectedRowCollection rows = getSelectedRows();
                Object[] rowPKKeyArr = rows.getPrimaryKeyValues();
                // With nothing selected, export stops here, which also guarantees
                // infoIdList.get(0) in executeExport has an element.
                if (rowPKKeyArr.length == 0) {
                    // 请选择要执行的数据。
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FlowSchemeListPlugin_1", "bd-gbs-plugin"));
                    return;
                }
                List<Long> infoIdList = new ArrayList<>(rows.size());
                Map<Long, String> idNumMap = new HashMap<>(rows.size());
                for (ListSelectedRow listSelectedRow : rows) {
                    // The cast assumes the list's primary keys are Long values.
                    Long id = (Long) listSelectedRow.getPrimaryKeyValue();
                    String number = listSelectedRow.getNumber();
                    infoIdList.add(id);
                    idNumMap.put(id, number);
                }
                // infoIdList keeps the selection order, and idNumMap supplies the numbers used in
                // zip and entry file names.
                this.executeExport(infoIdList, idNumMap);
                break;
            default:
                break;
        }
    }

    /**
     * 流程导出
     *
     * @param infoIdList
     * @param idNumMap
     */
    private void executeExport(List<Long> infoIdList, Map<Long, String> idNumMap){
        // Runs in three stages: collect node ids, build and zip the export files, then publish the
        // zip for download. Any exception in the last two stages becomes an error notification
        // instead of propagating.
        IFormView formView = this.getView();
        DataSet nodeDataSet = null;
        Map<Long, List<String>> nodeMap = new HashMap<>(16);
        // 查出对应的节点
        try {
            // One query fetches the nodes of all selected schemes through an "in" filter. The
            // finally block closes the DataSet even if iteration fails.
            nodeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gbs_flownode", "id,flowscheme", new QFilter("flowscheme.id", "in", infoIdList.toArray()).toArray(),null );
            for (Row row : nodeDataSet) {
                Long flowId = row.getLong("flowscheme");
                String nodeId = row.getString("id");
                // Groups node ids by scheme. Rows (n1,f1), (n2,f1), (n3,f2) give {f1:[n1,n2],
                // f2:[n3]}, and a scheme without nodes gets no key at all.
                List<String> nodeIdList = nodeMap.get(flowId);
                if (nodeIdList == null){
                    nodeIdList = new ArrayList<>(16);
                }
                nodeIdList.add(nodeId);
                nodeMap.put(row.getLong("flowscheme"), nodeIdList);
            }
        }finally {
            // 释放流资源
            if (nodeDataSet != null){
                nodeDataSet.close();
            }
        }
        // A single selection and a multi-selection get differently built zip names from
        // getZipName, both keyed on the first selected scheme's number.
        boolean isSingle = infoIdList.size() <= 1;
        String firstName = idNumMap.get(infoIdList.get(0));
        // 定义并初始化ZIP
        String zipName = FlowSchemeExportUtil.getZipName(firstName, isSingle);
        // The zip file is created at the path getZipName returns, relative to the working
        // directory.
        File zipFile = new File(zipName);
        try {
            // 调用处理工具类获取预制sql和xml
            Map<String, Map<String, Object>> resultSqlMap =FlowSchemeExportUtil.expSql(infoIdList, nodeMap);
            // A null result ends the export with no download and no message.
            if (resultSqlMap == null){
                return;
            }
            List<ZipTools.ZipParam> lstParam = new ArrayList<>(infoIdList.size());
            // 遍历循环收集的预制单据
            for (Long flowId: infoIdList){
                // 业务流程编号
                String flowNum = idNumMap.get(flowId);
                String fileName ="";
                // Results are keyed by the scheme id as a string, so the Long id is converted
                // before lookup.
                Map<String, Object> sqlValueMap = resultSqlMap.get(String.valueOf(flowId));
                // 处理导出的sql和xml压缩
                for (Map.Entry<String, Object> entry : sqlValueMap.entrySet()) {
                    // sql导出压缩方式
                    if ("sql".equals(entry.getKey())){
                        // Each scheme contributes entries named after its number; for number FS01
                        // the SQL entry is FS01_pre_ins.SQL.
                        fileName =flowNum+"_pre_ins.SQL";
                        String sqlValue = (String)entry.getValue();
                        InputStream sqlInput = new ByteArrayInputStream(sqlValue.getBytes(StandardCharsets.UTF_8));
                        ZipTools.ZipParam param = new ZipTools.ZipParam();
                        param.isfile = true;
                        param.name= fileName;
                        param.stream= sqlInput;
                        lstParam.add(param);
                    }else if ("xml".equals(entry.getKey()) && entry.getValue() !=null){
                        // xml导出压缩方式
                        fileName =flowNum+"_pre_ins.XML";
                        // The xml value is a map of StringWriters. barray is overwritten on each
                        // iteration, so the XML entry carries the text of the last map entry
                        // visited.
                        HashMap<String, Object> tagFileMap = (HashMap<String, Object>) entry.getValue();
                        byte[] barray = null;
                        for (Map.Entry<String, Object> tagFile : tagFileMap.entrySet()) {
                            StringWriter sw = (StringWriter)tagFile.getValue();
                            barray = sw.toString().getBytes(StandardCharsets.UTF_8);
                        }
                        InputStream xmlInput= new ByteArrayInputStream(barray);
                        ZipTools.ZipParam param = new ZipTools.ZipParam();
                        param.isfile = true;
                        param.name= fileName;
                        param.stream= xmlInput;
                        lstParam.add(param);
                    }
                }
            }
            // All collected streams, SQL and XML for every scheme, are written into the one zip
            // file.
            ZipTools.zipStreams(lstParam, zipFile);
        } catch (Exception e) {
            formView.showErrorNotification(String.format(ResManager.loadKDString("导出失败,失败原因：%1$s", "FlowSchemeListPlugin_2", "bd-gbs-plugin"), e.getMessage()));
            return;
        }
        // The finally below deletes the local zip whether the upload succeeds or fails; the export
        // stage's early returns leave before this block.
        try(// 输入流
            FileInputStream zipFileInputStream = new FileInputStream(zipFile)){
            // 把zip文件打包成url下载下来
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(FlowSchemeExportUtil.getZipName(firstName, isSingle), zipFileInputStream, 1000 * 5);
            zipFileInputStream.close();
            // The browser downloads from the temp-cache URL, not from the local file.
            formView.download(urls);
        } catch (Exception e) {
            formView.showErrorNotification(String.format(ResManager.loadKDString("导出失败,失败原因：%1$s", "FlowSchemeListPlugin_2", "bd-gbs-plugin"), e.getMessage()));
            return;
        }finally {
            // 删除压缩包文件
            zipFile.delete();
        }
    }


    /**
     * 点击单据编号时，跳转到流程编辑界面，并带上选中行的单据编号、id、所属应用信息
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // setCancel(true) below suppresses the default hyperlink handling for every column, and
        // only the number column opens the editor.
        super.billListHyperLinkClick(args);
        //取消原列表点击事件
        args.setCancel(true);
        //获取点击字段
        String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            // 查询当前选中行
            DynamicObject flowDym = QueryServiceHelper.queryOne("gbs_flowscheme", "id,number,bizapp", new QFilter("id", "=", this.getFocusRowPkId()).toArray());
            if (flowDym == null){
                return;
            }
            // Opens the scheme for editing, not copying, with its own bizapp as the creating app.
            this.showFlowEditView(flowDym.getLong("id"),flowDym.getString("number"), flowDym.getString("bizapp"),false);
        }
    }

    /**
     * 打开流程编辑界面，并带上流程id、复制标识、预置标识及发起应用标识
     *
     * @param flowId 当前选中行业务流程主键
     * @param flowNum 当前选中行业务流程编号
     * @param appId 发起应用标识
     * @param isCopy 是否复制流程
     */
    private void showFlowEditView(Long flowId, String flowNum, String appId, boolean isCopy){
        // isPreSet stays false for new schemes; for existing ones it is read below and also passed
        // to the editor.
        boolean isPreSet = false;
        //请求加锁
        if(flowId != null){
            // ispreset is read even when the page already holds the lock, because it is needed as
            // a form parameter.
            DynamicObject schemeDym = QueryServiceHelper.queryOne("gbs_flowscheme", "id,ispreset", new QFilter("id", "=",flowId).toArray());
            isPreSet =schemeDym.getBoolean("ispreset");
            long currentUserId = UserServiceHelper.getCurrentUserId();
            // The key joins flow id, user id and "isLocked"; flow 100 and user 7 give
            // "1007isLocked". It marks a lock already taken from this page.
            String lockKey = String.valueOf(flowId) + currentUserId + IS_LOCKED;
            //判断is_locked 是否非1并且不是预置流程加锁
            String isLocked = this.getView().getPageCache().get(lockKey);
            // Preset schemes are never locked. A scheme this page already locked is not requested
            // again, so reopening it does not collide with its own lock.
            if (!"1".equals(isLocked) && !isPreSet){
                MutexLockInfo mutexLockInfo = new MutexLockInfo(String.valueOf(flowId), flowNum, "default_netctrl", "gbs_flowscheme", "modify", true, "default");
                // try-with-resources closes the DataMutex handle. Its IOException is rethrown as
                // KDBizException, which aborts opening the editor.
                try (DataMutex dataMutex = DataMutex.create()) {
                    boolean isMutexLocked = dataMutex.require(mutexLockInfo);
                    //锁定成功
                    if (isMutexLocked) {
                        // Recording "1" lets later opens of the same scheme by this user from this
                        // page skip the lock request.
                        this.getView().getPageCache().put(lockKey, "1");
                    } else {
                        // On failure, the current holder is looked up. If no lock info is found,
                        // execution falls through and the editor opens anyway.
                        Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(flowId), "default_netctrl", "gbs_flowscheme");
                        // 查不到锁信息时仍打开编辑界面
                        if (lockInfo != null && !lockInfo.isEmpty()) {
                            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                            // The holder's userid string is parsed to a long to load the user from
                            // the entity cache.
                            long userId = Long.parseLong(lockInfo.get("userid"));
                            Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                            DynamicObject userObj = cacheUserObjs.get(userId);
                            // If the holder's user record is missing, the message shows an empty
                            // name.
                            String personName = "";
                            if (userObj != null) {
                                personName = userObj.getString("name");
                            }

                            // %1$s：%2$s正在PC端编辑该记录，请稍后再试或联系系统管理员。
                            String errMsg =  ResManager.loadKDString("%1$s：%2$s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "FlowSchemeListPlugin_4", "bd-gbs-plugin", flowNum, personName);
                            // A lock held by someone else stops here, and the editor is not
                            // opened.
                            this.getView().showErrorNotification(errMsg);
                            return;// 结束
                        }
                    }
                } catch (IOException e) {
                    // 申请互斥锁出错:%1$s
                    throw new KDBizException(String.format(ResManager.loadKDString("申请互斥锁出错:%1$s", "FlowSchemeListPlugin_5", "bd-gbs-plugin"), e.getMessage()));
                }
            }
        }
        // 打开流程编辑界面
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gbs_flowedit");
        // The editor opens as a new main tab, not a modal, so the list stays usable.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (flowId != null){
            fsp.setCustomParam("flowid", flowId);
            // 复制流程标识
            fsp.setCustomParam("iscopy", isCopy);
            fsp.setCustomParam("ispreset", isPreSet);
        }
        // 发起应用标识
        fsp.setCustomParam("crtappid", appId);
        // 缓存中是否有当前页面的缓存key
        String pageKey = this.getPageCache().get(KEY_PAGE);
        // The page key is made once per list page and reused on every later open.
        if (pageKey == null){
            // 缓存key=当前时间毫秒数
            pageKey = String.valueOf(System.currentTimeMillis());
            // 存入缓存中
            this.getPageCache().put(KEY_PAGE, pageKey);
        }
        // The page id is the flow id text plus the page key; flow 100 with key "123" gives
        // "100123", and a new scheme gives "null123". So each scheme gets a fixed id within this
        // list page.
        fsp.setPageId(String.valueOf(flowId)+pageKey);
        // The edit callback makes closedCallBack refresh the list when the editor closes.
        fsp.setCloseCallBack(new CloseCallBack(this, KEY_FLOWEDIT_BACK));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 流程编辑界面回调
        if (KEY_FLOWEDIT_BACK.equals(actionId)){
            // Any close of the editor refreshes, whether or not the scheme was saved.
            this.getView().invokeOperation("refresh");
        }else if (KEY_IMPORT_BACK.equals(actionId)){
            // 流程导入界面回调
            JSONObject message = (JSONObject)closedCallBackEvent.getReturnData();
            if (message != null){
                String errorMessage = message.getString(ERROR);
                String successMessage = message.getString(SUCCESS);
                // A non-blank ERROR wins: the success text is ignored even if both are present.
                if (StringUtils.isNotBlank(errorMessage)){
                    // 导入失败，失败原因：%1$s
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败,失败原因：%1$s", "FlowSchemeListPlugin_3", "bd-gbs-plugin"), errorMessage));
                }else if (StringUtils.isNotBlank(successMessage)) {
                    this.getView().showSuccessNotification(successMessage);
                    // Only a successful import updates the view, so newly imported schemes appear.
                    this.getView().updateView();
                }
            }
        }
    }
}
