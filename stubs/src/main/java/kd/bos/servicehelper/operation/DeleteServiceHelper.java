// Stand-in for the platform's DeleteServiceHelper: deletes the matching rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(EntityMetadataCache.getDataEntityType(entity), filters);
    }
}
