/*
 * Carries what a pipeline produced to the later target-bill operations: the unsaved target bills,
 * serial-number carry info and attachments keyed by target bill id, the push records linking
 * source and target rows, and the operations to run. The chained setters return this object, so a
 * pipeline can build it in one expression, as SimplePushPipeline does. entityNumber and
 * targetBillIdList have plain setters and are set outside such a chain.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.mpscmm.msisv.isomorphism.core.config.vo.OperationConfig;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

/**
 * 流水线产出的目标单及其后续操作信息, 以JSON(按字段)传递, 传递前清空 targetBillList
 */
public class TargetBillOperator {

    private List<DynamicObject> targetBillList;
    /**
     * 目标单内码 -> 序列号携带信息
     */
    private Map<Long, List<CarrySnInfo>> snInfoMap;
    /**
     * 目标单内码 -> 附件面板 -> 附件
     */
    private Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap;
    /**
     * SimplePushPipeline adds one record per target row, pairing it with the source row its link
     * points to; the source side is null when no link belongs to the source entity.
     */
    private List<UnionPushRecordObject> unionPushRecordList;
    private List<OperationConfig> operationConfigList;
    private String entityNumber;
    private List<Long> targetBillIdList;

    public List<DynamicObject> getTargetBillList() {
        return targetBillList;
    }

    public TargetBillOperator setTargetBillList(List<DynamicObject> targetBillList) {
        this.targetBillList = targetBillList;
        return this;
    }

    public Map<Long, List<CarrySnInfo>> getSnInfoMap() {
        return snInfoMap;
    }

    public TargetBillOperator setSnInfoMap(Map<Long, List<CarrySnInfo>> snInfoMap) {
        this.snInfoMap = snInfoMap;
        return this;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getAttachmentInfoMap() {
        return attachmentInfoMap;
    }

    public TargetBillOperator setAttachmentInfoMap(Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap) {
        this.attachmentInfoMap = attachmentInfoMap;
        return this;
    }

    public List<UnionPushRecordObject> getUnionPushRecordList() {
        return unionPushRecordList;
    }

    public TargetBillOperator setUnionPushRecordList(List<UnionPushRecordObject> unionPushRecordList) {
        this.unionPushRecordList = unionPushRecordList;
        return this;
    }

    public List<OperationConfig> getOperationConfigList() {
        return operationConfigList;
    }

    public TargetBillOperator setOperationConfigList(List<OperationConfig> operationConfigList) {
        this.operationConfigList = operationConfigList;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getTargetBillIdList() {
        return targetBillIdList;
    }

    public void setTargetBillIdList(List<Long> targetBillIdList) {
        this.targetBillIdList = targetBillIdList;
    }
}
