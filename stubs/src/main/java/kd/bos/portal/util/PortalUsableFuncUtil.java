// Stand-in for the platform's PortalUsableFuncUtil: the enabled clouds, each with its enabled apps.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PortalUsableFuncUtil {

    public PortalUsableFuncUtil(IFormView view) {
    }

    /** One array per enabled cloud: the cloud ({"iscloud": true}) first, then its enabled apps. */
    public JSONArray getAllAppsInSystem() {
        QFilter[] enabled = new QFilter("enable", "=", true).toArray();
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,bizcloud", enabled, "seq");
        JSONArray result = new JSONArray();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", enabled, "seq")) {
            String cloudId = cloud.getString("id");
            JSONArray group = new JSONArray();
            group.add(new JSONObject().fluentPut("id", cloudId).fluentPut("name", localeName(cloud))
                .fluentPut("iscloud", true));
            for (DynamicObject app : apps) {
                if (cloudId.equals(app.getString("bizcloud"))) {
                    group.add(new JSONObject().fluentPut("id", app.getString("id")).fluentPut("name", localeName(app))
                        .fluentPut("cloudid", cloudId).fluentPut("iscloud", false));
                }
            }
            result.add(group);
        }
        return result;
    }

    private static JSONObject localeName(DynamicObject row) {
        return new JSONObject().fluentPut(Lang.get().toString(), row.getString("name"));
    }
}
