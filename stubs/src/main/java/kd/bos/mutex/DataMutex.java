// Stand-in for the platform's DataMutex: data locks kept as bos_datamutex rows, held by the current user.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataMutex implements Closeable {
    private static final String LOCK_ENTITY = "bos_datamutex";

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock unless another user holds one on the same record; holding it already counts as taken. */
    public boolean require(MutexLockInfo info) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("dataobjid", "=", info.getDataObjId());
        filter.and("entitykey", "=", info.getEntityKey());
        DynamicObjectCollection holders = QueryServiceHelper.query(LOCK_ENTITY, "userid", filter.toArray());
        for (DynamicObject holder : holders) {
            if (holder.getLong("userid") != userId) {
                return false;
            }
        }
        if (holders.isEmpty()) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
            lock.set("dataobjid", info.getDataObjId());
            lock.set("entitykey", info.getEntityKey());
            lock.set("groupid", info.getGroupId());
            lock.set("opkey", info.getOpKey());
            lock.set("userid", userId);
            SaveServiceHelper.save(new DynamicObject[] {lock});
        }
        return true;
    }

    /** The holder of the record's lock ("userid"), empty when nobody holds it. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        QFilter filter = new QFilter("dataobjid", "=", dataObjId);
        filter.and("groupid", "=", groupId);
        filter.and("entitykey", "=", entityKey);
        DynamicObject lock = QueryServiceHelper.queryOne(LOCK_ENTITY, "userid", filter.toArray());
        Map<String, String> info = new HashMap<>();
        if (lock != null) {
            info.put("userid", String.valueOf(lock.getLong("userid")));
        }
        return info;
    }

    @Override
    public void close() throws IOException {
    }
}
