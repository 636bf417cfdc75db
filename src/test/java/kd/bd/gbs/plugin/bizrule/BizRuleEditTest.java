/*
 * Checks the rule and library edit forms as a user reaches them: a new bill is opened from its
 * list with the tblnew button, and fields are set through the model. The tests show which
 * operations, libraries, entities and fields the combos and F7 lists offer for a chosen entity,
 * and that changing the entity clears the values that depend on it. They also show that the
 * library's entity is locked once a rule uses the library, except in a copy, and that the list
 * tree changes only when the bill closes. Data is seeded through BizRuleSaveTest.save, and trees
 * are read as strings through BizRuleTreeTest.tree.
 */
package kd.bd.gbs.plugin.bizrule;

import static kd.bd.gbs.plugin.bizrule.BizRuleSaveTest.save;
import static kd.bd.gbs.plugin.bizrule.BizRuleTreeTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class BizRuleEditTest extends HostTest {

    /**
     * Collects the locale captions of a combo's items, in the order the form set them.
     */
    private static List<String> captions(FormView view, String combo) {
        return ((ComboEdit)view.getControl(combo)).getComboItems().stream()
            .map(item -> item.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    /**
     * Opens the field's F7 list and returns the id of each row it shows.
     */
    private static List<Object> f7(FormView view, String field) {
        ListView list = (ListView)((BasedataEdit)view.getControl(field)).openF7();
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    /**
     * The form opened by the new button is the list's last child.
     */
    static FormView newBill(ListView list) {
        list.itemClick("tblnew");
        return list.lastChild();
    }

    @Test
    void job3RuleFormOffersOperationsLibrariesAndEntitiesAndRefreshesTreeOnClose() {
        Object library = save("gbs_bizrulelibrary", "entity", "demo_salorder", "validatetype", "0", "field", "customer").getPkValue();
        // Only the first library is on demo_salorder, so the library F7 below must leave this one
        // out.
        save("gbs_bizrulelibrary", "entity", "gbs_flowscheme", "validatetype", "0", "field", "number");
        // An entity object of app asalext, which the entity F7 must not offer.
        save("bos_entityobject", "id", "salext_salorder", "number", "salext_salorder", "bizappid", "asalext");
        ListView list = openList("gbs_bizrule");
        FormView bill = newBill(list);
        assertTrue(((ComboEdit)bill.getControl("applyoperationshow")).isMustInput());
        List<Object> entities = f7(bill, "entity");
        assertTrue(entities.contains("demo_salorder"));
        assertFalse(entities.contains("salext_salorder"));
        bill.getModel().setValue("entity", "demo_salorder");
        // Operations for demo_salorder are listed as name(key) in this order.
        assertEquals(List.of("保存(save)", "提交(submit)", "审核(audit)", "删除(delete)"), captions(bill, "applyoperationshow"));
        assertEquals(List.of(library), f7(bill, "bizrulelibrary"));
        // The library F7 is still open as the bill's last child; confirming with btnok closes it
        // and copies the library's field into the rule.
        ListView libraries = (ListView)bill.lastChild();
        libraries.select(library);
        libraries.click("btnok");
        assertTrue(libraries.isClosed());
        assertEquals("customer", bill.getModel().getValue("field"));
        bill.getModel().setValue("applyoperationshow", "audit");
        bill.getModel().setValue("number", "R1");
        bill.getModel().setValue("name", "审核校验");
        bill.itemClick("bar_save");
        // Saving leaves the tree as a bare root; only closing the bill refreshes it down to the
        // cloud, app and entity levels.
        assertEquals("root", tree(list));
        bill.close();
        assertEquals("root[cloud_cscm[app_asal[demo_salorder]]]", tree(list));
        assertEquals("audit", list.getRows().get(0).get("applyoperation"));
        assertEquals("customer", list.getRows().get(0).get("field"));
    }

    @Test
    void changingEntityEmptiesLibraryAndSavedRuleOpensUnchanged() {
        Object library = save("gbs_bizrulelibrary", "entity", "demo_salorder", "validatetype", "0", "field", "customer").getPkValue();
        Object rule = save("gbs_bizrule", "entity", "demo_salorder", "bizrulelibrary", library, "field", "customer",
            "applyoperation", "submit").getPkValue();
        ListView list = openList("gbs_bizrule");
        list.openBill(rule);
        FormView bill = list.lastChild();
        // An existing rule shows its stored applyoperation in applyoperationshow on load, without
        // marking the bill changed.
        assertEquals("submit", bill.getModel().getValue("applyoperationshow"));
        assertEquals(4, captions(bill, "applyoperationshow").size());
        assertFalse(bill.getModel().getDataEntity().getDataEntityState().isBizChanged());
        // Switching the entity clears the library and the field and reloads the operations, which
        // for gbs_flowscheme is only delete; no library exists for it.
        bill.getModel().setValue("entity", "gbs_flowscheme");
        assertNull(bill.getModel().getValue("bizrulelibrary"));
        assertNull(bill.getModel().getValue("field"));
        assertEquals(List.of("删除(delete)"), captions(bill, "applyoperationshow"));
        assertEquals(List.of(), f7(bill, "bizrulelibrary"));
    }

    @Test
    void job4LibraryFormOffersFieldsAndLevelsAndRefreshesTreeOnClose() {
        ListView list = openList("gbs_bizrulelibrary");
        FormView bill = newBill(list);
        assertFalse(f7(bill, "entity").contains("salext_salorder"));
        bill.getModel().setValue("entity", "demo_salorder");
        bill.getModel().setValue("validatetype", "1");
        // Validate type 1 offers these three fields and makes fieldshow and level1 required.
        assertEquals(List.of("单据编号(billno)", "客户名称(customer)", "备注(remark)"), captions(bill, "fieldshow"));
        assertTrue(((ComboEdit)bill.getControl("fieldshow")).isMustInput());
        assertTrue(((ComboEdit)bill.getControl("level1")).isMustInput());
        bill.getModel().setValue("fieldshow", "remark");
        bill.getModel().setValue("level1", "1");
        // The show combos write through to the stored field and level fields.
        assertEquals("remark", bill.getModel().getValue("field"));
        assertEquals("1", bill.getModel().getValue("level"));
        bill.getModel().setValue("number", "L1");
        bill.getModel().setValue("name", "格式备注");
        bill.itemClick("bar_save");
        bill.close();
        assertEquals("root[cloud_cscm[app_asal[demo_salorder]]]", tree(list));
        assertEquals(1, list.getRows().size());
        list.openBill(bill.getModel().getDataEntity().getPkValue());
        FormView saved = list.lastChild();
        assertEquals("remark", saved.getModel().getValue("fieldshow"));
        assertEquals("1", saved.getModel().getValue("level1"));
        // null here means the form never set entity's enable state, unlike the false asserted once
        // a rule uses the library.
        assertNull(saved.isEnable("entity"));
    }

    @Test
    void libraryFieldOptionsByTypeAndEntityLockedOnceRuleUsesIt() {
        Object library = save("gbs_bizrulelibrary", "entity", "demo_salorder", "validatetype", "0", "field", "customer").getPkValue();
        FormView bill = newBill(openList("gbs_bizrulelibrary"));
        bill.getModel().setValue("entity", "demo_salorder");
        // Before a validate type is chosen, the field combo is empty.
        assertEquals(List.of(), captions(bill, "fieldshow"));
        bill.getModel().setValue("validatetype", "0");
        // Type 0 offers a different field list than type 1 and makes level0 required.
        assertEquals(List.of("客户名称(customer)", "单据状态(billstatus)", "金额(amount)", "备注(remark)"), captions(bill, "fieldshow"));
        assertTrue(((ComboEdit)bill.getControl("level0")).isMustInput());
        bill.getModel().setValue("fieldshow", "amount");
        // Changing to type 2 clears the chosen field and makes fieldshow optional.
        bill.getModel().setValue("validatetype", "2");
        assertNull(bill.getModel().getValue("field"));
        assertFalse(((ComboEdit)bill.getControl("fieldshow")).isMustInput());
        save("gbs_bizrule", "entity", "demo_salorder", "bizrulelibrary", library, "applyoperation", "save");
        // Once a rule refers to the library, reopening it disables entity; a copy opened with
        // iscopy leaves it unset.
        assertEquals(false, openBill("gbs_bizrulelibrary", library).isEnable("entity"));
        BillShowParameter copy = new BillShowParameter();
        copy.setFormId("gbs_bizrulelibrary");
        copy.setPkId(library);
        copy.setCustomParam("iscopy", true);
        assertNull(Host.open(copy).isEnable("entity"));
    }

    @Test
    void job5And6ListColumnsShowOperationAndFieldNames() {
        Object library = save("gbs_bizrulelibrary", "entity", "demo_salorder", "validatetype", "0", "field", "customer").getPkValue();
        // A library whose field is not on the entity and a rule with no operation make the name
        // columns null rather than failing.
        save("gbs_bizrulelibrary", "entity", "demo_salorder", "validatetype", "0", "field", "nosuchfield");
        save("gbs_bizrule", "entity", "demo_salorder", "bizrulelibrary", library, "applyoperation", "submit");
        save("gbs_bizrule", "entity", "demo_salorder");
        List<Object> rules = openList("gbs_bizrule").getRows().stream().map(row -> row.get("applyoperationname")).collect(Collectors.toList());
        // Rows come back in save order, so the named rule comes first.
        assertEquals(Arrays.asList("提交", null), rules);
        List<Object> libraries = openList("gbs_bizrulelibrary").getRows().stream().map(row -> row.get("fieldname")).collect(Collectors.toList());
        assertEquals(Arrays.asList("客户名称", null), libraries);
    }
}
