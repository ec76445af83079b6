/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.resource.Resource;

/**
 * Helpers of the readers.
 */
public class Utils {

    private static final Map<Object, Resource> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean isJsonOrYaml(Resource resource) {
        String name = resource.getFilename();
        return Strings.endsWithIgnoreCase(name, ".json") || Strings.endsWithIgnoreCase(name, ".yaml")
                || Strings.endsWithIgnoreCase(name, ".yml");
    }

    public static <T> T decodeJsonMap(Map map, Class<T> type) {
        return JSON.convert(map, type);
    }

    /**
     * Records the file a model object was read from, named by errors at it.
     */
    public static void setSource(Object o, Resource resource) {
        SOURCES.put(o, resource);
    }

    /**
     * Runs the task; an error in it is thrown again naming the file the source object comes from.
     */
    public static void exec(Object source, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            if (Strings.startsWith(e.getMessage(), "Error at ")) {
                throw e;
            }
            Resource r = SOURCES.get(source);
            String at = null != r ? r.getFilename() : String.valueOf(source);
            throw new IllegalStateException("Error at '" + at + "', " + e.getMessage(), e);
        }
    }
}
