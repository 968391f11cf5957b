package kd.mpscmm.msisv.isomorphism.core.register;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.host.Plugins;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.op.opplugin.IsvIntegrationListenerOp;

/**
 * 接入监听操作注册
 */
public class IsvIntegrationOpRegister {

    /**
     * Registers the listener plug-in on every operation of the entity that an enabled listener
     * watches, replacing what was registered for the entity before.
     */
    public static void updateOpBizRuleSet(String entityNumber) {
        QFilter qFilter = new QFilter("monitorobj", "=", entityNumber);
        qFilter.and("enable", "=", Boolean.TRUE);
        Set<String> opKeys = QueryServiceHelper.query("msisv_ecologicmonitor", "monitoroperation", qFilter.toArray())
                .stream().map(row -> row.getString("monitoroperation")).collect(Collectors.toSet());
        Plugins.replace(entityNumber, IsvIntegrationListenerOp.class.getName(), opKeys);
    }
}
