/*
 * Defines a pipeline contract whose one abstract method, work, builds target bills, plus default
 * steps that implementations share. Split results are turned into target rows by pairing each
 * target row with the relation row at the same index and applying every configured value assigner.
 * The filled rows are then grouped into bill objects, with their entry or sub-entry collections
 * and seq numbers set. workAndSave calls work, moves the target bills out of the operator into ids
 * plus an entity number, then saves them either directly or through the botp route. The returned
 * operator is what later follow-up operations work from.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.helper.OpHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationUpdatePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.assign.AbstractPropAssigner;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implementations supply only work; the other methods are shared defaults that call each other.
 */
public interface AbstractPipeline {

    Log log = LogFactory.getLog(AbstractPipeline.class);

    /**
     * 给所有拆单结果赋值并转换为目标单据
     *
     * @param splitResultObjectList 拆单后的 relationObjectList 和 targetObjectList 都存在
     * @param masterQtyPropConfig    主从比例字段处理规则
     * @param billAssignConfigList    字段赋值规则
     * @return 目标单据集合
     */
    default List<DynamicObject> assignAllTargetProps(List<SplitResultObject> splitResultObjectList, MasterQtyPropConfig masterQtyPropConfig, List<BillAssignConfig> billAssignConfigList) {
        // Target rows from all split results are pooled so that rows of one bill coming from
        // several split results still end up in a single bill object.
        List<IntegrationObject> targetObjects = new ArrayList<>(splitResultObjectList.size());
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            List<IntegrationObject> resultList = assignProps(masterQtyPropConfig, billAssignConfigList, splitResultObject);
            if (ObjectUtils.isNotEmpty(resultList)) {
                targetObjects.addAll(resultList);
            }
        }
        return convert2DynamicObject(targetObjects);
    }

    /**
     * 给明细实体行赋值
     *
     * @param masterQtyPropConfig    主从比例字段处理规则
     * @param billAssignConfigList    字段赋值规则
     * @param splitResultObject 拆单后的 relationObjectList 和 targetObjectList 都存在
     * @return
     */
    default List<IntegrationObject> assignProps(MasterQtyPropConfig masterQtyPropConfig, List<BillAssignConfig> billAssignConfigList, SplitResultObject splitResultObject) {
        List<IntegrationObject> relationObjectList = splitResultObject.getRelationObjectList();
        List<IntegrationObject> targetObjectList = splitResultObject.getTargetObjectList();
        // A split result missing either side yields nothing and is skipped by the caller.
        if (CollectionUtils.isEmpty(relationObjectList) || CollectionUtils.isEmpty(targetObjectList)) {
            return Collections.emptyList();
        }

        int relationSize = CollectionUtils.size(relationObjectList);
        int targetSize = CollectionUtils.size(targetObjectList);
        for (int idx = 0; idx < targetSize; idx++) {
            // Rows are paired by position. With 3 targets and 2 relations, target index 2 gets a
            // null source, so assigners must handle a null source.
            IntegrationObject sourceObject = relationSize > idx ? relationObjectList.get(idx) : null;
            IntegrationObject targetObject = targetObjectList.get(idx);
            for (BillAssignConfig billAssignConfig : billAssignConfigList) {
                // Configs whose assigner name resolves to nothing are skipped silently, not
                // treated as errors.
                AbstractPropAssigner abstractPropAssigner = AbstractPropAssigner.findAssigner(billAssignConfig.getValueAssigner());
                if (null == abstractPropAssigner) {
                    continue;
                }
                try {
                    abstractPropAssigner.assignProp(masterQtyPropConfig, billAssignConfig, sourceObject, targetObject);
                } catch (KDBizException e) {
                    // Business exceptions pass through unchanged to keep their message; any other
                    // exception is logged with field and assigner and rewrapped with the standard
                    // assign-error message.
                    throw e;
                } catch (Exception e) {
                    log.error("赋值操作失败,赋值字段:{},赋值方式:{}", billAssignConfig.getTargetPropName(), abstractPropAssigner.getClass().getSimpleName());
                    throw new KDBizException(e, MonitorResultLogConst.getAssignErrorMsg());
                }
            }
        }
        // Returns the same target list it was given, now filled in place.
        return targetObjectList;
    }

    /**
     * 工作：赋值
     *
     * @param pipelineConfig
     * @param filterDataEntities
     * @return
     */
    TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities);

    /**
     * 工作（赋值+保存）
     *
     * @param pipelineConfig
     * @param filterDataEntities
     * @return 目标单操作信息，无目标单时为null
     */
    default TargetBillOperator workAndSave(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        // Null is returned both when work yields no operator and when it yields no bills, so
        // callers must treat null as "nothing to operate".
        TargetBillOperator targetBillOperator = work(pipelineConfig, filterDataEntities);
        if (null == targetBillOperator || CollectionUtils.isEmpty(targetBillOperator.getTargetBillList())) {
            return null;
        }

        // 保存前释放内存
        List<DynamicObject> bills = targetBillOperator.getTargetBillList();
        // Ids and the entity number are taken from the bills before they are saved, and the entity
        // number comes from the first bill only, so every bill is assumed to share one entity
        // type.
        List<Long> ids = bills.stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());
        targetBillOperator.setEntityNumber(bills.get(0).getDataEntityType().getName());
        targetBillOperator.setTargetBillIdList(ids);
        // Clearing the list drops the operator's reference; the local list still holds the bills
        // until the save below finishes.
        targetBillOperator.setTargetBillList(null);

        // 关联更新管道直接保存，不经botp
        if (pipelineConfig instanceof RelationUpdatePipelineConfig) {
            // Relation-update pipelines save directly, and every other pipeline saves through the
            // botp route.
            OpHelper.executeOperate(bills.toArray(new DynamicObject[0]), "save");
        } else {
            // 执行目标单操作 交给botp
            OpHelper.executeOperateWithBotp(bills.toArray(new DynamicObject[0]), "save");
        }
        return targetBillOperator;
    }

    /**
     * IntegrationObject转变为DynamicObject
     *
     * @param integrationObjectList
     * @return
     */
    default List<DynamicObject> convert2DynamicObject(List<IntegrationObject> integrationObjectList) {
        // An empty input gives an empty list, not a collection.
        if (CollectionUtils.isEmpty(integrationObjectList)) {
            return Collections.emptyList();
        }

        DynamicObjectCollection billCollection = new DynamicObjectCollection();
        // Only the first row decides whether entries exist and of which type, so all rows are
        // assumed to share that shape.
        IntegrationObject integrationObject = integrationObjectList.get(0);
        if (integrationObject.hasEntry()) {
            DynamicObjectType entryType = (DynamicObjectType) integrationObject.getEntryObject().getDataEntityType();
            // A sub-entry type means each row must be nested under its parent entry, which in turn
            // sits under the bill.
            boolean isSubEntryEntity = entryType instanceof SubEntryType;
            IDataEntityProperty seqEntityProperty = entryType.getProperty("seq");

            // Rows are grouped by owning bill primary key. groupingBy gives no set bill order, and
            // each group's bill object is taken from its first row.
            Map<Object, List<IntegrationObject>> dynamicObjectListMap = integrationObjectList.stream().collect(Collectors.groupingBy(IntegrationObject::getBillPkValue,Collectors.toList()));
            for (List<IntegrationObject> groupList : dynamicObjectListMap.values()) {
                DynamicObject billObject = groupList.get(0).getBillObject();

                if (isSubEntryEntity) {
                    // TreeMaps order parent entries by id. For example, sub-rows s1(parent 20),
                    // s2(10), s3(20) give parent 10 seq 1 holding s2 seq 1, and parent 20 seq 2
                    // holding s1 seq 1 and s3 seq 2.
                    Map<Long, DynamicObject> entryMap = new TreeMap<>();
                    Map<Long, DynamicObjectCollection> subEntryMap = new TreeMap<>();
                    for (IntegrationObject entry : groupList) {
                        DynamicObject subEntryEntity = entry.getEntryObject();
                        // The parent entry is read from the sub-row's own parent link, so sub-rows
                        // must already be attached to their parent entry.
                        DynamicObject parentEntity = (DynamicObject) subEntryEntity.getParent();
                        Long parentEntryId = (Long) parentEntity.getPkValue();
                        entryMap.put(parentEntryId, parentEntity);

                        DynamicObjectCollection subEntryCollection = subEntryMap.get(parentEntryId);
                        if (null == subEntryCollection) {
                            // Each parent gets its own sub-entry collection owned by that parent
                            // entity, which replaces its existing sub-entries when set below.
                            subEntryCollection = new DynamicObjectCollection(entryType, parentEntity);
                            subEntryMap.put(parentEntryId, subEntryCollection);
                        }
                        // 赋值SEQ "seq"
                        if (seqEntityProperty != null)
                            subEntryEntity.set(seqEntityProperty, subEntryCollection.size() + 1);
                        // Seq restarts at 1 for each parent because it is based on that parent's
                        // collection size.
                        subEntryCollection.add(subEntryEntity);
                    }

                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    for (Map.Entry<Long, DynamicObjectCollection> entry : subEntryMap.entrySet()) {
                        DynamicObject parentEntity = entryMap.get(entry.getKey());
                        // The parent's seq property is looked up from the parent type, since it
                        // can differ from the sub-entry type.
                        DynamicObjectType dataEntityType = (DynamicObjectType) parentEntity.getDataEntityType();
                        IDataEntityProperty entrySeqEntityProperty = dataEntityType.getProperty("seq");
                        // 赋值SEQ "seq"
                        if (entrySeqEntityProperty != null)
                            parentEntity.set(entrySeqEntityProperty, entryCollection.size() + 1);

                        // 子分录
                        parentEntity.set(entryType.getName(), subEntryMap.get(parentEntity.getPkValue()));
                        entryCollection.add(parentEntity);
                    }
                    // 父分录名称
                    String parentEntryName = entryType.getParent().getName();
                    // The bill's parent entry collection is replaced by the rebuilt parents, so
                    // entries that had no rows in this group are dropped.
                    billObject.set(parentEntryName, entryCollection);
                } else {
                    // Plain entries are numbered 1..n in their grouped order.
                    DynamicObjectCollection entryCollection = new DynamicObjectCollection();
                    for (IntegrationObject entry : groupList) {
                        DynamicObject entryObject = entry.getEntryObject();

                        // 赋值SEQ "seq"
                        if (seqEntityProperty != null)
                            entryObject.set(seqEntityProperty, entryCollection.size() + 1);

                        entryCollection.add(entryObject);
                    }
                    // The entries are wrapped in a collection typed by the entry type and owned by
                    // the bill before it is set, replacing any entries the bill had.
                    billObject.set(entryType.getName(), new DynamicObjectCollection(entryType, billObject, entryCollection));
                }

                billCollection.add(billObject);
            }
        } else {
            // Without entries, each row's object is itself a bill and is returned as is, with no
            // grouping.
            for (IntegrationObject object : integrationObjectList) {
                billCollection.add(object.getEntryObject());
            }
        }
        // The returned collection is the platform's DynamicObjectCollection, used here as a plain
        // List.
        return billCollection;
    }
}
