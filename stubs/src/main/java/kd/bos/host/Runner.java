// Stand-in for the host platform (not the real API): the start. Runs a scenario file and prints one
// JSON line per step of its "run" list.
package kd.bos.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class Runner {
    private Runner() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <scenario.json>");
            System.exit(2);
        }
        Map<String, Object> scenario;
        try (InputStream in = new FileInputStream(args[0])) {
            scenario = Json.readMap(in);
        }
        Host.reset();
        Host.load(scenario);
        for (Object step : (List<Object>) scenario.getOrDefault("run", java.util.Collections.emptyList())) {
            System.out.println(Json.write(Host.run((List<Object>) step)));
        }
    }
}
