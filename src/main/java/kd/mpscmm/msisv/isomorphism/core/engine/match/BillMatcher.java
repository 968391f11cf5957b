/*
 * Finds the rows a group of source objects relates to. match turns the group key into an equality
 * query on the related bill, loads the bills, orders them by id and their rows by sequence,
 * expands them by the related config and keeps the rows whose values still equal the key.
 * matchWithBotp and getSrcLink read the link sub-entries of target rows to tie them back to source
 * rows, and fieldPath, linkName and linkRows build the field paths and link-entry names they need.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BizObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject.UnionPushEntity;

/**
 * 单据匹配: 按分组键匹配关联侧单据行; 按botp关联关系匹配目标行
 */
public class BillMatcher {

    /**
     * 关联侧中匹配字段等于分组键的行, 按队列顺序: 单据内码升序, 行按序号; 已冲销单据不返回
     */
    public static List<IntegrationObject> match(MatcherConfig matcherConfig, Map<String, Object> groupKey,
                                                List<IntegrationObject> groupValues) {
        BizObjectConfig relationConfig = matcherConfig.getRelationBizObjectConfig();
        String billNumber = relationConfig.getBillNumber();
        MainEntityType type = EntityMetadataCache.getDataEntityType(billNumber);
        // An empty key leaves filter null, and then null is passed as the filter array.
        QFilter filter = null;
        for (Map.Entry<String, Object> entry : groupKey.entrySet()) {
            // Each key field becomes an equality condition on its full path, joined with AND: key
            // {customer=1001, qty=5} gives customer = 1001 and billentry.qty = 5.
            QFilter condition = new QFilter(fieldPath(type, entry.getKey()), "=", entry.getValue());
            filter = filter == null ? condition : filter.and(condition);
        }
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(billNumber, filter == null ? null : filter.toArray(), "id", -1);
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pks.toArray(), type)));
        // Sorting here fixes the result order regardless of the order the query returns.
        bills.sort(Comparator.comparingLong(bill -> bill.getLong("id")));
        for (DynamicObject bill : bills) {
            sortRows(bill);
        }
        List<IntegrationObject> result = new ArrayList<>();
        // The query selects bills, not rows, so the expanded rows are checked again against the
        // key; a bill with one matching row and one other row contributes only the matching row.
        for (IntegrationObject row : relationConfig.expand(IntegrationObject.create(bills, null))) {
            if (groupKey.entrySet().stream().allMatch(entry -> sameValue(row.getPropValue(entry.getKey()), entry.getValue()))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 目标行中, 关联行指向某个来源行(表头来源按单据内码)的行
     */
    public static List<IntegrationObject> matchWithBotp(List<IntegrationObject> srcObjects, List<IntegrationObject> targetObjects) {
        // Keys are "billId_entryId" for row-level sources and "billId" for header sources, for
        // example "100_201" and "100".
        Set<String> srcKeys = new HashSet<>(srcObjects.size());
        for (IntegrationObject srcObject : srcObjects) {
            srcKeys.add(srcObject.hasEntry() ? srcObject.getBillPkValue() + "_" + srcObject.getEntryPkValue()
                    : String.valueOf(srcObject.getBillPkValue()));
        }
        List<IntegrationObject> result = new ArrayList<>();
        for (IntegrationObject targetObject : targetObjects) {
            String lk = linkName(targetObject);
            for (DynamicObject link : linkRows(targetObject)) {
                long billId = link.getLong(lk + "_sbillid");
                // A link matches in either form, so a target row linked to header source bill 100
                // is found through "100" whatever its link entry id. The break adds each target
                // row at most once even when several links match.
                if (srcKeys.contains(billId + "_" + link.getLong(lk + "_sid")) || srcKeys.contains(String.valueOf(billId))) {
                    result.add(targetObject);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 目标行关联行中属于来源单据的那一行所指的来源行; 单据编号由目标单操作时回填
     */
    public static UnionPushEntity getSrcLink(String srcBillEntity, IntegrationObject targetObj) {
        String lk = linkName(targetObj);
        for (DynamicObject link : linkRows(targetObj)) {
            // The source table id is resolved to its entity, so among links from several sources
            // the first one pointing at srcBillEntity is used; null is returned when none does.
            TableDefine table = ConvertMetaServiceHelper.loadTableDefine(link.getLong(lk + "_stableid"));
            if (table != null && srcBillEntity.equals(table.getEntityNumber())) {
                UnionPushEntity entity = new UnionPushEntity();
                entity.setEntityType(srcBillEntity);
                entity.setBillId(link.getLong(lk + "_sbillid"));
                entity.setEntryId(link.getLong(lk + "_sid"));
                return entity;
            }
        }
        return null;
    }

    /**
     * 分录字段的标识补上其分录路径("qty" -> "billentry.qty"), 作查询条件
     */
    private static String fieldPath(MainEntityType type, String field) {
        IDataEntityProperty property = RowDataModel.findProperty(type, field);
        // A field with no known property, or one already dotted, is used as given. For a sub-entry
        // field the loop prepends every parent entry name up to the bill type, so qty in subentry
        // under entry becomes "entry.subentry.qty"; a header field stays bare because its parent
        // is the bill type.
        if (property == null || field.contains(".")) {
            return field;
        }
        StringBuilder path = new StringBuilder(field);
        for (DynamicObjectType parent = (DynamicObjectType) property.getParent(); parent != null && parent != type;
             parent = parent.getParent()) {
            path.insert(0, parent.getName() + ".");
        }
        return path.toString();
    }

    private static String linkName(IntegrationObject object) {
        // The link entry is named after the object's entry plus "_lk", or "billhead_lk" for header
        // objects; the link fields use this name as prefix, such as "billentry_lk_sbillid".
        return object.hasEntry() ? object.getEntryNumber() + "_lk" : "billhead_lk";
    }

    private static List<DynamicObject> linkRows(IntegrationObject object) {
        String lk = linkName(object);
        DynamicObject row = object.getEntryObject();
        // A row type with no link entry yields an empty list, so such a target row never matches
        // and getSrcLink returns null for it.
        return row.getDataEntityType().getEntries().containsKey(lk) ? row.getDynamicObjectCollection(lk)
                : Collections.<DynamicObject>emptyList();
    }

    /**
     * 各分录(含子分录)的行按序号排列
     */
    private static void sortRows(DynamicObject object) {
        // The recursion reaches sub-entry rows under each sorted row.
        for (String entry : object.getDataEntityType().getEntries().keySet()) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
            rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
            for (DynamicObject row : rows) {
                sortRows(row);
            }
        }
    }

    private static boolean sameValue(Object value, Object keyValue) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Numbers compare by value through BigDecimal, so Long 5 equals Integer 5 and 5.00 equals
        // 5. A referenced record compares by its pk, the same form BillGroup stores in the key.
        if (value instanceof Number && keyValue instanceof Number) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(keyValue.toString())) == 0;
        }
        return Objects.equals(value, keyValue);
    }
}
