// Stand-in for the platform's ManageServiceHelper: the ids of disabled clouds and apps, from their enable flags.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManageServiceHelper {

    public static Set<String> getDisabledCloudIds() {
        return disabledIds("bos_devportal_bizcloud");
    }

    public static Set<String> getDisabledAppIds() {
        return disabledIds("bos_devportal_bizapp");
    }

    private static Set<String> disabledIds(String entity) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("enable", "=", false).toArray())) {
            ids.add(row.getString("id"));
        }
        return ids;
    }
}
