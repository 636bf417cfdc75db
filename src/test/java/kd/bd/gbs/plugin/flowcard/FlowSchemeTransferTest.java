/*
 * Drives the flow-scheme list's export and import buttons end to end against the host's database
 * and in-memory temp file cache. The zip helpers move archives through that cache by url: unzip
 * reads a download, and zip builds an upload from name/text pairs. importZip then feeds such an
 * upload to the import dialog. The tests cover a full round trip (export, delete, re-import,
 * compare), the scripts the importer must refuse, and the empty-upload and preset XML paths.
 * Import results are read from the list's notifications in the order the imports ran.
 */
package kd.bd.gbs.plugin.flowcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bd.gbs.core.flow.business.BusinessFlowCardServiceHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

/** Export of selected schemes to a zip and its import back through gbs_flowimport. */
class FlowSchemeTransferTest extends HostTest {
    /**
     * Entry names keep archive order because of the LinkedHashMap, so callers can compare the key
     * list directly; readAllBytes on a ZipInputStream reads only the current entry.
     */
    private static Map<String, String> unzip(String url) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Arguments alternate entry name and text, e.g. zip("a.SQL", sql) gives one entry; an odd
     * count fails at nameAndText[i + 1].
     */
    private static String zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are read only after the stream is closed, since closing writes the archive's
        // central directory and an earlier read would give an unreadable zip.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The nanoTime part keeps successive uploads within one test under different keys.
        String url = "upload/" + System.nanoTime() + ".zip";
        CacheFactory.getCommonCacheFactory().getTempFileCache().put(url, bytes.toByteArray());
        return url;
    }

    /**
     * Opens the import dialog from the list, attaches the cached file as if uploaded under a fixed
     * name and confirms; the dialog is returned so callers can check its parameters and whether it
     * closed.
     */
    private static FormView importZip(ListView list, String url) {
        list.itemClick("import");
        FormView dialog = list.lastChild();
        ((AttachmentPanel)dialog.getControl("attachmentpanelap")).upload(Map.of("name", "flows.zip", "url", url));
        dialog.click("btnok");
        return dialog;
    }

    /**
     * Counts every row of the entity, as no filter is given.
     */
    private static int count(String entity) {
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    @Test
    void exportedZipImportsBackAfterDelete() throws IOException {
        Long sal = FlowSchemeListTest.scheme("销售", "asal");
        Long gbs = FlowSchemeListTest.scheme("通用", "agbs");
        // Captured before export so the re-imported scheme can be compared with it at the end.
        JSONObject before = BusinessFlowCardServiceHelper.getFlowConfig(sal);
        ListView list = openList("gbs_flowscheme");
        list.select(sal, gbs);
        list.itemClick("export");
        // With two schemes selected a single zip is offered, holding one script per scheme named
        // by scheme number.
        String url = list.getDownloads().get(0);
        assertTrue(url.endsWith("flowscheme_FS0001_batch.zip"));
        Map<String, String> entries = unzip(url);
        assertEquals(List.of("FS0001_pre_ins.SQL", "FS0002_pre_ins.SQL"), List.copyOf(entries.keySet()));
        // Each script has exactly four lines, split on the platform line separator:
        // delete-then-insert for the scheme table, then the same for the node table, so rerunning
        // a script replaces rather than duplicates.
        String[] lines = entries.get("FS0001_pre_ins.SQL").split(System.lineSeparator());
        assertEquals(4, lines.length);
        assertEquals("DELETE FROM T_GBS_FLOWSCHEME WHERE FID = " + sal + ";", lines[0]);
        assertTrue(lines[1].startsWith("INSERT INTO T_GBS_FLOWSCHEME(FID,"));
        assertTrue(lines[2].startsWith("DELETE FROM T_GBS_FLOWNODE WHERE FID = "));
        assertTrue(lines[3].startsWith("INSERT INTO T_GBS_FLOWNODE(FID,"));

        // Deleting the selected schemes must also remove their nodes, so the combined count checks
        // both tables.
        list.invokeOperation("delete");
        assertEquals(0, count("gbs_flowscheme") + count("gbs_flownode"));
        FormView dialog = importZip(list, url);
        // The dialog is told which form it imports into through the formnumber parameter, and a
        // successful import closes it.
        assertEquals("gbs_flowscheme", dialog.getFormShowParameter().getCustomParam("formnumber"));
        assertTrue(dialog.isClosed());
        assertEquals("success: 导入成功。", list.getNotifications().get(0));
        assertEquals(2, list.getRows().size());
        assertEquals(before, BusinessFlowCardServiceHelper.getFlowConfig(sal));
        // Two node rows in total after import, the same as existed before the delete.
        assertEquals(2, count("gbs_flownode"));
    }

    @Test
    void importRefusesForeignTablesOtherStatementsAndPresets() throws IOException {
        // The preset flag is set straight in the table so the importer sees an existing preset
        // row.
        Long preset = FlowSchemeListTest.scheme("预置", "asal");
        DB.execute(DBRoute.basedata, "update t_gbs_flowscheme set fispreset = '1' where fid = ?", new Object[] {preset});
        ListView list = openList("gbs_flowscheme");
        String good = "DELETE FROM T_GBS_FLOWSCHEME WHERE FID = 7;\nINSERT INTO T_GBS_FLOWSCHEME(FID,FNUMBER,FNAME) VALUES (7,'X7','x');\n";
        // a.SQL alone would be accepted, but b.SQL touches another table; the final scheme count
        // shows nothing from the zip was applied.
        importZip(list, zip("a.SQL", good, "b.SQL", "DELETE FROM T_BOS_USER WHERE FID = 1;\n"));
        // An UPDATE is not one of the exported statement shapes and fails the format check.
        importZip(list, zip("c.SQL", "UPDATE T_GBS_FLOWSCHEME SET FNAME = 'x';\n"));
        // Deleting the preset's FID is refused with the preset message rather than the format one.
        importZip(list, zip("d.SQL", "DELETE FROM T_GBS_FLOWSCHEME WHERE FID = " + preset + ";\n"));
        // Deleting by FNUMBER instead of FID does not match the exported shape.
        importZip(list, zip("e.SQL", "DELETE FROM T_GBS_FLOWSCHEME WHERE FNUMBER = 'FS0001';\n"));
        // Two statements on one line are also rejected as a format error.
        importZip(list, zip("f.SQL", "DELETE FROM T_GBS_FLOWSCHEME WHERE FID = 7; DELETE FROM T_GBS_FLOWNODE WHERE FID = 8;\n"));
        String format = "error: 导入失败,失败原因：请检查sql格式，与导出脚本保持一致。";
        // One notification per import, in the order the five imports ran.
        assertEquals(List.of("error: 导入失败,失败原因：仅支持对流程导航进行导入，请检查sql。", format,
            "error: 导入失败,失败原因：不支持对预设数据进行覆盖导入。", format, format), list.getNotifications());
        // Only the preset is left: FID 7 was never inserted and the preset was not deleted.
        assertEquals(1, count("gbs_flowscheme"));
        assertEquals(2, count("bos_user"));
        // Failed imports leave the list without an updateView refresh.
        assertFalse(list.getInvokedOperations().contains("updateView"));
    }

    @Test
    void importLoadsPresetXmlAndNeedsAnUpload() throws IOException {
        ListView list = openList("gbs_flowscheme");
        // Export with nothing selected gives only a tip, which is why later notifications start at
        // index 1.
        list.itemClick("export");
        assertEquals("tip: 请选择要执行的数据。", list.getNotifications().get(0));
        list.itemClick("import");
        FormView dialog = list.lastChild();
        AttachmentPanel panel = dialog.getControl("attachmentpanelap");
        Map<String, String> file = Map.of("name", "flows.zip", "url", zip("a.SQL", ""));
        panel.upload(file);
        // Removing the only upload leaves the panel empty, so OK warns on the dialog itself and
        // keeps it open.
        panel.remove(file);
        dialog.click("btnok");
        assertEquals(List.of("tip: 请先上传流程脚本包。"), dialog.getNotifications());
        assertFalse(dialog.isClosed());

        // The XML form holds one row element per record, with column names as tags; this row is
        // flagged as preset.
        String xml = "<data><table name=\"T_GBS_FLOWSCHEME\"><row><FID>8</FID><FNUMBER>X8</FNUMBER><FNAME>预置流程</FNAME>"
            + "<FBIZAPP>asal</FBIZAPP><FISPRESET>1</FISPRESET></row></table></data>";
        // The entry sits under an xml/ folder and uses an .XML suffix instead of .SQL.
        String url = zip("xml/X8_pre_ins.XML", xml);
        importZip(list, url);
        assertEquals("success: 导入成功。", list.getNotifications().get(1));
        // Importing the same file again fails; only the shared error prefix is checked.
        importZip(list, url);
        assertTrue(list.getNotifications().get(2).startsWith("error: 导入失败"));
        // The single scheme keeps its preset flag and no duplicate row appears.
        assertEquals(true, QueryServiceHelper.queryOne("gbs_flowscheme", "ispreset", null).getBoolean("ispreset"));
        assertEquals(1, list.getRows().size());
    }
}
