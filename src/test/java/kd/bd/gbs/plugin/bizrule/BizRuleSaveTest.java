/*
 * Checks what saving libraries and rules writes: required-field errors from the form, status C,
 * fields cleared by validate type, the default validateindex and the operation rule sets
 * registered for XHBizRuleValidateExt. save is the shared seeding helper, also used by
 * BizRuleEditTest. ruleSets reads the registrations back as entity:op strings in id order.
 */
package kd.bd.gbs.plugin.bizrule;

import static kd.bd.gbs.plugin.bizrule.BizRuleEditTest.newBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.HostTest;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BizRuleSaveTest extends HostTest {

    /** A user's earlier work: a new object of the entity with the given values, saved through its save operation. */
    static DynamicObject save(String entity, Object... values) {
        // values alternate field name and value; the same object is returned after the save so
        // callers can read its primary key.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String)values[i], values[i + 1]);
        }
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {obj}, OperateOption.create());
        return obj;
    }

    private static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The operations registered for XHBizRuleValidateExt, one string per rule set: "entity:op,op". */
    private static List<String> ruleSets() {
        // Loads every rule set registered under XHBizRuleValidateExt, ordered by id, and joins
        // each set's operation keys in entry order, e.g. demo_salorder:save,submit.
        return List.of(BusinessDataServiceHelper.load("bos_opbizruleset", "opbizrule,objecttype,entryentity",
            new QFilter("opbizrule", "=", "XHBizRuleValidateExt").toArray(), "id")).stream()
            .map(set -> set.getString("objecttype.id") + ":" + set.getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("operationkey")).collect(Collectors.joining(",")))
            .collect(Collectors.toList());
    }

    @Test
    void job7SavingLibraryFromItsFormSetsStatusAndClearsFieldsByType() {
        FormView bill = newBill(openList("gbs_bizrulelibrary"));
        bill.getModel().setValue("number", "L1");
        bill.getModel().setValue("name", "必填客户");
        bill.getModel().setValue("entity", "demo_salorder");
        bill.itemClick("bar_save");
        // Saving without a validate type gives exactly this one error notification.
        assertEquals(List.of("error: 请填写“校验类型”。"), bill.getNotifications());
        bill.getModel().setValue("validatetype", "0");
        bill.getModel().setValue("fieldshow", "customer");
        bill.getModel().setValue("level0", "2");
        bill.getModel().setValue("serviceclass", "x.Service");
        bill.itemClick("bar_save");
        DynamicObject saved = load("gbs_bizrulelibrary", bill.getModel().getDataEntity().getPkValue());
        assertEquals("C", saved.getString("status"));
        assertEquals("customer", saved.getString("field"));
        // Type 0 keeps the chosen field but drops serviceclass on save.
        assertNull(saved.get("serviceclass"));
    }

    @Test
    void libraryTypesClearTheirOwnFields() {
        // Each call saves a library that holds field, serviceclass and expression and loads it
        // back, so the asserts see only what the save kept.
        Function<String, DynamicObject> library = type -> load("gbs_bizrulelibrary", save("gbs_bizrulelibrary", "entity",
            "demo_salorder", "validatetype", type, "field", "remark", "serviceclass", "x.Service", "expression", "a > 0")
            .getPkValue());
        // Type 1 keeps field and expression but clears serviceclass.
        DynamicObject format = library.apply("1");
        assertEquals("remark", format.getString("field"));
        assertEquals("a > 0", format.getString("expression"));
        assertNull(format.get("serviceclass"));
        // Type 2 is the reverse: only serviceclass remains.
        DynamicObject business = library.apply("2");
        assertNull(business.get("field"));
        assertNull(business.get("expression"));
        assertEquals("x.Service", business.getString("serviceclass"));
    }

    @Test
    void job8SavingRuleFromItsFormRegistersValidateExtension() {
        FormView bill = newBill(openList("gbs_bizrule"));
        bill.getModel().setValue("number", "R1");
        bill.getModel().setValue("name", "提交校验");
        bill.getModel().setValue("entity", "demo_salorder");
        bill.itemClick("bar_save");
        // A missing operation blocks the save: no key is assigned and no rule set is registered.
        assertEquals(List.of("error: 请填写“适用操作”。"), bill.getNotifications());
        assertNull(bill.getModel().getDataEntity().getPkValue());
        assertEquals(List.of(), ruleSets());
        bill.getModel().setValue("applyoperationshow", "submit");
        bill.itemClick("bar_save");
        DynamicObject saved = load("gbs_bizrule", bill.getModel().getDataEntity().getPkValue());
        assertEquals("C", saved.getString("status"));
        // A rule saved without an index gets 9999.
        assertEquals(9999, saved.getInt("validateindex"));
        assertEquals("submit", saved.getString("applyoperation"));
        assertEquals(List.of("demo_salorder:submit"), ruleSets());
    }

    @Test
    void ruleSetsHoldEachEntitysOperationsOnceWhetherNewOrExisting() {
        // An existing set for gbs_flowscheme with no entries; the batch below must add to it
        // rather than create a second set.
        save("bos_opbizruleset", "opbizrule", "XHBizRuleValidateExt", "objecttype", "gbs_flowscheme", "enabled", true);
        DynamicObject first = BusinessDataServiceHelper.newDynamicObject("gbs_bizrule");
        first.set("entity", "demo_salorder");
        first.set("applyoperation", "save");
        first.set("validateindex", 5);
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("gbs_bizrule");
        second.set("entity", "demo_salorder");
        second.set("applyoperation", "save");
        DynamicObject third = BusinessDataServiceHelper.newDynamicObject("gbs_bizrule");
        third.set("entity", "gbs_flowscheme");
        third.set("applyoperation", "delete");
        DynamicObject fourth = BusinessDataServiceHelper.newDynamicObject("gbs_bizrule");
        fourth.set("entity", "demo_salorder");
        fourth.set("applyoperation", "submit");
        // One save of four rules: first keeps its own index 5, the repeated save on demo_salorder
        // is registered once, and demo_salorder gets a new set after the existing one.
        OperationServiceHelper.executeOperate("save", "gbs_bizrule", new DynamicObject[] {first, second, third, fourth}, OperateOption.create());
        assertEquals(5, load("gbs_bizrule", first.getPkValue()).getInt("validateindex"));
        assertEquals(List.of("gbs_flowscheme:delete", "demo_salorder:save,submit"), ruleSets());
        save("gbs_bizrule", "entity", "demo_salorder", "applyoperation", "audit");
        save("gbs_bizrule", "entity", "demo_salorder", "applyoperation", "save");
        save("gbs_bizrule", "entity", "gbs_flowscheme", "applyoperation", "delete");
        // Later saves append only new operations: audit is added, while save and delete, already
        // present, are not repeated.
        assertEquals(List.of("gbs_flowscheme:delete", "demo_salorder:save,submit,audit"), ruleSets());
    }
}
