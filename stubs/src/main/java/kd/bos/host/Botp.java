// Stand-in for the host platform (not the real API): bill-to-bill conversion. A conversion rule is a
// botp_convertrule record (number, sourceentity, sourceentry, targetentity, targetentry, and rows of
// fieldmap: targetfield <- sourcefield). Converting gives one target bill (with a bill number of its own)
// per source bill and one target row per source row, each with a link row back to its source row, and the
// attachments (bos_attachment records) of each source bill for its target bill.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;

public final class Botp {
    private static final Map<String, TableDefine> TABLES = new HashMap<>();
    private static final Map<Long, TableDefine> TABLES_BY_ID = new HashMap<>();

    private Botp() {
    }

    /** The stable id of an entity's entry table; a null entry or the entity's own number is its header. */
    public static synchronized long tableId(String entity, String entry) {
        String key = entity + "#" + (entry == null ? entity : entry);
        TableDefine table = TABLES.get(key);
        if (table == null) {
            table = new TableDefine(1000L + TABLES.size(), entity, entry == null ? entity : entry);
            TABLES.put(key, table);
            TABLES_BY_ID.put(table.getTableId(), table);
        }
        return table.getTableId();
    }

    public static synchronized TableDefine table(Long tableId) {
        return TABLES_BY_ID.get(tableId);
    }

    /** The saved link rows of one row (of the header when the entry is the entity) among the given bills. */
    public static List<BFRow> links(String entity, String entry, Collection<Long> billIds, Long entryId) {
        List<BFRow> result = new ArrayList<>();
        boolean header = entry == null || entry.equals(entity);
        for (Long billId : billIds) {
            DynamicObject bill = Store.find(entity, billId);
            for (DynamicObject row : bill == null ? new ArrayList<DynamicObject>() : rows(bill, header ? null : entry)) {
                if (!entryId.equals(row.getPkValue()) && !(header && entryId.equals(billId))) {
                    continue;
                }
                String lk = header ? "billhead_lk" : entry + "_lk";
                if (!row.getDataEntityType().getEntries().containsKey(lk)) {
                    continue;
                }
                BFRowId id = new BFRowId(tableId(entity, entry), billId, entryId);
                for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                    result.add(new BFRow(id, new BFRowId(link.getLong(lk + "_stableid"), link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"))));
                }
            }
        }
        return result;
    }

    /** The rows of an entry or sub-entry of a bill, or the bill itself for a null entry. */
    public static List<DynamicObject> rows(DynamicObject bill, String entry) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entry == null) {
            rows.add(bill);
        } else if (bill.getDataEntityType().getEntries().containsKey(entry)) {
            rows.addAll(bill.getDynamicObjectCollection(entry));
        } else {
            for (DynamicObjectType parent : bill.getDataEntityType().getEntries().values()) {
                if (parent.getEntries().containsKey(entry)) {
                    for (DynamicObject parentRow : bill.getDynamicObjectCollection(parent.getName())) {
                        rows.addAll(parentRow.getDynamicObjectCollection(entry));
                    }
                }
            }
        }
        return rows;
    }

    /** What a conversion gives. */
    public static final class Conversion {
        private final List<DynamicObject> bills = new ArrayList<>();
        private final Map<Object, Map<String, List<AttachmentItemInfo>>> attachments = new LinkedHashMap<>();
        private String targetEntry;

        public List<DynamicObject> getBills() {
            return bills;
        }

        /** Attachments by target bill id, then by attachment panel. */
        public Map<Object, Map<String, List<AttachmentItemInfo>>> getAttachments() {
            return attachments;
        }

        public String getTargetEntry() {
            return targetEntry;
        }
    }

    /**
     * Converts the given rows (all rows of the rule's source entry when {@code rowIds} is null) of
     * the source bills by the rule with that number. The target bills are new and unsaved, with ids.
     */
    public static Conversion convert(String ruleNumber, List<DynamicObject> sourceBills, Collection<Object> rowIds) {
        DynamicObject rule = null;
        for (DynamicObject candidate : Store.scan("botp_convertrule")) {
            if (ruleNumber != null && ruleNumber.equals(candidate.getString("number"))) {
                rule = candidate;
            }
        }
        if (rule == null) {
            throw new IllegalArgumentException("no conversion rule " + ruleNumber);
        }
        String sourceEntity = rule.getString("sourceentity");
        String sourceEntry = rule.getString("sourceentry");
        String targetEntity = rule.getString("targetentity");
        Conversion conversion = new Conversion();
        conversion.targetEntry = rule.getString("targetentry");
        MainEntityType sourceType = Meta.get(sourceEntity);
        MainEntityType targetType = Meta.get(targetEntity);
        String lk = conversion.targetEntry + "_lk";
        for (DynamicObject sourceBill : sourceBills) {
            DynamicObject target = new DynamicObject(targetType);
            target.set("id", Store.newId());
            if (targetType.getProperty("billstatus") != null) {
                target.set("billstatus", "A");
            }
            if (targetType instanceof BillEntityType && ((BillEntityType) targetType).getBillNo() != null) {
                target.set(((BillEntityType) targetType).getBillNo(), targetEntity.toUpperCase() + "-" + target.getPkValue());
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(conversion.targetEntry);
            for (DynamicObject sourceRow : rows(sourceBill, sourceEntry)) {
                if (rowIds != null && !contains(rowIds, sourceRow.getPkValue())) {
                    continue;
                }
                DynamicObject targetRow = targetRows.addNew();
                targetRow.set("id", Store.newId());
                for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                    IDataEntityProperty from = RowDataModel.findProperty(sourceType, map.getString("sourcefield"));
                    IDataEntityProperty to = RowDataModel.findProperty(targetType, map.getString("targetfield"));
                    Object value = from == null ? null : (from.getParent() == sourceType ? sourceBill : sourceRow).get(from.getName());
                    if (to != null) {
                        (to.getParent() == targetType ? target : targetRow).set(to.getName(), value);
                    }
                }
                if (targetRow.getDataEntityType().getEntries().containsKey(lk)) {
                    DynamicObject link = targetRow.getDynamicObjectCollection(lk).addNew();
                    link.set(lk + "_stableid", tableId(sourceEntity, sourceEntry));
                    link.set(lk + "_sbillid", sourceBill.getPkValue());
                    link.set(lk + "_sid", sourceRow.getPkValue());
                }
            }
            if (targetRows.isEmpty()) {
                continue;
            }
            conversion.bills.add(target);
            Map<String, List<AttachmentItemInfo>> panels = new LinkedHashMap<>();
            for (DynamicObject attachment : Store.scan("bos_attachment")) {
                if (sourceEntity.equals(attachment.getString("billtype")) && attachment.getLong("billid") == ((Number) sourceBill.getPkValue()).longValue()) {
                    panels.computeIfAbsent(attachment.getString("panel"), k -> new ArrayList<>())
                            .add(new AttachmentItemInfo(attachment.getString("name"), attachment.getString("url")));
                }
            }
            if (!panels.isEmpty()) {
                conversion.attachments.put(target.getPkValue(), panels);
            }
        }
        return conversion;
    }

    private static boolean contains(Collection<Object> ids, Object id) {
        for (Object candidate : ids) {
            if (Store.key(candidate).equals(Store.key(id))) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void reset() {
        TABLES.clear();
        TABLES_BY_ID.clear();
    }
}
