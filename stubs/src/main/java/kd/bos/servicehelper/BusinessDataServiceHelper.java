// Stand-in for the platform's BusinessDataServiceHelper: loads whole objects (basedata as objects, entries as
// collections) and makes new ones.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is not used here, so every property of each matching object is loaded;
     * the platform's helper loads only the properties listed in that argument.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.load(EntityMetadataCache.getDataEntityType(entity), filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = load(entity, "", new QFilter("id", "=", pk).toArray());
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return new DynamicObject(type);
    }
}
