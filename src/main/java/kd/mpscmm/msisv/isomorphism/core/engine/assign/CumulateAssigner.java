/*
 * Cumulating assigner that reuses AccumulateAssigner.sum with subtract set, so the relation value
 * is subtracted unless negation is configured, in which case it is added.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 累减赋值器: 目标值 - 关联值
 */
public enum CumulateAssigner implements AbstractPropAssigner {
    INSTANCE;

    @Override
    public Object calcTargetPropVal(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject relationObject,
            IntegrationObject targetObject) {
        // Shares the null handling of sum: with no relation object, the target value comes back
        // unchanged.
        return AccumulateAssigner.sum(billAssignConfig, relationObject, targetObject, true);
    }
}
