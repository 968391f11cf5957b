/*
 * Formula assigner that evaluates the configured expression against the relation object and uses
 * the result as the target value.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;

/**
 * 公式赋值器: 以关联行的字段计算赋值公式({"expression": "..."})
 */
public enum ConditionFormulaAssigner implements AbstractPropAssigner {
    INSTANCE;

    @Override
    public Object calcTargetPropVal(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject relationObject,
            IntegrationObject targetObject) {
        // Without a relation object, the target keeps its current value.
        if (relationObject == null) {
            return targetObject.getPropValue(billAssignConfig.getTargetPropName());
        }
        // The JSON is parsed on every call; if the expression key is missing, null is passed to
        // BillFilter.calculate.
        Map<?, ?> formula = SerializationUtils.fromJsonString(billAssignConfig.getConditionJson(), Map.class);
        return BillFilter.calculate((String) formula.get("expression"), relationObject);
    }
}
