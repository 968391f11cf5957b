/*
 * Immutable set of master quantity field names for the relation, target and source bills, fixed at
 * construction.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 主数量字段配置
 */
public class MasterQtyPropConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String relationBillMasterQtyPropName;
    /**
     * ProportionSplitAssigner reads this name to get the quantity before and after a split.
     */
    private String targetBillMasterQtyPropName;
    /**
     * 来源单主数量字段, 关联更新时为null
     */
    private String sourceBillMasterQtyPropName;

    /**
     * The argument order is relation, target, source; because all three are strings, swapping two
     * of them would not be caught at compile time.
     */
    public MasterQtyPropConfig(String relationBillMasterQtyPropName, String targetBillMasterQtyPropName,
                               String sourceBillMasterQtyPropName) {
        this.relationBillMasterQtyPropName = relationBillMasterQtyPropName;
        this.targetBillMasterQtyPropName = targetBillMasterQtyPropName;
        this.sourceBillMasterQtyPropName = sourceBillMasterQtyPropName;
    }

    public String getRelationBillMasterQtyPropName() {
        return relationBillMasterQtyPropName;
    }

    public String getTargetBillMasterQtyPropName() {
        return targetBillMasterQtyPropName;
    }

    public String getSourceBillMasterQtyPropName() {
        return sourceBillMasterQtyPropName;
    }
}
