// Stand-in for the host platform (not the real API): a saved filter, as JSON {"filterRow":[{"fieldName":
// "billentry.qty","compareType":">","value":5}, ...]}; its rows are joined by "and".
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
