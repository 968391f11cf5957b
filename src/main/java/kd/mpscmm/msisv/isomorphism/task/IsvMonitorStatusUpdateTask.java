/*
 * Once a first-run timestamp has been recorded and more than three months have passed, this
 * scheduled task disables every preset, enabled ecological monitor none of whose push actions has
 * produced a union-push record, then disables its own schedule plan. The first run only stores
 * today's midnight under a parameter key and returns. Later runs read that value back, compare it
 * with today's midnight, and act only once the three-month window has passed. Monitor rows are
 * grouped into monitor id to push ids, and push ids that have records are removed from a candidate
 * set. A monitor is disabled only if all its push ids are left in that set.
 */
package kd.mpscmm.msisv.isomorphism.task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class IsvMonitorStatusUpdateTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(IsvMonitorStatusUpdateTask.class);

    /**
     * Parameter key under which the first-run midnight is both read from im_invdbparam and written
     * into T_IM_INVDBPARAM, so the two must stay in step.
     */
    private static final String MSISV_STAT_TASK_START = "isv_stat_tk_start";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 首次调度时间
        long msisvStatTaskStart = getMsisvStatTaskStart();
        // 获取当前时间 及 当天0点时刻的时间戳
        Calendar cal = Calendar.getInstance();
        // Truncating to midnight makes the stored start and every later comparison day-based, so
        // the run time within a day has no effect.
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long nowTimeInMillis = cal.getTimeInMillis();
        // 未存储 首次调度时间 直接存储当日0点时间
        if (0L == msisvStatTaskStart) {
            // 写入数据库
            String sql = "insert into T_IM_INVDBPARAM(fid,fkey,fvalue) values (?, ?, ?);";
            // The value is stored as a decimal string of epoch milliseconds, which
            // getMsisvStatTaskStart parses back with Long.parseLong.
            DB.execute(DBRoute.of("scm"), sql, new Object[]{DB.genGlobalLongId(), MSISV_STAT_TASK_START, String.valueOf(nowTimeInMillis)});
            logger.info("设置接入监听首次调度时间：{}", nowTimeInMillis);
            return;
        }
        // 判断当日与首次调度时间 相差是否超过三个月（≤ 3 不执行）
        logger.info("已存入接入监听首次调度时间：{}", msisvStatTaskStart);
        // 计算首次调度时间+三个月后时间
        Calendar threeMonthsLaterCalendar = Calendar.getInstance();
        threeMonthsLaterCalendar.setTimeInMillis(msisvStatTaskStart);
        // Example: a start at midnight on day 10 gives a threshold of midnight on day 10 three
        // months later. A run on that day still returns because the test below is inclusive, and
        // the next day's run proceeds.
        threeMonthsLaterCalendar.add(Calendar.MONTH, 3);
        // 首次调度时间+三个月后时间
        long threeMonthsLater = threeMonthsLaterCalendar.getTimeInMillis();

        if (nowTimeInMillis <= threeMonthsLater) {
            // 相差小于等于3个月，等待下次调度
            logger.info("接入监听首次调度时间距今未超过3个月，等待下次执行，当前时间：{}， 首次调度时间+三个月后时间：{} ", nowTimeInMillis, threeMonthsLater);
            return;
        }

        // 查询生态数据的接入监听- 数据来自预置
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("ispreset", "=", "1");
        DynamicObjectCollection monitorCollection = QueryServiceHelper.query("msisv_ecologicmonitor",
                "id,number,actionentry.type,actionentry.pushaction,actionentry.updateaction", filter.toArray());
        // With no preset, enabled monitors there is nothing left to watch, so the schedule plan
        // itself is turned off.
        if (monitorCollection == null || monitorCollection.isEmpty()) {
            // 修改调度计划为禁用
            logger.info("接入监听预置且启用的数据不存在，执行禁用调度任务");
            this.disableSchedulePlan();
            return;
        }
        // 接入监听对应的推送记录
        Map<Long, Set<Long>> idPushIdMap = monitorCollection.stream().collect(Collectors.groupingBy(p -> p.getLong("id"), Collectors.mapping(p -> p.getLong("actionentry.pushaction"), Collectors.toSet())));

        // 根据推送记录id查询是否存在执行记录
        Set<Long> pushRecordIds = new HashSet<>(monitorCollection.size());
        for (DynamicObject monitor : monitorCollection) {
            long pushId = monitor.getLong("actionentry.pushaction");
            // Zero push ids never enter the candidate set, so a monitor with an entry lacking a
            // push action fails containsAll below and is not disabled.
            if (pushId > 0) {
                pushRecordIds.add(pushId);
            }
        }

        try(AlgoContext context = Algo.newContext()) {
            // 查询存在推送记录的执行结果
            QFilter qFilter = new QFilter("unionpush", "in", pushRecordIds);
            // 表 msisv_unionpush_record，查询字段：id,unionpush
            DataSet dataSet = QueryServiceHelper.queryDataSet("IsvMonitorStatusUpdateTask:query", "msisv_unionpush_record", "id,unionpush", qFilter.toArray(), null, -1);
            // Grouping by unionpush yields one row per push id with at least one record. Only the
            // key is read, and the count is not used.
            DataSet groupByDS = dataSet.groupBy(new String[]{"unionpush"}).count("count").finish();
            while (groupByDS.hasNext()) {
                Row groupRow = groupByDS.next();
                Long unionPush = groupRow.getLong("unionpush");
                // 移除存在执行记录的推送记录
                pushRecordIds.remove(unionPush);
            }
        }

        // 封装所有不存在执行记录推送对应的监听数据
        Set<Long> needDisableMonitorIds = new HashSet<>(idPushIdMap.size());
        for (Map.Entry<Long, Set<Long>> idGroupEntry : idPushIdMap.entrySet()) {
            Long id = idGroupEntry.getKey();
            Set<Long> pushIds = idGroupEntry.getValue();
            // 判断是否均为无执行记录的推送
            if (pushRecordIds.containsAll(pushIds)) {
                needDisableMonitorIds.add(id);
            }
        }

        // Every monitor still has some executed push, so the watch period is over and only the
        // schedule plan is disabled.
        if (needDisableMonitorIds.isEmpty()) {
            // 修改调度计划为禁用
            logger.info("没有需要禁用的接入监听数据");
            this.disableSchedulePlan();
            return;
        }

        // 禁用
        OperateOption operateOption = OperateOption.create();
        // The ishasright variable is set to true for this disable operation, as it is again in
        // disableSchedulePlan.
        operateOption.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("disable", "msisv_ecologicmonitor", needDisableMonitorIds.toArray(), operateOption);
        // On failure the plan is left enabled, so a later scheduled run repeats the whole check.
        if (!operationResult.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            sb.append(operationResult.getMessage()).append("\n");
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo error : allErrorOrValidateInfo) {
                sb.append(error.getMessage()).append("\n");
            }
            logger.error("接入监听配置禁用失败：{}", sb);
            return;
        }
        logger.error("接入监听配置禁用成功，开启禁用调度计划");
        this.disableSchedulePlan();
    }

    /**
     * Disables the single sch_schedule record with the hard-coded id and only logs a failure, so
     * callers always return normally afterwards.
     */
    private void disableSchedulePlan() {
        // 修改调度计划为禁用
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("disable", "sch_schedule", new Object[]{
                "5G502S2XO/+W"
        }, operateOption);
        if (!operationResult.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            sb.append(operationResult.getMessage()).append("\n");
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo error : allErrorOrValidateInfo) {
                sb.append(error.getMessage()).append("\n");
            }
            logger.error("调度计划禁用失败：{}", sb);
        }
    }

    /**
     * Returns 0 when the parameter row is missing or blank, or when the query or parse throws.
     * execute treats 0 as "not yet stored".
     */
    private static long getMsisvStatTaskStart() {
        DynamicObject startParam = null;
        long statTaskStart = 0L;
        try {
            startParam = QueryServiceHelper.queryOne("im_invdbparam","value",new QFilter("key", "=", MSISV_STAT_TASK_START).toArray());
            if(null == startParam || StringUtils.isBlank(startParam.getString("value"))){
                return statTaskStart;
            }
            // A non-numeric stored value throws here, is caught below, and yields 0.
            statTaskStart = Long.parseLong(startParam.getString("value"));
        }catch (Exception e){
            logger.error("查询接入监听首次调度时间发生错误", e);
        }
        return statTaskStart;
    }

}
