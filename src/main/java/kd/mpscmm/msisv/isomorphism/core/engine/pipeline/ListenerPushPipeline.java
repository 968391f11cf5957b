/*
 * Turns a batch of listened source bills into new target bills. It filters the sources by the BOTP
 * source condition and converts them through BOTP. It then groups the input entities, matches each
 * group to relation bills and to the converted targets, and splits quantities in queue order. The
 * split results drive target field assignment, serial-number carry info, link building and
 * three-way push records, all returned in one TargetBillOperator. The remaining-quantity map read
 * at the start is handed to every split call. The result is null when no source passes the BOTP
 * filter, and a KDBizException is thrown when BOTP produces no targets.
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

/**
 * 同构数据集成监听下推管道
 */
public enum ListenerPushPipeline implements AbstractPipeline {

    /**
     * The single enum constant is the instance that PipelineAdaptor.findPipeline returns for this
     * class name. The enum has no instance fields, so every value a run uses is local to work.
     */
    INSTANCE;


    private static final Log log = LogFactory.getLog(ListenerPushPipeline.class);

    /**
     * 数据下推
     * 1. 对目标单源单/业务对象进行botp转单,得到botp的目标单集合
     *
     * @param pipelineConfig     配置管道
     * @param filterDataEntities 原始单据数据
     * @return 管道执行结果
     */
    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行监听下推");

