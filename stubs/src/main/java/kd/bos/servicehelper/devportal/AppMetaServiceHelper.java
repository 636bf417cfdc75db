// Stand-in for the platform's AppMetaServiceHelper: an app's metadata (its menus) from bos_devportal_appmenu.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetaServiceHelper {

    /**
     * This stub keeps no cache and ignores loadExtension, so every call reads the tables again.
     * The platform serves this method from its app metadata cache.
     */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean loadExtension) {
        return loadAppMetadataById(appId, loadExtension);
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean loadExtension) {
        if (!QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter("id", "=", appId).toArray())) {
            return null;
        }
        List<AppMenuElement> menus = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_devportal_appmenu", "id,parentid,name,formnumber,formname",
            new QFilter("app", "=", appId).toArray(), "seq")) {
            menus.add(new AppMenuElement(row.getString("id"), row.getString("parentid"),
                new LocaleString(row.getString("name")), row.getString("formnumber"), row.getString("formname")));
        }
        return new AppMetadata(appId, menus);
    }
}
