package kd.mpscmm.msisv.isomorphism;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.host.Json;

import org.junit.Before;

/**
 * Runs tests on the host stand-in as the runner does: the demo scenario's entities and data are
 * loaded before each test, and operations run through the host's operation path.
 */
public abstract class HostTestSupport {

    @Before
    public void loadDemo() throws IOException {
        Host.reset();
        try (InputStream in = new FileInputStream("examples/demo.json")) {
            Map<String, Object> demo = Json.readMap(in);
            demo.remove("run");
            Host.load(demo);
        }
    }

    /** Loads more of a scenario, written as JSON with single quotes. */
    protected static void load(String json) {
        Host.load(map(json));
    }

    protected static Map<String, Object> map(String json) {
        return Json.readMap(json.replace('\'', '"'));
    }

    /** Runs an operation on stored records (by key) or on records given as maps. */
    protected static Map<String, Object> op(String entity, String opKey, Object... targets) {
        List<Object> step = new ArrayList<>(Arrays.asList("op", entity, opKey));
        step.addAll(Arrays.asList(targets));
        return (Map<String, Object>) run(step);
    }

    protected static List<Map<String, Object>> show(String entity) {
        return (List<Map<String, Object>>) run(Arrays.asList("show", entity));
    }

    protected static Object run(List<Object> step) {
        try {
            return Host.run(step);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The integration engine's JSON result that the listened operation handed back. */
    protected static Map<String, Object> engineResult(Map<String, Object> opResult) {
        String json = (String) ((Map<String, Object>) opResult.get("data")).get("isv_integration");
        return json == null ? null : Json.readMap(json);
    }
}
