/*
 * Runs one operation on one target bill as a distributed-transaction service step and guards it
 * with an idempotency key. The key combines the business number, target entity, the single bill
 * id, operation key, listener number, pipeline number and this class name, so repeating a call
 * with the same values and business number counts as the same call. Calls that differ in any of
 * these, such as another pipeline on the same bill, are distinct. Concurrent calls with one key
 * follow the QUICK_RETURN policy.
 */
package kd.mpscmm.msisv.isomorphism.mservice;

import java.util.Collections;

import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.mpscmm.msisv.isomorphism.common.helper.OpHelper;
import kd.mpscmm.msisv.isomorphism.common.util.IdempotentPropertiesUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;

/**
 * 目标单操作幂等服务：对一张目标单执行一个操作，同一业务流水号下重复调用只执行一次
 */
public class OperatorIdempotentService extends BaseECService implements IdempotentService {

    @Override
    protected DtxResponse doExecute(Object param, Object extensionContext) {
        // The parameter must be a TargetOperatorParam, or the cast throws ClassCastException.
        TargetOperatorParam operatorParam = (TargetOperatorParam) param;
        // Wraps the single target id in an array, so each call operates on exactly one bill.
        OpHelper.executeOperate(operatorParam.getTargetEntityNumber(), new Object[]{operatorParam.getTargetFid()},
                operatorParam.getActionOp());
        // Returns an empty response; nothing about the operation's outcome is passed back here.
        return new CommonDtxResponse();
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extensionContext) {
        TargetOperatorParam operatorParam = (TargetOperatorParam) param;
        IdempotentKey idempotentKey = new IdempotentKey();
        idempotentKey.setBizNo(operatorParam.getBizNo());
        idempotentKey.setEntityNumber(operatorParam.getTargetEntityNumber());
        idempotentKey.setBillIds(Collections.singletonList(operatorParam.getTargetFid()));
        idempotentKey.setOpKey(operatorParam.getActionOp());
        // Both listenerConfig and pipelineConfig must be set, or building the key throws
        // NullPointerException.
        idempotentKey.setListenerNumber(operatorParam.getListenerConfig().getNumber());
        idempotentKey.setActionNumber(operatorParam.getPipelineConfig().getPipeNumber());
        // The class name serves as both the tag and the generator name, which keeps these keys
        // apart from keys built by other services.
        idempotentKey.setTag(this.getClass().getName());
        IdempotentProperties idempotentProperties = IdempotentPropertiesUtils.generate(this.getClass().getName(), idempotentKey);
        // Sets how a concurrent call with the same key is handled.
        idempotentProperties.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idempotentProperties;
    }

    /**
     * 目标单操作参数
     */
    public static class TargetOperatorParam {
        /**
         * Part of the idempotency key; a new value counts as a new call.
         */
        private String bizNo;
        private ListenerConfig listenerConfig;
        private PipelineConfig pipelineConfig;
        private String actionOp;
        private String targetEntityNumber;
        /**
         * Primary key of the target bill, used both for the operation and in the key.
         */
        private Long targetFid;

        public String getBizNo() {
            return bizNo;
        }

        public void setBizNo(String bizNo) {
            this.bizNo = bizNo;
        }

        public ListenerConfig getListenerConfig() {
            return listenerConfig;
        }

        public void setListenerConfig(ListenerConfig listenerConfig) {
            this.listenerConfig = listenerConfig;
        }

        public PipelineConfig getPipelineConfig() {
            return pipelineConfig;
        }

        public void setPipelineConfig(PipelineConfig pipelineConfig) {
            this.pipelineConfig = pipelineConfig;
        }

        public String getActionOp() {
            return actionOp;
        }

        public void setActionOp(String actionOp) {
            this.actionOp = actionOp;
        }

        public String getTargetEntityNumber() {
            return targetEntityNumber;
        }

        public void setTargetEntityNumber(String targetEntityNumber) {
            this.targetEntityNumber = targetEntityNumber;
        }

        public Long getTargetFid() {
            return targetFid;
        }

        public void setTargetFid(Long targetFid) {
            this.targetFid = targetFid;
        }
    }
}
