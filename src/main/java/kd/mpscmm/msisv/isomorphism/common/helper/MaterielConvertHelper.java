/*
 * Maps an upstream material id to the matching material of a downstream material entity that a
 * given organization can use, returning a new object that carries only an id.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料转换帮助类
 */
public class MaterielConvertHelper {

    /**
     * 物料转换
     *
     * @param orgId 业务组织ID
     * @param materielEntityKey 下游物料实体标识
     * @param materielId 上游业务字段对应的物料ID
     */
    public static DynamicObject convertMateriel(Long orgId, String materielEntityKey, Long materielId) {
        // Limits rows to those the organization may use and to records whose masterid equals the
        // upstream id.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(materielEntityKey, orgId);
        baseDataFilter.and("masterid", "=", materielId);

        DynamicObject dynamicObject =
            BusinessDataServiceHelper.loadSingleFromCache(materielEntityKey, "number,name",
                baseDataFilter.toArray());
        // With no match the upstream id is used as id; otherwise only the found row's primary key
        // is kept, and the loaded number and name are not copied into the new object.
        if (null == dynamicObject) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(materielEntityKey);
            dynamicObject.set("id", materielId);
        } else {
            Object id = dynamicObject.getPkValue();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(materielEntityKey);
            dynamicObject.set("id", id);
        }
        return dynamicObject;
    }
}
