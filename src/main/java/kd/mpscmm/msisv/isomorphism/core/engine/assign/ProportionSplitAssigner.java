/*
 * Recomputes a target field on a split row from the row it was split from, scaling by the ratio of
 * master quantities.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 按比例拆分赋值器: 拆分前的值 × 拆分后主数量 ÷ 拆分前主数量, 不取关联对象的值
 */
public enum ProportionSplitAssigner implements AbstractPropAssigner {
    INSTANCE;

    @Override
    public Object calcTargetPropVal(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject relationObject,
            IntegrationObject targetObject) {
        String targetPropName = billAssignConfig.getTargetPropName();
        // masterQtyPropConfig is dereferenced here before any check, so it must be non-null.
        String qtyPropName = masterQtyPropConfig.getTargetBillMasterQtyPropName();
        IntegrationObject splitFrom = targetObject.getSplitFrom();
        // 未拆分的行保持原值
        if (splitFrom == null) {
            return targetObject.getPropValue(targetPropName);
        }
        // Both values are cast to BigDecimal, so they must be decimals or null.
        BigDecimal fromQty = (BigDecimal) splitFrom.getPropValue(qtyPropName);
        BigDecimal fromVal = (BigDecimal) splitFrom.getPropValue(targetPropName);
        // A zero source quantity would divide by zero, so such rows also keep their current value.
        if (fromVal == null || fromQty == null || fromQty.signum() == 0) {
            return targetObject.getPropValue(targetPropName);
        }
        BigDecimal qty = (BigDecimal) targetObject.getPropValue(qtyPropName);
        // Example: from value 100, from qty 3 and row qty 1 give 100/3 rounded to 34 digits;
        // DECIMAL128 avoids the exception that a plain divide throws on a non-terminating result,
        // and a null row qty gives zero.
        return fromVal.multiply(qty == null ? BigDecimal.ZERO : qty).divide(fromQty, MathContext.DECIMAL128);
    }
}
