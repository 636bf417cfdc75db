/*
 * Covers the add-flow picker (gbs_addflow_f7) and the sort form (gbs_flowsort) used with flow
 * schemes. openPicker opens the picker over gbs_flowscheme with the isadmin flag passed as given.
 * The picker test checks that only admins see quick add, and that closing the scheme list the
 * picker opened refreshes it with the scheme saved there. The sort test checks that the sort form
 * loads schemes in the order of its comma-separated ids and returns a new order only after rows
 * change.
 */
package kd.bd.gbs.plugin.flowcard;

import static kd.bd.gbs.plugin.flowcard.FlowCardEditTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class FlowSortAndAddTest extends HostTest {
    /**
     * isAdmin goes into the custom parameter unchanged; the tests pass the strings "true" and
     * "false".
     */
    static ListView openPicker(Object isAdmin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("gbs_flowscheme");
        parameter.setFormId("gbs_addflow_f7");
        parameter.setCustomParam("isadmin", isAdmin);
        return (ListView)Host.open(parameter);
    }

    @Test
    void pickerQuickAddForAdminsOnlyAndRefreshedAfterIt() {
        Long a = scheme("订单流程");
        ListView picker = openPicker("true");
        assertTrue(picker.isVisible("quickadd"));
        assertTrue(picker.isVisible("vectorap"));
        // The picker starts with the one existing scheme as its first row.
        assertEquals(a, picker.getRows().get(0).get("id"));
        picker.click("quickadd");
        ListView schemes = (ListView)picker.lastChild();
        assertEquals("gbs_flowscheme", ((ListShowParameter)schemes.getFormShowParameter()).getBillFormId());
        // The new scheme is created under the asal app node by saving a graph through the
        // designer's cusflow control.
        schemes.clickTreeNode("asal");
        schemes.itemClick("tblnew");
        schemes.lastChild().customEvent("cusflow", "saveGraph", FlowCardEditTest.graph("客户流程"));
        // Closing the scheme list is what makes the picker reload, giving two rows.
        schemes.close();
        assertEquals(2, picker.getRows().size());
        ListView plain = openPicker("false");
        assertFalse(plain.isVisible("quickadd"));
        assertFalse(plain.isVisible("vectorap"));
    }

    @Test
    void sortReturnsTheOrderOnlyWhenChanged() {
        Long a = scheme("订单流程");
        Long b = scheme("客户流程");
        // Ids are passed as one comma-separated string, e.g. "a,b".
        FormView sort = openForm("gbs_flowsort", "flowids", a + "," + b);
        assertEquals(List.of(a, b), sort.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getDynamicObject("flowscheme").getLong("id")).toList());
        // Confirming with the order unchanged returns null yet still closes the form.
        sort.click("btnok");
        assertNull(sort.getReturnData());
        assertTrue(sort.isClosed());
        sort = openForm("gbs_flowsort", "flowids", a + "," + b);
        // Swapping the schemes of rows 0 and 1 by id is what makes the order count as changed.
        sort.getModel().setValue("flowscheme", b, 0);
        sort.getModel().setValue("flowscheme", a, 1);
        sort.click("btnok");
        // The new order comes back in the same comma-separated form as the input.
        assertEquals(b + "," + a, sort.getReturnData());
    }
}
