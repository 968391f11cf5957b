/*
 * Configures a relation update pipeline: a relation object plus a target bill level and target
 * filter, used to find the existing target bills to update.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

/**
 * 关联更新流水线配置(msisv_relateupdate)
 */
public class RelationUpdatePipelineConfig extends PipelineConfig {

    private static final long serialVersionUID = 1L;

    private RelationObjectConfig relationObjectConfig;
    /**
     * Unlike PushPipelineConfig, the target side is set directly here instead of through a
     * BotpConfig.
     */
    private BizObjectConfig targetBizObjectConfig;
    private String targetBillFilterExpression;

    public RelationObjectConfig getRelationObjectConfig() {
        return relationObjectConfig;
    }

    public void setRelationObjectConfig(RelationObjectConfig relationObjectConfig) {
        this.relationObjectConfig = relationObjectConfig;
    }

    public BizObjectConfig getTargetBizObjectConfig() {
        return targetBizObjectConfig;
    }

    public void setTargetBizObjectConfig(BizObjectConfig targetBizObjectConfig) {
        this.targetBizObjectConfig = targetBizObjectConfig;
    }

    public String getTargetBillFilterExpression() {
        return targetBillFilterExpression;
    }

    public void setTargetBillFilterExpression(String targetBillFilterExpression) {
        this.targetBillFilterExpression = targetBillFilterExpression;
    }
}
