/*
 * Holds one matching pair: a source-side field name and the relation-side field it is matched
 * against.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * 匹配字段对: 来源侧字段与关联侧字段
 */
public class MatcherPropConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MatcherConfig.revert swaps these two names when it mirrors a config.
     */
    private String sourcePropName;
    private String relationPropName;

    public String getSourcePropName() {
        return sourcePropName;
    }

    public void setSourcePropName(String sourcePropName) {
        this.sourcePropName = sourcePropName;
    }

    public String getRelationPropName() {
        return relationPropName;
    }

    public void setRelationPropName(String relationPropName) {
        this.relationPropName = relationPropName;
    }
}
