/*
 * Serializable record of one push link made of three UnionPushEntity sides (source, relation and
 * target), each holding an entity type, bill id, bill number and entry id. UnionPushRecordService
 * maps each side to its columns by prefix and uses null for a side that was never stored.
 */
package kd.mpscmm.msisv.isomorphism.core.log.vo;

import java.io.Serializable;

import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

/**
 * 联合下推记录: 来源、关联、目标三方的单据分录行
 */
public class UnionPushRecordObject implements Serializable {

    /**
     * Fixed serial version, so changing the fields can break reading previously serialized
     * instances.
     */
    private static final long serialVersionUID = 1L;

    private UnionPushEntity srcObj;
    private UnionPushEntity relObj;
    private UnionPushEntity tgtObj;

    public UnionPushEntity getSrcObj() {
        return srcObj;
    }

    public void setSrcObj(UnionPushEntity srcObj) {
        this.srcObj = srcObj;
    }

    public UnionPushEntity getRelObj() {
        return relObj;
    }

    public void setRelObj(UnionPushEntity relObj) {
        this.relObj = relObj;
    }

    public UnionPushEntity getTgtObj() {
        return tgtObj;
    }

    public void setTgtObj(UnionPushEntity tgtObj) {
        this.tgtObj = tgtObj;
    }

    /**
     * 一方的单据及分录行
     */
    public static class UnionPushEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        private String entityType;
        private Long billId;
        private String billNo;
        private Long entryId;

        public UnionPushEntity() {
        }

        /**
         * Copies the bill and entry keys from a row; both primary keys must be Long, or the casts
         * throw ClassCastException.
         */
        public UnionPushEntity(IntegrationObject object) {
            this.entityType = object.getBillNumber();
            this.billId = (Long) object.getBillPkValue();
            this.billNo = object.getBillNo();
            this.entryId = (Long) object.getEntryPkValue();
        }

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String entityType) {
            this.entityType = entityType;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }
    }
}
