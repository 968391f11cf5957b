// Stand-in for the host platform (not the real API): one bill, entry row, base data record or query row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private Object parent;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The row or bill that holds this row; null for a bill. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** The values set on this object, by name; entries hold their row collections. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A field, an entry's rows, or a dotted path through references ("srcbill.number"). A
     * reference held as a key is read as the referenced record. An unset field gives its default.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            DynamicProperty property = type.getProperty(name);
            if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                return Store.findRef(((BasedataProp) property).getBaseEntityId(), value);
            }
            return value;
        }
        DynamicObjectType entryType = type.getEntries().get(name);
        if (entryType != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType, this);
            values.put(name, rows);
            return rows;
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return property.getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // A name that is neither a property, an entry nor a dotted path gives null in this stub,
        // where the platform's DynamicObject throws for a property its type does not have.
        return null;
    }

    public void set(String name, Object value) {
        DynamicObjectType entryType = type.getEntries().get(name);
        if (entryType != null) {
            values.put(name, new DynamicObjectCollection(entryType, this,
                    value == null ? java.util.Collections.emptyList() : (Collection<DynamicObject>) value));
            return;
        }
        DynamicProperty property = type.getProperty(name);
        values.put(name, property == null ? value : property.convert(value));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Integer.parseInt(((String) value).trim());
        }
        return 0;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value instanceof Number && ((Number) value).intValue() != 0;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * A deep copy: entry rows are copied, references are kept. With {@code clearPk} the copy and
     * its rows have no primary keys, so a save gives them new ones.
     */
    public DynamicObject copy(boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(clearPk));
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        if (clearPk && type.getProperty("id") != null) {
            copy.values.put("id", type.getProperty("id").getDefaultValue());
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
