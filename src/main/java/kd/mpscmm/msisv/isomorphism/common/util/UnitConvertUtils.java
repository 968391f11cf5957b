/*
 * Rewrites a relation bill's master quantity into the target bill's unit of measure. The
 * three-argument convertUnit finds each side's unit property through the quantity property's
 * control field and the material through the unit property's materiel field. It then delegates to
 * the material-level overload, which fetches the conversion rate from
 * BaseDataServiceHelper.getMUConv and scales by numerator over denominator, using the target
 * unit's precision and rounding mode. A zero quantity, a missing unit or property, or identical
 * units return the input untouched instead of raising an error.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料计量单位换算
 */
public class UnitConvertUtils {

	private static final Log log = LogFactory.getLog(UnitConvertUtils.class);
	/**
	 * Field names read from the target unit basedata object to get the scale and rounding mode.
	 */
	private static final String PRECISION = "precision";
	private static final String PRECISION_ACCOUNT = "precisionaccount";

	/**
	 * 计量单位换算
	 *
	 * @param relationObj          源对象
	 * @param targetObj            目标对象
	 * @param masterQtyPropConfig  主计量属性配置
	 * @return result
	 */
	public static IntegrationObject convertUnit(IntegrationObject relationObj, IntegrationObject targetObj, MasterQtyPropConfig masterQtyPropConfig) {
		// masterQtyPropConfig and targetObj are dereferenced below, so only relationObj may be
		// null.
		if (relationObj == null) {
			return null;
		}

		String relQtyPropName = masterQtyPropConfig.getRelationBillMasterQtyPropName();
		BigDecimal relationQty = (BigDecimal) relationObj.getPropValue(relQtyPropName);
		// A missing quantity counts as zero, and zero returns the original object without copying.
		relationQty = Optional.ofNullable(relationQty).orElse(BigDecimal.ZERO);
		if (BigDecimal.ZERO.compareTo(relationQty) == 0) {
			return relationObj;
		}

		// 关联单计量单位属性
		String relUnitPropName = findUnitName(relationObj, relQtyPropName);
		if (StringUtils.isBlank(relUnitPropName)) {
			log.info("关联单计量单位为空");
			return relationObj;
		}

		// 目标单计量单位属性
		String targetUnitPropName = findUnitName(targetObj, masterQtyPropConfig.getTargetBillMasterQtyPropName());
		if (StringUtils.isBlank(targetUnitPropName)) {
			log.info("目标单计量单位为空");
			return relationObj;
		}

		// 源单计量单位
		DynamicObject relUnit = (DynamicObject) relationObj.getPropValue(relUnitPropName);
		if (null == relUnit) {
			log.info("关联单计量单位为空");
			return relationObj;
		}

		// 目标单计量单位
		DynamicObject targetUnit = (DynamicObject) targetObj.getPropValue(targetUnitPropName);
		if (null == targetUnit) {
			log.info("目标单计量单位为空");
			return relationObj;
		}

		// 单位相同不需要转换
		if (Objects.equals(relUnit.getPkValue(), targetUnit.getPkValue())) {
			return relationObj;
		}

		// 换算
		String relMaterielPropName = findMaterielName(relationObj, relUnitPropName);
		// If no material field is found, the overload returns relationQty unchanged, so only the
		// unit is swapped.
		BigDecimal newRelQty = convertUnit(relationObj, relMaterielPropName, relUnitPropName, relationQty, targetUnit);

		// Works on a copy, so the object passed in keeps its old unit and quantity; the caller
		// must use the returned object.
		relationObj = relationObj.copy(true);
		relationObj.setPropValue(relUnitPropName, targetUnit);
		relationObj.setPropValue(relQtyPropName, newRelQty);

		return relationObj;
	}

	/**
	 * 查找计量单位属性
	 */
	public static String findUnitName(IntegrationObject integrationObject, String qtyPropName) {
		// Returns null for a blank name or an unknown property; callers treat null as "no unit". A
		// property that is not a QtyProp fails the cast.
		if (StringUtils.isBlank(qtyPropName)) {
			return null;
		}
		QtyProp qtyProp = (QtyProp) integrationObject.findProperty(qtyPropName);
		if (qtyProp == null) {
			return null;
		}
		return qtyProp.getControlPropName();
	}

	/**
	 * 查找物料字段名
	 */
	private static String findMaterielName(IntegrationObject integrationObject, String unitPropName) {
		// Same contract as findUnitName, but for the unit property's linked material field.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(unitPropName)) {
			return null;
		}
		UnitProp unitProp = (UnitProp) integrationObject.findProperty(unitPropName);
		if (unitProp == null) {
			return null;
		}
		return unitProp.getMaterielField();
	}

	/**
	 * 计量单位换算
	 *
	 * @param integrationObject 当前对象包装类
	 * @param materialPropName  当前对象物料属性名称
	 * @param srcUnitPropName   当前对象单位属性名称
	 * @param srcQty            当前对象数量属性值
	 * @param desUnit           转换后的计量单位
	 */
	public static BigDecimal convertUnit(IntegrationObject integrationObject, String materialPropName,
			String srcUnitPropName, BigDecimal srcQty, DynamicObject desUnit) {
		// Any missing input returns srcQty as given, including null.
		if (Objects.isNull(integrationObject) || StringUtils.isBlank(materialPropName)
				|| StringUtils.isBlank(srcUnitPropName) || Objects.isNull(srcQty) || ObjectUtils.isEmpty(desUnit)) {
			return srcQty;
		}

		DynamicObject materiel = (DynamicObject) integrationObject.getPropValue(materialPropName);
		DynamicObject srcUnit = (DynamicObject) integrationObject.getPropValue(srcUnitPropName);

		return convertUnit(materiel, srcUnit, srcQty, desUnit);
	}

	/**
	 * 计量单位换算
	 *
	 * @param material 物料
	 * @param srcUnit  转换前单位
	 * @param srcQty   转换前数量
	 * @param desUnit  转换后单位
	 * @return 转换后数量
	 */
	private static BigDecimal convertUnit(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		if (material == null || srcUnit == null || desUnit == null || srcQty == null
				|| srcQty.compareTo(BigDecimal.ZERO) == 0) {
			return srcQty;
		}

		// Same-unit shortcut, compared by primary key.
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return srcQty;
		}

		// 获取换算基准转换
		DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
				(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
		// Without a conversion record, or with a zero numerator, the quantity is left as is.
		if (muConv == null || muConv.getInt("numerator") == 0) {
			return srcQty;
		}

		int precision = desUnit.getInt(PRECISION);
		Integer precisionAccount = desUnit.getInt(PRECISION_ACCOUNT);

		// Example: srcQty 5, numerator 1, denominator 3, precision 2; with mode 2 this gives 1.66,
		// and with mode 1 it gives 1.67.
		if (ObjectUtils.isNotEmpty(precisionAccount)) {
			return srcQty
					.multiply(new BigDecimal(muConv.getInt("numerator")))
					.divide(new BigDecimal(muConv.getInt("denominator")), precision, findPrecisionAccount(precisionAccount));
		}
		return srcQty;
	}

	/**
	 * 根据精度核算方式查找对应的BigDecimal常量
	 */
	private static int findPrecisionAccount(int precisionAccount) {
		// Maps the unit's rounding setting to BigDecimal modes: 2 rounds down, 3 rounds up, and 1
		// or any other value rounds half-up.
		switch (precisionAccount) {
			case 2:
				return BigDecimal.ROUND_DOWN;
			case 3:
				return BigDecimal.ROUND_UP;
			case 1:
			default:
				return BigDecimal.ROUND_HALF_UP;
		}
	}

}
