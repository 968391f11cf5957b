/*
 * Holds the result of a split as two lists that stay aligned, so the relation object at index i
 * pairs with the target object at the same index and both lists must have equal length.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.List;

/**
 * 拆分结果: 关联对象与目标对象按下标一一对应
 */
public class SplitResultObject {

    private final List<IntegrationObject> relationObjectList;
    private final List<IntegrationObject> targetObjectList;

    public SplitResultObject(List<IntegrationObject> relationObjectList, List<IntegrationObject> targetObjectList) {
        this.relationObjectList = relationObjectList;
        this.targetObjectList = targetObjectList;
    }

    public List<IntegrationObject> getRelationObjectList() {
        return relationObjectList;
    }

    public List<IntegrationObject> getTargetObjectList() {
        return targetObjectList;
    }
}
