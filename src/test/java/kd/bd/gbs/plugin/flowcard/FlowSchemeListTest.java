/*
 * Tests the flow-scheme list. A cloud and app tree filters the rows and keeps the chosen app under
 * appid in the page cache. New and copy open the editor with the right parameters, and user 2
 * loses the editing buttons. The number hyperlink opens the editor after taking a bos_datamutex
 * lock, which blocks another user until the editor is cancelled. scheme and ids are shared with
 * FlowSchemeDeleteTest.
 */
package kd.bd.gbs.plugin.flowcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bd.gbs.core.flow.business.BusinessFlowCardServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

/** The scheme list's cloud/app tree and the list's buttons, new, copy and number link. */
class FlowSchemeListTest extends HostTest {
    /**
     * Saves a one-node scheme with jump type OTHER under the given app, using a null id so a new
     * record is made, and returns its id.
     */
    static Long scheme(String name, String appId) {
        JSONObject node = new JSONObject().fluentPut("id", "n1").fluentPut("name", "订单").fluentPut("jumpType", "OTHER");
        return BusinessFlowCardServiceHelper.saveFlowConfig(null, appId, new JSONObject().fluentPut("name", name).fluentPut("nodes", List.of(node)));
    }

    /**
     * Row ids in display order.
     */
    static List<Object> ids(ListView list) {
        return list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void treeFiltersListByCloudAndApp() {
        Long sal = scheme("销售", "asal");
        Long gbs = scheme("通用", "agbs");
        ListView list = openList("gbs_flowscheme");
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertEquals(List.of("cbd", "cscm"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // Apps appear whether or not they own a scheme: amdm has none.
        assertEquals(List.of("agbs", "amdm"), root.getChildren().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        list.clickTreeNode("cbd");
        assertEquals(List.of(gbs), ids(list));
        // Choosing an app stores its id under appid in the page cache; clicking the root clears it
        // and shows every row again.
        list.clickTreeNode("asal");
        assertEquals(List.of(sal), ids(list));
        assertEquals("asal", list.getPageCache().get("appid"));
        list.clickTreeNode(root.getId());
        assertEquals(List.of(sal, gbs), ids(list));
        assertNull(list.getPageCache().get("appid"));
    }

    @Test
    void emptyCloudShowsNothingAndRootRefreshRebuilds() {
        scheme("销售", "asal");
        ListView list = openList("gbs_flowscheme");
        // Adds an enabled cloud after the list is open; only the root refresh puts it into the
        // tree, and clicking it shows no rows.
        DB.execute(DBRoute.basedata, "insert into t_bos_devportal_bizcloud(fid, fnumber, fname, fenable, fseq) values (?, ?, ?, '1', 9)",
            new Object[] {"cfi", "fi", "财务云"});
        String rootId = list.getTreeListView().getTreeModel().getRoot().getId();
        list.getTreeListView().refreshTreeNode(rootId);
        TreeNode cloud = list.getTreeListView().getTreeModel().getRoot().getTreeNode("cfi");
        assertEquals("财务云", cloud.getText());
        list.clickTreeNode("cfi");
        assertTrue(list.getRows().isEmpty());
    }

    @Test
    void listButtonsNewCopyAndLink() {
        Long first = scheme("销售", "asal");
        Long second = scheme("销售二", "asal");
        ListView list = openList("gbs_flowscheme");
        // For user 1 the new button's visibility is expected to be unset (null) rather than false.
        assertNull(list.isVisible("tblnew"));
        // New without a selected app only shows a tip; after asal is picked it opens gbs_flowedit
        // with crtappid asal.
        list.itemClick("tblnew");
        assertEquals("tip: 请先在左侧选择所属应用后再新增流程。", list.getNotifications().get(0));
        assertTrue(list.getChildren().isEmpty());
        list.clickTreeNode("asal");
        list.itemClick("tblnew");
        FormView editor = list.lastChild();
        assertEquals("gbs_flowedit", editor.getFormShowParameter().getFormId());
        assertEquals("asal", editor.getFormShowParameter().getCustomParam("crtappid"));
        // Copy refuses several rows; with one row it opens the editor with iscopy true and flowid
        // set to that row.
        list.select(first, second);
        list.itemClick("tblcopy");
        assertEquals("tip: 不支持批量复制，请重新选择数据。", list.getNotifications().get(1));
        list.select(second);
        list.itemClick("tblcopy");
        assertEquals(Boolean.TRUE, list.lastChild().getFormShowParameter().getCustomParam("iscopy"));
        assertEquals(second, list.lastChild().getFormShowParameter().getCustomParam("flowid"));

        // User 2 sees new, delete, import and export hidden.
        RequestContext.get().setCurrUserId(2);
        ListView plain = openList("gbs_flowscheme");
        for (String key : new String[] {"tblnew", "tbldel", "import", "export"}) {
            assertFalse(plain.isVisible(key));
        }
        // The nolink parameter turns off the first column's hyperlink, and a click on number then
        // opens nothing.
        ListShowParameter noLink = new ListShowParameter();
        noLink.setBillFormId("gbs_flowscheme");
        noLink.setCustomParam("nolink", true);
        ListView picker = (ListView)Host.open(noLink);
        assertFalse(picker.getColumns().get(0).isHyperlink());
        picker.clickHyperlink("number", first);
        assertTrue(picker.getChildren().isEmpty());
    }

    @Test
    void numberLinkTakesLockAndRefusesOtherUser() {
        Long id = scheme("销售", "asal");
        Long preset = scheme("预置", "asal");
        DB.execute(DBRoute.basedata, "update t_gbs_flowscheme set fispreset = '1' where fid = ?", new Object[] {preset});
        ListView list = openList("gbs_flowscheme");
        // Two clicks open only one editor, and the lock row belongs to user 1.
        list.clickHyperlink("number", id);
        list.clickHyperlink("number", id);
        assertEquals(1, list.getChildren().size());
        assertEquals(id, list.lastChild().getFormShowParameter().getCustomParam("flowid"));
        assertEquals(1L, QueryServiceHelper.queryOne("bos_datamutex", "userid", null).getLong("userid"));

        RequestContext.get().setCurrUserId(2);
        ListView other = openList("gbs_flowscheme");
        // User 2 is refused with FS0001 and gets no editor, yet a preset scheme still opens,
        // flagged ispreset, and adds no lock row.
        other.clickHyperlink("number", id);
        assertEquals(List.of("error: FS0001：管理员正在PC端编辑该记录，请稍后再试或联系系统管理员。"), other.getNotifications());
        assertTrue(other.getChildren().isEmpty());
        other.clickHyperlink("number", preset);
        assertEquals(Boolean.TRUE, other.lastChild().getFormShowParameter().getCustomParam("ispreset"));
        assertEquals(1, QueryServiceHelper.query("bos_datamutex", "id", null).size());

        RequestContext.get().setCurrUserId(1);
        // An unchanged cancel closes the editor, refreshes the list and removes the lock.
        list.lastChild().customEvent("cusflow", "cancelEdit", "{\"data\":{\"graphData\":{\"isChange\":false}}}");
        assertTrue(list.lastChild().isClosed());
        assertTrue(list.getInvokedOperations().contains("refresh"));
        assertFalse(QueryServiceHelper.exists("bos_datamutex", null));
    }
}
