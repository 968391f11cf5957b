/*
 * Common base for all pipeline configurations, holding the identity fields, the type code and the
 * target operations; subclasses add the settings for push, relation update or service invocation.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 流水线配置基类
 */
public abstract class PipelineConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 流水线实现类的类名
     */
    private String pipeline;
    /**
     * Boxed Long, so it is null until it is set.
     */
    private Long pipelineId;
    private String pipeNumber;
    private String pipeName;
    /**
     * A 联合下推, B 关联更新, C 服务调用
     */
    private String pipeType;
    /**
     * 目标单操作
     */
    private List<OperationConfig> operationConfigList;

    /**
     * 反序列化后的初始化钩子。反序列化得到的配置已完整, 无需再做设置, 故为空实现。
     */
    public void init() {
    }

    public String getPipeline() {
        return pipeline;
    }

    public void setPipeline(String pipeline) {
        this.pipeline = pipeline;
    }

    public Long getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(Long pipelineId) {
        this.pipelineId = pipelineId;
    }

    public String getPipeNumber() {
        return pipeNumber;
    }

    public void setPipeNumber(String pipeNumber) {
        this.pipeNumber = pipeNumber;
    }

    public String getPipeName() {
        return pipeName;
    }

    public void setPipeName(String pipeName) {
        this.pipeName = pipeName;
    }

    public String getPipeType() {
        return pipeType;
    }

    public void setPipeType(String pipeType) {
        this.pipeType = pipeType;
    }

    /**
     * Each element pairs an operation key with its own condition.
     */
    public List<OperationConfig> getOperationConfigList() {
        return operationConfigList;
    }

    public void setOperationConfigList(List<OperationConfig> operationConfigList) {
        this.operationConfigList = operationConfigList;
    }
}
