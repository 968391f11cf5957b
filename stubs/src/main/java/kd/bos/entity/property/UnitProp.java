// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
    private String materielField;

    /** The material field whose conversions this unit follows. */
    public String getMaterielField() {
        return materielField;
    }

    public void setMaterielField(String materielField) {
        this.materielField = materielField;
    }
}