        // The cast requires the caller to pass a PushPipelineConfig; any other PipelineConfig
        // subtype fails here with ClassCastException.
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig)pipelineConfig;
        BotpConfig botpConfig = pushPipelineConfig.getBotpConfig();
        RelationObjectConfig relationObjectConfig = pushPipelineConfig.getRelationObjectConfig();

        // 1.查询关联对象下推关系中,已下推的单据和分录行(从目标单分录行获取)
        String entityType = filterDataEntities.get(0).getBillNumber();
        // The entity type is read from the first element, so an empty input list throws
        // IndexOutOfBoundsException before any filtering, and every entry is treated as having
        // that bill number. The returned map is passed unchanged into each SplitQueue.split call
        // in step 7.4.
        Map<Long, BigDecimal> relRemainQtyMap = UnionPushRecordService.queryPushedRemainQty(pipelineConfig, entityType, filterDataEntities, true);

        // 2.构建匹配配置
        MatcherConfig matcherConfig = new MatcherConfig(
                botpConfig.getSourceBizObjectConfig(),
                relationObjectConfig.getRelationBizObjectConfig(),
                relationObjectConfig.getMatcherPropConfigList(),
                relationObjectConfig.getMatchMethod()
        );

        // 3.对botp来源对象进行过滤,无数据则忽略执行
        List<IntegrationObject> srcObjects = BillFilter.filter(filterDataEntities, botpConfig.getSourceFilterCondition());
        // An empty filter result ends the run quietly with null. PipelineAdaptor stores that as an
        // empty string and maps it back to null.
        if (CollectionUtils.isEmpty(srcObjects)) {
            log.info("botp来源对象为空:{}", MonitorLogUtils.getBillNoList(filterDataEntities));
            return null;
        }

        // 4.对目标单源单/业务对象进行botp转单,得到botp的目标单集合
        ConvertResult convertResult = BotpBillGenerator.generateBill(pushPipelineConfig.getBotpConfig(), srcObjects);
        List<IntegrationObject> targetObjects = convertResult.getIntegrationObjects();

        // 5.botp转换结果处理
        if (CollectionUtils.isEmpty(targetObjects)) {
            log.info("botp目标对象为空,来源单据:{}", MonitorLogUtils.getBillNoList(srcObjects));
            throw new KDBizException(MonitorResultLogConst.getBotpTargetEmptyMsg());
        }

        // 6.过滤后的逐张源单进行批次分组,得到一批源单分组
        List<IntegrationGroup> sourceGroupList = BillGroup.groupBy(matcherConfig, filterDataEntities);

        // 7.批量匹配关联单,寻找上下游关联单,得到一批关联新单集合
        List<SplitResultObject> splitResultObjectList = new ArrayList<>(CollectionUtils.size(sourceGroupList));
        // Groups are built from the full input list filterDataEntities rather than from
        // srcObjects. Each group is handled on its own. It is skipped when no relation bills
        // match, when none survive the relation filter, or when none of the BOTP targets match its
        // source rows. Only groups that reach 7.4 add a SplitResultObject, so the list can end up
        // empty.
        for (IntegrationGroup integrationGroup : sourceGroupList) {
            // 7.1 根据关联对象配置, 匹配关联单
            List<IntegrationObject> relObjects = BillMatcher.match(matcherConfig, integrationGroup.getGroupKey(), integrationGroup.getGroupValues());
            if (CollectionUtils.isEmpty(relObjects)) {
                log.info("关联对象匹配为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(integrationGroup.getGroupValues()));
                continue;
            }

            // 7.2 根据关联对象配置, 过滤关联新单
            List<IntegrationObject> filterRelObjects = BillFilter.filter(relObjects, relationObjectConfig.getRelationBillFilterExpression());
            if (CollectionUtils.isEmpty(filterRelObjects)) {
                log.info("关联对象过滤为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(relObjects));
                continue;
            }

            // 7.3 源单根据同批次目标单进行匹配
            List<IntegrationObject> matchTargetObjects = BillMatcher.matchWithBotp(integrationGroup.getGroupValues(), targetObjects);
            if (CollectionUtils.isEmpty(matchTargetObjects)) {
                log.info("匹配目标对象为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(integrationGroup.getGroupValues()));
                continue;
            }

            // 7.4 根据配置,按照队列原则,匹配取数,得到下推结果对象
            SplitResultObject splitResultObject = SplitQueue.split(relationObjectConfig, filterRelObjects, matchTargetObjects, false, relRemainQtyMap);
            // Split results keep group order. The field assignment, SnHelper, LinkHelper and
            // buildUnionPushRecordMap steps below all read this same list.
            splitResultObjectList.add(splitResultObject);
        }

        // 8.赋值所有目标单目标分录字段和源单源单分录字段
        List<DynamicObject> dynamicObjectList = assignAllTargetProps(splitResultObjectList, relationObjectConfig.getMasterQtyPropConfig(), relationObjectConfig.getBillAssignConfigList());
        // This is logged once fields are assigned, before serial info, links and push records are
        // built, so a failure in those later steps still follows this message.
        log.info("监听下推完成");

        // 9. 构建新单写入回调，需要传递的序列号信息
        Map<Long, List<CarrySnInfo>> snInfoMap = SnHelper.buildSnInfo(splitResultObjectList, relationObjectConfig);
        // 构建关联
        LinkHelper.buildLink(splitResultObjectList, relationObjectConfig);

        // 10. 源单/关联单/目标单构建三方关联关系对象
        List<UnionPushRecordObject> unionPushRecordObjectList = buildUnionPushRecordMap(
                botpConfig.getSourceBizObjectConfig().getBillNumber(), splitResultObjectList);

        // 11.返回下推结果
        return new TargetBillOperator()
                .setTargetBillList(dynamicObjectList)
                .setSnInfoMap(snInfoMap)
                .setAttachmentInfoMap(convertResult.getAttachmentInfoMap())
                .setUnionPushRecordList(unionPushRecordObjectList)
                .setOperationConfigList(pushPipelineConfig.getOperationConfigList());
    }

    /**
     * 构建联动下推关联关系
     *
     * @param srcBillEntity         来源单据
     * @param splitResultObjectList 分单结果
     * @return 联动下推关联关系
     */
    private static List<UnionPushRecordObject> buildUnionPushRecordMap(String srcBillEntity,
                                                                       List<SplitResultObject> splitResultObjectList) {
        // The capacity is only a starting size, because one record is added per target entry and a
        // split result can hold several.
        List<UnionPushRecordObject> unionPushRecordObjectList = new ArrayList<>(splitResultObjectList.size());
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
            List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();

            // 下推单据, 关联单据, 目标单据和分录存在的唯一关联关系
            int targetSize = CollectionUtils.size(targetObjectList);
            // Relation and target entries are paired by position, so relationObjectList must be at
            // least as long as targetObjectList. A null target list has size 0 here and yields no
            // records. For example, 3 targets with 3 relation entries give 3 records: rel[0] with
            // tgt[0], rel[1] with tgt[1], and rel[2] with tgt[2].
            for (int idx = 0; idx < targetSize; idx++) {
                IntegrationObject relationObj = relationObjectList.get(idx);
                IntegrationObject targetObj = targetObjectList.get(idx);
                // The source side of each record is resolved from the target's own BOTP link using
                // the source bill number, not taken from the group that produced it.
                UnionPushRecordObject unionPushRecordObject = new UnionPushRecordObject();

                // 目标对象源单获取
                unionPushRecordObject.setSrcObj(BillMatcher.getSrcLink(srcBillEntity, targetObj));

                unionPushRecordObject.setRelObj(new UnionPushRecordObject.UnionPushEntity(relationObj));
                unionPushRecordObject.setTgtObj(new UnionPushRecordObject.UnionPushEntity(targetObj));
                unionPushRecordObjectList.add(unionPushRecordObject);
            }
        }

        return unionPushRecordObjectList;
    }

}
