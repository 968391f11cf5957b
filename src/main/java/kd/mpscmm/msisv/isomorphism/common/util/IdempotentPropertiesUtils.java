/*
 * Builds the idempotence settings for a transactional call, deriving the key from a class name and
 * a business key serialized to JSON.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IdempotentKey;

/**
 * 幂等参数工具类
 */
public class IdempotentPropertiesUtils {

    private IdempotentPropertiesUtils() {
    }

    /**
     * 幂等键为 "类名:业务幂等键JSON", 内存存储, 并发时快速返回
     */
    public static IdempotentProperties generate(String className, IdempotentKey key) {
        IdempotentProperties properties = new IdempotentProperties();
        properties.setStorageStrategy("memory");
        properties.setDbRoute("scm");
        // This string is the only thing that tells calls apart: the same class name with the same
        // JSON of the key gives the same idempotent key.
        properties.setIdempotentKey(className + ":" + SerializationUtils.toJsonString(key));
        // With QUICK_RETURN, a second call on a key that is already in progress returns at once
        // instead of waiting.
        properties.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return properties;
    }
}
