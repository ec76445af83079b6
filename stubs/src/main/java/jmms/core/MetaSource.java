/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core;

import java.util.List;

import jmms.engine.Config;

/**
 * The app folder that metadata is read from.
 */
public class MetaSource {

    protected final Config config;

    public MetaSource(Config config) {
        this.config = config;
    }

    /**
     * Every file below the given folder of the app folder, at any depth.
     */
    public List<MetaResource> getDirFiles(String dir) {
        return config.getResources(dir + "/**");
    }
}
