/*
 * Holds one bucket of integration objects that share the same match-field values, together with
 * the key used to look up related rows and the related rows found for it.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按匹配字段值分组的一组集成对象
 */
public class IntegrationGroup {

    /**
     * 分组键: 匹配字段 -> 值
     */
    private final Map<String, Object> groupKey;
    /**
     * Starts empty; callers fill it through getGroupValues, which returns this live list.
     */
    private final List<IntegrationObject> groupValues = new ArrayList<>();
    /**
     * 本组匹配到的对象, 未匹配时为null
     */
    private List<IntegrationObject> matchObjects;

    public IntegrationGroup(Map<String, Object> groupKey) {
        this.groupKey = groupKey;
    }

    public Map<String, Object> getGroupKey() {
        return groupKey;
    }

    public List<IntegrationObject> getGroupValues() {
        return groupValues;
    }

    public List<IntegrationObject> getMatchObjects() {
        return matchObjects;
    }

    public void setMatchObjects(List<IntegrationObject> matchObjects) {
        this.matchObjects = matchObjects;
    }
}
