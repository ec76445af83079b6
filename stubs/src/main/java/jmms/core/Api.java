/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core;

import jmms.core.model.MetaApi;

/**
 * A deployed api.
 */
public class Api {

    protected final MetaApi meta;

    public Api(MetaApi meta) {
        this.meta = meta;
    }

    public MetaApi getMeta() {
        return meta;
    }
}
