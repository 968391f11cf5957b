// Stand-in for the host platform (not the real API): a field kind.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public String getFilterControlType() {
        return "date";
    }
}
