// Stand-in for the host platform (not the real API): the in-memory idempotency store, by idempotent key.
package kd.bos.kdtx.common.idemponent.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public final class IdempotentServiceHelper {
    /** Key to the stored result; a started call holds the key with no result yet. */
    private static final Map<String, String> CALLS = new HashMap<>();

    private IdempotentServiceHelper() {
    }

    /** True when a call with this key has completed; otherwise records the call as started. */
    public static synchronized boolean idempotent(IdempotentProperties properties) {
        String key = properties.getIdempotentKey();
        if (CALLS.get(key) != null) {
            return true;
        }
        CALLS.put(key, null);
        return false;
    }

    public static synchronized void executeCompleted(String storageStrategy, String dbRoute, String key,
                                                     ConcurrentPolicyEnum policy, String result) {
        CALLS.put(key, result);
    }

    public static synchronized void executeException(String storageStrategy, String dbRoute, String key) {
        CALLS.remove(key);
    }

    /** The result stored for a completed call, or null. */
    public static synchronized String getResult(String key) {
        return CALLS.get(key);
    }

    public static synchronized void reset() {
        CALLS.clear();
    }
}
