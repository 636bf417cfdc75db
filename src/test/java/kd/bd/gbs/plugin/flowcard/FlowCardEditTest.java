/*
 * Tests the flow-diagram editor form, which talks to the custom control cusflow. The form pushes
 * commands such as initGraph, saveGraph, openF7 and cancelEdit to the control, and the control
 * answers through customEvent. The sent helper reads the latest pushed message, graph builds a
 * one-node save payload, and scheme saves a scheme directly through BusinessFlowCardServiceHelper.
 * The tests cover creating and re-saving a scheme, the open modes chosen from form parameters, the
 * pickers that feed node data back to the graph, and the confirmation shown when leaving with
 * unsaved changes.
 */
package kd.bd.gbs.plugin.flowcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bd.gbs.core.flow.business.BusinessFlowCardServiceHelper;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Schemes saved in one test are not expected in another: the counts assume an empty scheme table
 * at the start.
 */
class FlowCardEditTest extends HostTest {
    /**
     * Returns the latest payload sent to cusflow. It needs at least one send, otherwise
     * data.get(-1) throws IndexOutOfBoundsException.
     */
    static JSONObject sent(FormView view) {
        List<Object> data = ((CustomControl)view.getControl("cusflow")).getSentData();
        return (JSONObject)data.get(data.size() - 1);
    }

    /**
     * Builds the JSON string the control posts on save: data.graphData holds the given name and
     * one app node n1 that points at menu msalorder of app asal.
     */
    static String graph(String name) {
        JSONObject node = new JSONObject().fluentPut("id", "n1").fluentPut("name", "销售订单").fluentPut("jumpType", "app")
            .fluentPut("formId", "msalorder").fluentPut("appId", "asal");
        return new JSONObject().fluentPut("data", new JSONObject().fluentPut("graphData",
            new JSONObject().fluentPut("name", name).fluentPut("nodes", List.of(node)))).toJSONString();
    }

    /**
     * Parses graph's payload, saves its graphData under app asal with a null id so a new record is
     * made, and returns the new scheme id; FlowCardViewTest reuses it.
     */
    static Long scheme(String name) {
        JSONObject graphData = JSONObject.parseObject(graph(name)).getJSONObject("data").getJSONObject("graphData");
        return BusinessFlowCardServiceHelper.saveFlowConfig(null, "asal", graphData);
    }

    @Test
    void drawSaveAndClose() {
        // crtappid makes the editor start a new scheme for app asal, so the control is initialised
        // with openType new.
        FormView editor = openForm("gbs_flowedit", "crtappid", "asal");
        assertEquals("initGraph", sent(editor).getString("method"));
        assertEquals("new", sent(editor).getJSONObject("data").getString("openType"));
        editor.customEvent("cusflow", "saveGraph", graph("订单流程"));
        // The save reply carries the new id; a second save from this editor keeps it.
        Long id = sent(editor).getJSONObject("data").getLong("id");
        assertEquals("saveGraph", sent(editor).getString("method"));
        assertEquals("success: 保存成功。", editor.getNotifications().get(0));
        assertEquals("asal", QueryServiceHelper.queryOne("gbs_flowscheme", "bizapp", new QFilter("id", "=", id).toArray()).getString("bizapp"));
        assertEquals("msalorder", BusinessFlowCardServiceHelper.getFlowConfig(id).getJSONArray("nodes").getJSONObject(0).getString("formId"));
        // A second save updates the same record instead of inserting one, so the count stays 1 and
        // reopening shows the new name.
        editor.customEvent("cusflow", "saveGraph", graph("订单流程2"));
        assertEquals(id, sent(editor).getJSONObject("data").getLong("id"));
        assertEquals(1, QueryServiceHelper.query("gbs_flowscheme", "id", new QFilter[0]).size());
        assertEquals("订单流程2", sent(openForm("gbs_flowedit", "flowid", id)).getJSONObject("data").getJSONObject("graphData").getString("name"));
        // close does not close the form at once; it sends cancelEdit to the control and waits for
        // the reply, which here reports no change, so the form then closes.
        editor.close();
        assertEquals("cancelEdit", sent(editor).getString("method"));
        assertFalse(editor.isClosed());
        editor.customEvent("cusflow", "cancelEdit", "{\"data\":{\"graphData\":{\"isChange\":false}}}");
        assertTrue(editor.isClosed());
    }

