/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.parser;

import jmms.core.MetaResource;

import leap.lang.Strings;
import leap.lang.path.Paths;

/**
 * Makes the path a file defines from its place below a folder, e.g. "pages/users/{id}.json" below
 * "pages" defines "/users/{id}".
 */
public class PathDefParser {

    public static PathDef parse(MetaResource resource, String dir) {
        String path = Strings.removeStart(resource.getPath(), Paths.suffixWithSlash(dir));
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            path = path.substring(0, dot);
        }
        PathDef pd = new PathDef();
        pd.path = Paths.prefixWithSlash(path);
        return pd;
    }

    public static class PathDef {
        public String path;
    }
}
