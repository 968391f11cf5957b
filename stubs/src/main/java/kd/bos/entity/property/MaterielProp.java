// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
