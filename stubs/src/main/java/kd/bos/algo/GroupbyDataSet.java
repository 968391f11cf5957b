// Stand-in for the host platform (not the real API): a data set being grouped; finish() gives one row per group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] fields;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(List<DynamicObject> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        DynamicObjectType type = new DynamicObjectType("group");
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            DynamicObject group = groups.get(key);
            if (group == null) {
                group = new DynamicObject(type);
                for (int i = 0; i < fields.length; i++) {
                    group.getValues().put(fields[i], key.get(i));
                }
                for (String alias : counts) {
                    group.getValues().put(alias, 0L);
                }
                groups.put(key, group);
            }
            for (String alias : counts) {
                group.getValues().put(alias, group.getLong(alias) + 1);
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
