// Stand-in for the host platform (not the real API): operation plug-ins registered at run time, by
// entity and operation key; they run after those of the entity's metadata.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Plugins {
    private static final Map<String, Map<String, List<String>>> BY_ENTITY = new HashMap<>();

    private Plugins() {
    }

    /** Drops the plug-in class from every operation of the entity, then registers it for the given keys. */
    public static synchronized void replace(String entity, String pluginClass, Collection<String> opKeys) {
        Map<String, List<String>> ops = BY_ENTITY.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        for (List<String> classes : ops.values()) {
            classes.remove(pluginClass);
        }
        for (String opKey : opKeys) {
            List<String> classes = ops.computeIfAbsent(opKey, k -> new ArrayList<>());
            if (!classes.contains(pluginClass)) {
                classes.add(pluginClass);
            }
        }
    }

    public static synchronized List<String> of(String entity, String opKey) {
        Map<String, List<String>> ops = BY_ENTITY.get(entity);
        List<String> classes = ops == null ? null : ops.get(opKey);
        return classes == null ? new ArrayList<>() : new ArrayList<>(classes);
    }

    public static synchronized void reset() {
        BY_ENTITY.clear();
    }
}
