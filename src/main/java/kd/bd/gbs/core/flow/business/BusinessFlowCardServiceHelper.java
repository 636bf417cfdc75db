/*
 * Stores a flow graph as one scheme row plus one node row per graph node, keeps each node's JSON
 * whole in its config field and orders the nodes by seq. saveFlowConfig writes the scheme and its
 * nodes in one transaction and replaces all of a scheme's nodes on every save. getFlowConfig reads
 * them back in the same shape by querying the nodes sorted by seq, and getFlowConfigArray calls it
 * once per id. newNumber serves only new schemes.
 */
package kd.bd.gbs.core.flow.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 流程方案（gbs_flowscheme）及其节点（gbs_flownode）的保存和读取
 */
public class BusinessFlowCardServiceHelper {
    private static final String ENTITY_SCHEME = "gbs_flowscheme";
    private static final String ENTITY_NODE = "gbs_flownode";

    private BusinessFlowCardServiceHelper() {
    }

    /**
     * 保存流程图：flowId 为空时新增方案（新编码、所属应用 appId、非预置），否则更新名称；节点整体替换。返回方案id
     */
    public static Long saveFlowConfig(Long flowId, String appId, JSONObject graphData) {
        // All writes share one transaction: a RuntimeException marks it for rollback before being
        // rethrown, and close runs in finally on every path.
        TXHandle tx = TX.required("gbs_flow_save");
        try {
            DynamicObject scheme;
            if (flowId == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCHEME);
                scheme.set("number", newNumber());
                scheme.set("bizapp", appId);
                scheme.set("ispreset", Boolean.FALSE);
            } else {
                scheme = BusinessDataServiceHelper.loadSingle(flowId, ENTITY_SCHEME);
            }
            // Only the name comes from the graph; number, app and preset flag are set once at
            // creation and are left as they are on updates.
            scheme.set("name", new LocaleString(graphData.getString("name")));
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            // The scheme is saved first so its primary key exists for the node filter and the node
            // links below.
            Long id = ((Number) scheme.getPkValue()).longValue();

            // Old nodes are deleted before new ones are written, so a graph with fewer nodes
            // leaves none of the old ones behind.
            DeleteServiceHelper.delete(ENTITY_NODE, new QFilter("flowscheme", "=", id).toArray());
            JSONArray nodes = graphData.getJSONArray("nodes");
            // A graph without a nodes array saves zero nodes: the old nodes are still deleted, and
            // no node save is made.
            int size = nodes == null ? 0 : nodes.size();
            DynamicObject[] nodeObjs = new DynamicObject[size];
            for (int i = 0; i < size; i++) {
                DynamicObject node = BusinessDataServiceHelper.newDynamicObject(ENTITY_NODE);
                node.set("flowscheme", scheme);
                // seq is 1-based, so the third node in the array gets seq 3 and comes back third
                // from getFlowConfig.
                node.set("seq", i + 1);
                node.set("config", JSON.toJSONString(nodes.get(i)));
                nodeObjs[i] = node;
            }
            if (size > 0) {
                SaveServiceHelper.save(nodeObjs);
            }
            return id;
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * 方案的流程图数据 {"id","number","name","nodes":[...]}；方案不存在时为 null
     */
    public static JSONObject getFlowConfig(Long id) {
        DynamicObject scheme = QueryServiceHelper.queryOne(ENTITY_SCHEME, "id,number,name",
                new QFilter("id", "=", id).toArray());
        // A missing scheme returns null before any node query is made.
        if (scheme == null) {
            return null;
        }
        JSONArray nodes = new JSONArray();
        DynamicObjectCollection nodeRows = QueryServiceHelper.query(ENTITY_NODE, "config",
                new QFilter("flowscheme", "=", id).toArray(), "seq");
        for (DynamicObject nodeRow : nodeRows) {
            nodes.add(JSON.parseObject(nodeRow.getString("config")));
        }
        // JSONObject(true) keeps insertion order, so the keys come out as id, number, name, nodes.
        return new JSONObject(true).fluentPut("id", id)
                .fluentPut("number", scheme.getString("number"))
                .fluentPut("name", scheme.getString("name"))
                .fluentPut("nodes", nodes);
    }

    /**
     * 按给定顺序取多个方案的流程图数据，不存在的跳过
     */
    public static JSONArray getFlowConfigArray(List<Long> ids) {
        JSONArray result = new JSONArray();
        for (Long id : ids) {
            JSONObject config = getFlowConfig(id);
            // Ids with no scheme are left out, so the result can be shorter than ids while keeping
            // the order of the rest.
            if (config != null) {
                result.add(config);
            }
        }
        return result;
    }

    // 新方案编码：FS + 四位流水，跳过已用的
    private static String newNumber() {
        // Starts at the scheme count plus one and steps up until a number is free, e.g. with 3
        // schemes it tries FS0004, then FS0005 if FS0004 is taken.
        int seq = QueryServiceHelper.query(ENTITY_SCHEME, "id", new QFilter[0]).size() + 1;
        String number = String.format("FS%04d", seq);
        while (QueryServiceHelper.exists(ENTITY_SCHEME, new QFilter("number", "=", number).toArray())) {
            number = String.format("FS%04d", ++seq);
        }
        return number;
    }
}
