// Stand-in for the pricing application (not the real API): pricing model configs, held as records of
// msbd_calbillmodel (billentity, entry, qty, material, unit, price, amount).
package kd.mpscmm.msbd.algorithm.business.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;

public class BillMappingCache {
    private static final BillMappingCache INSTANCE = new BillMappingCache();

    public static BillMappingCache getInstance() {
        return INSTANCE;
    }

    /** The config of that bill and entry, or null. */
    public CalBillModelConfig getModelConfig(String entity, String entry) {
        for (DynamicObject model : Store.scan("msbd_calbillmodel")) {
            if (model.getString("billentity").equals(entity) && model.getString("entry").equals(entry)) {
                Map<String, String> fields = new HashMap<>();
                for (String part : new String[]{"qty", "material", "unit", "price", "amount"}) {
                    fields.put(part, model.getString(part));
                }
                return new CalBillModelConfig(fields);
            }
        }
        return null;
    }
}
