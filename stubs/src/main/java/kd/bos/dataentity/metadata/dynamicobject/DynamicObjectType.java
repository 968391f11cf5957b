// Stand-in for the host platform (not the real API): the type of a bill, an entry row or a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Fields of this level, the primary key included; entries are kept apart. */
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    /** Entry types directly under this level, link entries included. */
    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public void addEntry(DynamicObjectType entry) {
        entry.parent = this;
        entries.put(entry.getName(), entry);
    }
}
