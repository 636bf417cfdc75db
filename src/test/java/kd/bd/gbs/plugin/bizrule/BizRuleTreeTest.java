/*
 * Checks the business-rule and rule-library lists through the host harness, focusing on the cloud,
 * app and entity tree beside each list and on how node clicks, new-bill and delete react to it.
 * Rules are saved with the shared save helper from BizRuleSaveTest, then the list is opened. The
 * tree helper flattens the tree into one bracketed string, so a single assertion covers its whole
 * shape. Later steps switch the current user and change enable and gray-state flags in the app and
 * cloud tables, so the steps in each test depend on their order.
 */
package kd.bd.gbs.plugin.bizrule;

import static kd.bd.gbs.plugin.bizrule.BizRuleSaveTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every test starts from the host fixture that HostTest provides, and openList and the other view
 * helpers come from it.
 */
class BizRuleTreeTest extends HostTest {

    /**
     * Package-private so other tests in the package can reuse it; rendering starts at the root of
     * the list's tree model.
     */
    static String tree(ListView list) {
        return tree(list.getTreeListView().getTreeModel().getRoot());
    }

    /**
     * Prints a node's id, then its children's renderings joined by commas inside square brackets.
     * A root holding one cloud, which holds one app with one entity, prints as
     * root[cloud_x[app_y[entity]]]. A null or empty child list adds nothing, so a bare root prints
     * as root.
     */
    private static String tree(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        return node.getId() + (children == null || children.isEmpty() ? ""
            : children.stream().map(BizRuleTreeTest::tree).collect(Collectors.joining(",", "[", "]")));
    }

    /**
     * Collects the id column of the rows now shown, in display order, so filtered rows can be
     * compared with the primary keys returned by save.
     */
    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void job1TreeHoldsCloudsAppsAndEntitiesWithRules() {
        save("gbs_bizrule", "number", "R1", "entity", "demo_salorder", "applyoperation", "save");
        save("gbs_bizrule", "number", "R2", "entity", "gbs_flowscheme", "applyoperation", "delete");
        ListView list = openList("gbs_bizrule");
        // Clouds and apps carry prefixed ids and entities are the leaves; an entity appears here
        // only because a rule names it.
        assertEquals("root[cloud_cbd[app_agbs[gbs_flowscheme]],cloud_cscm[app_asal[demo_salorder]]]", tree(list));
        assertEquals("流程方案", list.getTreeListView().getTreeModel().getRoot().getTreeNode("gbs_flowscheme").getText());
        // The test expects the new button to be hidden on the rule list.
        assertFalse(list.isVisible("btnnew"));
    }

    @Test
    void treeLeavesOutDisabledOutOfRangeAndRulelessGrayAppsAndAddsGrayAppsWithRules() {
        save("gbs_bizrulelibrary", "number", "L1", "entity", "demo_salorder", "validatetype", "2");
        // A library entry puts its entity into the library tree, yet the rule tree stays a bare
        // root because no rule exists yet.
        assertEquals("root[cloud_cscm[app_asal[demo_salorder]]]", tree(openList("gbs_bizrulelibrary")));
        assertEquals("root", tree(openList("gbs_bizrule")));
        save("gbs_bizrule", "number", "R1", "entity", "demo_salorder", "applyoperation", "save");
        save("gbs_bizrule", "number", "R2", "entity", "gbs_flowscheme", "applyoperation", "delete");
        // Under user 2 only the cscm branch is expected, although R2 also exists under cbd.
        RequestContext.get().setCurrUserId(2);
        assertEquals("root[cloud_cscm[app_asal[demo_salorder]]]", tree(openList("gbs_bizrule")));
        RequestContext.get().setCurrUserId(1);
        // Sets the gray-state flag of app agbs straight in the table; because a rule exists on
        // gbs_flowscheme, the agbs branch is expected for user 1.
        DB.execute(DBRoute.basedata, "update t_bos_devportal_bizapp set fgraystate = '1' where fid = ?", new Object[] {"agbs"});
        assertEquals("root[cloud_cbd[app_agbs[gbs_flowscheme]],cloud_cscm[app_asal[demo_salorder]]]", tree(openList("gbs_bizrule")));
        // Disabling app asal and cloud cbd removes both branches and leaves a bare root.
        DB.execute(DBRoute.basedata, "update t_bos_devportal_bizapp set fenable = '0' where fid = ?", new Object[] {"asal"});
        DB.execute(DBRoute.basedata, "update t_bos_devportal_bizcloud set fenable = '0' where fid = ?", new Object[] {"cbd"});
        assertEquals("root", tree(openList("gbs_bizrule")));
    }

    @Test
    void job2TreeNodeFiltersListAndNewBillAndDeleteRebuildsTree() {
        // The primary keys are kept so that row ids can be compared with them later.
        Object sal = save("gbs_bizrule", "number", "R1", "entity", "demo_salorder", "applyoperation", "save").getPkValue();
        Object flow = save("gbs_bizrule", "number", "R2", "entity", "gbs_flowscheme", "applyoperation", "delete").getPkValue();
        ListView list = openList("gbs_bizrule");
        assertEquals(List.of(sal, flow), ids(list));
        // A cloud node narrows the rows to rules whose entity sits under that cloud.
        list.clickTreeNode("cloud_cbd");
        assertEquals(List.of(flow), ids(list));
        list.clickTreeNode("app_asal");
        assertEquals(List.of(sal), ids(list));
        // At app level a new bill gets no groupNumber; only an entity node passes its id as
        // groupNumber, as the later click shows.
        list.openBill(null);
        assertNull(list.lastChild().getFormShowParameter().getCustomParam("groupNumber"));
        list.clickTreeNode("gbs_flowscheme");
        assertEquals(List.of(flow), ids(list));
        list.openBill(null);
        assertEquals("gbs_flowscheme", list.lastChild().getFormShowParameter().getCustomParam("groupNumber"));
        // Back at the root both rules are listed again before the delete.
        list.clickTreeNode("root");
        assertEquals(2, list.getRows().size());
        list.select(flow);
        // A toolbar delete removes the record, reloads the rows and rebuilds the tree, so the cbd
        // branch, now without rules, disappears.
        list.itemClick("tbldel");
        assertFalse(QueryServiceHelper.exists("gbs_bizrule", new QFilter("id", "=", flow).toArray()));
        assertEquals(List.of(sal), ids(list));
        assertEquals("root[cloud_cscm[app_asal[demo_salorder]]]", tree(list));
    }
}
