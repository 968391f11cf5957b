// Stand-in for the host platform (not the real API): a conversion rule's condition, wrapping a saved filter.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
