/*
 * Writes and reads three-party push records in msisv_unionpush_record, where each row keeps the
 * entity type, bill id, bill number and entry id of a source, a relation and a target row under
 * one pipeline id. Saving builds one row per record, with column names made by joining a side
 * prefix and a field suffix. Loading and the remaining-quantity query go through queryRecords,
 * which always filters by pipeline id. The remaining-quantity query then reloads the stored bills
 * through loadRows and subtracts the converted target quantities from each row's own quantity.
 */
package kd.mpscmm.msisv.isomorphism.core.log.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject.UnionPushEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 联合下推记录(msisv_unionpush_record): 来源、关联、目标三方的单据分录行
 */
public class UnionPushRecordService {

    /**
     * Form entity that holds the records; used both for creating rows and for queries.
     */
    private static final String ENTITY = "msisv_unionpush_record";
    /**
     * Column prefixes in the same order as the entity array built when saving (source, relation,
     * target); each is joined with "entity", "billid", "billno" and "entryid".
     */
    private static final String[] SIDES = {"src", "rel", "tgt"};
    /**
     * Every column that toEntity and loadRows read must be listed here, because the query returns
     * only the selected fields.
     */
    private static final String SELECTOR = "id,srcentity,srcbillid,srcbillno,srcentryid,relentity,relbillid,relbillno,"
            + "relentryid,tgtentity,tgtbillid,tgtbillno,tgtentryid";

