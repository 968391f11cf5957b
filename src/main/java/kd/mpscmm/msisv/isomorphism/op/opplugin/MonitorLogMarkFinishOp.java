/*
 * Marks monitor log records finished inside the operation's transaction. It sets the finish flag,
 * stamps the current user id and appends a "user name|time|operation name" segment to each
 * record's log tag, then saves the array. onPreparePropertys requests the fields this code reads
 * and writes so that they are loaded on the entities passed in.
 */
package kd.mpscmm.msisv.isomorphism.op.opplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MonitorLogMarkFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("isfinish");
        e.getFieldKeys().add("issuccess");
        e.getFieldKeys().add("user");
        e.getFieldKeys().add("log_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] monitorLogs = e.getDataEntities();
        // A null or empty batch returns before the timestamp and operation name are built.
        if (monitorLogs == null || monitorLogs.length == 0) {
            return;
        }
        markMonitorLogFinish(monitorLogs);
    }

    private void markMonitorLogFinish(DynamicObject[] monitorLogs) {
        // 格式：用户名|时间|操作名称
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        // The operation name comes from the operation metadata's name map, looked up by the
        // current language, and one message is shared by every record in the batch; a tag "T"
        // becomes "T|<user>|<time>|<name>".
        String opMsg = RequestContext.get().getUserName() + "|" + time + "|"
                + ((Map<String, String>) operateMeta.get("name")).get(ResManager.getLanguage());
        for (DynamicObject monitorLog : monitorLogs) {
            monitorLog.set("isfinish", Boolean.TRUE);
            monitorLog.set("user", RequestContext.get().getCurrUserId());
            monitorLog.set("log_tag", monitorLog.getString("log_tag") + "|" + opMsg);
        }
        SaveServiceHelper.save(monitorLogs);
    }
}
