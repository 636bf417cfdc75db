// Stand-in for the platform's BusinessDataReader: loads objects by key (no separate cache here).
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** The found objects keyed by the keys as given. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> objects = new HashMap<>();
        for (Object pk : pks) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, type.getName());
            if (object != null) {
                objects.put(pk, object);
            }
        }
        return objects;
    }
}
