// Stand-in for the host platform (not the real API): a try is queued to run, after the current
// transaction commits, on the service registered under "cloudId.appId.serviceName".
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.host.Services;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class TCCGlobalSession {
    private static final Log LOG = LogFactory.getLog(TCCGlobalSession.class);

    private TCCGlobalSession() {
    }

    public static void begin(String name, DBRoute route, GlobalSessionType type) {
        LOG.info("global session {} ({})", name, type);
    }

    public static void Try(String cloudId, String appId, String serviceName, CommonParam param, Object ctx) throws TCCTryException {
        String name = cloudId + "." + appId + "." + serviceName;
        Object service = Services.find(name);
        if (service == null) {
            throw new TCCTryException("unknown service " + name);
        }
        TX.afterCommit(() -> {
            try {
                ((BaseECService) service).execute(param, null);
            } catch (Exception e) {
                LOG.error("try of " + name + " failed", e);
            }
        });
    }

    public static void setAsync(boolean async) {
    }
}
