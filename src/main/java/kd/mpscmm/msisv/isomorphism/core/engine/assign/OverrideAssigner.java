/*
 * Copies the relation value onto the target as it is, or re-reads the target's own value when
 * there is no source object. It converts material references whose base entities differ and
 * negates numeric values when the config asks for it.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.assign;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MaterielProp;
import kd.mpscmm.msisv.isomorphism.common.helper.MaterielConvertHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 覆盖式赋值器
 */
public enum OverrideAssigner implements AbstractPropAssigner {
    INSTANCE;

    /**
     * 计算目标属性值
     */
    @Override
    public Object calcTargetPropVal(
            MasterQtyPropConfig masterQtyPropConfig,
            BillAssignConfig billAssignConfig,
            IntegrationObject sourceObject,
            IntegrationObject targetObject) {
        // With no source object, the target's current value is used, and the material conversion
        // below is skipped.
        Object relationVal = sourceObject != null ?
                sourceObject.getPropValue(billAssignConfig.getRelationPropName()) :
                targetObject.getPropValue(billAssignConfig.getTargetPropName());

        // 源、目标物料属性的基础资料不同时进行物料转换
        if (null != sourceObject && relationVal instanceof DynamicObject && null != targetObject) {
            IDataEntityProperty relProp = sourceObject.findProperty(billAssignConfig.getRelationPropName());
            IDataEntityProperty targetProp = targetObject.findProperty(billAssignConfig.getTargetPropName());
            // Material is converted only when the relation value is a DynamicObject on a
            // MaterielProp whose base entity differs from the target's MaterielProp; any other
            // target takes the value as it is.
            if (relProp instanceof MaterielProp && targetProp instanceof MaterielProp && !((MaterielProp) relProp).getBaseEntityId().equals(((MaterielProp) targetProp).getBaseEntityId())) {
                // The org for the conversion is the target bill's main org, and the conversion
                // receives the master id of the source material.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(targetObject.getBillNumber());
                DynamicObject orgDym = (DynamicObject) targetObject.getPropValue(mainEntityType.getMainOrg());
                String entityId = ((MaterielProp) targetProp).getBaseEntityId();
                relationVal = MaterielConvertHelper.convertMateriel(orgDym.getLong("id"), entityId, getMasterId((DynamicObject) relationVal));
            }
        }

        // 配置为取负时对数值取反
        if (billAssignConfig.isNegative() && null != relationVal) {
            // Negation applies only to BigDecimal, Long and Integer, e.g. 5 becomes -5 and 2.50
            // becomes -2.50; any other type is returned unchanged even when negative is
            // configured.
            if (relationVal instanceof BigDecimal) {
                return ((BigDecimal) relationVal).negate();
            } else if (relationVal instanceof Long) {
                return -((Long) relationVal);
            } else if (relationVal instanceof Integer) {
                return -((Integer) relationVal);
            }
        }

        return relationVal;
    }

    private Long getMasterId(DynamicObject dym) {
        if (null == dym) {
            return null;
        }
        // masterid may hold a referenced DynamicObject, in which case its id is used, or the raw
        // value, which is cast to Long.
        Object masterid = dym.get("masterid");
        if (masterid instanceof DynamicObject) {
            return ((DynamicObject) masterid).getLong("id");
        } else {
            return (Long) masterid;
        }
    }
}
