/*
 * Runs an import dialog for flow scheme script packages. Each uploaded zip's file name and
 * temp-file URL are kept as a JSON array in the page cache under "urlarr"; upload adds or replaces
 * entries and remove deletes them. Confirming reads every cached package three times from the temp
 * file cache: once to check it holds a zip entry, once to validate each .sql entry with
 * doValidateSql and run it through DeployService inside a transaction, and once to pass each .xml
 * entry to PreInsDataScriptWriter. The outcome goes back to the parent view as JSON under the
 * ERROR or SUCCESS key, and the dialog closes.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;

/**
 * 导入对话框
 *
 */
public class FlowSchemeImportFormPlugin extends AbstractFormPlugin implements UploadListener{
    /**
     * 限制大小
     */
    private static final long LIMIT_SIZE = 5 * 1024 * 1024;
    /**
     * 错误提示
     */
    public static final String ERROR = "ERROR";
    /**
     * 导入提示
     */
    public static final String SUCCESS = "SUCCESS";
    /**
     * 脚本中删除表语句标志
     */
    public static final String HEAD_DELETE = "DELETE FROM ";
    /**
     * 脚本中插入表语句标志
     */
    public static final String HEAD_INSERT = "INSERT INTO ";
    /**
     * 脚本中语句列名
     */
    public static final String INDEX_FID = "FID";
    /**
     * 导出脚本的删除语句：按FID删除一行
     */
    private static final Pattern DELETE_SQL = Pattern.compile(HEAD_DELETE + "\\w+ WHERE FID = \\d+;");
    /**
     * 导出脚本的插入语句：列名和常量值，一行一句
     */
    private static final String LITERAL = "('([^']++|'')*+'|-?\\d+(\\.\\d+)?|NULL|TRUE|FALSE)";
    /**
     * Lines are matched after trim and upper-casing, one statement per line. For example, INSERT
     * INTO T_GBS_FLOWNODE (FID, FNAME) VALUES (1, 'A''B'); matches, with '' as the escaped quote
     * inside a literal. The possessive quantifiers in LITERAL never give back characters once
     * matched.
     */
    private static final Pattern INSERT_SQL = Pattern.compile(HEAD_INSERT
            + "\\w+ ?\\(\\w+(, ?\\w+)*\\) ?VALUES ?\\(" + LITERAL + "(, ?" + LITERAL + ")*\\);");

    /**
     * Both registrations are needed for click and for the upload and remove callbacks to reach
     * this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.addClickListeners("btnok");
        // 渲染上传控件
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only btnok triggers the import; any other key is ignored.
        switch (key) {
            case "btnok":
                confirm();
                break;
            default:
        }
    }

    /**
     * Each uploaded file becomes a one-key object {name: url} merged into the cached array. Any
     * entry already keyed by the same file name is dropped first, so uploading a.zip again
     * replaces its URL. For example, [{"a.zip":"u1"}] becomes [{"a.zip":"u2"}].
     */
    @Override
    public void upload(UploadEvent event) {
        // With no event or no URLs, an error is shown and the cache is left unchanged.
        if (event == null) {// 上传失败且不知名
            getView().showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确！", "FlowSchemeImportFormPlugin_0", "bd-gbs-plugin"));
            return;
        }
        Object[] urls = event.getUrls();
        if (urls == null) {// 上传失败
            getView().showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确！", "FlowSchemeImportFormPlugin_0", "bd-gbs-plugin"));
            return;
        }
        for (int i = 0; i < urls.length; ++i) {
            Map<String, String> urlMsg = (Map<String, String>) urls[i];
            String urlName = urlMsg.get("name");
            String url = urlMsg.get("url");

            JSONArray urlArr = new JSONArray();
            JSONObject urlObj = new JSONObject();
            urlObj.put(urlName, url);
            urlArr.add(urlObj);

            JSONArray urlCacheArr = JSONArray.parseArray(getPageCache().get("urlarr"));
            // A missing or empty cached array goes to the else branch, which starts the cache with
            // just this file.
            if (urlCacheArr != null && urlCacheArr.size() > 0) {
                for (int j = 0; j < urlCacheArr.size(); ++j) {
                    JSONObject urlCacheObj = (JSONObject) urlCacheArr.get(j);
                    if (urlCacheObj.containsKey(urlName)) {
                        urlCacheArr.remove(urlCacheObj);
                    }
                }
                urlCacheArr.addAll(urlArr);
                getPageCache().put("urlarr", urlCacheArr.toJSONString());
            } else {
                getPageCache().put("urlarr", urlArr.toJSONString());
            }
        }
    }

