/*
 * Carries serial-number relation records from relation-bill rows over to the target-bill rows
 * generated from them. buildSnInfo pairs each relation row with the target row at the same index.
 * It keeps only rows whose inventory material has serial numbers enabled and groups the pairs by
 * target bill id. saveSn then loads the sbs_billsnrelation records of the source rows in a pair
 * list, clones each one onto its target row while recording the source in the src fields, and
 * saves the copies. enableSnCfg reports whether an enabled sbs_snbillconfig entry names a given
 * source bill.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.CarrySnInfo;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SplitResultObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 序列号帮助类
 */
public class SnHelper {

    /**
     * 构建序列号信息
     */
    public static Map<Long, List<CarrySnInfo>> buildSnInfo(List<SplitResultObject> splitResultObjectList, RelationObjectConfig relationObjectConfig) {


        // 没有配置携带序列号信息,则不传递序列号信息
        if (!relationObjectConfig.isCarrySn()) {
            return Collections.emptyMap();
        }

        // 判断主数量属性是否关联物料
        MasterQtyPropConfig masterQtyPropConfig = relationObjectConfig.getMasterQtyPropConfig();
        String relQtyField =  masterQtyPropConfig.getRelationBillMasterQtyPropName();
        // 对应的字段是否有关联物料
        String entityKey = relationObjectConfig.getRelationBizObjectConfig().getBillNumber();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        // The master qty field is looked up on the relation bill's metadata; only a QtyProp that
        // names a related material can lead to serial numbers, and any other field ends the method
        // with an empty map.
        IDataEntityProperty qtyPro = RowDataModel.findProperty(mainEntityType, relQtyField);
        if (!(qtyPro instanceof QtyProp) || StringUtils.isBlank(((QtyProp) qtyPro).getRelatedMaterielKey())) {
            return Collections.emptyMap();
        }

        // 查询物料是否启用了序列号
        String materielField = ((QtyProp) qtyPro).getRelatedMaterielKey();
        MaterielProp materielProp = (MaterielProp) RowDataModel.findProperty(mainEntityType, materielField);
        if(! "bd_materialinventoryinfo".equals(materielProp.getBaseEntityId())) {
            // 只处理存货档案
            return Collections.emptyMap();
        }

        // 如果有关联物料,则通过物料id查询是否开启了序列号管理,缓存该物料信息到内存中
        List<Object> materielIds = new ArrayList<>();
        // Collects the material id of every relation row across all split results, including rows
        // that are never paired later, so one cached load covers the whole batch.
        for (SplitResultObject splitResultObject : splitResultObjectList) {
            for (IntegrationObject relObj : splitResultObject.getRelationObjectList()) {
                DynamicObject dynamicObject = (DynamicObject)relObj.getPropValue(materielField);
                materielIds.add(dynamicObject.getPkValue());
            }
        }
        QFilter qFilter = new QFilter("id", "in", materielIds);
        qFilter.and("enableserial", "=", Boolean.TRUE);
        // The filter keeps only materials with serial numbers enabled, so membership in this map
        // is the serial check used below.
        Map<Object, DynamicObject> materielMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id", qFilter.toArray());

        Map<Long, List<CarrySnInfo>> snMap = new HashMap<>(splitResultObjectList.size());

        // 基于关联单据与关系单据的序列号传递信息
        for (SplitResultObject splitResultObject : splitResultObjectList) {

            int relationSize =
                CollectionUtils.size(splitResultObject.getRelationObjectList());
            int targetSize =
                CollectionUtils.size(splitResultObject.getTargetObjectList());

            // Rows are paired by position up to the shorter list: three relation rows and two
            // target rows give pairs at indexes 0 and 1, and the third relation row is ignored.
            int length =  Math.min(relationSize, targetSize);

            for (int idx = 0;idx < length; idx++) {

                IntegrationObject relationObject = splitResultObject.getRelationObjectList().get(idx);
                IntegrationObject targetObject = splitResultObject.getTargetObjectList().get(idx);
                if (null == relationObject) {
                    continue;
                }

                // 判断物料是否启用了序列号
                DynamicObject materielDym = (DynamicObject)relationObject.getPropValue(materielField);
                if (!materielMap.containsKey(materielDym.getPkValue())) {
                    continue;
                }

                // 记录数据
                CarrySnInfo.SnInfo sourceSnInfo = buildSnInfo(relationObject);
                CarrySnInfo.SnInfo targetSnInfo = buildSnInfo(targetObject);
                // Pairs are grouped by target bill primary key, so several rows of one target bill
                // share one list.
                List<CarrySnInfo> carrySnInfos = snMap.get(targetObject.getBillPkValue());
                if (null == carrySnInfos) {
                    carrySnInfos = new ArrayList<>(4);
                    snMap.put((Long)targetObject.getBillPkValue(), carrySnInfos);
                }
                carrySnInfos.add(new CarrySnInfo(sourceSnInfo, targetSnInfo));
            }
        }
        return snMap;
    }

