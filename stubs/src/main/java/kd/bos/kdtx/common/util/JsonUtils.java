// Stand-in for the host platform (not the real API): JSON text of a parameter or result.
package kd.bos.kdtx.common.util;

import kd.bos.host.Json;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static String getParasStr(Object value) {
        return Json.write(value);
    }
}
