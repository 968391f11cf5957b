/*
 * Runs the business-confirm step of a distributed transaction that pushes bills through a
 * configured pipeline. doExecute decodes a PushParam from the "config" entry of the incoming
 * CommonParam, sets the user in context and hands it to doBizConfirm. doBizConfirm loads the
 * bills, expands them for push pipelines, then filters them by the listener expression and by
 * remaining quantities from earlier union push records before running the pipeline adaptor and
 * bill operator. getIdempotentProperties decodes the same parameter to build an idempotency key.
 * Integration logs are updated on success or failure, and runs of 5000 ms or more report a metric.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.ec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.ContextHolderUtils;
import kd.mpscmm.msisv.isomorphism.common.util.IdempotentPropertiesUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.operate.BillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.PipelineAdaptor;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.log.service.IntegrationLogService;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 执行链条业务处理类
 */
public class PipelineEcService extends BaseECService implements IdempotentService {

    /**
     * 日志
     */
    private static Log log = LogFactory.getLog(PipelineEcService.class);

    /**
     * 业务确认阶段处理逻辑
     *
     * @param param            param
     * @param extensionContext extensionContext
     * @return 业务确认返回信息
     * @throws Exception 异常
     */
    @Override
    protected DtxResponse doExecute(Object param, Object extensionContext) throws Exception {
        // The param must be a CommonParam whose "config" entry holds a Base64-serialized
        // PushParam; getIdempotentProperties decodes it the same way, so both must change
        // together.
        CommonParam commonParam = (CommonParam) param;
        String configJson = commonParam.getString("config");
        PushParam pushParam = SerializationUtils.deSerializeFromBase64(configJson);
        // 初始化上下文中USER
        ContextHolderUtils.initUserId(pushParam.getUserId());
        log.info("[PipelineEcService.doExecute]kdtx xid:{}", KdtxRequestContext.get().getXid());
        // The start time is taken before confirmation, so the reported cost covers loading,
        // filtering, pipeline work and the log update.
        final long startTime = System.currentTimeMillis();
        // Stays true unless the catch block clears it; the finally block reads it to label the
        // metric.
        boolean success = true;
        try {
            DtxResponse dtxResponse = doBizConfirm(pushParam);
            // 更新日志
            IntegrationLogService.updateLog(pushParam.getLogIds());
            return dtxResponse;
        } catch (Exception e) {
            // The monitor log records the exception first, then it is rethrown so the transaction
            // framework sees the failure.
            success = false;
            log.error("[PipelineEcService.doExecute]流水线异常", e);
            // 更新日志
            IntegrationLogService.updateMonitorLog(pushParam.getLogIds(), e);
            throw e;
        } finally {
            // 上报联合下推可观测指标
            try {
                // Example: a run taking 6200 ms reports cost "6200" with that same value as the
                // metric; a run taking 4999 ms reports nothing.
                long costTime = System.currentTimeMillis() - startTime;
                if (costTime >= 5000) {
                    Map<String, String> labels = new HashMap<>();
                    labels.put("cost", String.valueOf(costTime));
                    labels.put("entityNumber", pushParam.getEntityNumber());
                    labels.put("operationKey", pushParam.getOpKey());
                    // dataCount counts the bill ids passed in, not the objects left after
                    // filtering; a null list counts as 0.
                    labels.put("dataCount", String.valueOf(pushParam.getBillIds() != null ? pushParam.getBillIds().size() : 0));
                    labels.put("success", String.valueOf(success));
                    BizMetricsServiceHelper.bizMetrics("msisv_unionpush", new Date(), labels, costTime);
                }
            } catch (Exception e) {
                log.error("联合下推业务可观测指标上报异常", e);
            }
        }
    }

