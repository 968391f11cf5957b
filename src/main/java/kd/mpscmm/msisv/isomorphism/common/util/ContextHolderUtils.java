/*
 * Writes the given user id into the current request context, so later reads of the current user id
 * in this context return it.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import kd.bos.context.RequestContext;

/**
 * 上下文工具类
 */
public class ContextHolderUtils {

    private ContextHolderUtils() {
    }

    /**
     * 设置当前上下文的用户id
     */
    public static void initUserId(Long userId) {
        RequestContext.get().setCurrUserId(userId);
    }
}
