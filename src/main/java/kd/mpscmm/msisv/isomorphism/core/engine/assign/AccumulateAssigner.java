/*
 * Accumulating assigner as a singleton enum; its sum method also backs CumulateAssigner through
 * the subtract flag.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;

import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 累加赋值器: 目标值 + 关联值
 */
public enum AccumulateAssigner implements AbstractPropAssigner {
    /**
     * The single enum constant gives one shared, stateless instance.
     */
    INSTANCE;

    @Override
    public Object calcTargetPropVal(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject relationObject,
            IntegrationObject targetObject) {
        return sum(billAssignConfig, relationObject, targetObject, false);
    }

    /**
     * 目标值加(subtract 为true时减)关联值, 关联值按配置取负; 无关联对象时为目标值
     */
    static Object sum(BillAssignConfig billAssignConfig, IntegrationObject relationObject,
                      IntegrationObject targetObject, boolean subtract) {
        Object targetVal = targetObject.getPropValue(billAssignConfig.getTargetPropName());
        if (relationObject == null) {
            // The target value is returned as is, possibly null or non-decimal, without
            // conversion.
            return targetVal;
        }
        BigDecimal relationVal = toDecimal(relationObject.getPropValue(billAssignConfig.getRelationPropName()));
        // The sign is flipped when exactly one of negative and subtract is true: with target 10
        // and relation 3, plain accumulate gives 13, cumulate 7, negative accumulate 7 and
        // negative cumulate 13.
        if (billAssignConfig.isNegative() != subtract) {
            relationVal = relationVal.negate();
        }
        return toDecimal(targetVal).add(relationVal);
    }

    private static BigDecimal toDecimal(Object value) {
        // Null counts as zero; any other value goes through toString, so a non-numeric string
        // throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
