// Stand-in for the host platform (not the real API): gives back the stored result of a completed call.
package kd.bos.kdtx.common.idemponent.concurrent;

import java.io.IOException;

import kd.bos.host.Json;
import kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public final class ResultCopyStrategy {
    private ResultCopyStrategy() {
    }

    public static <T> T result(IdempotentProperties properties, Class<T> type) throws IOException {
        String json = IdempotentServiceHelper.getResult(properties.getIdempotentKey());
        return json == null ? null : Json.MAPPER.readValue(json, type);
    }
}
