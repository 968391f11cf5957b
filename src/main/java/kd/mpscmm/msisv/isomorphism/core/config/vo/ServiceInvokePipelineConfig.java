/*
 * Names a service and one of its methods for a service invocation pipeline; apart from these it
 * has only the fields it inherits from PipelineConfig.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

/**
 * 服务调用流水线配置, 由监听配置中的JSON按字段名填充
 */
public class ServiceInvokePipelineConfig extends PipelineConfig {

    private static final long serialVersionUID = 1L;

    /**
     * 要调用的服务
     */
    private String serviceName;
    /**
     * 服务的方法
     */
    private String methodName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
