/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

/**
 * A named feature of a component; its settings are dyna properties.
 */
public class UIFeature extends UIObj {
}
