/*
 * Calls a configured service with the entity name of the first object and the distinct ids of the
 * bills behind the objects, then returns null because no target bills are produced.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Services;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ServiceInvokePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;

/**
 * 服务调用流水线：以监听单据标识和单据id调用配置的服务，不生成目标单
 */
public enum ServiceInvokePipeline implements AbstractPipeline {
    INSTANCE;

    private static final Log log = LogFactory.getLog(ServiceInvokePipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        ServiceInvokePipelineConfig config = (ServiceInvokePipelineConfig) pipelineConfig;
        // Several rows of one bill collapse to one id, and first-seen order is kept.
        List<Object> billIds = filterDataEntities.stream().map(IntegrationObject::getBillPkValue).distinct()
                .collect(Collectors.toList());
        log.info("调用服务:{}.{}", config.getServiceName(), config.getMethodName());
        // At least one object is required, since the entity name comes from the first one; all ids
        // are sent under that single entity name.
        Services.invoke(config.getServiceName(), config.getMethodName(), filterDataEntities.get(0).getBillNumber(), billIds);
        return null;
    }
}
