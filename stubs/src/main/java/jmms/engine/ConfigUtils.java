/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import leap.lang.Strings;

/**
 * Config sections.
 */
public class ConfigUtils {

    /**
     * Returns the config as a plain map whose dotted keys (such as "a.b") are nested maps.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toObjectProperties(Map<String, Object> config) {
        Map<String, Object> map = new LinkedHashMap<>();
        config.forEach((key, v) -> {
            Map<String, Object> parent = map;
            String[] parts = Strings.split(key, '.');
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = parent.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    parent.put(parts[i], child);
                }
                parent = (Map<String, Object>) child;
            }
            parent.put(parts[parts.length - 1], v instanceof Map ? toObjectProperties((Map<String, Object>) v) : v);
        });
        return map;
    }
}
