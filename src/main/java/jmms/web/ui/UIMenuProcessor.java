/*
 * Splits menu processing into a pre step, which may return a replacement list, and a post step run
 * on that result, for both API-wide and per-entity menus.
 */
package jmms.web.ui;

import java.util.List;

import jmms.core.model.MetaApi;
import jmms.core.model.ui.UIMenu;

/**
 * Process the UI Menu.
 */
public interface UIMenuProcessor {

    List<UIMenu> preProcessMenus(MetaApi api, List<UIMenu> menus);

    void postProcessMenus(MetaApi api, List<UIMenu> menus);

    /**
     * The post step receives the list returned by the pre step; a null result skips it and is
     * returned as is.
     */
    default List<UIMenu> processMenus(MetaApi api, List<UIMenu> menus) {
        menus = preProcessMenus(api, menus);
        if (null != menus) {
            postProcessMenus(api, menus);
        }
        return menus;
    }

    List<UIMenu> preProcessEntityMenus(UIProcessContext context, List<UIMenu> menus);

    void postProcessEntityMenus(UIProcessContext context, List<UIMenu> menus);

    /**
     * Same contract as processMenus, but scoped to one entity's context.
     */
    default List<UIMenu> processEntityMenus(UIProcessContext context, List<UIMenu> menus) {
        menus = preProcessEntityMenus(context, menus);
        if (null != menus) {
            postProcessEntityMenus(context, menus);
        }
        return menus;
    }
}
