/*
 * Names a bill and, optionally, one entry level of it; expand reshapes integration objects to that
 * level by turning bills into per-row objects and dropping charged-off bills.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务对象配置: 哪张单据的哪一层分录
 */
public class BizObjectConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNumber;
    /**
     * 分录(可为子分录)标识, 表头时为null
     */
    private String entryNumber;
    /**
     * 单据上"已被冲销"字段标识
     */
    private String chargeOffKey;

    /**
     * Leaves chargeOffKey null, so expand skips no bill.
     */
    public BizObjectConfig(String billNumber, String entryNumber) {
        this(billNumber, entryNumber, null);
    }

    public BizObjectConfig(String billNumber, String entryNumber, String chargeOffKey) {
        this.billNumber = billNumber;
        this.entryNumber = entryNumber;
        this.chargeOffKey = chargeOffKey;
    }

    /**
     * 展开到本配置的分录层: 每张单据按该分录逐行生成对象(已在该分录上的对象原样保留),
     * 表头配置时原样返回; 已被冲销的单据不返回。
     */
    public List<IntegrationObject> expand(List<IntegrationObject> objects) {
        List<IntegrationObject> result = new ArrayList<>(objects.size());
        // This is an identity set, so each bill instance is expanded at most once even when
        // several input objects share it.
        Set<DynamicObject> expandedBills = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IntegrationObject object : objects) {
            DynamicObject bill = object.getBillObject();
            // The check is made on each object's bill, and a blank key turns it off.
            if (StringUtils.isNotBlank(chargeOffKey) && bill.getBoolean(chargeOffKey)) {
                continue;
            }
            // Example: the config entry is e1, and bill B has objects on rows r1 and r2 of entry
            // e0; r1 expands B into all its e1 rows, and r2 adds nothing because B is already in
            // the set.
            if (entryNumber == null || entryNumber.equals(object.getEntryNumber())) {
                result.add(object);
            } else if (expandedBills.add(bill)) {
                result.addAll(IntegrationObject.create(Collections.singletonList(bill), entryNumber));
            }
        }
        return result;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public String getChargeOffKey() {
        return chargeOffKey;
    }

    public void setChargeOffKey(String chargeOffKey) {
        this.chargeOffKey = chargeOffKey;
    }
}
