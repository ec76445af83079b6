/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine.reader;

import java.util.Map;

import jmms.engine.Config;
import jmms.engine.Utils;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.lang.yaml.YAML;

/**
 * Base of the readers of app files (JSON or YAML).
 */
public abstract class AbstractReader {

    @Inject
    protected Config cfg;

    /**
     * The decoded content of the file, null when it is empty.
     */
    protected Object decodeObj(Resource resource) {
        if (Strings.isBlank(resource.getContent())) {
            return null;
        }
        return YAML.decodeYamlOrJson(resource);
    }

    protected Map decodeMap(Resource resource) {
        Object o = decodeObj(resource);
        if (null != o && !(o instanceof Map)) {
            throw new IllegalStateException("The content of '" + resource.getFilename() + "' must be an object");
        }
        return (Map) o;
    }

    protected <T> T decodeMapAndConvert(Resource resource, Class<T> type) {
        Map map = decodeMap(resource);
        return null == map ? null : Converts.convert(map, type);
    }

    /**
     * The file's name without its extension.
     */
    protected String extractName(Resource resource) {
        return Paths.getFileNameWithoutExtension(resource.getFilename());
    }

    protected void withSource(Object o, Resource resource) {
        Utils.setSource(o, resource);
    }
}
