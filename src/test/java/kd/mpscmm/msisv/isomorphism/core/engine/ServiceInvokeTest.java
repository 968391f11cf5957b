/*
 * Tests a type C listener action that calls a registered service by name and method. Auditing two
 * receipts in one operation must call the service once with both ids, and a throwing service must
 * mark each bill's monitor log failed with its message. The h7_call entity and the h7.recorder
 * service name are registered before each test.
 */
package kd.mpscmm.msisv.isomorphism.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.mpscmm.msisv.isomorphism.HostTestSupport;

import org.junit.Before;
import org.junit.Test;

public class ServiceInvokeTest extends HostTestSupport {

    @Before
    public void registerService() {
        load("{'entities': [{'number': 'h7_call', 'type': 'basedata', 'fields': {'entity': 'text', 'ids': 'text'}}],"
                + " 'services': {'h7.recorder': '" + RecordingService.class.getName() + "'}}");
    }

    /** Saves a listener on demo_receipt / audit calling the given method, then audits both receipts in one op. */
    private static Map<String, Object> auditBothCalling(String method) {
        // Quotes in the service JSON are escaped twice, once for the Java string and once more so
        // that map's quote conversion turns them into escaped double quotes inside the JSON
        // string.
        op("msisv_ecologicmonitor", "save", map("{'number': 'L07', 'name': 'L07', 'enable': true,"
                + " 'monitorobj': 'demo_receipt', 'monitoroperation': 'audit', 'issync': true, 'actionentry': [{'id': 701,"
                + " 'type': 'C', 'serviceactionjson_tag': '{\\'serviceName\\':\\'h7.recorder\\',\\'methodName\\':\\'" + method + "\\'}'}]}"));
        Map<String, Object> result = op("demo_receipt", "audit", 101, 102);
        assertEquals(true, result.get("success"));
        return engineResult(result);
    }

    /** billid/isfinish/issuccess/log_tag of each monitor log. */
    private static List<String> logs() {
        return show("msisv_monitorlog").stream().map(l -> l.get("billid") + "/" + l.get("isfinish") + "/"
                + l.get("issuccess") + "/" + l.get("log_tag")).collect(Collectors.toList());
    }

    @Test
    public void auditCallsTheServiceOnceWithTheEntityAndBothIds() {
        Map<String, Object> engine = auditBothCalling("record");

        // A successful service action adds nothing to the engine's success or fail lists.
        assertEquals(Collections.emptyList(), engine.get("fail"));
        assertEquals(Collections.emptyList(), engine.get("success"));
        List<Map<String, Object>> calls = show("h7_call");
        assertEquals(1, calls.size());
        assertEquals("demo_receipt", calls.get(0).get("entity"));
        assertEquals("[101, 102]", calls.get(0).get("ids"));
        assertEquals(Arrays.asList("101/true/true/", "102/true/true/"), logs());
    }

    @Test
    public void aThrowingServiceFailsTheLogsWithItsMessage() {
        Map<String, Object> engine = auditBothCalling("fail");

        // The failure message names the action by its entry id 701.
        assertEquals(Collections.singletonList("联合下推“701”执行失败。服务拒绝[101, 102]"), engine.get("fail"));
        assertTrue(show("h7_call").isEmpty());
        assertEquals(Arrays.asList("101/true/false/服务拒绝[101, 102]", "102/true/false/服务拒绝[101, 102]"), logs());
    }
}
