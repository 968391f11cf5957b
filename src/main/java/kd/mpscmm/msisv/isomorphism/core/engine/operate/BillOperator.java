/*
 * Carries out the configured follow-up operations on target bills that have already been built. It
 * first writes source and target bill numbers into the union-push records, then handles each
 * target bill id in order. For each bill it runs the operation configs in list order until one
 * fails its condition. A "save" step persists attachments, union-push records and serial data,
 * while any other key is run through the idempotent operator service. The private helpers load
 * bill numbers in one query per entity type and evaluate each operation's condition against the
 * freshly loaded bill.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.operate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msisv.isomorphism.common.helper.AttachmentHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.SnHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.OperationConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.CarrySnInfo;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject.UnionPushEntity;
import kd.mpscmm.msisv.isomorphism.mservice.OperatorIdempotentService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

/**
 * Stateless holder of static helpers; the only field is the shared logger.
 */
public class BillOperator {

    private static Log log = LogFactory.getLog(BillOperator.class);

    /**
     * 保存/提交/审核
     *
     * @param bizNo
     * @param listenerConfig
     * @param pipelineConfig
     * @param targetBillOperator
     */
    public static void operate(String bizNo, ListenerConfig listenerConfig,
                               PipelineConfig pipelineConfig, TargetBillOperator targetBillOperator) throws Exception {

        // 批量回写单据编号到联查记录
        fillBillNo(targetBillOperator);

        // The entity type is resolved once and reused for every bill id, so all ids in the list
        // are treated as bills of this one entity.
        String targetEntityNumber = targetBillOperator.getEntityNumber();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        for (Long targetBillId : targetBillOperator.getTargetBillIdList()) {
            List<OperationConfig> operationConfigList = targetBillOperator.getOperationConfigList();
            Map<Long, List<CarrySnInfo>> snInfoMap = targetBillOperator.getSnInfoMap();
            // Operations run in configured order, so a later step such as audit depends on an
            // earlier step such as submit having passed its condition.
            for (int opIdx = 0; opIdx < operationConfigList.size(); opIdx++) {
                OperationConfig operationConfig = operationConfigList.get(opIdx);
                String targetFilterExp = operationConfig.getConditionExpression();
                // A failed condition ends the loop for this bill only, so no later operation in
                // the list runs for it, while the outer loop moves on to the next bill id.
                if (!checkHighCondition(mainEntityType, targetBillId, targetFilterExp)) {
                    log.info("目标单操作不符合条件[{}]:{},操作:{}", targetEntityNumber, targetBillId, operationConfig.getOperationKey());
                    break;
                }
                // A fresh parameter object is built per bill and operation, but it is only passed
                // on in the non-save branch.
                OperatorIdempotentService.TargetOperatorParam targetOperatorParam =
                        new OperatorIdempotentService.TargetOperatorParam();
                targetOperatorParam.setBizNo(bizNo);
                targetOperatorParam.setListenerConfig(listenerConfig);
                targetOperatorParam.setPipelineConfig(pipelineConfig);
                targetOperatorParam.setActionOp(operationConfigList.get(opIdx).getOperationKey());
                targetOperatorParam.setTargetEntityNumber(targetEntityNumber);
                targetOperatorParam.setTargetFid(targetBillId);

                String opKey = operationConfig.getOperationKey();
                if ("save".equals(opKey)) {
                    Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap = targetBillOperator.getAttachmentInfoMap();
                    // Attachment info is keyed by the bill id as a string, so a map keyed by Long
                    // values would find nothing here.
                    Map<String, List<AttachmentItemInfo>> attachmentItemMap = MapUtils.getObject(attachmentInfoMap, targetBillId.toString());
                    if (null != attachmentItemMap) {
                        AttachmentHelper.persistAttachments(mainEntityType,targetBillId,attachmentItemMap);
                    }
                }
                // The "save" key never calls the operator service; it only persists the records
                // and serial numbers tied to this bill. Every other key is delegated to the
                // service, which receives the business number, configs and target id set above.
                if ("save".equals(opKey)) {
                    // 持久化UnionPushRecord
                    UnionPushRecordService.saveUnionPushRecord(pipelineConfig, targetBillOperator.getUnionPushRecordList(), targetBillId);
                    // 持久化sn
                    if (null != snInfoMap)
                        SnHelper.saveSn(snInfoMap.get(targetBillId));
                } else {
                    // 执行目标单操作
                    new OperatorIdempotentService().execute(targetOperatorParam, null);
                }
            }

        }
    }

