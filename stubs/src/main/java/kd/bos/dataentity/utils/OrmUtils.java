// Stand-in for the host platform (not the real API): object copies.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    /** A deep copy of a record with its entry rows; with {@code clearPk} it and its rows lose their ids. */
    public static Object clone(DynamicObject object, boolean onlyDbProps, boolean clearPk) {
        return object.copy(clearPk);
    }
}
