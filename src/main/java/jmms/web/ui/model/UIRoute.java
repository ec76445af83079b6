/*
 * Nested route tree where each node holds a path and an optional list of child routes.
 */
package jmms.web.ui.model;

import java.util.ArrayList;
import java.util.List;

public class UIRoute {
    protected String       path;
    protected List<UIRoute> children;

    public UIRoute() {

    }

    public UIRoute(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<UIRoute> getChildren() {
        return children;
    }

    public void setChildren(List<UIRoute> children) {
        this.children = children;
    }

    /**
     * Creates the child list on first add, so getChildren stays null until a child is added.
     */
    public void addChild(UIRoute route) {
        if (null == this.children) {
            this.children = new ArrayList<>();
        }
        this.children.add(route);
    }
}
