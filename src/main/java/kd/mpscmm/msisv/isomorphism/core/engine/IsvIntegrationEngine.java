/*
 * Runs the integration for one operation on a set of bills: it loads the listener configs for the
 * entity and operation, and loads the bill numbers once for all ids. For each listener it filters
 * the ids by the listener's filter string. For each pipeline of a matching listener, it saves a
 * log record and serializes a push parameter into a CommonParam. Synchronous listeners then run
 * the pipeline service at once and collect the pushed target bill ids, while asynchronous ones
 * register a TCC try. Everything runs inside one required transaction, and the merged success
 * results are returned as JSON.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.service.IsvConfigService;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.SuccessResultObject;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.ec.PipelineEcService;
import kd.mpscmm.msisv.isomorphism.core.log.service.IntegrationLogService;
import kd.mpscmm.msisv.isomorphism.core.log.vo.IntegrationLog;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * isv集成引擎
 * 流程：
 * 1.根据单据和操作加载监听配置
 * 2.按监听配置的过滤条件过滤单据id
 * 3.对过滤后的单据id执行各流水线的try
 */
public class IsvIntegrationEngine {
    private static final Log log = LogFactory.getLog(IsvIntegrationEngine.class);

    /**
     * Public entry point; the JSON result string comes straight from doProcess.
     */
    public static String process(String bizNo, String entityNumber, List<Long> ids, String operationKey) {
        log.info("生态接入监听引擎开始执行");
        // TX.required joins the caller's transaction if one is active, otherwise it starts one, so
        // the log saves and try registrations below share its outcome.
        try (TXHandle tx = TX.required("IsvIntegrationEngine")) {
            try {
                return doProcess(bizNo, entityNumber, ids, operationKey);
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the transaction end in rollback rather
                // than commit when the handle closes.
                tx.markRollback();
                throw e;
            }
        } finally {
            log.info("引擎执行结束");
        }
    }

    private static String doProcess(String bizNo, String entityNumber, List<Long> ids, String operationKey) {
        //初始化返回值
        ResultObject resultObject = new ResultObject();
        // Only the success list is set here; mergeResult later replaces it with one entry per
        // target entity type.
        resultObject.setSuccess(new ArrayList<>(2));

        //1.加载监听配置
        List<ListenerConfig> listenerConfigList = IsvConfigService.loadListenerConfig(entityNumber, operationKey);
        //根据单据id一次性查询单据编号的映射
        Map<Long, String> billMap = loadBillNoMap(entityNumber, ids);
        // Business exceptions pass through unchanged; any other exception from the loop is wrapped
        // in a KDBizException carrying the generic pipeline error message.
        try {
            for (ListenerConfig listenerConfig : listenerConfigList) {
                //2.1.过滤单据id符合过滤条件的数据
                List<Long> billIds = BillFilter.filterBySql(entityNumber, ids, listenerConfig.getQfilterStr());
                // When no id passes this listener's filter, none of its pipelines run and no log
                // is saved for them.
                if (CollectionUtils.isEmpty(billIds)) {
                    //根据过滤条件,无需执行这个流水管线,所以继续
                    continue;
                }

                //2.2.对该集合id执行下列try
                for (PipelineConfig pipelineConfig : listenerConfig.getPipelineConfigs()) {
                    // 创建日志上下文并保存，保存该条流水线的总体日志数据
                    IntegrationLog logContext = MonitorLogUtils.createLogContext(
                            bizNo, entityNumber, listenerConfig, pipelineConfig);
                    // The bill number map loaded once above is reused for every pipeline's log,
                    // and the returned log ids travel to the pipeline service inside PushParam.
                    List<Long> logIds = IntegrationLogService.saveLog(billMap, logContext, listenerConfig.isSync());
                    // The sync flag belongs to the listener, so all pipelines of one listener run
                    // in the same mode.
                    boolean isSync = listenerConfig.isSync();
                    log.info("执行流水线try:{},名称：{}", pipelineConfig.getPipeNumber(), pipelineConfig.getPipeName());

                    // 封装参数用于tcc try
                    PipelineEcService.PushParam pushParam = new PipelineEcService.PushParam();
                    pushParam.setBizNo(bizNo);
                    pushParam.setEntityNumber(entityNumber);
                    pushParam.setOpKey(operationKey);
                    pushParam.setBillIds(billIds);
                    pushParam.setListenerConfig(listenerConfig);
                    pushParam.setPipelineConfig(pipelineConfig);
                    // The current user is captured here and sent with the rest of the push
                    // parameters to the pipeline service.
                    pushParam.setUserId(RequestContext.get().getCurrUserId());
                    pushParam.setLogIds(logIds);
                    CommonParam commonParam = new CommonParam();
                    // The whole PushParam is sent as one Base64 string under the key "config", and
                    // the same CommonParam serves both the sync and the async path.
                    commonParam.put("config", SerializationUtils.serializeToBase64(pushParam));

                    // Sync runs the service now and can report target bills; async only registers
                    // a TCC try with the dtc service, so it adds nothing to the result.
                    if (isSync) {
                        // 同步执行
                        List<UnionPushRecordObject> unionPushRecordObjects = null;
                        try {
                            // The sync run has its own new transaction, so its outcome does not
                            // depend on the engine's transaction.
                            unionPushRecordObjects = syncLocalTccTry(commonParam);
                        } catch (Exception e) {
                            // A sync failure is logged and recorded as a fail message but not
                            // rethrown, so the remaining pipelines still run and the engine
                            // transaction is not rolled back for it.
                            log.error("同步执行失败", e);
                            resultObject.getFail().add(StringUtils.join(
                                    ResManager.loadKDString("联合下推“{0}”执行失败。", "IsvIntegrationEngine_0", "mpscmm-msisv-isomorphism", pipelineConfig.getPipeNumber()),
                                    e.getMessage()));
                        }
                        // A failure, a null response and an empty record list all skip the success
                        // entry for this pipeline.
                        if (null == unionPushRecordObjects || unionPushRecordObjects.isEmpty()) {
                            continue;
                        }
                        // 下推成功
                        SuccessResultObject successResultObject = new SuccessResultObject();
                        // The entity type comes from the first record alone, while the target bill
                        // ids of all records are collected into a set, so repeated ids collapse.
                        successResultObject.setEntityType(unionPushRecordObjects.get(0).getTgtObj().getEntityType());
                        Set<Long> tgtBillIds = unionPushRecordObjects.stream().map(k -> k.getTgtObj().getBillId()).collect(Collectors.toSet());
                        successResultObject.setBillIds(tgtBillIds);
                        resultObject.getSuccess().add(successResultObject);
                    } else {
                        // 异步执行
                        tccTry("mpscmm", "msisv", "PipelineEcService", commonParam);
                    }
                    log.info("try完成");
                }
            }
        } catch (KDBizException e) {
            // Rethrown as is so its own message reaches the caller instead of the generic one.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        } finally {
            log.info("tcc服务try调用结束");
        }

        // 将返回值中单据id合并
        resultObject = mergeResult(resultObject);

        // 3.返回
        return SerializationUtils.toJsonString(resultObject);
    }