    @Override
    public void remove(UploadEvent event) {
        // Only the first URL of the event is read, and the cached entry is matched by file name
        // alone.
        Map<String, String> urlMsg = (Map<String, String>) event.getUrls()[0];
        String urlName = urlMsg.get("name");
        String url = urlMsg.get("url");
        JSONArray urlCacheArr = JSONArray.parseArray(getPageCache().get("urlarr"));
        if (urlCacheArr != null && urlCacheArr.size() > 0) {
            for (int i = 0; i < urlCacheArr.size(); ++i) {
                JSONObject urlCacheObj = (JSONObject) urlCacheArr.get(i);
                if (urlCacheObj.containsKey(urlName)) {
                    urlCacheArr.remove(urlCacheObj);
                }
            }
            getPageCache().put("urlarr", urlCacheArr.toJSONString());
        }
    }


    /**
     * 导入流程套餐
     */
    private void confirm() {
        // Nothing is imported unless upload has filled the cache first; otherwise the else branch
        // asks the user to upload a package.
        JSONArray urlArr = JSONArray.parseArray(getPageCache().get("urlarr"));
        JSONObject message = new JSONObject();
        if (urlArr != null && urlArr.size() > 0) {
            for (int i = 0; i < urlArr.size(); ++i) {
                JSONObject urlObj = (JSONObject) urlArr.get(i);
                for (String urlName : urlObj.keySet()) {
                    String url = urlObj.getString(urlName);
                    // Each pass opens a new stream for the same URL because ZipInputStream only
                    // reads forward.
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    ZipEntry zipEntry = null;

                    // This first pass only checks that the stream yields at least one zip entry.
                    // Returning here stops the whole import, including any later cached packages.
                    try (InputStream inputStream = cache.getInputStream(url)) {
                        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                            zipEntry = zipInputStream.getNextEntry();
                            // 如果为空，则表示获取的不是文件包
                            if(zipEntry == null){
                                getView().showErrorNotification(
                                        ResManager.loadKDString("导入信息获取失败！", "FlowSchemeImportFormPlugin_1", "bd-gbs-plugin"));
                                return;
                            }
                        }
                    } catch (NullPointerException e) {
                        // A NullPointerException raised while opening or reading the stream shows
                        // the same message as a package with no entries.
                        getView().showErrorNotification(ResManager.loadKDString("导入信息获取失败！", "FlowSchemeImportFormPlugin_1", "bd-gbs-plugin"));
                        return;
                    } catch (IOException e) {
                        getView().showErrorNotification(e.getMessage());
                        return;
                    }

                    // 导入DDL DML
                    Map<String, Object> params = new HashMap<>();
                    // These settings are handed unchanged to deploySql for every .sql entry in
                    // this package.
                    params.put("type", "KSQL");
                    params.put("dbkey", "sys");
                    params.put("ksqlname","import_flowscheme");
                    params.put("version","1.5");
                    params.put("appname","gbs");
                    params.put("pkname", "bd-bd");

                    // Every .sql entry of one package is validated and deployed under this
                    // transaction. Any exception marks it for rollback, and the finally block
                    // closes the handle on both paths.
                    TXHandle tx = TX.required("gbs_flow_import");
                    try (InputStream inputStream2 = cache.getInputStream(url);
                         ZipInputStream zipInputStream2 = new ZipInputStream(inputStream2)) {
                        // 处理zip文件中的文件
                        while ((zipEntry = zipInputStream2.getNextEntry()) != null) {
                            // Directories are skipped, and only names ending in exactly "sql" or
                            // "SQL" are read, so a.Sql is ignored.
                            if (!zipEntry.isDirectory()) {
                                String fileName = zipEntry.getName();
                                // The normalized name is used only for the extension check.
                                fileName = fileName.replace(File.separator, "/");
                                int readLength = 0;
                                int len = 0;
                                byte[] buf = new byte[(int) LIMIT_SIZE];
                                String content = null;
                                // 检测到有sql语句
                                if (fileName.endsWith("sql") || fileName.endsWith("SQL")) {
                                    // 读取sql语句
                                    while ((readLength = zipInputStream2.read()) != -1) {
                                        buf[len] = (byte) readLength;
                                        ++len;
                                    }
                                    // The bytes are decoded with the platform default charset.
                                    content = new String(buf, 0, len);
                                    // 按行拆分sql语句
                                    String[] arraySQL = StringUtils.split(content,
                                            System.getProperty("line.separator"));

                                    // 校验SQL
                                    String errorMsg = doValidateSql(arraySQL);
                                    // An invalid file aborts the import: the catch below rolls
                                    // back, returns the message under ERROR to the parent, and
                                    // closes the dialog.
                                    if (errorMsg != null) {
                                        throw new Exception(errorMsg);
                                    }

                                    // Blank lines are dropped, and the remaining lines are
                                    // deployed untrimmed and in their original case.
                                    List<String> sqlList = new ArrayList<>(16);
                                    for (String sql : arraySQL) {
                                        if (StringUtils.isNotBlank(sql)) {
                                            sqlList.add(sql);
                                        }
                                    }
                                    DeployService deployservice = ServiceFactory.getService(DeployService.class);
                                    // 开始部署导入
                                    deployservice.deploySql(params, sqlList);
                                }

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        tx.markRollback();
                        message.put(ERROR, e.getMessage());
                        getView().returnDataToParent(message);
                        getView().close();
                        return;
                    }finally {
                        tx.close();
                    }
                    // 导入insert语句,基础数据预设数据
                    try (InputStream inputStream2 = cache.getInputStream(url);
                         ZipInputStream zipInputStream2 = new ZipInputStream(inputStream2)) {
                        // The third pass hands whole .xml entries to the writer, both at top level
                        // and after a directory named exactly "xml/". Once that directory is seen,
                        // the inner loop consumes every remaining entry of the archive.
                        PreInsDataScriptWriter writer = new PreInsDataScriptWriter();
                        while ((zipEntry = zipInputStream2.getNextEntry()) != null) {
                            if (zipEntry.isDirectory()) {
                                String dirName = zipEntry.getName();
                                if (dirName.equals("xml/")) {
                                    while ((zipEntry = zipInputStream2.getNextEntry()) != null) {
                                        if (!zipEntry.isDirectory()) {
                                            String fileName = zipEntry.getName();
                                            int readLength = 0;
                                            int len = 0;
                                            byte[] buf = new byte[(int) LIMIT_SIZE];
                                            String content = null;
                                            // As with .sql, only the exact suffixes "xml" and
                                            // "XML" are read.
                                            if (fileName.endsWith("xml") || fileName.endsWith("XML")) {
                                                // 读取xml文件
                                                while ((readLength = zipInputStream2.read()) != -1) {
                                                    buf[len] = (byte) readLength;
                                                    ++len;
                                                }
                                                content = new String(buf, 0, len);
                                                writer.insertPreInsData(content);
                                            }
                                        }
                                    }
                                }
                            } else {
                                String fileName = zipEntry.getName();
                                int readLength = 0;
                                int len = 0;
                                byte[] buf = new byte[(int) LIMIT_SIZE];
                                String content = null;
                                if (fileName.endsWith("xml") || fileName.endsWith("XML")) {
                                    // 读取xml文件
                                    while ((readLength = zipInputStream2.read()) != -1) {
                                        buf[len] = (byte) readLength;
                                        ++len;
                                    }
                                    content = new String(buf, 0, len);
                                    writer.insertPreInsData(content);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // A failure here shows the error and records ERROR, but flow continues, so
                        // the message returned also carries SUCCESS.
                        getView().showErrorNotification(e.getMessage());
                        message.put(ERROR, e.getMessage());
                    }
                    // This runs inside the loop, once for each cached package entry.
                    message.put(SUCCESS, ResManager.loadKDString("导入成功。", "FlowSchemeImportFormPlugin_3", "bd-gbs-plugin"));
                    getView().returnDataToParent(message);
                    getView().close();
                }
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先上传流程脚本包。", "FlowSchemeImportFormPlugin_4", "bd-gbs-plugin"), 2000);
        }

    }

    /**
     * 获取流程导航中用到的表名
     */
    private Set<String> getLegalTableNames() {
        // The names are uppercase because doValidateSql compares against upper-cased SQL.
        Set<String> legalTableSet = new HashSet<>(2);
        legalTableSet.add("T_GBS_FLOWSCHEME");
        legalTableSet.add("T_GBS_FLOWSCHEME_L");
        legalTableSet.add("T_GBS_FLOWNODE");
        legalTableSet.add("T_GBS_FLOWNODE_L");
        return legalTableSet;
    }

    /**
     * 获取预设id
     */
    private Set<String> getPreIds() {
        // Returns the ids of schemes whose ispreset field equals '1', as strings so they can be
        // compared with FID text from the scripts.
        Set<String> preIds = new HashSet<>(16);
        DataSet schemeDs = null;
        try {
            schemeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gbs_flowscheme", "id",
                    new QFilter("ispreset", "=", '1').toArray(), null);
            for (Row row : schemeDs) {
                preIds.add(row.getString("id"));
            }
        } finally {
            // The DataSet is closed even if iteration throws.
            if (schemeDs != null) {
                schemeDs.close();
            }
        }
        return preIds;
    }

    /**
     * 校验当前sql
     * @param arraySQL sql列表
     * @return 错误信息，校验通过时为null
     */
    private String doValidateSql(String[] arraySQL) {
        // Returns the first problem found, or null when every non-blank line passes. Each line
        // must match a script pattern and name one of the four tables, and a delete on
        // T_GBS_FLOWSCHEME must not target a preset id.
        String errorMsg = null;
        Set<String> legalTableSet = getLegalTableNames();
        Set<String> preIdSet = getPreIds();
        for (String sql : arraySQL) {
            if (StringUtils.isNotBlank(sql)) {
                // Upper-casing makes patterns and table names case-insensitive; it affects only
                // this check, not the SQL later deployed.
                sql = sql.trim().toUpperCase();
                boolean isDeleteSql = DELETE_SQL.matcher(sql).matches();
                boolean isInsertSql = INSERT_SQL.matcher(sql).matches();
                if (!isDeleteSql && !isInsertSql) {
                    errorMsg = ResManager.loadKDString("请检查sql格式，与导出脚本保持一致。", "FlowSchemeImportFormPlugin_7", "bd-gbs-plugin");
                    break;
                }
                // 去除头
                sql = sql.replace(HEAD_DELETE, "");
                // With the head removed, the table name starts the line.
                sql = sql.replace(HEAD_INSERT, "");
                boolean isCheckPreSet = false;
                String tableName = "";
                // For an insert such as T_GBS_FLOWNODE (FID) VALUES (1);, the text before '(' with
                // spaces removed gives T_GBS_FLOWNODE. A delete has no '(' (index -1), so the name
                // runs up to the first space, e.g. T_GBS_FLOWSCHEME from T_GBS_FLOWSCHEME WHERE
                // FID = 12;. The patterns guarantee a word before either character.
                int index = sql.indexOf('(');
                if (index > 0) {
                    tableName = sql.substring(0, index);
                    tableName = tableName.replace(" ", "");
                } else {
                    tableName = sql.substring(0, sql.indexOf(' '));
                }
                if (!legalTableSet.contains(tableName)) {
                    errorMsg = ResManager.loadKDString("仅支持对流程导航进行导入，请检查sql。", "FlowSchemeImportFormPlugin_5", "bd-gbs-plugin");
                    break;
                }
                if ("T_GBS_FLOWSCHEME".equals(tableName)) {
                    isCheckPreSet = true;
                }
                // 是否是删除过预设的方案
                if (isDeleteSql && !preIdSet.isEmpty() && isCheckPreSet) {
                    sql = sql.substring(sql.indexOf(INDEX_FID, 0) + INDEX_FID.length());
                    String[] sqlSplitArr = sql.split(" ");
                    for (String sqlSplit : sqlSplitArr) {
                        if (!StringUtils.isEmpty(sqlSplit) && !"=".equals(sqlSplit)) {
                            sqlSplit = sqlSplit.replace(";", "");
                            if (preIdSet.contains(sqlSplit)) {
                                errorMsg = ResManager.loadKDString("不支持对预设数据进行覆盖导入。", "FlowSchemeImportFormPlugin_6", "bd-gbs-plugin");
                                // Returning here ends validation at the first preset id found.
                                return errorMsg;
                            }
                        }
                    }
                }
            }

        }
        return errorMsg;
    }
}
