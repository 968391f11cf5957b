// Stand-in for the host platform (not the real API): the in-memory database, one table of records per entity.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Longs and strings stand for themselves; other numbers are read as longs. */
    public static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk == null ? null : pk.toString();
    }

    /** The stored records of an entity, as stored: read them, never change them. */
    public static synchronized Collection<DynamicObject> scan(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return stored == null ? null : stored.copy(false);
    }

    /**
     * The record a reference points at. An entity-object reference (keyed by entity number) is
     * answered from the metadata when no record of it is stored.
     */
    public static DynamicObject findRef(String entity, Object pk) {
        DynamicObject found = find(entity, pk);
        if (found == null && "bos_entityobject".equals(entity) && Meta.get(pk.toString()) != null) {
            found = new DynamicObject(Meta.get(entity));
            found.set("id", pk.toString());
            found.set("number", pk.toString());
            found.set("name", Meta.get(pk.toString()).getDisplayName().getLocaleValue());
        }
        return found;
    }

    /** Stores the record, first giving it and its rows new ids where they have none. */
    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        String entity = bill.getDataEntityType().getName();
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(bill.getPkValue()), freeze(bill));
        TX.markWritten();
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        TX.markWritten();
        return table != null && table.remove(key(pk)) != null;
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (object.getDataEntityType().getProperty("id") != null && (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk))) {
            object.set("id", newId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy that holds references by their keys, so a stored record never shares objects. */
    private static DynamicObject freeze(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDataEntityType());
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            Object value = entry.getValue();
            DynamicProperty property = object.getDataEntityType().getProperty(entry.getKey());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection frozen = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    frozen.add(freeze(row));
                }
                value = frozen;
            } else if (property instanceof BasedataProp && value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.getValues().put(entry.getKey(), value);
        }
        return copy;
    }

    /** A new empty record of the entity. */
    public static DynamicObject create(String entity) {
        MainEntityType type = Meta.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return new DynamicObject(type);
    }
}
