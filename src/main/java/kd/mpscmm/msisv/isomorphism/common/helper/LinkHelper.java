/*
 * Writes BOTP link rows into target bills so each generated target object records the relation
 * object it was paired with. buildLink walks the split results, pairs target and relation objects
 * by list position, and by link type appends either one header link row per distinct
 * target/relation bill pair or one entry link row per pair. Header links go into the target bill's
 * billhead_lk collection; entry links go into the link entry found under the target object's own
 * entry. Nothing is written when the list is empty, the config is null or linking is switched off.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;

/**
 * 关联关系处理帮助类
 */
public class LinkHelper {

    private static final Log log = LogFactory.getLog(LinkHelper.class);

    /**
     * 构建targetDy的LinkEntry数据
     *
     * @param relationObjectConfig 关联对象配置
     * @param splitResultObjectList 拆分结果
     */
    public static void buildLink(List<SplitResultObject> splitResultObjectList,
        RelationObjectConfig relationObjectConfig) {
        if (CollectionUtils.isEmpty(splitResultObjectList)) {
            return;
        }
        if (null == relationObjectConfig || !relationObjectConfig.getLink()) {
            return;
        }

        // Holds target/relation bill id pairs already linked across all split results, so each
        // pair gets one header link row.
        Set<String> links = new HashSet<>(4);
        // A blank link type falls back to A; only B produces entry links, any other value produces
        // header links.
        String linkType = StringUtils.isEmpty(relationObjectConfig.getLinkType()) ? "A"
            : relationObjectConfig.getLinkType();

        log.info("关联关系类型：{}", linkType);
        String entityNum = relationObjectConfig.getRelationBizObjectConfig().getBillNumber();
        // Table of the relation bill's header, used for header links and for entry links when the
        // relation object has no entry.
        Long relTableId = ConvertMetaServiceHelper.loadTableDefine(entityNum, entityNum).getTableId();

        for (SplitResultObject splitResultObject : splitResultObjectList) {
            List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();
            List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
            if (CollectionUtils.isEmpty(targetObjectList) || CollectionUtils.isEmpty(relationObjectList)) {
                continue;
            }

            // Objects are paired by index and extras on the longer list are skipped: 3 targets and
            // 2 relation objects give 2 pairs.
            int length = Math.min(targetObjectList.size(), relationObjectList.size());
            for (int idx = 0; idx < length; idx++) {
                IntegrationObject targetObj = targetObjectList.get(idx);
                IntegrationObject relObj = relationObjectList.get(idx);
                if ("B".equals(linkType)) {
                    // An entry link points at the table of the relation row's own entry.
                    Long relEntryTableId = relObj.hasEntry()
                        ? ConvertMetaServiceHelper.loadTableDefine(entityNum, relObj.getEntryNumber()).getTableId() : relTableId;
                    buildEntryLink(targetObj, relObj.getBillPkValue(), relObj.getEntryPkValue(), relEntryTableId);
                } else {
                    // Target bill 1001 with relation bill 2001 gives key 1001_2001; later pairs of
                    // the same two bills add no second header row.
                    String link = targetObj.getBillPkValue() + "_" + relObj.getBillPkValue();
                    if (!links.contains(link)) {
                        buildHeadLink(targetObj.getBillObject(), relObj.getBillPkValue(), relTableId);
                        links.add(link);
                    }
                }
            }
        }
    }

    /**
     * 构建单据头关联关系
     */
    private static void buildHeadLink(DynamicObject targetBill, Object relBillId, Long relTableId) {
        String lkName = "billhead_lk";
        DynamicObjectCollection linkRows = targetBill.getDynamicObjectCollection(lkName);
        // Both the source bill id and the source row id get the relation bill id, since a header
        // link points at the bill itself.
        DynamicObject linkRow = linkRows.addNew();
        linkRow.set(lkName + "_stableid", relTableId);
        linkRow.set(lkName + "_sbillid", relBillId);
        linkRow.set(lkName + "_sid", relBillId);
    }

    /**
     * 构建单据体关联关系
     */
    private static void buildEntryLink(IntegrationObject targetBill, Object relBillId, Object relEntryId, Long relTableId) {
        String entryNumber = targetBill.getEntryNumber();
        BillEntityType dynamicObjectType =
            (BillEntityType)targetBill.getBillObject().getDynamicObjectType();
        Map<String, EntityType> allEntities = dynamicObjectType.getAllEntities();

        // The link entry is a LinkEntryType whose parent is the target object's entry; findAny
        // takes one such type if several match.
        Optional<EntityType> linkOptional = allEntities.values().stream()
            .filter(p -> (p instanceof LinkEntryType) && p.getParent().getName()
                .equals(entryNumber)).findAny();
        // Without a matching link entry the pair is logged and skipped, and the other pairs still
        // get their links.
        if (!linkOptional.isPresent()) {
            log.error("根据分录构建关联关系失败，分录：{}不存在对应的关联关系实体。", entryNumber);
            return;
        }

        EntityType linkEntryType = linkOptional.get();
        String lkName = linkEntryType.getName();
        // The row is added under the target object's current entry row; field names are the link
        // entry name plus _stableid, _sbillid and _sid.
        DynamicObject entryObject = targetBill.getEntryObject();
        DynamicObjectCollection linkRows = entryObject.getDynamicObjectCollection(lkName);
        DynamicObject linkRow = linkRows.addNew();
        linkRow.set(lkName + "_stableid", relTableId);
        linkRow.set(lkName + "_sbillid", relBillId);
        linkRow.set(lkName + "_sid", relEntryId);

    }
}