    /**
     * 保存目标单为 targetBillId 的记录
     */
    public static void saveUnionPushRecord(PipelineConfig pipelineConfig, List<UnionPushRecordObject> records,
                                           Long targetBillId) {
        // A null or empty list returns before any save call.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(records.size());
        for (UnionPushRecordObject record : records) {
            // Only records whose target bill is targetBillId are saved. Every record needs a
            // non-null target side and targetBillId must be non-null, or this line throws
            // NullPointerException.
            if (!targetBillId.equals(record.getTgtObj().getBillId())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // queryRecords filters on this pipeline id, so rows saved under one pipeline are
            // invisible to the others.
            row.set("unionpush", pipelineConfig.getPipelineId());
            UnionPushEntity[] entities = {record.getSrcObj(), record.getRelObj(), record.getTgtObj()};
            for (int i = 0; i < SIDES.length; i++) {
                // A missing side leaves its four columns unset; toEntity later reads the blank
                // entity column as "no such side".
                if (entities[i] != null) {
                    row.set(SIDES[i] + "entity", entities[i].getEntityType());
                    row.set(SIDES[i] + "billid", entities[i].getBillId());
                    row.set(SIDES[i] + "billno", entities[i].getBillNo());
                    row.set(SIDES[i] + "entryid", entities[i].getEntryId());
                }
            }
            rows.add(row);
        }
        // When no record matches the bill, an empty array is passed.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 本流水线中来源行或关联行为给定对象之一的记录
     */
    public static List<UnionPushRecordObject> loadUnionPushRecord(PipelineConfig pipelineConfig, String entityType,
                                                                  List<IntegrationObject> objects) {
        // Keyed by record id in insertion order, so a record matching on both the source and
        // relation sides is returned once, with source-side matches first.
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (String side : new String[]{"src", "rel"}) {
            // Both queries use the same entityType and entry ids; only the column prefix changes.
            for (DynamicObject row : queryRecords(pipelineConfig, side, entityType, objects)) {
                rows.putIfAbsent(row.get("id"), row);
            }
        }
        List<UnionPushRecordObject> records = new ArrayList<>(rows.size());
        for (DynamicObject row : rows.values()) {
            UnionPushRecordObject record = new UnionPushRecordObject();
            // toEntity gives null for a side whose entity column is blank, so a loaded record can
            // have null sides.
            record.setSrcObj(toEntity(row, "src"));
            record.setRelObj(toEntity(row, "rel"));
            record.setTgtObj(toEntity(row, "tgt"));
            records.add(record);
        }
        return records;
    }

    /**
     * 剩余数量 = 行的主数量 - 由其下推的目标行(取已存的目标单)主数量(换算为行的单位)之和; 只含有记录的行。
     * byRelation 为true时按本流水线记录的关联行取; 为false时按给定对象的行取: 作为记录的来源行,
     * 或当 entityType 为本流水线的关联对象时作为记录的关联行。
     */
    public static Map<Long, BigDecimal> queryPushedRemainQty(PipelineConfig pipelineConfig, String entityType,
                                                             List<IntegrationObject> objects, boolean byRelation) {
        // Only push pipeline configs are accepted; any other PipelineConfig type throws
        // ClassCastException here.
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        RelationObjectConfig relationObjectConfig = pushPipelineConfig.getRelationObjectConfig();
        MasterQtyPropConfig qtyConfig = relationObjectConfig.getMasterQtyPropConfig();
        String relEntry = relationObjectConfig.getRelationBizObjectConfig().getEntryNumber();
        // Picks the side the rows play. Example: with byRelation false and entityType equal to the
        // relation bill number, side is "rel" and the relation quantity property is used;
        // otherwise side is "src".
        boolean asRelation = byRelation
                || entityType.equals(relationObjectConfig.getRelationBizObjectConfig().getBillNumber());
        String side = asRelation ? "rel" : "src";
        // With byRelation, every record of the pipeline is read and entityType and objects are
        // ignored; otherwise only records whose entry id on that side is one of the objects are
        // read.
        List<DynamicObject> records = byRelation
                ? queryRecords(pipelineConfig, null, null, null) : queryRecords(pipelineConfig, side, entityType, objects);
        // Rows without a record never get an entry in the result map.
        if (records.isEmpty()) {
            return new HashMap<>();
        }
        // 行 -> 行的主数量
        Map<Long, IntegrationObject> rowMap = new HashMap<>();
        // With byRelation, row quantities come from the stored relation bills; otherwise the given
        // objects' own current quantities are used.
        if (byRelation) {
            rowMap.putAll(loadRows(records, "rel", relEntry));
        } else {
            for (IntegrationObject object : objects) {
                // Entry primary keys must be Long. A later object with the same id replaces an
                // earlier one.
                rowMap.put((Long) object.getEntryPkValue(), object);
            }
        }
        String qtyName = asRelation ? qtyConfig.getRelationBillMasterQtyPropName()
                : qtyConfig.getSourceBillMasterQtyPropName();
        // Target quantities come from saved target bills only; a record whose target row cannot be
        // loaded subtracts nothing.
        Map<Long, IntegrationObject> targetRows = loadRows(records, "tgt",
                pushPipelineConfig.getBotpConfig().getTargetBizObjectConfig().getEntryNumber());
        String targetQtyName = qtyConfig.getTargetBillMasterQtyPropName();
        // 目标行数量换算为行的单位
        MasterQtyPropConfig toRowUnit = new MasterQtyPropConfig(targetQtyName, qtyName, null);
        Map<Long, BigDecimal> remainQtyMap = new HashMap<>();
        // Example: a row of quantity 10 with two records whose target rows convert to 3 and 4
        // gives 10 - 3 - 4 = 3. The result is not clamped, so it goes negative when more was
        // pushed than the row holds.
        for (DynamicObject record : records) {
            Long rowId = record.getLong(side + "entryid");
            IntegrationObject row = rowMap.get(rowId);
            // Records whose row is neither among the given objects nor among the loaded relation
            // rows are skipped.
            if (row == null) {
                continue;
            }
            // The first record of a row seeds the row's own quantity; each later record subtracts
            // from the running value.
            BigDecimal remainQty = remainQtyMap.computeIfAbsent(rowId, id -> qty(row, qtyName));
            IntegrationObject targetRow = targetRows.get(record.getLong("tgtentryid"));
            if (targetRow != null) {
                // Converts the target row's quantity into the row's unit before subtracting.
                BigDecimal pushedQty = qty(UnitConvertUtils.convertUnit(targetRow, row, toRowUnit), targetQtyName);
                remainQtyMap.put(rowId, remainQty.subtract(pushedQty));
            }
        }
        return remainQtyMap;
    }

    /**
     * 本流水线的记录; side 不为null时只取该方为给定对象之一的行的记录
     */
    private static List<DynamicObject> queryRecords(PipelineConfig pipelineConfig, String side, String entityType,
                                                    List<IntegrationObject> objects) {
        QFilter filter = new QFilter("unionpush", "=", pipelineConfig.getPipelineId());
        if (side != null) {
            Set<Object> entryIds = new HashSet<>(objects.size());
            for (IntegrationObject object : objects) {
                entryIds.add(object.getEntryPkValue());
            }
            // Both the entity type and the entry id on that side must match.
            filter.and(side + "entity", "=", entityType).and(side + "entryid", "in", entryIds);
        }
        return QueryServiceHelper.query(ENTITY, SELECTOR, filter.toArray());
    }

    /**
     * 记录中某一方的单据(取已存的), 按该方分录展开为行, 以行内码为键
     */
    private static Map<Long, IntegrationObject> loadRows(List<DynamicObject> records, String side, String entryNumber) {
        // Groups bill ids by entity type, so that each type is loaded in one call with its own
        // metadata.
        Map<String, Set<Object>> billIds = new HashMap<>();
        for (DynamicObject record : records) {
            billIds.computeIfAbsent(record.getString(side + "entity"), k -> new HashSet<>())
                    .add(record.getLong(side + "billid"));
        }
        Map<Long, IntegrationObject> rows = new HashMap<>();
        for (Map.Entry<String, Set<Object>> entry : billIds.entrySet()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(entry.getKey()));
            // Every loaded bill is expanded under the single entry number the caller passes; a
            // repeated entry id overwrites the earlier row.
            for (IntegrationObject row : IntegrationObject.create(Arrays.asList(bills), entryNumber)) {
                rows.put((Long) row.getEntryPkValue(), row);
            }
        }
        return rows;
    }

    private static UnionPushEntity toEntity(DynamicObject record, String side) {
        // A blank entity column marks an empty side, which becomes null.
        if (StringUtils.isBlank(record.getString(side + "entity"))) {
            return null;
        }
        UnionPushEntity entity = new UnionPushEntity();
        entity.setEntityType(record.getString(side + "entity"));
        entity.setBillId(record.getLong(side + "billid"));
        entity.setBillNo(record.getString(side + "billno"));
        entity.setEntryId(record.getLong(side + "entryid"));
        return entity;
    }

    /**
     * A missing quantity counts as zero, so that subtraction never meets null.
     */
    private static BigDecimal qty(IntegrationObject object, String qtyName) {
        BigDecimal qty = (BigDecimal) object.getPropValue(qtyName);
        return qty == null ? BigDecimal.ZERO : qty;
    }
}
