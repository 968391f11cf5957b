/*
 * Carries one listener configuration: the operation it watches on a bill, the filters that select
 * matching bills, a synchronous flag and the pipelines it triggers.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 监听配置(msisv_ecologicmonitor)
 */
public class ListenerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    /**
     * 监听的操作
     */
    private String operateKey;
    private String operateName;
    /**
     * 监听对象: 单据及过滤条件所在的分录
     */
    private BizObjectConfig listenerBizObjectConfig;
    /**
     * 监听对象过滤公式
     */
    private String filterExpression;
    /**
     * This is a primitive flag, so it reads false until it is set.
     */
    private boolean sync;
    /**
     * 序列化的监听过滤条件
     */
    private String qfilterStr;
    /**
     * Typed as the abstract base class, so any non-null element is an instance of a subclass such
     * as PushPipelineConfig.
     */
    private List<PipelineConfig> pipelineConfigs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public BizObjectConfig getListenerBizObjectConfig() {
        return listenerBizObjectConfig;
    }

    public void setListenerBizObjectConfig(BizObjectConfig listenerBizObjectConfig) {
        this.listenerBizObjectConfig = listenerBizObjectConfig;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getQfilterStr() {
        return qfilterStr;
    }

    public void setQfilterStr(String qfilterStr) {
        this.qfilterStr = qfilterStr;
    }

    public List<PipelineConfig> getPipelineConfigs() {
        return pipelineConfigs;
    }

    public void setPipelineConfigs(List<PipelineConfig> pipelineConfigs) {
        this.pipelineConfigs = pipelineConfigs;
    }
}