    @Test
    void openModesAndUniqueName() {
        Long id = scheme("订单流程");
        JSONObject data = sent(openForm("gbs_flowedit", "flowid", id)).getJSONObject("data");
        assertEquals("edit", data.getString("openType"));
        assertEquals("订单流程", data.getJSONObject("graphData").getString("name"));
        // ispreset opens view mode, where graphData is an array of schemes instead of a single
        // object.
        data = sent(openForm("gbs_flowedit", "flowid", id, "ispreset", true)).getJSONObject("data");
        assertEquals("view", data.getString("openType"));
        assertEquals(id, data.getJSONArray("graphData").getJSONObject(0).getLong("id"));
        // Copy mode opens editable with an empty name. Saving under an existing name is refused,
        // and a fresh name creates a second scheme with a larger id.
        FormView copy = openForm("gbs_flowedit", "flowid", id, "ispreset", true, "iscopy", true);
        data = sent(copy).getJSONObject("data");
        assertEquals("edit", data.getString("openType"));
        assertEquals("", data.getJSONObject("graphData").getString("name"));
        copy.customEvent("cusflow", "saveGraph", graph("订单流程"));
        assertEquals("error: 流程名称已存在，请重新输入。", copy.getNotifications().get(0));
        copy.customEvent("cusflow", "saveGraph", graph("订单流程副本"));
        assertTrue(sent(copy).getJSONObject("data").getLong("id") > id);
        assertEquals(2, QueryServiceHelper.query("gbs_flowscheme", "id", new QFilter[0]).size());
    }

    @Test
    void pickersAnswerTheGraph() {
        FormView editor = openForm("gbs_flowedit");
        // jumpType app opens the menu picker; its returned data is merged with the node id and
        // pushed back as openF7.
        editor.customEvent("cusflow", "openF7", "{\"nodeId\":\"n1\",\"jumpType\":\"app\"}");
        FormView menus = editor.lastChild();
        assertEquals("gbs_appmenulist", menus.getFormShowParameter().getFormId());
        menus.returnDataToParent(new JSONObject().fluentPut("appId", "asal").fluentPut("formId", "msalorder"));
        menus.close();
        assertEquals("openF7", sent(editor).getString("method"));
        assertEquals(Map.of("appId", "asal", "formId", "msalorder", "nodeId", "n1"), sent(editor).getJSONObject("data"));
        // jumpType bill opens the form tree list; OK with no row chosen closes it without a new
        // push, so the latest payload still names n1.
        editor.customEvent("cusflow", "openF7", "{\"nodeId\":\"n2\",\"jumpType\":\"bill\"}");
        ListView forms = (ListView)editor.lastChild();
        assertEquals("bos_devp_formtreelistf7", forms.getFormShowParameter().getFormId());
        assertEquals(List.of("demo_salorder"), forms.getRows().stream().map(r -> r.get("id")).toList());
        forms.click("btnok");
        assertTrue(forms.isClosed());
        assertEquals("n1", sent(editor).getJSONObject("data").getString("nodeId"));
        editor.customEvent("cusflow", "openF7", "{\"nodeId\":\"n2\",\"jumpType\":\"bill\"}");
        forms = (ListView)editor.lastChild();
        forms.select("demo_salorder");
        forms.click("btnok");
        assertEquals(Map.of("nodeId", "n2", "formId", "demo_salorder", "formName", "销售订单"), sent(editor).getJSONObject("data"));
        // jumpType other lists demo_saldash but not demo_salreport; closing without a choice
        // pushes nothing.
        editor.customEvent("cusflow", "openF7", "{\"nodeId\":\"n3\",\"jumpType\":\"other\"}");
        ListView others = (ListView)editor.lastChild();
        assertTrue(others.getRows().stream().anyMatch(r -> r.get("id").equals("demo_saldash")));
        assertTrue(others.getRows().stream().noneMatch(r -> r.get("id").equals("demo_salreport")));
        others.close();
        assertEquals("n2", sent(editor).getJSONObject("data").getString("nodeId"));
        // The icon picker's value is pushed back as icon for the requesting node.
        editor.customEvent("cusflow", "openF7Icon", "{\"nodeId\":\"n4\"}");
        FormView icons = editor.lastChild();
        assertEquals("ide_vectorlist", icons.getFormShowParameter().getFormId());
        icons.returnDataToParent(Map.of("value", "kdfont-flow"));
        icons.close();
        assertEquals("openF7Icon", sent(editor).getString("method"));
        assertEquals(Map.of("nodeId", "n4", "icon", "kdfont-flow"), sent(editor).getJSONObject("data"));
    }

    @Test
    void cancelAsksWhenChanged() {
        FormView editor = openForm("gbs_flowedit");
        // When isChange is true, cancelEdit asks for confirmation: No keeps the editor open and
        // Yes closes it.
        String changed = "{\"data\":{\"graphData\":{\"isChange\":true}}}";
        editor.customEvent("cusflow", "cancelEdit", changed);
        assertEquals("流程图未保存，确认退出？", editor.getConfirmMessage());
        editor.answerConfirm(MessageBoxResult.No);
        assertFalse(editor.isClosed());
        editor.customEvent("cusflow", "cancelEdit", changed);
        editor.answerConfirm(MessageBoxResult.Yes);
        assertTrue(editor.isClosed());
    }
}
