/*
 * Seeds the host with one library entry for the customer field of demo_salorder, a save rule and a
 * submit rule that both point at it, two flow schemes and a custom main-page card that lists both
 * scheme ids. It then opens the list of each of the three entities and prints its tree and rows.
 * Finally it opens the card form with the card's key and prints what its cusflow control was sent.
 * Host.start is called before any save or open. All seeding comes before the opening, so the lists
 * and the card have stored data to show.
 */
package kd.bd.gbs.example;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bd.gbs.core.flow.business.BusinessFlowCardServiceHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/**
 * Starts the stand-in host with its sample instance, puts a library entry, two rules, two flow schemes and a card
 * into it, then opens the project's entry screens as the host would and prints what each shows.
 */
public class Example {
    public static void main(String[] args) {
        Host.start();
        DynamicObject library = BusinessDataServiceHelper.newDynamicObject("gbs_bizrulelibrary");
        library.set("number", "LIB01");
        library.set("name", "客户必录");
        library.set("entity", "demo_salorder");
        library.set("validatetype", "0");
        library.set("field", "customer");
        // The library is saved before the rules, so its primary key is set when each rule copies
        // it into bizrulelibrary.
        OperationServiceHelper.executeOperate("save", "gbs_bizrulelibrary", new DynamicObject[] {library}, OperateOption.create());
        // One rule per operation, numbered RULE_save and RULE_submit, both on the same entity and
        // library.
        for (String op : new String[] {"save", "submit"}) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("gbs_bizrule");
            rule.set("number", "RULE_" + op);
            rule.set("name", "订单" + op + "校验");
            rule.set("entity", "demo_salorder");
            rule.set("bizrulelibrary", library.getPkValue());
            rule.set("applyoperation", op);
            OperationServiceHelper.executeOperate("save", "gbs_bizrule", new DynamicObject[] {rule}, OperateOption.create());
        }
        // Both schemes are new (the helper is given a null flow id), so each gets its own
        // generated FS number and returns its new id.
        Long first = scheme("销售流程", "asal");
        Long second = scheme("基础资料流程", "agbs");
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
        card.set("cardtype", "bos_card_custom");
        // The config names the form gbs_flowcard and joins the two scheme ids with a comma, e.g.
        // ids 101 and 102 give "101,102".
        card.set("config", new JSONObject().fluentPut("formid", "gbs_flowcard").fluentPut("flowids", first + "," + second).toJSONString());
        // The card is saved here so that its primary key exists for the cardid parameter below.
        SaveServiceHelper.save(new DynamicObject[] {card});

        for (String entity : new String[] {"gbs_bizrule", "gbs_bizrulelibrary", "gbs_flowscheme"}) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(entity);
            ListView view = (ListView)Host.open(list);
            System.out.println("== " + entity + " tree");
            // The tree is printed from its root, one indented line per node.
            print(view.getTreeListView().getTreeModel().getRoot(), "");
            System.out.println("== " + entity + " rows");
            view.getRows().forEach(row -> System.out.println("  " + row));
        }
        FormShowParameter cardForm = new FormShowParameter();
        cardForm.setFormId("gbs_flowcard");
        // The saved card's key is passed to the form as the cardid custom parameter.
        cardForm.setCustomParam("cardid", card.getPkValue());
        FormView cardView = Host.open(cardForm);
        CustomControl flow = cardView.getControl("cusflow");
        System.out.println("== gbs_flowcard sends to its graph");
        flow.getSentData().forEach(data -> System.out.println("  " + data));
    }

    /**
     * Builds a graph with a single app-type node for form msalorder in the given app, saves it as
     * a new scheme of that app and returns the new scheme's id.
     */
    private static Long scheme(String name, String appId) {
        JSONObject node = new JSONObject().fluentPut("id", "n1").fluentPut("name", "销售订单").fluentPut("jumpType", "app")
            .fluentPut("formId", "msalorder").fluentPut("appId", appId);
        JSONObject graph = new JSONObject().fluentPut("name", name).fluentPut("nodes", List.of(node));
        return BusinessFlowCardServiceHelper.saveFlowConfig(null, appId, graph);
    }

    /**
     * Prints a node as its text followed by its id in brackets, then its children depth-first,
     * each level indented two more spaces; a null node or a null child list ends that branch.
     */
    private static void print(TreeNode node, String indent) {
        if (node == null) {
            return;
        }
        System.out.println(indent + node.getText() + " [" + node.getId() + "]");
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> print(child, indent + "  "));
        }
    }
}
