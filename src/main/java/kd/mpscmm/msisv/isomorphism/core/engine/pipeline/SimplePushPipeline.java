/*
 * Pushes the listened bills straight to target bills through one BOTP rule. The source objects are
 * expanded and filtered, then converted, and each target row is paired with the source row its
 * link points to. The result bundles the unsaved target bills, their attachments, these push
 * records and the configured operations for the later operation step. An empty source set returns
 * null, while an empty conversion result throws a business exception.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ConvertResult;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.generate.BotpBillGenerator;
import kd.mpscmm.msisv.isomorphism.core.engine.match.BillMatcher;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 简单下推流水线：不涉及关联对象，监听单据直接botp转换为目标单
 */
public enum SimplePushPipeline implements AbstractPipeline {
    INSTANCE;

    private static final Log log = LogFactory.getLog(SimplePushPipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行简单下推");
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        BotpConfig botpConfig = pushPipelineConfig.getBotpConfig();
        // 1.按来源单据配置展开并过滤来源对象，无数据则忽略执行
        List<IntegrationObject> srcObjects = BillFilter.filter(
                botpConfig.getSourceBizObjectConfig().expand(filterDataEntities), botpConfig.getSourceFilterCondition());
        // Nothing passed the filter, so no conversion is attempted and null is returned.
        if (CollectionUtils.isEmpty(srcObjects)) {
            log.info("botp来源对象为空:{}", MonitorLogUtils.getBillNoList(filterDataEntities));
            return null;
        }
        // 2.botp转换
        ConvertResult convertResult = BotpBillGenerator.generateBill(botpConfig, srcObjects);
        List<IntegrationObject> targetObjects = convertResult.getIntegrationObjects();
        // Sources existed but the rule produced no rows; this is raised as an error instead of
        // being returned as an empty result.
        if (CollectionUtils.isEmpty(targetObjects)) {
            log.info("botp目标对象为空,来源单据:{}", MonitorLogUtils.getBillNoList(srcObjects));
            throw new KDBizException(MonitorResultLogConst.getBotpTargetEmptyMsg());
        }
        // 3.来源单和目标单的下推记录
        String srcBillEntity = botpConfig.getSourceBizObjectConfig().getBillNumber();
        List<UnionPushRecordObject> unionPushRecordObjectList = new ArrayList<>(targetObjects.size());
        for (IntegrationObject targetObj : targetObjects) {
            UnionPushRecordObject unionPushRecordObject = new UnionPushRecordObject();
            unionPushRecordObject.setSrcObj(BillMatcher.getSrcLink(srcBillEntity, targetObj));
            // One record per target row, so the record list is as long as the target object list.
            unionPushRecordObject.setTgtObj(new UnionPushRecordObject.UnionPushEntity(targetObj));
            unionPushRecordObjectList.add(unionPushRecordObject);
        }
        log.info("简单下推完成");
        // The serial-number map is not set here, so it stays null on the returned object.
        return new TargetBillOperator()
                .setTargetBillList(convert2DynamicObject(targetObjects))
                .setAttachmentInfoMap(convertResult.getAttachmentInfoMap())
                .setUnionPushRecordList(unionPushRecordObjectList)
                .setOperationConfigList(pushPipelineConfig.getOperationConfigList());
    }
}