    /**
     * Copies the bill and entry identity of a row; bill and entry primary keys are cast to Long.
     */
    private static CarrySnInfo.SnInfo buildSnInfo(IntegrationObject object) {
        CarrySnInfo.SnInfo snInfo = new CarrySnInfo.SnInfo();
        snInfo.setEntityKey(object.getBillNumber());
        snInfo.setBillId((Long) object.getBillPkValue());
        snInfo.setEntryKey(object.getEntryNumber());
        snInfo.setEntryId((Long) object.getEntryPkValue());
        return snInfo;
    }

    public static void saveSn(List<CarrySnInfo> carrySnInfoList) {
        if (CollectionUtils.isEmpty(carrySnInfoList)) {
            return;
        }
        List<DynamicObject> snList = new ArrayList<>(carrySnInfoList.size());
        Set<Long> billIdSet = new HashSet<>(carrySnInfoList.size());
        Set<Long> entryIdSet = new HashSet<>(carrySnInfoList.size());

        MultiKeyMap<Long, CarrySnInfo.SnInfo> snKeyMap = new MultiKeyMap<>();

        for (CarrySnInfo carrySnInfo : carrySnInfoList) {
            CarrySnInfo.SnInfo sourceSnInfo = carrySnInfo.getSourceSnInfo();
            CarrySnInfo.SnInfo targetSnInfo = carrySnInfo.getTargetSnInfo();
            // 记录关键信息
            billIdSet.add(sourceSnInfo.getBillId());
            entryIdSet.add(sourceSnInfo.getEntryId());
            // A repeated source bill and entry pair keeps only the last target given for it.
            snKeyMap.put(sourceSnInfo.getBillId(), sourceSnInfo.getEntryId(), targetSnInfo);
        }

        // Bill type and entry key are taken from the first item only, so all items are expected to
        // share them.
        CarrySnInfo.SnInfo snInfo = carrySnInfoList.get(0).getSourceSnInfo();

        // Bill ids and entry ids are filtered as two separate sets, so the query can return
        // combinations that were never paired; the snKeyMap lookup below drops those.
        QFilter sourceSnFilter = new QFilter("billtype", "=", snInfo.getEntityKey())
            .and("billid", "in", billIdSet).
                and("entrykey", "=", snInfo.getEntryKey()).
                and("entryid", "in", entryIdSet);

        List<Object> snIds = QueryServiceHelper.queryPrimaryKeys("sbs_billsnrelation",
            sourceSnFilter.toArray(), null, 10000);

        DynamicObject[] snDynList = BusinessDataServiceHelper.load(snIds.toArray(), EntityMetadataCache.getDataEntityType("sbs_billsnrelation"));

        // 源单序列号复制到目标单据上
        if (ArrayUtils.isNotEmpty(snDynList)) {
            for (DynamicObject snDyn : snDynList) {
                Long billid = snDyn.getLong("billid");
                Long entryid = snDyn.getLong("entryid");
                CarrySnInfo.SnInfo targetSnInfo = snKeyMap.get(billid, entryid);
                if (null == targetSnInfo) {
                    continue;
                }

                DynamicObjectCollection collection = snDyn.getDynamicObjectCollection("entryentity");
                // The clone keeps the source record's fields, then bill type, bill, entry key and
                // entry are rewritten to the target row while the source values move into the src
                // fields.
                DynamicObject newSnRecord = (DynamicObject)OrmUtils.clone(snDyn,false, true);
                newSnRecord.set("srcbilltype", snDyn.getString("billtype"));
                newSnRecord.set("srcbillid", billid);
                newSnRecord.set("srcentrykey", snDyn.getString("entrykey"));
                newSnRecord.set("srcentryid", entryid);
                newSnRecord.set("billtype", targetSnInfo.getEntityKey());
                newSnRecord.set("billid", targetSnInfo.getBillId());
                newSnRecord.set("entrykey", targetSnInfo.getEntryKey());
                newSnRecord.set("entryid", targetSnInfo.getEntryId());
                // qty is the number of serial rows in the source record's entryentity, so three
                // serial lines give a qty of 3.
                newSnRecord.set("qty", CollectionUtils.size(collection));
                snList.add(newSnRecord);
            }
        }
        // requiresNew commits the copies in their own transaction, independent of the caller's; a
        // refused save throws.
        try (TXHandle txHandle = TX.requiresNew()) {
            OpHelper.parseOpResult(SaveServiceHelper.saveOperate("sbs_billsnrelation", snList.toArray(new DynamicObject[0]), OperateOption.create()));
        }

    }

    /**
     * Returns true when at least one enabled sbs_snbillconfig record has srcbillobj equal to
     * entityKey.
     */
    public static boolean enableSnCfg(String entityKey) {
        QFilter qFilter = new QFilter("srcbillobj", "=", entityKey);
        qFilter.and("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("sbs_snbillconfig", qFilter.toArray());
    }
}
