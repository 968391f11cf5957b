// Stand-in for the host platform (not the real API): finds a field of an entity by a bare name
// ("qty") or a path through entries ("billentry.qty", "billentry.sub.qty", "billentry.id").
package kd.bos.entity.formula;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    public static IDataEntityProperty findProperty(MainEntityType type, String fieldKey) {
        if (type == null || fieldKey == null) {
            return null;
        }
        String[] path = fieldKey.split("\\.");
        if (path.length == 1) {
            return type.getProperty(fieldKey) != null ? type.getProperty(fieldKey) : type.getAllFields().get(fieldKey);
        }
        DynamicObjectType level = type;
        for (int i = 0; i < path.length - 1 && level != null; i++) {
            level = level.getEntries().get(path[i]);
        }
        return level == null ? null : level.getProperty(path[path.length - 1]);
    }
}
