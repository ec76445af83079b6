/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core;

import java.io.File;

import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

/**
 * A file of the app folder, known by its path in that folder (such as "pages/home.json").
 */
public class MetaResource {

    protected final String   path;
    protected final Resource real;

    public MetaResource(String path, File file) {
        this.path = path;
        this.real = Resources.createFileResource(file);
    }

    public String getPath() {
        return path;
    }

    public Resource getReal() {
        return real;
    }

    public boolean exists() {
        return real.exists();
    }

    @Override
    public String toString() {
        return path;
    }
}
