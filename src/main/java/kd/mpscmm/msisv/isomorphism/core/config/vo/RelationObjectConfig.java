/*
 * Describes the relation object used by push and relation update pipelines: its bill and entry,
 * its filter, how it is matched, whether to link and carry serial numbers, and which target fields
 * to assign from it.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 关联对象配置
 */
public class RelationObjectConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ProportionSplitAssigner reads the target quantity name from a MasterQtyPropConfig, so this
     * must be set when an assignment rule uses proportional split.
     */
    private MasterQtyPropConfig masterQtyPropConfig;
    private BizObjectConfig relationBizObjectConfig;
    private String relationBillFilterExpression;
    /**
     * 是否携带序列号
     */
    private boolean carrySn;
    /**
     * 匹配方式, "B" 按单据转换关系匹配
     */
    private String matchMethod;
    /**
     * 是否建立关联关系
     */
    private boolean link;
    /**
     * 关联关系类型, "B" 分录级, 其余表头级
     */
    private String linkType;
    /**
     * Field pairs for matching; MatcherConfig takes a list of the same type and can mirror it with
     * revert.
     */
    private List<MatcherPropConfig> matcherPropConfigList;
    /**
     * Each entry names its own assigner type, so one relation object can mix overwrite,
     * accumulate, split and formula rules.
     */
    private List<BillAssignConfig> billAssignConfigList;

    public MasterQtyPropConfig getMasterQtyPropConfig() {
        return masterQtyPropConfig;
    }

    public void setMasterQtyPropConfig(MasterQtyPropConfig masterQtyPropConfig) {
        this.masterQtyPropConfig = masterQtyPropConfig;
    }

    public BizObjectConfig getRelationBizObjectConfig() {
        return relationBizObjectConfig;
    }

    public void setRelationBizObjectConfig(BizObjectConfig relationBizObjectConfig) {
        this.relationBizObjectConfig = relationBizObjectConfig;
    }

    public String getRelationBillFilterExpression() {
        return relationBillFilterExpression;
    }

    public void setRelationBillFilterExpression(String relationBillFilterExpression) {
        this.relationBillFilterExpression = relationBillFilterExpression;
    }

    public boolean isCarrySn() {
        return carrySn;
    }

    public void setCarrySn(boolean carrySn) {
        this.carrySn = carrySn;
    }

    public String getMatchMethod() {
        return matchMethod;
    }

    public void setMatchMethod(String matchMethod) {
        this.matchMethod = matchMethod;
    }

    /**
     * Boolean getter named with the get prefix rather than is.
     */
    public boolean getLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public List<MatcherPropConfig> getMatcherPropConfigList() {
        return matcherPropConfigList;
    }

    public void setMatcherPropConfigList(List<MatcherPropConfig> matcherPropConfigList) {
        this.matcherPropConfigList = matcherPropConfigList;
    }

    public List<BillAssignConfig> getBillAssignConfigList() {
        return billAssignConfigList;
    }

    public void setBillAssignConfigList(List<BillAssignConfig> billAssignConfigList) {
        this.billAssignConfigList = billAssignConfigList;
    }
}
