/*
 * Pairs a source side and a relation side with the field pairs used to match them and a match
 * method; revert builds the mirrored config for matching in the other direction.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 匹配配置: 来源侧与关联侧业务对象及其匹配字段
 */
public class MatcherConfig {

    /**
     * The field references are final, so revert returns a new config instead of changing this one.
     */
    private final BizObjectConfig sourceBizObjectConfig;
    private final BizObjectConfig relationBizObjectConfig;
    private final List<MatcherPropConfig> matcherPropConfigList;
    /**
     * 匹配方式, "B" 按单据转换关系匹配
     */
    private final String matchMethod;

    public MatcherConfig(BizObjectConfig sourceBizObjectConfig, BizObjectConfig relationBizObjectConfig,
                         List<MatcherPropConfig> matcherPropConfigList, String matchMethod) {
        this.sourceBizObjectConfig = sourceBizObjectConfig;
        this.relationBizObjectConfig = relationBizObjectConfig;
        this.matcherPropConfigList = matcherPropConfigList;
        this.matchMethod = matchMethod;
    }

    /**
     * Any other value, including null, yields false.
     */
    public boolean isBotpMatch() {
        return "B".equals(matchMethod);
    }

    /**
     * 交换来源侧与关联侧(含每对匹配字段), 返回新配置, 原配置不变
     */
    public MatcherConfig revert() {
        // A null list stays null in the reverted config rather than becoming empty.
        List<MatcherPropConfig> revertList = null;
        if (matcherPropConfigList != null) {
            revertList = new ArrayList<>(matcherPropConfigList.size());
            for (MatcherPropConfig propConfig : matcherPropConfigList) {
                // Example: the pair source qty, relation baseqty becomes source baseqty, relation
                // qty.
                MatcherPropConfig revertProp = new MatcherPropConfig();
                revertProp.setSourcePropName(propConfig.getRelationPropName());
                revertProp.setRelationPropName(propConfig.getSourcePropName());
                revertList.add(revertProp);
            }
        }
        // The match method carries over unchanged, so reverting twice gives a config with the same
        // content as the original.
        return new MatcherConfig(relationBizObjectConfig, sourceBizObjectConfig, revertList, matchMethod);
    }

    public BizObjectConfig getSourceBizObjectConfig() {
        return sourceBizObjectConfig;
    }

    public BizObjectConfig getRelationBizObjectConfig() {
        return relationBizObjectConfig;
    }

    public List<MatcherPropConfig> getMatcherPropConfigList() {
        return matcherPropConfigList;
    }

    public String getMatchMethod() {
        return matchMethod;
    }
}
