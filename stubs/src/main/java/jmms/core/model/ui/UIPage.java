/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

/**
 * A page: a component laid out from other components.
 */
public class UIPage extends UIComponent {
}
