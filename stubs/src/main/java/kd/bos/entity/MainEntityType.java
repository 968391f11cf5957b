// Stand-in for the host platform (not the real API): the type of a whole bill or base data record.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** Every field of the header and of all entries, keyed by name; primary keys and seq left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties().values()) {
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            collectFields(entry, fields);
        }
    }

    /** This type and every entry type below it, keyed by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), (EntityType) type);
        for (DynamicObjectType entry : type.getEntries().values()) {
            collectEntities(entry, entities);
        }
    }
}