    /**
     * 填充单据编号
     *
     * @param targetBillOperator
     */
    private static void fillBillNo(TargetBillOperator targetBillOperator) {
        // Nothing is filled when the operator or its record list is null.
        if (null == targetBillOperator || null == targetBillOperator.getUnionPushRecordList()) {
            return;
        }
        // A set-valued map groups bill ids by entity type and drops duplicates. For example, two
        // records with source A/1 and target B/5 give A→{1}, B→{5}, so two queries are made.
        MultiValuedMap<String, Long> allBillIdMap = new HashSetValuedHashMap<>();
        for (UnionPushRecordObject unionPushRecordObject : targetBillOperator.getUnionPushRecordList()) {
            UnionPushEntity srcEntity  = unionPushRecordObject.getSrcObj();
            allBillIdMap.put(srcEntity.getEntityType(), srcEntity.getBillId());
            UnionPushEntity tgtEntity = unionPushRecordObject.getTgtObj();
            allBillIdMap.put(tgtEntity.getEntityType(), tgtEntity.getBillId());
        }
        // Results are keyed by entity type plus bill id as a string, matching the string ids read
        // from the query rows.
        MultiKeyMap<String,String> allBillNoMap = new MultiKeyMap<>();
        for (String entityNum : allBillIdMap.keySet()) {
            Collection<Long> ids = allBillIdMap.get(entityNum);
            Map<String, String> billNoMap = loadBillNoMap(entityNum, ids);
            for (Map.Entry<String, String> entry : billNoMap.entrySet()) {
                allBillNoMap.put(entityNum, entry.getKey(), entry.getValue());
            }
        }
        // The second pass writes numbers back onto the same record objects. Blank or missing
        // numbers leave the existing bill number untouched.
        for (UnionPushRecordObject unionPushRecordObject : targetBillOperator.getUnionPushRecordList()) {
            UnionPushEntity srcEntity  = unionPushRecordObject.getSrcObj();
            String srcBillNo = allBillNoMap.get(srcEntity.getEntityType(), srcEntity.getBillId().toString());
            if (StringUtils.isNotBlank(srcBillNo)) srcEntity.setBillNo(srcBillNo);

            UnionPushEntity tgtEntity = unionPushRecordObject.getTgtObj();
            String tgtBillNo = allBillNoMap.get(tgtEntity.getEntityType(), tgtEntity.getBillId().toString());
            if (StringUtils.isNotBlank(tgtBillNo))tgtEntity.setBillNo(tgtBillNo);
        }
    }

    /**
     * Returns bill id (as string) to bill number for one entity type, or an empty map when no ids
     * are given or the entity defines no bill-number field.
     */
    private static Map<String,String> loadBillNoMap(String entityNum, Collection<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds))
            return Collections.emptyMap();
        // The cast assumes the entity is a bill type; any other metadata type would throw
        // ClassCastException here.
        BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNum);
        // The bill-number field key comes from metadata, so each entity type's own field is
        // selected in the query.
        String billno_key = billEntityType.getBillNo();
        if (StringUtils.isBlank(billno_key))
            return Collections.emptyMap();
        Map<String,String> map = new HashMap<>(billIds.size());
        QFilter qFilter = new QFilter("id","in",billIds);
        // Selects only id and the bill-number field for all requested ids in one IN query;
        // try-with-resources closes the DataSet even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadBillNoMap", entityNum , "id,"+billno_key,
                qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                String billno = row.getString(billno_key);
                map.put(id, billno);
            }
        }
        return map;
    }

    /**
     * Decides whether one operation may run on one target bill.
     */
    private static boolean checkHighCondition(MainEntityType mainEntityType, Long targetBillId, String targetFilterExp) {
        // No expression means the operation is unconditional, and the bill is not loaded at all.
        if (StringUtils.isBlank(targetFilterExp))
            return true;
        DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(targetBillId, mainEntityType);
        // A bill that cannot be loaded counts as not meeting the condition, which stops its
        // remaining operations.
        if (null == targetBill)
            return false;
        return BillFilter.checkHighCondition(mainEntityType, targetBill, targetFilterExp);
    }

}
