package kd.mpscmm.msisv.isomorphism.core.engine.queue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msisv.isomorphism.common.helper.PriceAlgorithmHelper;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;

/**
 * 拆分队列: 按先进先出把关联行的主数量分配到目标行, 得到按下标一一对应的关联行与目标行
 */
public class SplitQueue {

    public static SplitResultObject split(RelationObjectConfig relationObjectConfig, List<IntegrationObject> relObjects,
                                          List<IntegrationObject> targetObjects, boolean isUpdate) {
        return split(relationObjectConfig, relObjects, targetObjects, isUpdate, Collections.<Long, BigDecimal>emptyMap());
    }

    /**
     * Allocates, in the target's unit, the relation rows' master quantities (the remaining one from the map when
     * the row's id is in it) over the target rows first-in first-out. A relation row that gives a piece only part
     * of its quantity is paired as a copy holding that part. A target row taken by several relation rows
     * is split (later pieces get new ids); a piece whose quantity differs from the row's gets its amounts
     * recomputed and remembers the row before the split. Push mode drops quantity no relation row takes; update
     * mode keeps it as a remainder row (new id) placed after all paired pieces, with no relation row. Target rows
     * that get nothing are left out.
     */
    public static SplitResultObject split(RelationObjectConfig relationObjectConfig, List<IntegrationObject> relObjects,
                                          List<IntegrationObject> targetObjects, boolean isUpdate,
                                          Map<Long, BigDecimal> relRemainQtyMap) {
        MasterQtyPropConfig qtyConfig = relationObjectConfig.getMasterQtyPropConfig();
        String targetQtyName = qtyConfig.getTargetBillMasterQtyPropName();
        List<IntegrationObject> relationList = new ArrayList<>();
        List<IntegrationObject> targetList = new ArrayList<>();
        List<IntegrationObject> remainderList = new ArrayList<>();
        int relIdx = 0;
        // 当前关联行尚可分配的数量(目标单位), null 表示尚未取数
        BigDecimal relLeft = null;
        for (IntegrationObject targetObj : targetObjects) {
            BigDecimal targetQty = qty(targetObj, targetQtyName);
            BigDecimal need = targetQty;
            IntegrationObject before = targetObj.copy(true);
            List<IntegrationObject> pieces = new ArrayList<>(2);
            while (need.signum() > 0 && relIdx < relObjects.size()) {
                IntegrationObject relObj = relObjects.get(relIdx);
                if (relLeft == null) {
                    relLeft = available(relObj, targetObj, qtyConfig, relRemainQtyMap);
                }
                if (relLeft.signum() <= 0) {
                    relIdx++;
                    relLeft = null;
                    continue;
                }
                BigDecimal take = need.min(relLeft);
                IntegrationObject piece = pieces.isEmpty() ? targetObj : before.copy(false);
                piece.setPropValue(targetQtyName, take);
                pieces.add(piece);
                relationList.add(given(relObj, piece, qtyConfig));
                targetList.add(piece);
                need = need.subtract(take);
                relLeft = relLeft.subtract(take);
            }
            if (pieces.isEmpty()) {
                continue;
            }
            if (isUpdate && need.signum() > 0) {
                IntegrationObject remainder = before.copy(false);
                remainder.setPropValue(targetQtyName, need);
                pieces.add(remainder);
                remainderList.add(remainder);
            }
            for (IntegrationObject piece : pieces) {
                if (qty(piece, targetQtyName).compareTo(targetQty) != 0) {
                    piece.setSplitFrom(before);
                    PriceAlgorithmHelper.calcAlgorithm(piece, targetQtyName);
                }
            }
        }
        targetList.addAll(remainderList);
        return new SplitResultObject(relationList, targetList);
    }

    /**
     * 关联行可分配数量, 换算为目标行的单位
     */
    private static BigDecimal available(IntegrationObject relObj, IntegrationObject targetObj,
                                        MasterQtyPropConfig qtyConfig, Map<Long, BigDecimal> relRemainQtyMap) {
        String relQtyName = qtyConfig.getRelationBillMasterQtyPropName();
        BigDecimal remainQty = relRemainQtyMap == null ? null : relRemainQtyMap.get(relObj.getEntryPkValue());
        if (remainQty != null) {
            relObj = relObj.copy(true);
            relObj.setPropValue(relQtyName, remainQty);
        }
        return qty(UnitConvertUtils.convertUnit(relObj, targetObj, qtyConfig), relQtyName);
    }

    /**
     * 与目标行配对的关联行: 只给出部分数量时为其拷贝(保留内码), 主数量为给出的部分(关联行的单位)
     */
    private static IntegrationObject given(IntegrationObject relObj, IntegrationObject piece,
                                           MasterQtyPropConfig qtyConfig) {
        String relQtyName = qtyConfig.getRelationBillMasterQtyPropName();
        String targetQtyName = qtyConfig.getTargetBillMasterQtyPropName();
        // 目标行数量换算为关联行的单位
        BigDecimal givenQty = qty(UnitConvertUtils.convertUnit(piece, relObj,
                new MasterQtyPropConfig(targetQtyName, relQtyName, null)), targetQtyName);
        if (givenQty.compareTo(qty(relObj, relQtyName)) == 0) {
            return relObj;
        }
        IntegrationObject part = relObj.copy(true);
        part.setPropValue(relQtyName, givenQty);
        return part;
    }

    private static BigDecimal qty(IntegrationObject object, String qtyName) {
        BigDecimal qty = (BigDecimal) object.getPropValue(qtyName);
        return qty == null ? BigDecimal.ZERO : qty;
    }
}