    /**
     * Returns null when no object survives the listener filter; otherwise it returns a
     * CommonDtxResponse, even when nothing new was pushed.
     */
    private DtxResponse doBizConfirm(PushParam pushParam) throws Exception {
        String bizNo = pushParam.getBizNo();
        Long userId = pushParam.getUserId();
        ContextHolderUtils.initUserId(userId);
        ListenerConfig listenerConfig = pushParam.getListenerConfig();
        PipelineConfig pipelineConfig = pushParam.getPipelineConfig();
        // init is called before any other use of the pipeline config in this method, including the
        // getPipeline and getPipeNumber reads below.
        pipelineConfig.init();
        // 加载单据数据
        DynamicObject[] billList = BusinessDataServiceHelper.load(pushParam.getBillIds().toArray(),
                MetadataServiceHelper.getDataEntityType(pushParam.getEntityNumber()));
        // If none of the ids load, a business exception is thrown, which doExecute records in the
        // monitor log and rethrows.
        if (0 == billList.length) {
            throw new KDBizException(MonitorResultLogConst.getListenerObjEmptyMsg());
        }
        List<IntegrationObject> bizObjects = IntegrationObject.create(Arrays.asList(billList), null);

        // 按下推类流水线的源对象配置展开业务对象
        String className = pipelineConfig.getPipeline();
        // Only the two push pipeline classes expand the objects, and each casts its config to
        // PushPipelineConfig; any other pipeline class keeps the bill-level objects.
        if (ListenerPushPipeline.class.getName().equals(className)) {
            PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
            bizObjects = pushPipelineConfig.getBotpConfig().getSourceBizObjectConfig().expand(bizObjects);
        } else if (RelationPushPipeline.class.getName().equals(className)) {
            PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
            bizObjects = pushPipelineConfig.getRelationObjectConfig().getRelationBizObjectConfig().expand(bizObjects);
        }

        // The listener filter runs after expansion, so its expression is applied to the expanded
        // objects.
        bizObjects = BillFilter.filter(bizObjects, listenerConfig.getFilterExpression());

        if (CollectionUtils.isEmpty(bizObjects)) {
            log.info("[PipelineEcService.doBizConfirm]监听对象过滤为空,流水线编号:{},名称:{}",
                    pipelineConfig.getPipeNumber(), pipelineConfig.getPipeName());
            return null;
        }
        // 实体标识
        String entityType = pushParam.getEntityNumber();
        // 联合下推记录
        List<UnionPushRecordObject> allUnionPushRecords = new ArrayList<>(2);
        // 加载历史联合下推记录，并据此过滤当前单据
        List<UnionPushRecordObject> historyUnionPushRecords = UnionPushRecordService.loadUnionPushRecord(pipelineConfig, entityType, bizObjects);
        // History records are loaded before filterByHistory drops anything, so the response still
        // carries records for objects skipped as fully pushed.
        allUnionPushRecords.addAll(historyUnionPushRecords);
        bizObjects = filterByHistory(pipelineConfig, entityType, bizObjects);
        if (CollectionUtils.isNotEmpty(bizObjects)) {
            // The adaptor receives the original bill ids, not the ids left after filtering.
            PipelineAdaptor adaptor = new PipelineAdaptor(listenerConfig, bizNo, pushParam.getBillIds());
            TargetBillOperator targetBillOperator = adaptor.work(pipelineConfig, bizObjects);
            // BillOperator runs only when the adaptor yields at least one target bill id; its new
            // union push records are appended after the history records.
            if (null != targetBillOperator && CollectionUtils.isNotEmpty(targetBillOperator.getTargetBillIdList())) {
                BillOperator.operate(bizNo, listenerConfig, pipelineConfig, targetBillOperator);
                List<UnionPushRecordObject> newUnionPushRecords = targetBillOperator.getUnionPushRecordList();
                if (CollectionUtils.isNotEmpty(newUnionPushRecords)) {
                    allUnionPushRecords.addAll(newUnionPushRecords);
                }
            }
        }
        CommonDtxResponse commonDtxResponse = new CommonDtxResponse();
        // Callers read the combined history and new records from this key.
        commonDtxResponse.put("union_push_record_map", allUnionPushRecords);
        return commonDtxResponse;
    }

