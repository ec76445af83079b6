/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

/**
 * An operation placed on a component (a zone button or an event handler).
 */
public class UIOperation extends UIOperationBase {
}