    // 按实体类型合并成功结果
    private static ResultObject mergeResult(ResultObject resultObject) {
        List<SuccessResultObject> resultObjectList = resultObject.getSuccess();
        // A null or empty success list is returned unchanged.
        if (ObjectUtils.isEmpty(resultObjectList)) {
            return resultObject;
        }
        // Results are merged by target entity type: the first object seen for a type is kept and
        // later ones add their bill ids into its set, e.g. [A{1,2}, B{3}, A{2,4}] becomes A{1,2,4}
        // and B{3}.
        Map<String, SuccessResultObject> map = new HashMap<>(resultObjectList.size());
        for (SuccessResultObject successResultObject : resultObjectList) {
            String entityType = successResultObject.getEntityType();
            SuccessResultObject value = map.get(entityType);
            if (null == value) {
                map.put(entityType, successResultObject);
            } else {
                // This mutates the first object's id set in place rather than building a new one.
                value.getBillIds().addAll(successResultObject.getBillIds());
            }
        }
        //重置
        resultObject.setSuccess(new ArrayList<>(map.values()));
        return resultObject;
    }

    /**
     * Sync mode runs the service directly, in a new transaction separate from the engine's, and
     * reads the pushed records from "union_push_record_map"; a null response pushed nothing.
     */
    private static List<UnionPushRecordObject> syncLocalTccTry(CommonParam commonParam) throws Exception {
        // Any exception thrown by execute leaves through this block and is caught by the sync
        // branch in doProcess.
        try (TXHandle tx = TX.requiresNew("syncLocalTccTry")) {
            CommonDtxResponse commonDtxResponse = (CommonDtxResponse) new PipelineEcService().execute(commonParam, null);
            return null == commonDtxResponse ? null : (List<UnionPushRecordObject>) commonDtxResponse.get("union_push_record_map");
        }
    }

    /**
     * 调用dtc服务器运行tcc
     */
    private static void tccTry(String cloudId, String appId, String serviceName, CommonParam commonParam) throws TCCTryException {
        // The global session must be begun before Try registers the service call, and it is marked
        // asynchronous only after the try is registered; the session uses the database route of
        // the current written route key.
        TCCGlobalSession.begin("isv_integration_listener", DBRoute.of(TX.getWrittenRouteKey()), GlobalSessionType.COMBINATION);
        TCCGlobalSession.Try(cloudId, appId, serviceName, commonParam, null);
        TCCGlobalSession.setAsync(true);
    }

    // 加载单据编号
    public static Map<Long, String> loadBillNoMap(String entityType, List<Long> billIds) {
        // 根据entityType获取动态实体类型
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);

        // Without a billno property, every id maps to an empty string, so the map still has one
        // entry per id.
        DynamicProperty property = dataEntityType.getProperty("billno");
        if (null == property) {
            log.info("单据类型{}没有billno属性", entityType);
            Map<Long, String> billNoMap = new HashMap<>(billIds.size());
            for (Long billId : billIds) {
                billNoMap.put(billId, "");
            }
            return billNoMap;
        }

        // Only the bills found by id are loaded, so ids with no stored bill are absent from the
        // returned map.
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityType, "id,billno", qFilter.toArray());
        return Stream.of(bills).collect(Collectors.toMap(k -> k.getLong("id"), k -> k.getString("billno")));
    }

}
