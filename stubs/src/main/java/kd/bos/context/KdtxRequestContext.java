// Stand-in for the host platform (not the real API): the distributed-transaction context of this thread.
package kd.bos.context;

import java.util.UUID;

public class KdtxRequestContext {
    private static final ThreadLocal<KdtxRequestContext> CURRENT = ThreadLocal.withInitial(KdtxRequestContext::new);

    private final String xid = UUID.randomUUID().toString();

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    public String getXid() {
        return xid;
    }
}
