// Stand-in for the host platform: saves records into the stand-in's data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import standin.Store;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
    }

    public static void save(MainEntityType type, DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }
}
