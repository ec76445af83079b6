/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

import jmms.core.MetaSource;
import jmms.core.model.MetaApi;

/**
 * Reads metadata of its own from the app folder into the api.
 */
public interface MetaReader {

    void readMeta(MetaSource source, Context context, MetaApi api);
}
