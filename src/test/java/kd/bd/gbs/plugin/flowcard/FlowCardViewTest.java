/*
 * Tests the home-page flow card, a custom card whose stored config lists flow scheme ids in
 * flowids. Helpers save a card config, open the card under a portal home form in design or runtime
 * mode, read flowids back from storage and post node clicks to cusflow. The tests cover panel
 * visibility by mode and user, the remembered active tab, the edit lock held in bos_datamutex,
 * adding and sorting flows through pickers, and the target each kind of node opens. Switching the
 * user id through RequestContext changes both role and lock owner, so the steps must stay in
 * order.
 */
package kd.bd.gbs.plugin.flowcard;

import static kd.bd.gbs.plugin.flowcard.FlowCardEditTest.scheme;
import static kd.bd.gbs.plugin.flowcard.FlowCardEditTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/**
 * Most cases build their schemes with FlowCardEditTest.scheme and read the control's payloads with
 * its sent helper.
 */
class FlowCardViewTest extends HostTest {
    /**
     * Saves a bos_mainpagecardconfig row of type bos_card_custom whose config names gbs_flowcard
     * and the comma-separated flowIds, and returns its key; an empty string gives a card with no
     * flows.
     */
    static Object card(String flowIds) {
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
        card.set("cardtype", "bos_card_custom");
        card.set("config", new JSONObject().fluentPut("formid", "gbs_flowcard").fluentPut("flowids", flowIds).toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {card});
        return card.getPkValue();
    }

