/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import jmms.core.model.ui.UIPage;

/**
 * A web page of the app at its path.
 */
public class MetaPage {

    protected final UIPage ui;
    protected String       path;

    public MetaPage(UIPage ui) {
        this.ui = ui;
    }

    public UIPage getUi() {
        return ui;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "page '" + path + "'";
    }
}
