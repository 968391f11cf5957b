// Stand-in for the host platform (not the real API): a field of an entity type; subclasses give its kind.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private DynamicObjectType parent;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new object holds for this field. */
    public Object getDefaultValue() {
        return null;
    }

    /** Brings a value set from outside (JSON, another field) to this field's value type. */
    public Object convert(Object value) {
        return value;
    }
}
