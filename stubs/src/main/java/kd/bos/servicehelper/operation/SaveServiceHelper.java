// Stand-in for the host platform (not the real API): writes records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Stores the records, giving new ones (and new rows) their ids. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.save(objects[i]);
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    /** Saves through the entity's save operation, with its plug-ins and validators. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
