// Stand-in for the pricing application (not the real API): recomputes a row's amount = price x qty.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;

public class AlgorithmHelper {
    /** The fields the change of {@code changedProp} changes on the row, with their new values. */
    public static Map<String, Object> entryCalculate(String entity, DynamicObject entryRow, String changedProp) {
        Map<String, Object> changed = new HashMap<>();
        CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entity, entryRow.getDataEntityType().getName());
        if (config == null || config.getModelFieldBySrcField("amount") == null) {
            return changed;
        }
        Object price = entryRow.get(config.getModelFieldBySrcField("price"));
        Object qty = entryRow.get(config.getModelFieldBySrcField("qty"));
        if (price instanceof BigDecimal && qty instanceof BigDecimal) {
            changed.put(config.getModelFieldBySrcField("amount"), ((BigDecimal) price).multiply((BigDecimal) qty));
        }
        return changed;
    }
}
