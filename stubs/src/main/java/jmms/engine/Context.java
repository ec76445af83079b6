/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one read of the app folder, shared by the readers and plugins.
 */
public class Context {

    protected final Map<String, Object> attributes = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> List<T> getOrCreateListAttribute(Class<T> type, String name) {
        return (List<T>) attributes.computeIfAbsent(name, k -> new ArrayList<T>());
    }
}
