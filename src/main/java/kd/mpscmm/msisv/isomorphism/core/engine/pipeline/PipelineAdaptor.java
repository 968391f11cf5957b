/*
 * Runs a configured pipeline as an idempotent, transactional distributed-transaction service step.
 * work packs bizNo, the config and the objects into a PipelineParam, opens a new transaction and
 * calls execute. execute checks an idempotency key built from the listener config, bill ids, bizNo
 * and pipe number. doExecute picks the pipeline implementation by class name, runs workAndSave and
 * serialises the TargetBillOperator to JSON, which work then deserialises back. The constructor
 * fields are read by work and by key building.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.concurrent.ResultCopyStrategy;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.IdempotentPropertiesUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;

/**
 * 管道适配器
 */
public class PipelineAdaptor extends BaseECService implements IdempotentService, AbstractPipeline {

    private static final Log log = LogFactory.getLog(PipelineAdaptor.class);

    /**
     * doExecute writes and work reads the JSON result under this key, so both must use the same
     * key.
     */
    private static final String PIPELINE_RESULT = "result";

    /**
     * listenerConfig and billIds go into the idempotent key. bizNo is copied into PipelineParam by
     * work, and the key reads it back from the param.
     */
    private ListenerConfig listenerConfig;
    private String bizNo;
    private List<Long> billIds;

    public PipelineAdaptor(ListenerConfig listenerConfig, String bizNo, List<Long> billIds) {
        this.listenerConfig = listenerConfig;
        this.bizNo = bizNo;
        this.billIds = billIds;
    }

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {

        if (this instanceof IdempotentService) {
            IdempotentProperties idemProp = getIdempotentProperties(param, lastReturn);
            // When the helper reports a concurrent or repeated call for the same key, the stored
            // result is copied into a CommonDtxResponse and the pipeline is not run again.
            boolean isConcurrent = IdempotentServiceHelper.idempotent(idemProp);
            if (isConcurrent) {
                return (DtxResponse) ResultCopyStrategy.result(idemProp, CommonDtxResponse.class);
            }

            // Completion is recorded with the JSON result inside the same transaction handle that
            // ran the pipeline. When called from work, TX.required joins the transaction that work
            // opened with requiresNew.
            try (TXHandle h = TX.required()) {
                try {
                    DtxResponse dtxResponse = doExecute(param, lastReturn);
                    String result = JsonUtils.getParasStr(dtxResponse);
                    IdempotentServiceHelper.executeCompleted(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey(), idemProp.getConcurrentPolicy(), result);
                    return dtxResponse;
                } catch (Exception e) {
                    // On any exception the transaction is marked for rollback and the idempotent
                    // record is flagged as failed before rethrowing. This lets the same key be
                    // attempted again and lets work's catch classify the error.
                    h.markRollback();
                    IdempotentServiceHelper.executeException(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey());
                    throw e;
                }

            }
        } else {
            return doExecute(param, lastReturn);
        }
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        // param must be a PipelineParam; work is the caller that builds one.
        PipelineParam pipelineParam = (PipelineParam) param;

        // 业务幂等键
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(pipelineParam.getBizNo());
        idempotentKey.setEntityNumber(listenerConfig.getListenerBizObjectConfig().getBillNumber());
        idempotentKey.setBillIds(billIds);
        idempotentKey.setOpKey(listenerConfig.getOperateKey());
        idempotentKey.setListenerNumber(listenerConfig.getNumber());
        idempotentKey.setActionNumber(pipelineParam.getPipelineConfig().getPipeNumber());
        // Both the tag and the generated properties use the runtime class name, so a subclass gets
        // keys separate from this class.
        idempotentKey.setTag(this.getClass().getName());

        IdempotentProperties idempotentProperties = IdempotentPropertiesUtils.generate(this.getClass().getName(), idempotentKey);
        // The concurrency policy is set after generation, so QUICK_RETURN is the value used by
        // execute's idempotency calls.
        idempotentProperties.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idempotentProperties;
    }

    protected DtxResponse doExecute(Object param, Object lastReturn) {
        PipelineParam pipelineParam = (PipelineParam) param;
        PipelineConfig pipelineConfig = pipelineParam.getPipelineConfig();
        // The pipeline is chosen from the class name stored in the config, and workAndSave
        // receives the objects passed in through work.
        TargetBillOperator targetBillOperator = findPipeline(pipelineConfig.getPipeline()).workAndSave(pipelineConfig, pipelineParam.getBizObjects());

        CommonDtxResponse commonDtxResponse = new CommonDtxResponse();
        // A null operator, for example from ListenerPushPipeline when no source passes its BOTP
        // filter, is stored as an empty string. work treats that as blank and returns null.
        if (null != targetBillOperator) {
            commonDtxResponse.put(PIPELINE_RESULT, SerializationUtils.toJsonString(targetBillOperator));
        } else {
            commonDtxResponse.put(PIPELINE_RESULT, "");
        }

        return commonDtxResponse;
    }


    /**
     * Matching is by exact fully qualified class name. Any name that matches none of the four,
     * including null, falls back to ServiceInvokePipeline.
     */
    private AbstractPipeline findPipeline(String className) {
        if (SimplePushPipeline.class.getName().equals(className)) {
            return SimplePushPipeline.INSTANCE;
        }
        if (ListenerPushPipeline.class.getName().equals(className)) {
            return ListenerPushPipeline.INSTANCE;
        }
        if (RelationPushPipeline.class.getName().equals(className)) {
            return RelationPushPipeline.INSTANCE;
        }
        if (RelationUpdatePipeline.class.getName().equals(className)) {
            return RelationUpdatePipeline.INSTANCE;
        }

        return ServiceInvokePipeline.INSTANCE;
    }

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        PipelineParam pipelineParam = new PipelineParam();
        pipelineParam.setBizNo(bizNo);
        pipelineParam.setPipelineConfig(pipelineConfig);
        pipelineParam.setBizObjects(filterDataEntities);

        // requiresNew runs the pipeline apart from the caller's transaction. A KDException
        // propagates as is, and any other exception is wrapped in a KDBizException with the
        // pipeline error message.
        try (TXHandle h = TX.requiresNew()) {
            CommonDtxResponse commonDtxResponse = (CommonDtxResponse) execute(pipelineParam, null);
            String result = commonDtxResponse.getString(PIPELINE_RESULT);
            if (StringUtils.isBlank(result)) {
                return null;
            }

            return SerializationUtils.fromJsonString(result, TargetBillOperator.class);
        } catch (KDException kdeException) {
            throw kdeException;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        }
    }

    /**
     * Carries bizNo, the config and the objects from work through execute to doExecute and
     * getIdempotentProperties. Its setters return this so calls can be chained.
     */
    public static class PipelineParam {

        private String bizNo;
        private PipelineConfig pipelineConfig;
        private List<IntegrationObject> bizObjects;

        public String getBizNo() {
            return bizNo;
        }

        public PipelineParam setBizNo(String bizNo) {
            this.bizNo = bizNo;
            return this;
        }

        public PipelineConfig getPipelineConfig() {
            return pipelineConfig;
        }

        public PipelineParam setPipelineConfig(PipelineConfig pipelineConfig) {
            this.pipelineConfig = pipelineConfig;
            return this;
        }

        public List<IntegrationObject> getBizObjects() {
            return bizObjects;
        }

        public PipelineParam setBizObjects(List<IntegrationObject> bizObjects) {
            this.bizObjects = bizObjects;
            return this;
        }
    }
}
