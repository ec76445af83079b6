/*
 * Expands and normalizes menu trees for an API and for an entity's UI. Pre-processing rebuilds
 * each menu list: a menu naming entities turns into generated list menus, a menu in entity context
 * takes its URL from a relation or page, and every kept menu gets an id, a title and recursively
 * processed children. Post-processing visits only the given list, not children, adding the entity
 * query scope to entity list URLs and appending an access-mode parameter. The public methods
 * differ only in whether a UIProcessContext is passed; without one the entity-context branch is
 * skipped.
 */
package jmms.web.ui;

import java.util.ArrayList;
import java.util.List;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIGen;
import jmms.core.model.ui.UIMenu;
import jmms.engine.Utils;

import leap.lang.Arrays2;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.net.Urls;

public class DefaultUIMenuProcessor implements UIMenuProcessor {

    @Override
    public List<UIMenu> preProcessMenus(MetaApi api, List<UIMenu> menus) {
        return preProcessMenus(api, null, menus);
    }

    @Override
    public void postProcessMenus(MetaApi api, List<UIMenu> menus) {
        postProcessMenus(api, null, menus);
    }

    @Override
    public List<UIMenu> preProcessEntityMenus(UIProcessContext context, List<UIMenu> menus) {
        return preProcessMenus(context.getApi(), context, menus);
    }

    @Override
    public void postProcessEntityMenus(UIProcessContext context, List<UIMenu> menus) {
        postProcessMenus(context.getApi(), context, menus);
    }

    /**
     * Null or empty input is returned as is, otherwise a new list is built, so callers must use
     * the returned list.
     */
    protected List<UIMenu> preProcessMenus(MetaApi api, UIProcessContext context, List<UIMenu> menus) {

        if(null == menus || menus.isEmpty()) {
            return menus;
        }

        List<UIMenu> newMenus = new ArrayList<>();

        for (UIMenu menu : menus) {
            processAndAddMenu(api, context, null, newMenus, menu);
        }

        return newMenus;
    }

    protected void postProcessMenus(MetaApi api, UIProcessContext context, List<UIMenu> menus) {
        if(null == menus) {
            return;
        }

        for (UIMenu menu : menus) {
            postProcessMenu(api, context, menu);
        }
    }

    public void processAndAddMenu(MetaApi api, UIProcessContext context, UIMenu parent, List<UIMenu> children, UIMenu menu) {

        // Generated menus skip expansion, which also ends the recursion for the menus built at the
        // bottom of the entity branch.
        if(menu.isGenerated()) {
            processAndAddMenuSelf(api, context, parent, children, menu);
            return;
        }

        String[] entityNames;

        // "entities" takes precedence over "entity" when both are set.
        if(!Strings.isEmpty(menu.getEntities())) {//entity = [user, customer] entities = [*] or [all]
            entityNames = Strings.splitCommaOrWhitespaces(menu.getEntities());
        } else if(!Strings.isEmpty(menu.getEntity())) {
            entityNames = new String[]{menu.getEntity()};
        } else {
            entityNames = Arrays2.EMPTY_STRING_ARRAY;
        }

        if(entityNames.length > 0) {
            List<MetaEntity> entities = new ArrayList<>();

            // With "*" or "all", only entities with a UI gen that has a list are picked; the split
            // names are used only in the other branch.
            if("*".equalsIgnoreCase(menu.getEntities()) || "all".equalsIgnoreCase(menu.getEntities())) {
                api.getEntities().values().forEach(entity -> {
                    if(entity.hasUIGen()) {
                        UIGen gen = entity.getUi().getResolvedGen();
                        if(gen.hasList()) {
                            entities.add(entity);
                        }
                    }
                });
            }else {
                for(String name : entityNames) {
                    MetaEntity entity = api.getEntity(name);
                    if(null == entity) {
                        throw new IllegalStateException("Entity '" + name + "' not found");
                    }
                    entities.add(entity);
                }
            }

            // One entity updates the menu in place and keeps its own URL, title and children. With
            // several, for example entities "user, customer", two new menus with URLs
            // "#/entities/user/list" and "#/entities/customer/list" are added, and the original
            // menu and its children are dropped. With none, as with "*" and no listable entity,
            // nothing is added.
            if(entities.size() == 1) {
                MetaEntity entity = entities.get(0);

                if(Strings.isEmpty(menu.getUrl())) {
                    menu.setUrl("#/entities/" + entity.getName() + "/list");
                }

                menu.setEntity(entity.getName());
                menu.addScopes(entity.getUserPermsOrEmpty().getQueryScope());
                menu.setGenerated(true);

                if(Strings.isEmpty(menu.getTitle())) {
                    menu.setTitle(entity.getTitleOrName() + "管理");
                }

                processAndAddMenuSelf(api, context, parent, children, menu);
            }else {
                for(MetaEntity entity : entities) {
                    UIMenu newMenu = new UIMenu();
                    newMenu.setUrl("#/entities/" + entity.getName() + "/list");
                    newMenu.setEntity(entity.getName());
                    newMenu.addScopes(entity.getUserPermsOrEmpty().getQueryScope());
                    newMenu.setGenerated(true);
                    newMenu.setTitle(entity.getTitleOrName() + "管理");
                    // Marked generated above, so this call goes straight to processAndAddMenuSelf.
                    processAndAddMenu(api, context, parent, children, newMenu);
                }
            }
            return;
        }else {
            // With no entity named, a relation sets the URL to the relation's name, or else a page
            // sets it to the page name; either must exist on the context entity or an exception is
            // thrown.
            if(null != context) {
                //process at entity context
                Utils.exec(context.getUi(), () -> {
                    MetaEntity entity = context.getEntity();

                    if(!Strings.isEmpty(menu.getRelation())) {

                        MetaRelation relation = entity.getRelation(menu.getRelation());
                        if(null == relation) {
                            throw new IllegalStateException("Relation '" + menu.getRelation() + "' not exists at entity '" + entity.getName() + "'");
                        }

                        menu.setUrl(relation.getName());

                        if(Strings.isEmpty(menu.getTitle())) {
                            menu.setTitle(relation.getTitleOrName() + "管理");
                        }

                    } else if(!Strings.isEmpty(menu.getPage())) {
                        MetaEntityUI ui = context.getUi();
                        UIComponent page = ui.getPage(menu.getPage());
                        if(null == page) {
                            throw new IllegalStateException("Page '" + menu.getPage() + "' not exists");
                        }

                        menu.setUrl(menu.getPage());
                    }
                });
            }
        }

        processAndAddMenuSelf(api, context, parent, children, menu);
    }

