/*
 * Defines how one target property is filled from a relation object. The default assignProp first
 * converts units when the target is a quantity property, then asks the implementation for the
 * value via calcTargetPropVal. It rounds that value with precision and writes it to the target.
 * findAssigner maps a one-letter assign type code to a singleton implementation.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 抽象属性赋值器接口
 */
public interface AbstractPropAssigner {
    Log log = LogFactory.getLog(AbstractPropAssigner.class);

    /**
     * 计算目标属性值
     */
    Object calcTargetPropVal(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject relationObject,
            IntegrationObject targetObject);

    /**
     * 为目标对象赋值:更新目标对象某个属性值
     * 默认实现:
     * 1.计算目标属性值
     * 2.属性精度处理
     * 3.为目标属性赋值
     *
     * @param masterQtyPropConfig 主方案数量属性配置
     * @param billAssignConfig    单据赋值配置
     * @param relationObject      关联对象
     * @param targetObject        目标对象
     */
    default void assignProp(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject relationObject,
            IntegrationObject targetObject) {
        String targetPropName = billAssignConfig.getTargetPropName();
        IDataEntityProperty targetProp = targetObject.findProperty(targetPropName);
        // For a quantity target, the relation object is replaced by the unit-converted result
        // before calculation; other targets use the relation object unchanged.
        if (targetProp instanceof QtyProp) {
            // 目标为数量属性时，先对关联对象做单位换算
            relationObject = UnitConvertUtils.convertUnit(relationObject, targetObject, masterQtyPropConfig);
        }

        // 1.计算目标属性值
        Object targetPropValue = calcTargetPropVal(masterQtyPropConfig, billAssignConfig, relationObject, targetObject);

        // 2.应用属性精度
        targetPropValue = precision(targetObject, targetPropName, targetPropValue);

        // 3.为目标属性赋值
        targetObject.setPropValue(targetPropName, targetPropValue);
    }

    // 2.框架提供的属性精度处理
    static Object precision(IntegrationObject integrationObject, String propName, Object value) {
        // Values that are not BigDecimal, such as Long, Integer or DynamicObject, are returned
        // without rounding.
        if (!(value instanceof BigDecimal)) {
            // 非小数类型直接则无需解析。
            return value;
        }
        // The property is looked up on the object being assigned, so rounding follows that
        // object's unit or currency.
        IDataEntityProperty property = integrationObject.findProperty(propName);
        if (property == null) {
            log.warn("无法找到属性:{}", propName);
            return value;
        }
        BigDecimal decimalValue = (BigDecimal) value;
        // 保留小数位：默认值 原值的精度
        int newScale = decimalValue.scale();
        // 舍入模式：默认为四舍五入
        int roundingMode = 1;
        // By default the value keeps its own scale and is rounded half up, so a BigDecimal
        // property that is neither quantity, price nor amount comes back unchanged in value.
        if (property instanceof QtyProp) {
            // 数量属性
            QtyProp qtyProp = (QtyProp) property;
            // 数量属性绑定的基本单位控制属性值
            String relatedUnit = qtyProp.getControlPropName();
            // The unit is read from the quantity property's control property; if no unit is set,
            // the value is returned unrounded.
            DynamicObject unit = (DynamicObject) integrationObject.getPropValue(relatedUnit);
            if (Objects.isNull(unit)) {
                log.info("无法找到计量单位属性:{}", relatedUnit);
                return value;
            }
            // Quantity rounding takes both its scale and its rounding mode from the unit's
            // precision and precisionaccount fields.
            newScale = unit.getInt("precision");
            roundingMode = unit.getInt("precisionaccount");
        } else if (property instanceof PriceProp) {
            // 单价属性
            return value;
        } else if (property instanceof AmountProp) {
            // 金额属性
            AmountProp amountProp = (AmountProp) property;
            String currencyPropName = amountProp.getControlPropName();
            DynamicObject currency = (DynamicObject) integrationObject.getPropValue(currencyPropName);
            // An amount with no currency set is returned unrounded; otherwise it is rounded to the
            // currency's amtprecision with the default half-up mode.
            if (Objects.isNull(currency)) {
                log.info("无法找到币别属性:{}", currencyPropName);
                return value;
            }
            // 币别的金额精度
            newScale = currency.getInt("amtprecision");
        }
        // Only mode 2 or 3 changes the rounding; 1 and any other value round half up, e.g. 2.345
        // at scale 2 gives 2.34 for mode 2, 2.35 for mode 3 and 2.35 otherwise.
        switch (roundingMode) {
            case 2:
                //舍去
                return decimalValue.setScale(newScale, RoundingMode.DOWN);
            case 3:
                //进位
                return decimalValue.setScale(newScale, RoundingMode.UP);
            default:
                //四舍五入
                return decimalValue.setScale(newScale, RoundingMode.HALF_UP);
        }
    }

    /**
     * 根据赋值类型查找对应的赋值器
     *
     * @param assignType 赋值类型
     * @return abstractPropAssigner
     */
    static AbstractPropAssigner findAssigner(String assignType) {
        // An unknown code returns null, so callers must handle a null assigner; a null code throws
        // NullPointerException, since a String switch dereferences its argument.
        switch (assignType) {
            case "F":
                return ConditionFormulaAssigner.INSTANCE;
            case "D":
                return ProportionSplitAssigner.INSTANCE;
            case "A":
                return OverrideAssigner.INSTANCE;
            case "B":
                return AccumulateAssigner.INSTANCE;
            case "C":
                return CumulateAssigner.INSTANCE;
            default:
                return null;
        }
    }

}
