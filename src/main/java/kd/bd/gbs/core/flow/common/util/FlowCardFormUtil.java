/*
 * Helpers for the flow card form with no shared state. One packs a method name, a global id, a
 * payload and a success flag into the JSON set on the view's cusflow control, so the view must
 * hold a CustomControl under that key. Another checks whether a scheme name is already taken. The
 * remaining two map jump types to form model types.
 */
package kd.bd.gbs.core.flow.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bd.gbs.core.flow.common.Enum.FlowCardJumpTypeEnum;
import kd.bd.gbs.core.flow.common.Enum.FlowCardMethodTypeEnum;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程卡片表单工具
 */
public class FlowCardFormUtil {
    private static final String KEY_CUSFLOW = "cusflow";

    private FlowCardFormUtil() {
    }

    /**
     * 发送数据给流程图控件：{method, globalId, data, success}
     */
    public static void setDataToCustomCtl(IFormView view, String globalId, FlowCardMethodTypeEnum method,
                                          JSONObject mainData, String message, boolean success, JSONObject extData) {
        // The method field holds the enum's string, e.g. INITGRAPH is sent as "initGraph".
        JSONObject data = new JSONObject().fluentPut("method", method.getMethod())
                .fluentPut("globalId", globalId)
                .fluentPut("data", mainData)
                .fluentPut("success", success);
        ((CustomControl) view.getControl(KEY_CUSFLOW)).setData(data);
    }

    /**
     * 是否已有其他方案用了流程图的名称；argsJson 为 saveGraph 事件参数 {"data": {"graphData": {"name": ..}}}
     */
    public static boolean isExsitScheme(Long flowId, JSONObject argsJson) {
        // The name is read from data.graphData.name of the event arguments.
        String name = argsJson.getJSONObject("data").getJSONObject("graphData").getString("name");
        // A blank name never counts as taken, so no query is made for it.
        if (StringUtils.isBlank(name)) {
            return false;
        }
        QFilter filter = new QFilter("name", "=", name);
        // When editing, the scheme's own row is excluded, so keeping its own name is allowed; for
        // a new scheme (null id) every scheme is checked.
        if (flowId != null) {
            filter.and("id", "!=", flowId);
        }
        return QueryServiceHelper.exists("gbs_flowscheme", filter.toArray());
    }

    /**
     * 跳转类型对应的表单模型类型（bos_formmeta.modeltype），菜单和链接没有
     */
    public static String getJumpModelType(String jumpType) {
        // The comparisons are written constant-first, so a null jumpType falls through to null, as
        // do app and link.
        if (FlowCardJumpTypeEnum.BILL.getJumpType().equals(jumpType)) {
            return "BillFormModel";
        } else if (FlowCardJumpTypeEnum.BASEDATA.getJumpType().equals(jumpType)) {
            return "BaseFormModel";
        } else if (FlowCardJumpTypeEnum.REPORT.getJumpType().equals(jumpType)) {
            return "ReportFormModel";
        } else if (FlowCardJumpTypeEnum.OTHER.getJumpType().equals(jumpType)) {
            return "DynamicFormModel";
        }
        return null;
    }

    /**
     * “其他”类型包含的表单模型类型
     */
    public static List<String> getOthereJumpType() {
        // Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return Arrays.asList("DynamicFormModel", "MobileFormModel");
    }
}
