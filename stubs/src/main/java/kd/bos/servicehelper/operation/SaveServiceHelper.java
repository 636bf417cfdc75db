// Stand-in for the platform's SaveServiceHelper: writes objects (new ones get an id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Orm.save(obj);
        }
        return dataEntities;
    }
}
