// Stand-in for the host platform (not the real API): a distributed-transaction service. An
// IdempotentService runs once per idempotent key: a completed key gives back its stored result.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.concurrent.ResultCopyStrategy;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.util.JsonUtils;

public abstract class BaseECService {
    public DtxResponse execute(Object param, Object ctx) throws Exception {
        if (!(this instanceof IdempotentService)) {
            return doExecute(param, ctx);
        }
        IdempotentProperties properties = ((IdempotentService) this).getIdempotentProperties(param, ctx);
        if (IdempotentServiceHelper.idempotent(properties)) {
            return ResultCopyStrategy.result(properties, CommonDtxResponse.class);
        }
        try (TXHandle handle = TX.required()) {
            try {
                DtxResponse response = doExecute(param, ctx);
                IdempotentServiceHelper.executeCompleted(properties.getStorageStrategy(), properties.getDbRoute(),
                        properties.getIdempotentKey(), properties.getConcurrentPolicy(), JsonUtils.getParasStr(response));
                return response;
            } catch (Exception e) {
                handle.markRollback();
                IdempotentServiceHelper.executeException(properties.getStorageStrategy(), properties.getDbRoute(),
                        properties.getIdempotentKey());
                throw e;
            }
        }
    }

    protected abstract DtxResponse doExecute(Object param, Object ctx) throws Exception;
}