    /**
     * 根据历史联合下推记录过滤当前下推的单据
     *
     * @param pipelineConfig pipelineConfig
     * @param entityType     entityType
     * @param bizObjects     bizObjects
     * @return 根据历史联合下推记录过滤当前下推的单据
     */
    private List<IntegrationObject> filterByHistory(PipelineConfig pipelineConfig, String entityType, List<IntegrationObject> bizObjects) {
        // Only the two push pipeline classes are filtered by history; any other pipeline class
        // gets its objects back unchanged.
        String className = pipelineConfig.getPipeline();
        String[] pushPipelineList = new String[]{ListenerPushPipeline.class.getName(), RelationPushPipeline.class.getName()};
        if (!ArrayUtils.contains(pushPipelineList, className)) {
            return bizObjects;
        }
        // 源单分录上一次下推剩余数量map{key:源单分录内码，value-源单分录剩余数量}
        Map<Long, BigDecimal> remainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig, entityType, bizObjects, false);
        // Example: an entry with remaining quantity 0 is dropped, one with 3 is kept, and one with
        // no record is kept; a negative remainder is also dropped.
        return bizObjects.stream().filter(item -> {
            BigDecimal remainQty = remainQtyMap.get(item.getEntryPkValue());
            if (null != remainQty) {
                return remainQty.compareTo(BigDecimal.ZERO) > 0;
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Builds the key from the serial number, bill ids, entity, operation key, listener number and
     * pipeline number. The runtime class name is used both as the tag and as the generator's first
     * argument. The listener and pipeline configs must be present here, or this throws.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extensionContext) {
        CommonParam commonParam = (CommonParam) param;
        String configJson = commonParam.getString("config");
        PushParam pushParam = SerializationUtils.deSerializeFromBase64(configJson);
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(pushParam.getBizNo());
        idempotentKey.setBillIds(pushParam.getBillIds());
        idempotentKey.setEntityNumber(pushParam.getEntityNumber());
        idempotentKey.setOpKey(pushParam.getOpKey());
        idempotentKey.setListenerNumber(pushParam.getListenerConfig().getNumber());
        idempotentKey.setActionNumber(pushParam.getPipelineConfig().getPipeNumber());
        idempotentKey.setTag(this.getClass().getName());
        return IdempotentPropertiesUtils.generate(this.getClass().getName(), idempotentKey);
    }

    /**
     * 下推参数
     */
    public static class PushParam extends CommonParam {

        /**
         * 流水号
         */
        private String bizNo;

        /**
         * 实体标识
         */
        private String entityNumber;

        /**
         * 单据id列表
         */
        private List<Long> billIds;

        /**
         * 单据操作
         */
        private String opKey;

        /**
         * 监听对象配置
         */
        private ListenerConfig listenerConfig;

        /**
         * 流水线配置
         */
        private PipelineConfig pipelineConfig;

        /**
         * 用户id
         */
        private Long userId;

        /**
         * 集成日志id
         */
        private List<Long> logIds;

        public String getBizNo() {
            return bizNo;
        }

        /**
         * Setters return this, so a PushParam can be filled in one chained expression before
         * serialization.
         */
        public PushParam setBizNo(String bizNo) {
            this.bizNo = bizNo;
            return this;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public PushParam setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
            return this;
        }

        /**
         * The same list drives bill loading, the adaptor, the idempotency key and the dataCount
         * metric label.
         */
        public List<Long> getBillIds() {
            return billIds;
        }

        public PushParam setBillIds(List<Long> billIds) {
            this.billIds = billIds;
            return this;
        }

        public String getOpKey() {
            return opKey;
        }

        public PushParam setOpKey(String opKey) {
            this.opKey = opKey;
            return this;
        }

        public ListenerConfig getListenerConfig() {
            return listenerConfig;
        }

        public PushParam setListenerConfig(ListenerConfig listenerConfig) {
            this.listenerConfig = listenerConfig;
            return this;
        }

        public PipelineConfig getPipelineConfig() {
            return pipelineConfig;
        }

        public PushParam setPipelineConfig(PipelineConfig pipelineConfig) {
            this.pipelineConfig = pipelineConfig;
            return this;
        }

        public Long getUserId() {
            return userId;
        }

        public PushParam setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public List<Long> getLogIds() {
            return logIds;
        }

        /**
         * These ids are passed to updateLog on success or to updateMonitorLog together with the
         * exception on failure.
         */
        public PushParam setLogIds(List<Long> logIds) {
            this.logIds = logIds;
            return this;
        }
    }
}
