/*
 * Names one operation to run on target bills, with an optional condition formula.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 目标单操作配置
 */
public class OperationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 执行条件公式, 为空时总是执行
     */
    private String conditionExpression;
    /**
     * Key of the operation to run, kept separate from its condition.
     */
    private String operationKey;

    public String getConditionExpression() {
        return conditionExpression;
    }

    public void setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
