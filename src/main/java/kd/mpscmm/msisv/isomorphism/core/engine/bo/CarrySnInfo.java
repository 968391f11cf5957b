/*
 * Pairs two row locations, a source entry row and the target row it was carried to, so serial
 * number data can be tied from one bill row to another. Each location names the entity, the bill
 * id, the entry key and the row id.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

/**
 * 序列号携带信息: 来源分录行 -> 目标分录行
 */
public class CarrySnInfo {

    /**
     * Only the two-argument constructor sets these; with the no-arg constructor both stay null,
     * since the outer class has no setters.
     */
    private SnInfo sourceSnInfo;
    private SnInfo targetSnInfo;

    public CarrySnInfo() {
    }

    public CarrySnInfo(SnInfo sourceSnInfo, SnInfo targetSnInfo) {
        this.sourceSnInfo = sourceSnInfo;
        this.targetSnInfo = targetSnInfo;
    }

    public SnInfo getSourceSnInfo() {
        return sourceSnInfo;
    }

    public SnInfo getTargetSnInfo() {
        return targetSnInfo;
    }

    /**
     * 单据分录行定位信息
     */
    public static class SnInfo {

        /**
         * All four fields start as null and are independent of each other; callers fill them
         * through the setters before the location is used.
         */
        private String entityKey;
        private Long billId;
        private String entryKey;
        private Long entryId;

        public String getEntityKey() {
            return entityKey;
        }

        public void setEntityKey(String entityKey) {
            this.entityKey = entityKey;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public void setEntryKey(String entryKey) {
            this.entryKey = entryKey;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }
    }
}
