// Stand-in for the host platform (not the real API): business metrics are only logged.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class BizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(BizMetricsServiceHelper.class);

    private BizMetricsServiceHelper() {
    }

    public static void bizMetrics(String name, Date time, Map<String, String> labels, long value) {
        LOG.info("metric {} at {}: {} {}", name, time, value, labels);
    }
}
