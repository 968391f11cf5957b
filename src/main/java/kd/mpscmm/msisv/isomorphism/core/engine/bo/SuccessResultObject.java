/*
 * One success entry: a target entity type and the ids of the bills created for it, held in a set
 * so a repeated id appears once.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.Set;

/**
 * 成功结果: 目标单类型及单据内码
 */
public class SuccessResultObject {

    private String entityType;
    private Set<Long> billIds;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }
}
