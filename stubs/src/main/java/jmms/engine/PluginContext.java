/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

/**
 * What the host hands a plugin when it switches it on or off.
 */
public class PluginContext {
}
