/*
 * Describes one bill conversion step: the rule number, a filter formula on source bills, a target
 * filter expression, and the bill and entry level on each side.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 单据转换配置
 */
public class BotpConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 来源单过滤公式
     */
    private String sourceFilterCondition;
    /**
     * 转换规则编码(不是内码)
     */
    private String botpRuleId;
    private String targetBillFilterExpression;
    /**
     * The source and target sides each carry their own BizObjectConfig, so each can sit at a
     * different entry level and have its own charge-off key.
     */
    private BizObjectConfig sourceBizObjectConfig;
    private BizObjectConfig targetBizObjectConfig;

    public String getSourceFilterCondition() {
        return sourceFilterCondition;
    }

    public void setSourceFilterCondition(String sourceFilterCondition) {
        this.sourceFilterCondition = sourceFilterCondition;
    }

    /**
     * Holds the rule number described above; code that looks the rule up must match on that
     * number.
     */
    public String getBotpRuleId() {
        return botpRuleId;
    }

    public void setBotpRuleId(String botpRuleId) {
        this.botpRuleId = botpRuleId;
    }

    public String getTargetBillFilterExpression() {
        return targetBillFilterExpression;
    }

    public void setTargetBillFilterExpression(String targetBillFilterExpression) {
        this.targetBillFilterExpression = targetBillFilterExpression;
    }

    public BizObjectConfig getSourceBizObjectConfig() {
        return sourceBizObjectConfig;
    }

    public void setSourceBizObjectConfig(BizObjectConfig sourceBizObjectConfig) {
        this.sourceBizObjectConfig = sourceBizObjectConfig;
    }

    public BizObjectConfig getTargetBizObjectConfig() {
        return targetBizObjectConfig;
    }

    public void setTargetBizObjectConfig(BizObjectConfig targetBizObjectConfig) {
        this.targetBizObjectConfig = targetBizObjectConfig;
    }
}
