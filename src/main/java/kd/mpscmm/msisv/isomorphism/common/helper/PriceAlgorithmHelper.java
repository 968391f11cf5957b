/*
 * Fills amount fields on one target bill row by running the shared amount algorithm against that
 * row's entry. The row first passes bill-type and model-config checks. Its master quantity is then
 * converted into the model's quantity field when the two fields differ. Every field the algorithm
 * reports as changed is written back onto the same object, which is returned.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PriceAlgorithmHelper {

    private static final Log log = LogFactory.getLog(PriceAlgorithmHelper.class);

    /**
     * 计算金额算法
     * @param targetObject 目标对象
     * @param targetMasterQtyPropName 目标主数量属性名
     * @return 计算后的目标对象
     */
    public static IntegrationObject calcAlgorithm(IntegrationObject targetObject, String targetMasterQtyPropName) {
        if(null == targetObject){
            return null;
        }
        // 使用AlgorithmHelper.entryCalculate方法进行金额计算
        String entityNumber = targetObject.getBillNumber();
        // Adjustment, assembly and disassembly bills are returned untouched, with no calculation.
        if("im_adjustbill".equals(entityNumber)
                || "im_assembbill".equals(entityNumber)
                || "im_disassemblebill".equals(entityNumber)){
            return targetObject;
        }

        // 获取金额模型配置
        String entryNumber = targetObject.getEntryNumber();
        CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entityNumber, entryNumber);
        // Without a model configuration for this bill and entry pair, the row is returned as it is
        // after an info log.
        if(null == config) {
            log.info("金额算法模型没有匹配到相关映射模型[{}][{}]", entityNumber, entryNumber);
            return targetObject;
        }

        IDataEntityProperty targetMasterQtyProperty = targetObject.findProperty(targetMasterQtyPropName);
        String qtyPropName = config.getModelFieldBySrcField("qty");
        // 转换数量单位
        if (!StringUtils.equals(targetMasterQtyProperty.getName(), qtyPropName)) {
            String materialName = config.getModelFieldBySrcField("material");
            String srcUnitName = UnitConvertUtils.findUnitName(targetObject, targetMasterQtyPropName);
            BigDecimal qty = (BigDecimal)targetObject.getPropValue(targetMasterQtyPropName);
            String desUnitName = config.getModelFieldBySrcField("unit");
            DynamicObject desUnit = (DynamicObject) targetObject.getPropValue(desUnitName);
            BigDecimal targetQty = UnitConvertUtils.convertUnit(targetObject, materialName, srcUnitName, qty,desUnit);
            targetObject.setPropValue(qtyPropName, targetQty);
        }

        // 进行金额计算
        Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(targetObject.getBillNumber(), targetObject.getEntryObject(), qtyPropName);
        // isNotEmpty covers both a null and an empty map, so when nothing changed the object is
        // left as it was.
        if(ObjectUtils.isNotEmpty(changePropMaps)){
            for (Map.Entry<String, Object> entry : changePropMaps.entrySet()) {
                String propName = entry.getKey();
                Object propValue = entry.getValue();
                targetObject.setPropValue(propName, propValue);
            }
        }

        return targetObject;
    }


}
