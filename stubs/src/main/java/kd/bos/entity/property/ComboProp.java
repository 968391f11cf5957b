// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public String getFilterControlType() {
        return "enum";
    }
}
