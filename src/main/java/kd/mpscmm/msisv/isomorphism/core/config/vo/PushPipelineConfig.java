/*
 * Configures a push pipeline: a bill conversion described by BotpConfig, plus an optional relation
 * object configuration.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

/**
 * 联合下推流水线配置(msisv_unionpush)
 */
public class PushPipelineConfig extends PipelineConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Source and target levels for the push come from this object, not from fields of the pipeline
     * itself.
     */
    private BotpConfig botpConfig;
    /**
     * 关联对象配置, 未勾选关联对象时为null
     */
    private RelationObjectConfig relationObjectConfig;

    public BotpConfig getBotpConfig() {
        return botpConfig;
    }

    public void setBotpConfig(BotpConfig botpConfig) {
        this.botpConfig = botpConfig;
    }

    public RelationObjectConfig getRelationObjectConfig() {
        return relationObjectConfig;
    }

    public void setRelationObjectConfig(RelationObjectConfig relationObjectConfig) {
        this.relationObjectConfig = relationObjectConfig;
    }
}
