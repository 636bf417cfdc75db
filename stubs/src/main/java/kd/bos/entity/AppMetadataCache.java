// Stand-in for the platform's AppMetadataCache: an app's info by its number or its id, from bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    /**
     * This stub queries bos_devportal_bizapp afresh on each call, matching number or id, whereas
     * the platform's class answers from its metadata cache.
     */
    public static AppInfo getAppInfo(String numberOrId) {
        QFilter filter = new QFilter("number", "=", numberOrId);
        filter.or(new QFilter("id", "=", numberOrId));
        DynamicObject row = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name,bizcloud", filter.toArray());
        if (row == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(row.getString("id"));
        info.setAppId(row.getString("number"));
        info.setName(new LocaleString(row.getString("name")));
        info.setCloudId(row.getString("bizcloud"));
        return info;
    }
}
