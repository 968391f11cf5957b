// Stand-in for the host platform (not the real API): one row of a data set.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject row;

    Row(DynamicObject row) {
        this.row = row;
    }

    public Long getLong(String field) {
        return row.get(field) == null ? null : row.getLong(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }
}