    /**
     * Shows gbs_flowcard as a child of home with the card id and design flag as custom params, and
     * returns that child; each call opens a new instance.
     */
    static FormView openCard(FormView home, Object cardId, boolean design) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gbs_flowcard");
        parameter.setCustomParam("cardid", cardId);
        parameter.setCustomParam("designmode", design);
        home.showForm(parameter);
        return home.lastChild();
    }

    /**
     * Reloads the config from storage, so the result reflects what the card wrote rather than any
     * in-memory copy.
     */
    static String flowIds(Object cardId) {
        return JSON.parseObject(BusinessDataServiceHelper.loadSingle(cardId, "bos_mainpagecardconfig").getString("config")).getString("flowids");
    }

    /**
     * Posts a clickNode event with jump type, target form, app and custom parameter, and returns
     * the card's newest child. When the click opens nothing, that is the child opened earlier.
     */
    static FormView click(FormView card, String jumpType, String formId, String appId, String cusParam) {
        card.customEvent("cusflow", "clickNode", new JSONObject().fluentPut("jumpType", jumpType).fluentPut("formId", formId)
            .fluentPut("appId", appId).fluentPut("cusParam", cusParam).toJSONString());
        return card.lastChild();
    }

    @Test
    void showEditAndRememberTheTab() {
        Long a = scheme("订单流程");
        Long b = scheme("客户流程");
        // The card lists a then b, and the graph data keeps that order.
        Object cardId = card(a + "," + b);
        FormView home = openForm("bos_portal_home");
        FormView card = openCard(home, cardId, true);
        JSONObject data = sent(card).getJSONObject("data");
        assertEquals("view", data.getString("openType"));
        assertEquals(List.of(a, b), data.getJSONArray("graphData").stream().map(g -> ((JSONObject)g).getLong("id")).toList());
        // A card that has just been created has no active tab.
        assertNull(data.get("activeId"));
        // In design mode for user 1 with flows present, the content, add, edit and sort panels
        // show, while the empty-card and refresh panels stay hidden.
        for (String panel : new String[] {"custompanel", "addpanel", "editpanel", "sortpanel"}) {
            assertTrue(card.isVisible(panel), panel);
        }
        assertFalse(card.isVisible("addflowpanel"));
        assertFalse(card.isVisible("refreshpanel"));
        // Switching to tab b is remembered: a newly opened card for the same config reports b as
        // activeId.
        card.customEvent("cusflow", "changeLabel", "{\"id\":\"" + b + "\"}");
        assertEquals(String.valueOf(b), sent(openCard(home, cardId, true)).getJSONObject("data").getString("activeId"));
        // Edit opens the editor on the active flow b, adds a bos_datamutex row for b and sets the
        // card's page cache key made of b followed by "1isLocked".
        card.click("editbar");
        FormView editor = card.lastChild();
        assertEquals(b, editor.getFormShowParameter().getCustomParam("flowid"));
        assertEquals("客户流程", sent(editor).getJSONObject("data").getJSONObject("graphData").getString("name"));
        assertTrue(QueryServiceHelper.exists("bos_datamutex", new QFilter("dataobjid", "=", String.valueOf(b)).toArray()));
        assertEquals("1", card.getPageCache().get(b + "1isLocked"));
        // Under user 2 the same card refuses to edit b with error FS0002 and opens no editor.
        RequestContext.get().setCurrUserId(2);
        FormView other = openCard(openForm("bos_portal_home"), cardId, true);
        other.customEvent("cusflow", "changeLabel", "{\"id\":\"" + b + "\"}");
        other.click("editbar");
        assertEquals(List.of("error: FS0002：管理员正在PC端编辑该记录，请稍后再试或联系系统管理员。"), other.getNotifications());
        assertTrue(other.getChildren().isEmpty());
        RequestContext.get().setCurrUserId(1);
        // Closing the editor and answering an unchanged cancel removes the lock row and clears the
        // cache key.
        editor.close();
        editor.customEvent("cusflow", "cancelEdit", "{\"data\":{\"graphData\":{\"isChange\":false}}}");
        assertFalse(QueryServiceHelper.exists("bos_datamutex", new QFilter[0]));
        assertNull(card.getPageCache().get(b + "1isLocked"));
        Long c = scheme("采购流程");
        // A second card that holds only c has no active tab, and edit still opens c.
        FormView second = openCard(home, card(String.valueOf(c)), true);
        assertNull(sent(second).getJSONObject("data").get("activeId"));
        second.click("editbar");
        assertEquals(c, second.lastChild().getFormShowParameter().getCustomParam("flowid"));
    }

    @Test
    void addAndSortFlows() {
        Long a = scheme("订单流程");
        Long b = scheme("客户流程");
        // A card with no flows shows only the add-flow panel and sends nothing to the control.
        Object cardId = card("");
        FormView card = openCard(openForm("bos_portal_home"), cardId, true);
        assertTrue(card.isVisible("addflowpanel"));
        assertFalse(card.isVisible("custompanel"));
        assertTrue(((CustomControl)card.getControl("cusflow")).getSentData().isEmpty());
        // The first-add bar opens gbs_addflow_f7 with isadmin "true" for user 1; choosing b writes
        // it to flowids, and the title takes b's name.
        card.click("firstaddflowbar");
        ListView picker = (ListView)card.lastChild();
        assertEquals("gbs_addflow_f7", picker.getFormShowParameter().getFormId());
        assertEquals("true", picker.getFormShowParameter().getCustomParam("isadmin"));
        picker.select(b);
        picker.click("btnok");
        assertEquals(String.valueOf(b), flowIds(cardId));
        assertEquals("客户流程", ((Label)card.getControl("title")).getText());
        assertTrue(card.isVisible("custompanel"));
        // Sort stays hidden with one flow and shows once two are chosen.
        assertFalse(card.isVisible("sortpanel"));
        card.click("addflowbar");
        picker = (ListView)card.lastChild();
        // Reopening the picker preselects the flows already on the card.
        assertEquals(List.of(b), List.of(picker.getSelectedRows().getPrimaryKeyValues()));
        picker.select(a, b);
        picker.click("btnok");
        assertEquals(a + "," + b, flowIds(cardId));
        assertEquals("客户流程", ((Label)card.getControl("title")).getText());
        assertTrue(card.isVisible("sortpanel"));
        // A scheme that a card references can't be deleted from the scheme list.
        ListView list = openList("gbs_flowscheme");
        list.select(a);
        list.invokeOperation("delete");
        assertEquals(List.of("error: 流程已被卡片引用，不能删除。"), list.getNotifications());
        // The sort form receives the current flowids; swapping its two rows stores b,a, and the
        // graph is pushed again with b first.
        card.click("sortbar");
        FormView sort = card.lastChild();
        assertEquals(a + "," + b, sort.getFormShowParameter().getCustomParam("flowids"));
        sort.getModel().setValue("flowscheme", b, 0);
        sort.getModel().setValue("flowscheme", a, 1);
        sort.click("btnok");
        assertEquals(b + "," + a, flowIds(cardId));
        assertEquals(b, sent(card).getJSONObject("data").getJSONArray("graphData").getJSONObject(0).getLong("id"));
    }

    @Test
    void panelsByModeAndRole() {
        Long a = scheme("订单流程");
        // Runtime mode hides every design panel and shows only the refresh panel.
        FormView runtime = openCard(openForm("bos_portal_home"), card(""), false);
        for (String panel : new String[] {"custompanel", "addflowpanel", "addpanel", "editpanel", "sortpanel"}) {
            assertFalse(runtime.isVisible(panel), panel);
        }
        assertTrue(runtime.isVisible("refreshpanel"));
        // User 2 in design mode can add but not edit, and the add picker receives isadmin "false".
        RequestContext.get().setCurrUserId(2);
        FormView plain = openCard(openForm("bos_portal_home"), card(String.valueOf(a)), true);
        assertTrue(plain.isVisible("addpanel"));
        assertFalse(plain.isVisible("editpanel"));
        plain.click("addflowbar");
        assertEquals("false", plain.lastChild().getFormShowParameter().getCustomParam("isadmin"));
    }

    @Test
    void nodeClicksOpenTheirTargets() {
        FormView card = openCard(openForm("bos_portal_home"), card(String.valueOf(scheme("订单流程"))), false);
        // An app node opens the list for demo_salorder behind menu msalorder, under app id sal.
        ListView menu = (ListView)click(card, "app", "msalorder", "asal", null);
        assertEquals("demo_salorder", ((ListShowParameter)menu.getFormShowParameter()).getBillFormId());
        assertEquals("sal", menu.getFormShowParameter().getAppId());
        // The child count is saved here so that later steps can tell which clicks opened a form.
        int opened = card.getChildren().size();
        // An unknown app id gives an error that names it and opens nothing.
        click(card, "app", "msalorder", "nosuchapp", null);
        assertEquals(List.of("error: 应用”nosuchapp“不存在。"), card.getNotifications());
        // A link node records the address as opened instead of showing a form.
        click(card, "link", "https://example.com/flow", null, null);
        assertEquals(List.of("https://example.com/flow"), card.getOpenedUrls());
        // A report node opens a report as a new tab page inside tabap.
        FormView report = click(card, "report", "demo_salreport", null, null);
        assertTrue(report.getFormShowParameter() instanceof ReportShowParameter);
        assertEquals("sal", report.getFormShowParameter().getAppId());
        assertEquals(ShowType.NewTabPage, report.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("tabap", report.getFormShowParameter().getOpenStyle().getTargetKey());
        // An other node opens the target form and passes cusParam as flow_cusparam.
        FormView other = click(card, "other", "demo_saldash", null, "{\"k\":1}");
        assertEquals("demo_saldash", other.getFormShowParameter().getFormId());
        assertEquals("sal", other.getFormShowParameter().getAppId());
        assertEquals("{\"k\":1}", other.getFormShowParameter().getCustomParam("flow_cusparam"));
        // Of the clicks since the count was saved, only the report and the other node added
        // children: opened plus 2.
        assertEquals(opened + 2, card.getChildren().size());
        // demo_salhome leaves the child count unchanged while the setting tileMenuMode keeps its
        // default value.
        click(card, "other", "demo_salhome", null, null);
        assertEquals(opened + 2, card.getChildren().size());
        Host.settings().put("tileMenuMode", false);
        // With tileMenuMode off, a bill click leaves demo_salhome at index opened plus 2 and opens
        // the bill list in the main new tab page with flow_cusparam p1.
        ListView bill = (ListView)click(card, "bill", "demo_salorder", null, "p1");
        assertEquals("demo_salhome", card.getChildren().get(opened + 2).getFormShowParameter().getFormId());
        assertEquals("demo_salorder", ((ListShowParameter)bill.getFormShowParameter()).getBillFormId());
        assertEquals("p1", bill.getFormShowParameter().getCustomParam("flow_cusparam"));
        assertEquals(ShowType.MainNewTabPage, bill.getFormShowParameter().getOpenStyle().getShowType());
    }
}
