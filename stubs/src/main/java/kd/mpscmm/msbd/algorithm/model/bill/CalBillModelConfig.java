// Stand-in for the pricing application (not the real API): which fields of a bill entry play the
// pricing model's parts (qty, material, unit, price, amount).
package kd.mpscmm.msbd.algorithm.model.bill;

import java.util.Map;

public class CalBillModelConfig {
    private final Map<String, String> fields;

    public CalBillModelConfig(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getModelFieldBySrcField(String modelField) {
        return fields.get(modelField);
    }
}
