// Stand-in for the host platform (not the real API): loads whole records (with entries) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * selectProps is ignored here, so whole records with every field come back, whereas the
     * platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return Query.bills(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.find(type.getName(), pk);
            if (bill != null) {
                found.add(bill);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.find(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters) {
        return byPk(load(entity, selectProps, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, Store.create(entity).getDataEntityType()));
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProps, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.create(entity);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] bills) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            map.put(bill.getPkValue(), bill);
        }
        return map;
    }
}
