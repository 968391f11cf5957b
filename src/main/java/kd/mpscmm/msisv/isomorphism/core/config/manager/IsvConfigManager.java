/*
 * Loads the enabled listener configurations for one entity and operation from
 * msisv_ecologicmonitor, together with their action entry rows.
 */
package kd.mpscmm.msisv.isomorphism.core.config.manager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 接入监听配置加载
 */
public class IsvConfigManager {

    /**
     * The enabled listeners on that entity and operation.
     */
    public static DynamicObject[] loadListenerConfigs(String entityType, String operationKey) {
        // The three conditions are ANDed, so entity, operation key and enabled flag must all
        // match.
        QFilter qFilter = new QFilter("monitorobj", "=", entityType);
        qFilter.and("monitoroperation", "=", operationKey);
        qFilter.and("enable", "=", Boolean.TRUE);
        // The selector string names the header fields and the actionentry columns that are loaded.
        return BusinessDataServiceHelper.load("msisv_ecologicmonitor",
                "id,name,number,monitorobj,monitoroperation,operationname,issync,filterjson_tag,filterformula_tag,"
                        + "actionentry.type,actionentry.pushaction,actionentry.updateaction,actionentry.serviceactionjson_tag",
                qFilter.toArray());
    }
}