    public void postProcessMenu(MetaApi api, UIProcessContext context, UIMenu menu) {
        if(Strings.isEmpty(menu.getUrl())) {
            return;
        }

        if(menu.getUrl().startsWith("#/")) {
            // Any other "#/" URL, for example "#/dashboard", returns here, so it also gets no
            // access-mode parameter.
            EntityOp eop = parseEntityOp(menu.getUrl());
            if(null == eop) {
                return;
            }

            // The entity named in the URL must exist, or the whole post-processing fails.
            MetaEntity entity = api.getEntity(eop.entity);
            if(null == entity) {
                throw new IllegalStateException("Entity '" + eop.entity + "' not found, check menu '" + JSON.stringify(menu) + "'");
            }

            // Only the "list" op of an entity with security adds the entity's query scope.
            if(null != entity.getUserPerms() && "list".equals(eop.op)) {
                menu.addScopes(entity.getUserPerms().getQueryScope());
            }
        }

        if(!Strings.isEmpty(menu.getAccessMode())) {
            // Applied last, after the scope check has read the URL without the parameter.
            String urlWithAccessMode = Urls.appendQueryParams(menu.getUrl(), "x-access-mode", menu.getAccessMode());
            menu.setUrl(urlWithAccessMode);
        }
    }

    protected void processAndAddMenuSelf(MetaApi api, UIProcessContext context, UIMenu parent, List<UIMenu> children, UIMenu menu) {

        // The id is built from the parent id, or "m", plus the menu's 1-based position in the new
        // list: the first child of "m_2" becomes "m_2_1". Menus with explicit ids still take up a
        // position.
        if(Strings.isEmpty(menu.getId())) {
            if(null != parent) {
                menu.setId(parent.getId() + "_" + (children.size() + 1));
            }else {
                menu.setId("m_" + (children.size() + 1));
            }
        }

        if(Strings.isEmpty(menu.getTitle())) {
            menu.setTitle("空标题");
        }

        // The menu is added before its children are processed, so they see its final id.
        children.add(menu);

        if(null != menu.getChildren()) {
            List<UIMenu> newChildren = new ArrayList<>();
            for(UIMenu child : menu.getChildren()) {
                processAndAddMenu(api, context, menu, newChildren, child);
            }
            // The processed list replaces the original children, dropping any a multi-entity
            // expansion discarded.
            menu.setChildren(newChildren);
        }
    }

    protected EntityOp parseEntityOp(String url) {
        if(!url.startsWith("#/entities/")) {
            return null;
        }

        String rest = Strings.removeStart(url, "#/entities/");

        // Exactly two parts are needed: "#/entities/user/list" gives entity "user" and op "list",
        // while "#/entities/user" gives null.
        String[] parts = Strings.split(rest, '/');
        if(parts.length != 2) {
            return null;
        }

        EntityOp eop = new EntityOp();
        eop.entity = parts[0];
        eop.op = parts[1];
        return eop;
    }

    /**
     * Holder for the entity name and operation parsed from an entity URL.
     */
    protected static class EntityOp {
        protected String entity;
        protected String op;
    }

}
