/*
 * Runs a linked push in three stages. First, the relation objects are grouped and each group is
 * matched back to source objects. Next, the matched sources are filtered and converted by BOTP
 * into target bills. Then each group's relation objects are split against only the targets traced
 * to that group's own sources. The split results feed quantity assignment, serial-number info,
 * link building and push records, which are all returned together in one TargetBillOperator. The
 * remaining quantities already pushed are queried once at the start and passed to every split.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.helper.LinkHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.SnHelper;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.CarrySnInfo;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ConvertResult;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.generate.BotpBillGenerator;
import kd.mpscmm.msisv.isomorphism.core.engine.group.BillGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.match.BillMatcher;
import kd.mpscmm.msisv.isomorphism.core.engine.queue.SplitQueue;
import kd.mpscmm.msisv.isomorphism.core.log.service.UnionPushRecordService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 关联下推流水线
 *
 */
public enum RelationPushPipeline implements AbstractPipeline {
    /**
     * The single enum constant makes this pipeline a singleton with no fields besides the logger,
     * so all working state in work lives in local variables.
     */
    INSTANCE;

    private static final Log log = LogFactory.getLog(RelationPushPipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行关联下推");
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        BotpConfig botpConfig = pushPipelineConfig.getBotpConfig();
        RelationObjectConfig relationObjectConfig = pushPipelineConfig.getRelationObjectConfig();
        // The bill number is read from the first element only, so an empty filterDataEntities list
        // fails here with an IndexOutOfBoundsException before any query runs, and every element is
        // treated as having this same bill number.
        String entityType = filterDataEntities.get(0).getBillNumber();
        // 查询已下推的剩余数量
        final Map<Long, BigDecimal> relRemainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig,
                entityType, filterDataEntities, true);
        // 1.按匹配规则分组
        MatcherConfig matcherConfig = new MatcherConfig(botpConfig.getSourceBizObjectConfig(),
                relationObjectConfig.getRelationBizObjectConfig(), relationObjectConfig.getMatcherPropConfigList(),
                relationObjectConfig.getMatchMethod());
        // Grouping and matching below use only this reverted config, because filterDataEntities
        // holds relation objects; the forward matcherConfig is not used again in this method.
        MatcherConfig revertMatchConfig = matcherConfig.revert();
        // Gathers every source object matched by any group; this list is the only input to the
        // BOTP source filter and conversion.
        final List<IntegrationObject> botpSrcObjects = new ArrayList<>(filterDataEntities.size());
        // 2.关联对象分组后匹配botp来源对象
        final List<IntegrationGroup> relGroupList = BillGroup.groupBy(revertMatchConfig, filterDataEntities);
        List<IntegrationObject> relMatchSrcEmptyList = new ArrayList<>(filterDataEntities.size());
        for (IntegrationGroup relGroup : relGroupList) {
            final Map<String, Object> groupKey = relGroup.getGroupKey();
            List<IntegrationObject> srcObjects = BillMatcher.match(revertMatchConfig, groupKey,
                    relGroup.getGroupValues());
            // A group with no matching source is kept only for the log line below; its
            // matchObjects stay unset, so the second loop skips it as well.
            if (CollectionUtils.isEmpty(srcObjects)) {
                relMatchSrcEmptyList.addAll(relGroup.getGroupValues());
                continue;
            }
            relGroup.setMatchObjects(srcObjects);
            botpSrcObjects.addAll(srcObjects);
        }
        if (!relMatchSrcEmptyList.isEmpty()) {
            log.info("来源对象匹配为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(relMatchSrcEmptyList));
        }
        // Throws only when no group matched any source; if some groups matched, work goes on with
        // just those groups.
        if (CollectionUtils.isEmpty(botpSrcObjects)) {
            throw new KDBizException(MonitorResultLogConst.getRelMatchSrcEmptyMsg());
        }
        // 2.botp过滤
        List<IntegrationObject> filterSrcObjects = BillFilter.filter(botpSrcObjects,
                botpConfig.getSourceFilterCondition());
        if (CollectionUtils.isEmpty(filterSrcObjects)) {
            log.info("来源对象过滤为空:{}", MonitorLogUtils.getBillNoList(botpSrcObjects));
            // When the source filter removes everything, this method returns null instead of
            // throwing, so callers must handle a null operator.
            return null;
        }
        ConvertResult convertResult = BotpBillGenerator.generateBill(pushPipelineConfig.getBotpConfig(),
                filterSrcObjects);
        List<IntegrationObject> targetObjects = convertResult.getIntegrationObjects();
        if (CollectionUtils.isEmpty(targetObjects)) {
            log.info("botp目标对象为空:{}", MonitorLogUtils.getBillNoList(filterSrcObjects));
            throw new KDBizException(MonitorResultLogConst.getBotpTargetEmptyMsg());
        }
        // 3.botp目标对象,反向匹配关联对象,根据botp下推的来源关联数量,分配botp下推创建的目标对象
        final List<SplitResultObject> splitResultObjectList = new ArrayList<>(CollectionUtils.size(relGroupList));
        // This second pass walks the same groups in the same order, pairing each one with the
        // source objects it stored through setMatchObjects in the first pass.
        for (IntegrationGroup relGroup : relGroupList) {
            List<IntegrationObject> srcObjects = relGroup.getMatchObjects();
            if (ObjectUtils.isEmpty(srcObjects)) {
                log.info("分组勾稽处理匹配的来源对象为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(relGroup.getGroupValues()));
                continue;
            }
            // The relation filter runs per group only after conversion, so relation objects it
            // removes still helped pick the source objects but get no share of the targets.
            List<IntegrationObject> filterRelObjects = BillFilter.filter(relGroup.getGroupValues(),
                    relationObjectConfig.getRelationBillFilterExpression());
            if (CollectionUtils.isEmpty(filterRelObjects)) {
                log.info("关联对象过滤为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(relGroup.getGroupValues()));
                continue;
            }
            // Narrows the whole conversion output to the targets traced back to this group's
            // source objects, so targets are shared out only within the group that produced them.
            List<IntegrationObject> groupTargetObjects = BillMatcher.matchWithBotp(srcObjects, targetObjects);
            if (ObjectUtils.isEmpty(groupTargetObjects)) {
                log.info("根据关联关系查询关联目标对象为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(srcObjects));
                continue;
            }
            // Unlike the update pipeline's call, this one passes false together with the
            // remaining-quantity map queried at the start of work.
            final SplitResultObject splitResultObject = SplitQueue.split(relationObjectConfig, filterRelObjects,
                    groupTargetObjects, false, relRemainQtyMap);
            splitResultObjectList.add(splitResultObject);
        }
        // 4.拆分分录主表数量
        final List<DynamicObject> dynamicObjectList = assignAllTargetProps(splitResultObjectList,
                relationObjectConfig.getMasterQtyPropConfig(), relationObjectConfig.getBillAssignConfigList());
        log.info("关联下推完成");
        // 5.构建序列号信息
        final Map<Long, List<CarrySnInfo>> snInfoMap = SnHelper.buildSnInfo(splitResultObjectList, relationObjectConfig);
        // 6.构建关联
        LinkHelper.buildLink(splitResultObjectList, relationObjectConfig);
        // 7.构建关联下推信息
        List<UnionPushRecordObject> unionPushRecordObjectList = buildUnionPushRecordMap(
                botpConfig.getSourceBizObjectConfig().getBillNumber(), splitResultObjectList);
        return new TargetBillOperator().setTargetBillList(dynamicObjectList).setSnInfoMap(snInfoMap)
                .setAttachmentInfoMap(convertResult.getAttachmentInfoMap())
                .setUnionPushRecordList(unionPushRecordObjectList)
                .setOperationConfigList(pushPipelineConfig.getOperationConfigList());
    }

    /**
     * Builds one push record per target in each split result, pairing the relation object and the
     * target object at the same index, so each relation list must be at least as long as its
     * target list or get(idx) throws; the source side is resolved from the target through the
     * given source bill number.
     */
    private static List<UnionPushRecordObject> buildUnionPushRecordMap(String srcBillEntity,
                                                                       List<SplitResultObject> splitResultObjectList) {
        List<UnionPushRecordObject> unionPushRecordObjectList = new ArrayList<>(splitResultObjectList.size());
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
            List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();
            // CollectionUtils.size gives 0 for a null list, so a split result without targets adds
            // no records.
            int targetSize = CollectionUtils.size(targetObjectList);
            for (int idx = 0; idx < targetSize; idx++) {
                IntegrationObject relationObj = relationObjectList.get(idx);
                IntegrationObject targetObj = targetObjectList.get(idx);
                UnionPushRecordObject unionPushRecordObject = new UnionPushRecordObject();
                unionPushRecordObject.setSrcObj(BillMatcher.getSrcLink(srcBillEntity, targetObj));
                unionPushRecordObject.setRelObj(new UnionPushRecordObject.UnionPushEntity(relationObj));
                unionPushRecordObject.setTgtObj(new UnionPushRecordObject.UnionPushEntity(targetObj));
                unionPushRecordObjectList.add(unionPushRecordObject);
            }
        }
        return unionPushRecordObjectList;
    }
}
