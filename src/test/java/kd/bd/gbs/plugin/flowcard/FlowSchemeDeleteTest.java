/*
 * Tests the flow-scheme list's delete. Selected schemes are removed together with their
 * gbs_flownode rows and the list refreshes, while preset schemes and schemes a home-page card
 * references are refused with error messages. Schemes come from FlowSchemeListTest.scheme, which
 * gives each one a single node.
 */
package kd.bd.gbs.plugin.flowcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The list's delete with FlowSchemeDeleteOpPlugin. */
class FlowSchemeDeleteTest extends HostTest {
    /**
     * Counts the node rows that point at the given scheme.
     */
    private static int nodes(Long scheme) {
        return QueryServiceHelper.query("gbs_flownode", "id", new QFilter("flowscheme", "=", scheme).toArray()).size();
    }

    @Test
    void deleteRemovesSchemeWithItsNodesAndRefreshes() {
        Long gone = FlowSchemeListTest.scheme("销售", "asal");
        Long kept = FlowSchemeListTest.scheme("通用", "agbs");
        ListView list = openList("gbs_flowscheme");
        // Delete with no selection only shows a tip and removes nothing.
        list.itemClick("tbldel");
        assertEquals(List.of("tip: 请选择要执行的数据。"), list.getNotifications());
        assertEquals(2, FlowSchemeListTest.ids(list).size());
        list.select(gone);
        list.itemClick("tbldel");
        assertFalse(QueryServiceHelper.exists("gbs_flowscheme", new QFilter("id", "=", gone).toArray()));
        // The deleted scheme's nodes go with it, while the other scheme keeps its one node.
        assertEquals(0, nodes(gone));
        assertEquals(1, nodes(kept));
        assertTrue(list.getInvokedOperations().contains("refresh"));
        assertEquals(List.of(kept), FlowSchemeListTest.ids(list));
    }

    @Test
    void deleteRefusesPresetAndCardSchemesAndRemovesTheOthers() {
        Long free = FlowSchemeListTest.scheme("可删", "asal");
        Long preset = FlowSchemeListTest.scheme("预置", "asal");
        Long used = FlowSchemeListTest.scheme("卡片用", "asal");
        Long both = FlowSchemeListTest.scheme("预置卡片用", "asal");
        // Two schemes are marked preset straight in the table, and the card saved next references
        // used and both, so each reason and their combination can be checked.
        DB.execute(DBRoute.basedata, "update t_gbs_flowscheme set fispreset = '1' where fid in (?, ?)", new Object[] {preset, both});
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
        card.set("cardtype", "bos_card_custom");
        card.set("config", new JSONObject().fluentPut("formid", "gbs_flowcard").fluentPut("flowids", used + "," + both).toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {card});
        ListView list = openList("gbs_flowscheme");
        list.select(preset);
        list.invokeOperation("delete");
        list.select(used);
        list.invokeOperation("delete");
        list.select(both);
        list.invokeOperation("delete");
        // In a mixed selection the refusal reasons are joined by newlines into one error, while
        // free, which has neither, is deleted; a later toolbar delete reports the same joined
        // error.
        list.select(preset, free, used);
        list.invokeOperation("delete");
        list.itemClick("tbldel");
        assertEquals(List.of("error: 系统预设数据不能删除。", "error: 流程已被卡片引用，不能删除。",
            "error: 系统预设数据不能删除。\n流程已被卡片引用，不能删除。",
            "error: 系统预设数据不能删除。\n流程已被卡片引用，不能删除。",
            "error: 系统预设数据不能删除。\n流程已被卡片引用，不能删除。"), list.getNotifications());
        assertEquals(List.of(preset, used, both), FlowSchemeListTest.ids(list));
        assertEquals(0, nodes(free));
        // Three nodes remain, one each for preset, used and both.
        assertEquals(3, QueryServiceHelper.query("gbs_flownode", "id", null).size());
        // No refresh is recorded in this test, even though free was deleted.
        assertFalse(list.getInvokedOperations().contains("refresh"));
    }
}
