// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof BigDecimal || value == null) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString());
    }
}
