/*
 * Wraps one bill with one row of an entry or sub-entry, or with the bill itself when no entry is
 * chosen, so the engine can read and write fields without knowing at which level each field lives.
 * create builds these wrappers from loaded bills. getPropValue and setPropValue resolve a field
 * name to its property through the bill's metadata, then walk from the row up through its parents
 * to the object whose type owns that property. copy makes detached rows for splitting, and
 * splitFrom links a split row back to the row it came from.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 集成对象: 一张单据加其某一分录(或子分录)的一行; 无分录时即单据本身
 */
public class IntegrationObject {

    /**
     * create passes the same bill to every object built from it, so a header field changed through
     * one object is seen by all of them.
     */
    private final DynamicObject billObject;
    /**
     * 分录行, 无分录时为单据本身
     */
    private final DynamicObject entryObject;
    /**
     * 分录标识, 无分录时为null
     */
    private final String entryNumber;
    /**
     * 拆分前的行(值拷贝), 未拆分时为null
     */
    private IntegrationObject splitFrom;

    private IntegrationObject(DynamicObject billObject, DynamicObject entryObject, String entryNumber) {
        this.billObject = billObject;
        this.entryObject = entryObject;
        this.entryNumber = entryNumber;
    }

    /**
     * entryNumber 为null时每张单据一个对象; 否则该分录(单据的分录, 或某分录下的子分录)每行一个对象
     */
    public static List<IntegrationObject> create(List<DynamicObject> bills, String entryNumber) {
        // The capacity is the bill count; when entry rows outnumber the bills the list simply
        // grows.
        List<IntegrationObject> objects = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            if (entryNumber == null) {
                objects.add(new IntegrationObject(bill, bill, null));
                continue;
            }
            DynamicObjectType billType = bill.getDynamicObjectType();
            // A direct entry of the bill: a bill with three rows in that entry yields three
            // objects, all sharing one bill object.
            if (billType.getEntries().containsKey(entryNumber)) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryNumber)) {
                    objects.add(new IntegrationObject(bill, row, entryNumber));
                }
                continue;
            }
            // Otherwise the name is looked for as a sub-entry under each entry and every parent
            // row is scanned, so two parent rows with two sub-rows each give four objects. A bill
            // that has the name nowhere gives no objects.
            for (DynamicObjectType entryType : billType.getEntries().values()) {
                if (!entryType.getEntries().containsKey(entryNumber)) {
                    continue;
                }
                for (DynamicObject parentRow : bill.getDynamicObjectCollection(entryType.getName())) {
                    for (DynamicObject row : parentRow.getDynamicObjectCollection(entryNumber)) {
                        objects.add(new IntegrationObject(bill, row, entryNumber));
                    }
                }
            }
        }
        return objects;
    }

    /**
     * 单据标识
     */
    public String getBillNumber() {
        // This entity name is the key into the metadata cache for getBillNo, findProperty and
        // findHolder.
        return billObject.getDataEntityType().getName();
    }

    /**
     * 单据编号, 非单据类型时为null
     */
    public String getBillNo() {
        // Also null when the bill type defines no bill-number field, that is, when its name is
        // blank.
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillNumber());
        if (!(type instanceof BillEntityType) || StringUtils.isBlank(((BillEntityType) type).getBillNo())) {
            return null;
        }
        return billObject.getString(((BillEntityType) type).getBillNo());
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public Object getBillPkValue() {
        return billObject.getPkValue();
    }

    public Object getEntryPkValue() {
        return entryObject.getPkValue();
    }

    public DynamicObject getBillObject() {
        return billObject;
    }

    public DynamicObject getEntryObject() {
        return entryObject;
    }

    public boolean hasEntry() {
        return entryNumber != null;
    }

    public IntegrationObject getSplitFrom() {
        return splitFrom;
    }

    public void setSplitFrom(IntegrationObject splitFrom) {
        this.splitFrom = splitFrom;
    }

    /**
     * 按字段名或分录路径("entry.field")查找属性
     */
    public IDataEntityProperty findProperty(String propName) {
        return RowDataModel.findProperty(EntityMetadataCache.getDataEntityType(getBillNumber()), propName);
    }

    /**
     * 从分录行、其上级行、单据中取属性所在的对象读值; 找不到属性(如 "material.number")或其所在对象时
     * 先读分录行, 为null再读单据。
     */
    public Object getPropValue(String propName) {
        // For "qty" on an entry row, the property belongs to the entry type, so findHolder returns
        // the row and its "qty" is read; for a header field the walk reaches the bill. A dotted
        // name with no property falls through to a raw get on the row, then on the bill.
        IDataEntityProperty property = findProperty(propName);
        DynamicObject holder = property == null ? null : findHolder(property);
        if (holder != null) {
            return holder.get(property.getName());
        }
        Object value = entryObject.get(propName);
        return value != null ? value : billObject.get(propName);
    }

    /**
     * 写到属性所在的对象; 找不到属性或其所在对象时写到分录行
     */
    public void setPropValue(String propName, Object value) {
        // Unlike getPropValue there is no fallback to the bill: an unresolved name is written on
        // the row, which for a header object is the bill itself.
        IDataEntityProperty property = findProperty(propName);
        DynamicObject holder = property == null ? null : findHolder(property);
        if (holder != null) {
            holder.set(property.getName(), value);
        } else {
            entryObject.set(propName, value);
        }
    }

    /**
     * 复制分录行(表头对象则复制单据), 新行的上级为原行的上级, 但不加入任何分录集合;
     * keepId 为false时新行取新内码。
     */
    public IntegrationObject copy(boolean keepId) {
        // Only the row is copied; for an entry object the new object keeps pointing at the
        // original bill.
        DynamicObject row = entryObject.copy(false);
        if (!keepId) {
            // A fresh global id keeps the copy apart from the original row when both are later
            // saved or linked.
            row.set("id", DB.genGlobalLongId());
        }
        if (!hasEntry()) {
            return new IntegrationObject(row, row, null);
        }
        // Setting the parent lets findHolder walk from the new row to its parent rows and the bill
        // even though the row sits in no collection.
        row.setParent(entryObject.getParent());
        return new IntegrationObject(billObject, row, entryNumber);
    }

    /**
     * 分录行 -> 上级行 -> 单据中, 类型为属性所属类型的对象
     */
    private DynamicObject findHolder(IDataEntityProperty property) {
        // The walk starts at the row and stops at the first ancestor whose type name equals the
        // property's owning type; for a header object the row is the bill, so the loop covers it.
        // The final check handles a parent chain that ends before reaching the bill.
        String typeName = property.getParent().getName();
        Object current = entryObject;
        while (current instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) current;
            if (typeName.equals(object.getDataEntityType().getName())) {
                return object;
            }
            current = object.getParent();
        }
        return typeName.equals(getBillNumber()) ? billObject : null;
    }
}
