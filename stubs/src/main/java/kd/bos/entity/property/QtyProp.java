// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String controlPropName;
    private String relatedMaterielKey;

    /** The unit field of this quantity. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    /** The material field of this quantity. */
    public String getRelatedMaterielKey() {
        return relatedMaterielKey;
    }

    public void setRelatedMaterielKey(String relatedMaterielKey) {
        this.relatedMaterielKey = relatedMaterielKey;
    }
}
