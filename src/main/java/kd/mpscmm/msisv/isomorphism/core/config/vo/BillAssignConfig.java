/*
 * Holds one field-assignment rule for a target bill: which relation field feeds which target
 * field, through which assigner, with optional negation and a formula.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 目标单字段赋值配置
 */
public class BillAssignConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field on the relation object that the accumulate and cumulate assigners read as the incoming
     * value.
     */
    private String relationPropName;
    /**
     * 赋值器类型: A 覆盖, B 累加, C 累减, D 按比例拆分, F 公式
     */
    private String valueAssigner;
    /**
     * Field on the target object; the assigners read its current value and compute the new value
     * for it.
     */
    private String targetPropName;
    /**
     * 是否取负
     */
    private boolean negative;
    private String assignMethod;
    /**
     * 赋值公式(JSON)
     */
    private String conditionJson;

    public String getRelationPropName() {
        return relationPropName;
    }

    public void setRelationPropName(String relationPropName) {
        this.relationPropName = relationPropName;
    }

    public String getValueAssigner() {
        return valueAssigner;
    }

    public void setValueAssigner(String valueAssigner) {
        this.valueAssigner = valueAssigner;
    }

    public String getTargetPropName() {
        return targetPropName;
    }

    public void setTargetPropName(String targetPropName) {
        this.targetPropName = targetPropName;
    }

    /**
     * In the accumulate and cumulate assigners, true flips the sign of the relation value before
     * it is combined with the target value.
     */
    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public String getAssignMethod() {
        return assignMethod;
    }

    public void setAssignMethod(String assignMethod) {
        this.assignMethod = assignMethod;
    }

    public String getConditionJson() {
        return conditionJson;
    }

    public void setConditionJson(String conditionJson) {
        this.conditionJson = conditionJson;
    }
}
