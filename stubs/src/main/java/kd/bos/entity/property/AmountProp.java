// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    /** The currency field that gives this amount its precision. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
