/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

/**
 * A feature of the engine that can be switched off.
 */
public interface Feature {

    /**
     * Returns the feature's name when it is enabled, else null.
     */
    String checkFeatureEnabled();
}
