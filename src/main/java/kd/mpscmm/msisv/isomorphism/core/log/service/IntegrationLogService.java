/*
 * Records and finalises monitor log rows in the "msisv_monitorlog" entity for integration pipeline
 * runs, one row per bill. saveLog clones a template IntegrationLog for each bill, turns the copies
 * into entity objects through buildLogDym, saves them and returns their primary keys. Those keys
 * are later passed to updateMonitorLog or updateLog, which reload the rows and mark them finished
 * as failed or successful. Both update methods save inside a transaction opened with
 * TX.requiresNew under the name "monitorLogTX".
 */
package kd.mpscmm.msisv.isomorphism.core.log.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.log.vo.IntegrationLog;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class IntegrationLogService {

    private static final Log log = LogFactory.getLog(IntegrationLogService.class);

    /**
     * Builds one new, unsaved entity object per input log in the same order. Pipeline type, name
     * and number go to the "type", "action" and "actionnumber" fields, and the result text goes to
     * "log_tag".
     */
    private static DynamicObject[] buildLogDym(List<IntegrationLog> integrationLogs) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(integrationLogs.size());
        for (IntegrationLog integrationLog : integrationLogs) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("msisv_monitorlog");
            dynamicObject.set("exetime", integrationLog.getExecuteTime());
            dynamicObject.set("entity", integrationLog.getEntityNumber());
            dynamicObject.set("operationname", integrationLog.getOpName());
            dynamicObject.set("operation", integrationLog.getOpKey());
            dynamicObject.set("billid", integrationLog.getBillId());
            dynamicObject.set("billno", integrationLog.getBillNo());
            dynamicObject.set("type", integrationLog.getPipelineType());
            dynamicObject.set("action", integrationLog.getPipelineName());
            dynamicObject.set("actionnumber", integrationLog.getPipelineNumber());
            dynamicObject.set("isfinish", integrationLog.isFinish());
            dynamicObject.set("issuccess", integrationLog.isSuccess());
            dynamicObject.set("user", integrationLog.getUserId());
            dynamicObject.set("log_tag", integrationLog.getResultLog());
            dynamicObject.set("traceid", integrationLog.getTraceId());
            dynamicObject.set("bizno", integrationLog.getBizNo());
            dynamicObject.set("batchno", integrationLog.getBatchNo());
            dynamicObject.set("ecologicmonitor", integrationLog.getListenerConfigName());
            dynamicObjects.add(dynamicObject);
        }
        log.info("record execute log,size:{}", CollectionUtils.size(dynamicObjects));
        return dynamicObjects.stream().toArray(DynamicObject[]::new);
    }

    /**
     * A null or empty id list returns before any load or save. Only the id, finish, success and
     * log fields are loaded, so only these are changed by the update.
     */
    public static void updateMonitorLog(List<Long> logIds, Exception exception) {
        if (ObjectUtils.isEmpty(logIds)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", logIds);
        DynamicObject[] logDymList = BusinessDataServiceHelper.load("msisv_monitorlog", "id,isfinish,issuccess,log_tag", qFilter.toArray());
        if (null != exception) {
            log.info("操作失败,更新监听日志:{}", exception.getMessage());
            // A message-less exception falls back to its toString text, so "log_tag" is not set to
            // null.
            String errorMsg = ObjectUtils.defaultIfNull(exception.getMessage(), exception.toString());
            // With an exception, every loaded row is marked finished and failed, even rows that
            // were already successful.
            for (DynamicObject dynamicObject : logDymList) {
                dynamicObject.set("isfinish", true);
                dynamicObject.set("issuccess", false);
                dynamicObject.set("log_tag", errorMsg);
            }
        } else {
            log.info("流水线执行成功,更新监听日志");
            for (DynamicObject dynamicObject : logDymList) {
                // Rows already marked successful are left untouched. Any other row becomes
                // finished and successful, and its previous error text is cleared.
                if (!dynamicObject.getBoolean("issuccess")) {
                    dynamicObject.set("isfinish", true);
                    dynamicObject.set("issuccess", true);
                    dynamicObject.set("log_tag", "");
                }
            }
        }
        try (TXHandle tx = TX.requiresNew("monitorLogTX")) {
            log.info("记录监听日志,数量:{}", logDymList.length);
            SaveServiceHelper.update(logDymList);
        }
    }

    /**
     * billMap maps bill id to bill number, and each entry yields one log row. An empty map saves
     * an empty array and returns an empty list.
     */
    public static List<Long> saveLog(Map<Long, String> billMap, IntegrationLog logContext, boolean isSync) {
        List<IntegrationLog> logList = new ArrayList<>(billMap.size());
        for (Map.Entry<Long, String> entry : billMap.entrySet()) {
            // Each bill gets its own clone, so setting the bill id and number does not change the
            // shared logContext.
            IntegrationLog integrationLog = logContext.clone();
            integrationLog.setBillId(entry.getKey());
            integrationLog.setBillNo(entry.getValue());
            logList.add(integrationLog);
        }
        DynamicObject[] logs = buildLogDym(logList);
        String dbrouter = TX.getWrittenRouteKey();
        // synchronous calls or an already written route key need their own transaction
        if (isSync || null != dbrouter) {
            try (TXHandle tx = TX.requiresNew("monitorLogTX")) {
                log.info("记录监听日志,数量:{}", logs.length);
                SaveServiceHelper.save(logs);
            }
        } else {
            // Otherwise the save uses TX.required instead of TX.requiresNew.
            try (TXHandle tx = TX.required("monitorLogTX")) {
                log.info("记录监听日志,数量:{}", logs.length);
                SaveServiceHelper.save(logs);
            }
        }
        // The primary keys are read after save and cast to Long. The list follows the order of the
        // saved array, which is the iteration order of billMap.
        return Stream.of(logs).map(item -> (Long) item.getPkValue())
                .collect(Collectors.toList());
    }

    /**
     * Performs the same work as the success branch of updateMonitorLog, with the same empty-list
     * early return.
     */
    public static void updateLog(List<Long> logIds) {
        if (ObjectUtils.isEmpty(logIds)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", logIds);
        DynamicObject[] logDymList = BusinessDataServiceHelper.load("msisv_monitorlog", "id,isfinish,issuccess,log_tag", qFilter.toArray());
        log.info("流水线执行成功,更新监听日志");
        for (DynamicObject dynamicObject : logDymList) {
            if (!dynamicObject.getBoolean("issuccess")) {
                dynamicObject.set("isfinish", true);
                dynamicObject.set("issuccess", true);
                dynamicObject.set("log_tag", "");
            }
        }
        try (TXHandle tx = TX.requiresNew("monitorLogTX")) {
            log.info("记录监听日志,数量:{}", logDymList.length);
            SaveServiceHelper.update(logDymList);
        }
    }
}
