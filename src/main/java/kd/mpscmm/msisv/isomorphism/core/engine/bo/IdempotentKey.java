/*
 * Collects the values that identify one business request: business number, entity, bill ids,
 * operation, listener, action and tag. Only setters are present, so the values are read back
 * through field-level serialization, not through getters.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.List;

/**
 * 业务幂等键, 以JSON(按字段)作为幂等键的一部分
 */
public class IdempotentKey {

    private String bizNo;
    private String entityNumber;
    /**
     * When the key is serialized as JSON the list keeps its order, so ids [1, 2] and [2, 1]
     * produce different keys.
     */
    private List<Long> billIds;
    private String opKey;
    private String listenerNumber;
    private String actionNumber;
    private String tag;

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setListenerNumber(String listenerNumber) {
        this.listenerNumber = listenerNumber;
    }

    public void setActionNumber(String actionNumber) {
        this.actionNumber = actionNumber;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
