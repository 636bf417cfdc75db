// Stand-in for the platform's PermissionServiceHelper: administrator flag and admin app range, from bos_user.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        DynamicObject user = user(userId);
        return user != null && user.getBoolean("isadmin");
    }

    /** An unknown user gets a range with no apps; a user whose range does not apply gets no list. */
    public static AdminAppResult getAdminApps(long userId) {
        DynamicObject user = user(userId);
        if (user == null) {
            return new AdminAppResult(true, null);
        }
        if (!user.getBoolean("apprange")) {
            return new AdminAppResult(false, null);
        }
        List<String> appIds = new ArrayList<>();
        String adminApps = user.getString("adminapps");
        if (adminApps != null) {
            for (String appId : adminApps.split(",")) {
                if (!appId.isBlank()) {
                    appIds.add(appId.trim());
                }
            }
        }
        return new AdminAppResult(true, appIds);
    }

    private static DynamicObject user(long userId) {
        return QueryServiceHelper.queryOne("bos_user", "id,isadmin,apprange,adminapps",
            new QFilter("id", "=", userId).toArray());
    }
}
