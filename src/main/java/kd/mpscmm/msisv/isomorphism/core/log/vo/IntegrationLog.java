/*
 * Mutable record of one monitor log entry that carries the operation, listener, pipeline, bill and
 * outcome of one integration run. Every setter returns this, so a log can be filled in one chained
 * expression. clone gives a field-by-field copy: the copies share the same Date object for
 * executeTime, so changing that Date in place changes it in both, while the strings and boxed ids
 * can't be changed in place. listenerConfigNumber can be set but is never read back, and batchNo
 * can be read but never set.
 */
package kd.mpscmm.msisv.isomorphism.core.log.vo;

import java.util.Date;

/**
 * 集成日志, 对应 msisv_monitorlog 的一行
 */
public class IntegrationLog implements Cloneable {

    private String entityNumber;
    private String opKey;
    private String opName;
    private String listenerConfigName;
    private String listenerConfigNumber;
    /**
     * Mutable Date, shared with clones.
     */
    private Date executeTime;
    private String pipelineType;
    private String pipelineName;
    private String pipelineNumber;
    /**
     * Defaults to false; kept apart from success, so a run can be marked finished and failed at
     * once.
     */
    private boolean finish;
    /**
     * Defaults to false until it is set explicitly.
     */
    private boolean success;
    private String resultLog;
    private String traceId;
    /**
     * Boxed, so an unset user stays null, unlike the two boolean flags.
     */
    private Long userId;
    private String bizNo;
    /**
     * Boxed, so it is null until it is set.
     */
    private Long billId;
    private String billNo;
    /**
     * 批次号, 目前未设置
     */
    private String batchNo;

    /**
     * 浅复制
     */
    @Override
    public IntegrationLog clone() {
        try {
            // Object.clone copies every field value, including the reference to executeTime.
            return (IntegrationLog) super.clone();
        } catch (CloneNotSupportedException e) {
            // Can't be reached, because the class implements Cloneable; it only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Returns this so that calls chain; the other setters follow the same pattern.
     */
    public IntegrationLog setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public String getOpKey() {
        return opKey;
    }

    public IntegrationLog setOpKey(String opKey) {
        this.opKey = opKey;
        return this;
    }

    public String getOpName() {
        return opName;
    }

    public IntegrationLog setOpName(String opName) {
        this.opName = opName;
        return this;
    }

    public String getListenerConfigName() {
        return listenerConfigName;
    }

    public IntegrationLog setListenerConfigName(String listenerConfigName) {
        this.listenerConfigName = listenerConfigName;
        return this;
    }

    public IntegrationLog setListenerConfigNumber(String listenerConfigNumber) {
        this.listenerConfigNumber = listenerConfigNumber;
        return this;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public IntegrationLog setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
        return this;
    }

    public String getPipelineType() {
        return pipelineType;
    }

    public IntegrationLog setPipelineType(String pipelineType) {
        this.pipelineType = pipelineType;
        return this;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public IntegrationLog setPipelineName(String pipelineName) {
        this.pipelineName = pipelineName;
        return this;
    }

    public String getPipelineNumber() {
        return pipelineNumber;
    }

    public IntegrationLog setPipelineNumber(String pipelineNumber) {
        this.pipelineNumber = pipelineNumber;
        return this;
    }

    public boolean isFinish() {
        return finish;
    }

    public IntegrationLog setFinish(boolean finish) {
        this.finish = finish;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public IntegrationLog setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getResultLog() {
        return resultLog;
    }

    public IntegrationLog setResultLog(String resultLog) {
        this.resultLog = resultLog;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public IntegrationLog setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public IntegrationLog setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public String getBizNo() {
        return bizNo;
    }

    public IntegrationLog setBizNo(String bizNo) {
        this.bizNo = bizNo;
        return this;
    }

    public Long getBillId() {
        return billId;
    }

    public IntegrationLog setBillId(Long billId) {
        this.billId = billId;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public IntegrationLog setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getBatchNo() {
        return batchNo;
    }
}
