/*
 * Runs a linked update. The relation objects are expanded and grouped by the matcher properties,
 * and each group is matched to target objects, filtered and split so that quantities and assigned
 * properties are written onto those targets. Unlike the push pipeline, no conversion runs here and
 * no serial-number, link or push-record data is built. The convert2DynamicObject override then
 * rebuilds each affected bill: rows that were not touched keep their place first, updated rows are
 * appended after them, and seq is renumbered along the way. For sub-entries, parents already on
 * the bill get their sub-entry lists rebuilt, and parents missing from the bill are appended with
 * their sub-entries.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationUpdatePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.group.BillGroup;
import kd.mpscmm.msisv.isomorphism.core.engine.match.BillMatcher;
import kd.mpscmm.msisv.isomorphism.core.engine.queue.SplitQueue;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 关联更新流水线
 *
 */
public enum RelationUpdatePipeline implements AbstractPipeline {
    /**
     * The single enum constant makes this pipeline a stateless singleton; nothing but the logger
     * is held outside local variables.
     */
    INSTANCE;

    private static final Log log = LogFactory.getLog(RelationUpdatePipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行关联更新");
        RelationUpdatePipelineConfig relationUpdatePipelineConfig = (RelationUpdatePipelineConfig) pipelineConfig;
        // 1.展开关联对象
        RelationObjectConfig relationObjectConfig = relationUpdatePipelineConfig.getRelationObjectConfig();
        // The expanded list replaces the parameter, so grouping, matching and splitting below see
        // the expanded relation objects rather than the caller's original list.
        filterDataEntities = relationObjectConfig.getRelationBizObjectConfig().expand(filterDataEntities);
        // The match method here is the fixed literal "A" rather than the value taken from
        // relationObjectConfig as in the push pipeline, and the config goes from relation to
        // target without being reverted.
        MatcherConfig matcherConfig = new MatcherConfig(
                relationObjectConfig.getRelationBizObjectConfig(),
                relationUpdatePipelineConfig.getTargetBizObjectConfig(),
                relationObjectConfig.getMatcherPropConfigList(),
                "A");
        // 2.按匹配规则分组
        final List<IntegrationGroup> relGroupList = BillGroup.groupBy(matcherConfig, filterDataEntities);
        // 3.分组勾稽处理
        final List<SplitResultObject> splitResultObjectList = new ArrayList<>(CollectionUtils.size(relGroupList));
        // Each group is matched, filtered and split on its own; a group that fails matching or
        // filtering is only logged and skipped, and the others still proceed.
        for (IntegrationGroup relGroup : relGroupList) {
            List<IntegrationObject> matchTargetObjects = BillMatcher
                    .match(matcherConfig, relGroup.getGroupKey(), relGroup.getGroupValues());
            if (CollectionUtils.isEmpty(matchTargetObjects)) {
                log.info("目标对象匹配失败:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(relGroup.getGroupValues()));
                continue;
            }
            List<IntegrationObject> filterTargetObjects = BillFilter.filter(matchTargetObjects,
                    relationUpdatePipelineConfig.getTargetBillFilterExpression());
            if (CollectionUtils.isEmpty(filterTargetObjects)) {
                log.info("目标对象过滤为空:{}", MonitorLogUtils.getBillNoAndEntryIdInfo(matchTargetObjects));
                continue;
            }
            // All of the group's relation objects go into the split unfiltered, with the flag true
            // and no remaining-quantity map, unlike the push pipeline's call.
            final SplitResultObject splitResultObject = SplitQueue
                    .split(relationObjectConfig, relGroup.getGroupValues(), filterTargetObjects, true);
            splitResultObjectList.add(splitResultObject);
        }
        // 4.拆分分录主表数量
        if (CollectionUtils.isEmpty(splitResultObjectList)) {
            // Throws only when every group was skipped, so assignment always receives at least one
            // split result.
            throw new KDBizException(MonitorResultLogConst.getTargetEmptyMsg());
        }
        final List<DynamicObject> dynamicObjectList = assignAllTargetProps(splitResultObjectList,
                relationObjectConfig.getMasterQtyPropConfig(), relationObjectConfig.getBillAssignConfigList());
        log.info("关联更新完成");
        // The operator carries only the target bills and the operation configs; no serial-number,
        // attachment or push-record data is set for updates.
        return new TargetBillOperator().setTargetBillList(dynamicObjectList)
                .setOperationConfigList(relationUpdatePipelineConfig.getOperationConfigList());
    }

    /**
     * Turns updated integration objects back into whole bills, returning an empty list for null or
     * empty input. The first object decides the path for the whole list: if it has an entry,
     * objects are grouped by bill pk and each bill's entry or sub-entry collection is rebuilt;
     * otherwise each object's getEntryObject result is added as it is. Every object is assumed to
     * share the first object's entry type.
     */
    @Override
    public List<DynamicObject> convert2DynamicObject(List<IntegrationObject> integrationObjectList) {
        if (CollectionUtils.isEmpty(integrationObjectList)) {
            return Collections.emptyList();
        }
        List<DynamicObject> billCollection = new ArrayList<>(integrationObjectList.size());
        IntegrationObject integrationObject = integrationObjectList.get(0);
        if (integrationObject.hasEntry()) {
            DynamicObjectType entryType = (DynamicObjectType) integrationObject.getEntryObject().getDataEntityType();
            boolean isSubEntryEntity = entryType instanceof SubEntryType;
            // The type may have no seq property; in that case it is null, and the rebuild helpers
            // skip renumbering.
            IDataEntityProperty seqEntityProperty = entryType.getProperty("seq");
            // Collectors.groupingBy collects into a HashMap, so bills come out in no defined
            // order, while each bill's list keeps its input order.
            Map<Object, List<IntegrationObject>> dynamicObjectListMap = integrationObjectList.stream()
                    .collect(Collectors.groupingBy(IntegrationObject::getBillPkValue, Collectors.toList()));
            for (List<IntegrationObject> groupList : dynamicObjectListMap.values()) {
                if (isSubEntryEntity) {
                    DynamicObject bill = subEntryConvert2DynamicObject(entryType, seqEntityProperty, groupList);
                    billCollection.add(bill);
                } else {
                    DynamicObject bill = entryConvert2DynamicObject(entryType, seqEntityProperty, groupList);
                    billCollection.add(bill);
                }
            }
        } else {
            for (IntegrationObject object : integrationObjectList) {
                billCollection.add(object.getEntryObject());
            }
        }
        return billCollection;
    }

    /**
     * Rebuilds one bill's entry collection: existing rows whose pk is not in the group are kept
     * first, then the group's entry objects are appended, with seq renumbered from 1. Example:
     * entries A(1), B(2), C(3) with B updated and a new D gives A(1), C(2), B(3), D(4), so updated
     * rows always move to the end.
     */
    private DynamicObject entryConvert2DynamicObject(DynamicObjectType entryType, IDataEntityProperty seqEntityProperty,
                                                    List<IntegrationObject> groupList) {
        String entryNumber = entryType.getName();
        // The bill comes from the group's first object; grouping by bill pk means every object in
        // the group belongs to this bill.
        DynamicObject billObject = groupList.get(0).getBillObject();
        Set<Object> entryIdSet = groupList.stream().map(IntegrationObject::getEntryPkValue)
                .collect(Collectors.toSet());
        DynamicObjectCollection newCollection = new DynamicObjectCollection();
        DynamicObjectCollection entryCollection = billObject.getDynamicObjectCollection(entryNumber);
        for (DynamicObject entry : entryCollection) {
            // A row with the same pk as an updated object is dropped here and replaced by that
            // object's entry object in the second loop.
            if (entryIdSet.contains(entry.getPkValue())) {
                continue;
            }
            if (seqEntityProperty != null) {
                // seq becomes the new collection's size plus one, which numbers the rows 1, 2, 3
                // and so on in their new order, whatever their old values were.
                entry.set(seqEntityProperty, newCollection.size() + 1);
            }
            newCollection.add(entry);
        }
        for (IntegrationObject object : groupList) {
            DynamicObject entryObject = object.getEntryObject();
            if (seqEntityProperty != null) {
                entryObject.set(seqEntityProperty, newCollection.size() + 1);
            }
            newCollection.add(object.getEntryObject());
        }
        // The rebuilt collection replaces the bill's entry property, and the same bill instance is
        // returned.
        billObject.set(entryNumber, newCollection);
        return billObject;
    }

    /**
     * Rebuilds the bill's parent-entry collection around the updated sub-entries. Parents already
     * on the bill are handled by gatherSubEntryData, which acts only on pks found in
     * parentCollection. Parents not on the bill are then appended by addSubEntrySplitNewEntry.
     */
    private DynamicObject subEntryConvert2DynamicObject(DynamicObjectType subEntryType,
                                                        IDataEntityProperty subEntitySeqProperty, List<IntegrationObject> groupList) {
        DynamicObject billObject = groupList.get(0).getBillObject();
        // 获取子分录标识和父分录id和子分录集合
        String subEntryNumber = subEntryType.getName();
        // Sub-entry objects are keyed by their parent entry's pk, the key that both helpers below
        // look up.
        Map<Object, List<IntegrationObject>> parentSubEntryIdMap = getEntryIdSubObjMap(groupList);
        // 获取父分录标识
        EntryType parentEntryType = (EntryType) subEntryType.getParent();
        IDataEntityProperty entrySeqProperty = parentEntryType.getSeqProperty();
        String entryKey = parentEntryType.getName();
        // 获取数据库中的全部父分录
        DynamicObjectCollection parentCollection = billObject.getDynamicObjectCollection(entryKey);
        // 对父分录子分录进行拆分
        gatherSubEntryData(subEntryType, subEntitySeqProperty, subEntryNumber, parentSubEntryIdMap, parentCollection);
        // 主分录没有入库的，添加到主分录字段中
        addSubEntrySplitNewEntry(subEntryType, subEntitySeqProperty, subEntryNumber, parentSubEntryIdMap, entrySeqProperty,
                parentCollection);
        // parentCollection was changed in place by both helpers; setting it back makes the bill's
        // parent-entry property hold the rebuilt collection.
        billObject.set(entryKey, parentCollection);
        return billObject;
    }

    /**
     * For each parent on the bill that has updated sub-entries, rebuilds its sub-entry list:
     * untouched sub-entries come first, then the updated ones are appended, with seq renumbered.
     * Example: sub-entries s1, s2, s3 with s1 updated gives s2(1), s3(2), s1(3); parents without
     * updates keep their list as it was.
     */
    private void gatherSubEntryData(DynamicObjectType subEntryType, IDataEntityProperty subEntitySeqProperty,
                                    String subEntryNumber, Map<Object, List<IntegrationObject>> parentSubEntryIdMap,
                                    DynamicObjectCollection parentCollection) {
        for (DynamicObject entry : parentCollection) {
            List<IntegrationObject> subGroupList = parentSubEntryIdMap.get(entry.getPkValue());
            if (subGroupList == null || subGroupList.isEmpty()) {
                continue;
            }
            DynamicObjectCollection subEntryCollection = entry.getDynamicObjectCollection(subEntryNumber);
            // The new collection is created with the sub-entry type and this parent entry as its
            // owner, so the rows added to it belong to this parent.
            DynamicObjectCollection newSubEntryCollection = new DynamicObjectCollection(subEntryType, entry);
            Set<Object> subEntryIdSet = subGroupList.stream().map(IntegrationObject::getEntryPkValue)
                    .collect(Collectors.toSet());
            // 将不在修改集合中的子分录优先加入到字段集合中
            for (DynamicObject subEntry : subEntryCollection) {
                // 分录在修改的子分录集合中则跳过,通过后续添加进行更新
                if (subEntryIdSet.contains(subEntry.getPkValue())) {
                    continue;
                }
                if (subEntitySeqProperty != null) {
                    subEntry.set(subEntitySeqProperty, newSubEntryCollection.size() + 1);
                }
                newSubEntryCollection.add(subEntry);
            }
            // 对修改的子分录集合遍历进行添加, 存在的会删除重新添加
            for (IntegrationObject object : subGroupList) {
                DynamicObject subObj = object.getEntryObject();
                if (subEntitySeqProperty != null) {
                    subObj.set(subEntitySeqProperty, newSubEntryCollection.size() + 1);
                }
                newSubEntryCollection.add(subObj);
            }
            // subEntryType.getName() is the same value as subEntryNumber, so this overwrites the
            // parent's sub-entry property with the rebuilt list.
            entry.set(subEntryType.getName(), newSubEntryCollection);
        }
    }

    /**
     * Appends each parent whose pk is in the map but not on the bill. The parent object is taken
     * from its first sub-entry's getParent, and it gets a fresh sub-entry collection filled in
     * group order and numbered from 1. Its own seq is set to the current parent count plus one, so
     * with two existing parents, two new ones get 3 and 4, in the map's unspecified HashMap order.
     */
    private void addSubEntrySplitNewEntry(DynamicObjectType subEntryType, IDataEntityProperty subEntitySeqProperty,
                                          String subEntryNumber, Map<Object, List<IntegrationObject>> parentSubEntryIdMap,
                                          IDataEntityProperty entrySeqProperty, DynamicObjectCollection parentCollection) {
        // The pk set is taken once, before any parent is appended, so it holds only the parents
        // that were originally on the bill.
        Set<Object> databaseEntryIdSet = parentCollection.stream().map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        for (Map.Entry<Object, List<IntegrationObject>> splitEntry : parentSubEntryIdMap.entrySet()) {
            Object splitEntryId = splitEntry.getKey();
            // 跳过不是新写入的父分录
            if (databaseEntryIdSet.contains(splitEntryId)) {
                continue;
            }
            List<IntegrationObject> splitEntryList = splitEntry.getValue();
            // Every object under this key has the same parent, because the map was keyed by that
            // parent's pk.
            DynamicObject newEntryDynamicObject = (DynamicObject) splitEntryList.get(0).getEntryObject().getParent();
            // 构造新的子分录字段集合
            DynamicObjectCollection newSubEntryCollection = new DynamicObjectCollection(subEntryType,
                    newEntryDynamicObject);
            for (IntegrationObject splitEntryObj : splitEntryList) {
                DynamicObject entryObject = splitEntryObj.getEntryObject();
                if (subEntitySeqProperty != null) {
                    entryObject.set(subEntitySeqProperty, newSubEntryCollection.size() + 1);
                }
                newSubEntryCollection.add(entryObject);
            }
            if (entrySeqProperty != null) {
                newEntryDynamicObject.set(entrySeqProperty, parentCollection.size() + 1);
            }
            newEntryDynamicObject.set(subEntryNumber, newSubEntryCollection);
            parentCollection.add(newEntryDynamicObject);
        }
    }

    /**
     * Groups sub-entry objects by the pk of their parent entry, which comes from getParent cast to
     * DynamicObject; each list keeps groupList order, so every entry object here must have a
     * parent.
     */
    private Map<Object, List<IntegrationObject>> getEntryIdSubObjMap(List<IntegrationObject> groupList) {
        Map<Object, List<IntegrationObject>> parentSubEntryIdMap = new HashMap<>(groupList.size());
        for (IntegrationObject subObj : groupList) {
            DynamicObject entryObject = subObj.getEntryObject();
            DynamicObject parent = (DynamicObject) entryObject.getParent();
            List<IntegrationObject> subEntryList = parentSubEntryIdMap.computeIfAbsent(parent.getPkValue(),
                    k -> new ArrayList<>());
            subEntryList.add(subObj);
        }
        return parentSubEntryIdMap;
    }
}
