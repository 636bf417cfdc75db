// Stand-in for the platform's MutexHelper: releases the current user's data lock on a record (bos_datamutex).
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class MutexHelper {

    public static boolean release(String entityKey, String opKey, String dataObjId) {
        QFilter filter = new QFilter("entitykey", "=", entityKey);
        filter.and("opkey", "=", opKey);
        filter.and("dataobjid", "=", dataObjId);
        filter.and("userid", "=", RequestContext.get().getCurrUserId());
        return DeleteServiceHelper.delete("bos_datamutex", filter.toArray()) > 0;
    }
}
