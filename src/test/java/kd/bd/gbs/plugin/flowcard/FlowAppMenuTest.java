/*
 * Exercises the app-menu picker form, which has a tree of clouds, apps and menu groups, an entry
 * grid of menus, a search box and an OK button. A tree click takes the clicked node's id and its
 * parent's id and fills the grid with the menus below that node. OK returns appId, formId,
 * formName and jumpType for the selected row and closes the picker. Search moves focus through
 * matching nodes and the grid follows the focus.
 */
package kd.bd.gbs.plugin.flowcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/**
 * Every test opens gbs_appmenulist fresh, so tree and grid state never carry over between tests.
 */
class FlowAppMenuTest extends HostTest {
    /**
     * Maps nodes to their ids, keeping their order.
     */
    static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).toList();
    }

    /**
     * Reads menuid from each row of menuentryentity, in grid order.
     */
    static List<Object> menus(FormView view) {
        return view.getModel().getEntryEntity("menuentryentity").stream().map(r -> r.get("menuid")).toList();
    }

    @Test
    void pickAMenu() {
        FormView picker = openForm("gbs_appmenulist");
        TreeView tree = picker.getControl("menutreeview");
        assertEquals(List.of("cbd", "cscm"), ids(tree.getRoot().getChildren()));
        assertEquals(List.of("asal", "asalext"), ids(tree.getRoot().getTreeNode("cscm").getChildren()));
        // After app asal is clicked (parent cscm), its groups and menus are in the tree, and the
        // grid lists every menu under the app with the group's members first.
        tree.click("asal", "cscm");
        assertEquals(List.of("msalgrp", "msaldash"), ids(tree.getRoot().getTreeNode("asal").getChildren()));
        assertEquals(List.of("msalorder", "msalreport"), ids(tree.getRoot().getTreeNode("msalgrp").getChildren()));
        assertEquals(List.of("msalorder", "msalreport", "msaldash"), menus(picker));
        ((EntryGrid)picker.getControl("menuentryentity")).selectRows(2);
        // OK after selecting the third grid row, index 2, which is msaldash.
        picker.click("btnok");
        assertEquals(Map.of("appId", "asal", "formId", "msaldash", "formName", "销售看板", "jumpType", "app"), picker.getReturnData());
        assertTrue(picker.isClosed());
    }

    @Test
    void menuClicksSearchAndTips() {
        FormView picker = openForm("gbs_appmenulist");
        TreeView tree = picker.getControl("menutreeview");
        // OK with no row selected only shows a tip and leaves the picker open.
        picker.click("btnok");
        assertEquals(List.of("tip: 请选择一个应用菜单"), picker.getNotifications());
        assertFalse(picker.isClosed());
        tree.click("asal", "cscm");
        tree.click("msalgrp", "asal");
        assertEquals(List.of("msalorder", "msalreport"), menus(picker));
        tree.click("msalorder", "msalgrp");
        assertEquals(List.of("msalorder"), menus(picker));
        // A cloud node is clicked with parent id "0" and leaves the grid empty.
        tree.click("cscm", "0");
        assertEquals(List.of(), menus(picker));
        Search search = picker.getControl("searchap");
        search.enter("看板");
        assertEquals("msaldash", tree.getFocusedNode().getId());
        assertEquals(List.of("msaldash"), menus(picker));
        // Entering the same text again moves focus to the next match, from app asal to group
        // msalgrp, and the grid shows that group's menus.
        search.enter("销售");
        assertEquals("asal", tree.getFocusedNode().getId());
        search.enter("销售");
        assertEquals("msalgrp", tree.getFocusedNode().getId());
        assertEquals(List.of("msalorder", "msalreport"), menus(picker));
        // A search with no match adds a second notification after the earlier tip.
        search.enter("没有的菜单");
        assertEquals("tip: 搜索不到符合条件的数据。", picker.getNotifications().get(1));
    }
}
