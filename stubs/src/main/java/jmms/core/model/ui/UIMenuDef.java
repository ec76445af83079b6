/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

import java.util.List;

import leap.lang.Strings;

/**
 * The menu definition of the web front end.
 */
public class UIMenuDef extends UIObj {

    protected Boolean      group;
    protected List<UIMenu> menus;

    public Boolean getGroup() {
        return group;
    }

    public void setGroup(Boolean group) {
        this.group = group;
    }

    public List<UIMenu> getMenus() {
        return menus;
    }

    public void setMenus(List<UIMenu> menus) {
        this.menus = menus;
    }

    public boolean hasMenus() {
        return null != menus && !menus.isEmpty();
    }

    /**
     * True when no menu has children.
     */
    public boolean isSingleLevelMenus() {
        return null == menus || menus.stream().allMatch(m -> null == m.getChildren() || m.getChildren().isEmpty());
    }

    /**
     * Returns the url of the first menu, depth first, that has one.
     */
    public String findIndexUrl() {
        return findIndexUrl(menus);
    }

    protected String findIndexUrl(List<UIMenu> menus) {
        if (null != menus) {
            for (UIMenu m : menus) {
                if (!Strings.isEmpty(m.getUrl())) {
                    return m.getUrl();
                }
                String url = findIndexUrl(m.getChildren());
                if (null != url) {
                    return url;
                }
            }
        }
        return null;
    }
}
