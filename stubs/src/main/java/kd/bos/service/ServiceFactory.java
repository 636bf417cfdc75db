// Stand-in for the platform's ServiceFactory: the metadata and deploy services, working on the stand-in's data.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.upgrade.DeployService;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        Object service = null;
        if (type == MetadataService.class) {
            service = (MetadataService) ServiceFactory::loadGrayAppInfoList;
        } else if (type == DeployService.class) {
            service = (DeployService) ServiceFactory::deploySql;
        }
        return type.cast(service);
    }

    private static List<String> loadGrayAppInfoList() {
        List<String> infos = new ArrayList<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
            new QFilter("graystate", "=", true).toArray())) {
            infos.add(JSON.toJSONString(AppMetadataCache.getAppInfo(app.getString("id"))));
        }
        return infos;
    }

    /** Runs each statement on the params' "dbkey" route, without its trailing ';'. */
    private static void deploySql(Map<String, Object> params, List<String> sqls) {
        DBRoute route = DBRoute.of(String.valueOf(params.getOrDefault("dbkey", "sys")));
        for (String sql : sqls) {
            String statement = sql.trim();
            if (statement.endsWith(";")) {
                statement = statement.substring(0, statement.length() - 1);
            }
            DB.execute(route, statement);
        }
    }
}
