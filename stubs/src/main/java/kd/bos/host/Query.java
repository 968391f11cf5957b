// Stand-in for the host platform (not the real API): the query engine over the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Copies of the stored records that meet every filter; an entry condition holds when any row meets it. */
    public static List<DynamicObject> bills(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : Store.scan(entity)) {
            if (meets(bill, filters, Collections.emptyMap())) {
                result.add(bill.copy(false));
            }
        }
        return result;
    }

    /**
     * Flat rows: one per row of the entry the selected columns name (one per record when they name
     * none). Columns are "field", "entry.field", "ref.field" or "expression as alias"; a reference
     * column gives the referenced key.
     */
    public static DynamicObjectCollection rows(String entity, String selector, QFilter[] filters) {
        String[] columns = selector.split(",");
        String[][] select = new String[columns.length][];
        String flatEntry = null;
        DynamicObjectType type = Meta.get(entity);
        for (int i = 0; i < columns.length; i++) {
            String[] parts = columns[i].trim().split("(?i)\\s+as\\s+");
            select[i] = new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]};
            String head = parts[0].split("\\.")[0];
            if (flatEntry == null && type.getEntries().containsKey(head)) {
                flatEntry = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject bill : Store.scan(entity)) {
            List<DynamicObject> entryRows = flatEntry == null ? new ArrayList<>() : new ArrayList<>(bill.getDynamicObjectCollection(flatEntry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> fixed = new HashMap<>();
                if (entryRow != null) {
                    fixed.put(flatEntry, entryRow);
                }
                if (!meets(bill, filters, fixed)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : select) {
                    boolean onEntry = column[0].startsWith(flatEntry + ".");
                    List<Object> found = onEntry && entryRow == null ? Collections.emptyList() : values(bill, column[0], fixed);
                    Object value = found.isEmpty() ? null : found.get(0);
                    row.getValues().put(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }

    private static boolean meets(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> fixed) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> values(bill, path, fixed))) {
                return false;
            }
        }
        return true;
    }

    /** The values a path reaches from an object: through entries (every row, or the fixed one) and references. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> fixed) {
        List<DynamicObject> current = Collections.singletonList(object);
        String[] segments = path.split("\\.");
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject item : current) {
                DynamicObjectType type = item.getDataEntityType();
                if (type.getEntries().containsKey(segment)) {
                    if (fixed.containsKey(segment)) {
                        next.add(fixed.get(segment));
                    } else {
                        next.addAll(item.getDynamicObjectCollection(segment));
                    }
                    continue;
                }
                DynamicProperty property = type.getProperty(segment);
                if (last && property instanceof BasedataProp) {
                    Object raw = item.getValues().get(segment);
                    result.add(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw);
                    continue;
                }
                Object value = item.get(segment);
                if (last) {
                    result.add(value);
                } else if (value instanceof DynamicObject) {
                    next.add((DynamicObject) value);
                }
            }
            current = next;
        }
        return result;
    }
}
