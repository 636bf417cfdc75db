// Stand-in for the platform's AppGroup: whether any app is in gray upgrade (bos_devportal_bizapp.graystate).
package kd.bos.instance;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppGroup {

    public static boolean isGrayUpgrade() {
        return QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter("graystate", "=", true).toArray());
    }
}
