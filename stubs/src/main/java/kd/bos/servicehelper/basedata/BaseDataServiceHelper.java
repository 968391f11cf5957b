// Stand-in for the host platform (not the real API): base data look-ups. Unit conversions are records of
// bd_measureunitconv (material, srcunit, desunit, numerator, denominator); a conversion without a
// material serves every material.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject general = null;
        for (DynamicObject conv : Store.scan("bd_measureunitconv")) {
            if (conv.getLong("srcunit") != srcUnitId || conv.getLong("desunit") != desUnitId) {
                continue;
            }
            if (conv.getLong("material") == materialId) {
                return conv.copy(false);
            }
            if (conv.getLong("material") == 0L) {
                general = conv.copy(false);
            }
        }
        return general;
    }

    /** Every record of the entity is visible to every organisation in the stand-in. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
