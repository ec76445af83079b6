/*
 * Reads menu configuration from the `web/menu.*` resources into the API's web model and serves the
 * menus as JSON, filtered by the caller's permissions. `readMenus` must run before `preCreateApi`,
 * which post-processes the stored menu, fills in a default menu endpoint and registers the route.
 * Each request builds a filtered copy of the menu tree through `checkScopesAndAdd`, so the stored
 * configuration is shared and not changed by requests.
 */
package jmms.web.processor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaUtils;
import jmms.core.model.MetaWeb;
import jmms.core.model.ui.UIMenu;
import jmms.core.model.ui.UIMenuDef;
import jmms.engine.Utils;
import jmms.engine.reader.AbstractReader;
import jmms.web.WebConfig;
import jmms.web.WebPlugin;
import jmms.web.ui.UIMenuProcessor;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.lang.Arrays2;
import leap.lang.Objects2;
import leap.lang.convert.Converts;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.orm.OrmContext;
import leap.web.Handler;
import leap.web.Request;
import leap.web.Response;
import leap.web.route.Route;
import leap.web.route.Routes;
import leap.web.security.permission.PermissionManager;

/**
 * Read ui menus and handle menu requests.
 * 
 *
 */
public class MenusProcessor extends AbstractReader {

    protected static final String MENU_ENDPOINT_KEY = "service.menu.endpoint";

    @Inject
    private WebConfig          webConfig;
    @Inject
    private UIMenuProcessor    menuProcessor;
    @Inject
    private PermissionManager pm;

    /**
     * Each existing resource replaces the menu set by the previous one, so when several match, the
     * last one read wins.
     */
    public void readMenus(MetaApi api) {
        for (MetaResource mr : cfg.getResources("web/menu.*")) {
            Resource resource = mr.getReal();

            if (resource.exists()) {

                Utils.exec(mr, () -> {
                    readMenu(api, resource);
                });
            }
        }
    }

    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        if (null != api.getWeb()) {

            UIMenuDef menuDef = api.getWeb().mustGetMenu();

            menuProcessor.postProcessMenus(api, menuDef.getMenus());

            // Sets the endpoint from the API base path, passed through Paths.prefixWithoutSlash,
            // only when no value is present, nested ones included, so a configured endpoint is
            // kept.
            if (!api.getWeb().containsDynaPropertyNested(MENU_ENDPOINT_KEY)) {
                api.getWeb().setDynaProperty(MENU_ENDPOINT_KEY, Paths.prefixWithoutSlash(api.getBasePath()));
            }

            Route route = routes.create().get(webConfig.getMenuPath(), new MenuHandler(menuDef))
                                .setCorsEnabled(true).setCsrfEnabled(false)
                                .allowAnonymous().apply(true);
            // The route allows anonymous access, but it also takes the API's resolved security
            // settings.
            route.setSecurities(api.getResolvedSecurities());
        }
    }

    @SuppressWarnings("unchecked")
    protected void readMenu(MetaApi api, Resource resource) {
        Object config = decodeObj(resource);

        if (Objects2.isEmpty(config)) {
            return;
        }

        Map<String, Object> map;
        // Accepts either an object or a bare list; a list is wrapped as {"menus": list} so both
        // convert to the same type, and any other type is rejected.
        if (config instanceof Map) {
            map = (Map<String, Object>) config;
        } else if (config instanceof List) {
            map = new LinkedHashMap<>();
            map.put("menus", config);
        } else {
            throw new IllegalStateException("Invalid menu config");
        }

        UIMenuDef menuConfig = Converts.convert(map, UIMenuDef.class);

        menuConfig.setMenus(menuProcessor.preProcessMenus(api, menuConfig.getMenus()));

        if (null == api.getWeb()) {
            api.setWeb(new MetaWeb());
        }

        // Grouping is turned off for single-level menus only when it was not configured
        // explicitly.
        if (null == menuConfig.getGroup() && menuConfig.isSingleLevelMenus()) {
            menuConfig.setGroup(false);
        }

        api.getWeb().setMenu(menuConfig);
    }

    protected final class MenuHandler implements Handler {
        private final UIMenuDef menuConfig;

        public MenuHandler(UIMenuDef menuConfig) {
            this.menuConfig = menuConfig;
        }

        @Override
        public void handle(Request request, Response response) throws Throwable {
            response.setContentType("application/json;charset=UTF-8");

            // A request with no authentication, or with no permissions, is treated as having none,
            // so it sees only the menus that require no scope.
            String[] scopes = null;
            Authentication authc = request.getAuthentication();
            if (null != authc) {
                scopes = authc.getPermissions();
            }

            if (null == scopes) {
                scopes = Arrays2.EMPTY_STRING_ARRAY;
            }

            List<UIMenu> menus = new ArrayList<>();

            for (UIMenu m : menuConfig.getMenus()) {
                checkScopesAndAdd(scopes, menus, m);
            }

            UIMenuDef scoped = (UIMenuDef) MetaUtils.newWithSimpleAndDyna(menuConfig);
            scoped.setMenus(menus);

            response.getJsonWriter().bean(scoped);
        }

    }

    /**
     * A menu with no scopes is always kept. A menu whose scopes are not implied by the caller's
     * permissions is dropped together with all its children. Kept menus are copied, and their
     * children are filtered the same way, one level at a time.
     */
    protected void checkScopesAndAdd(String[] scopes, List<UIMenu> menus, UIMenu menu) {
        if (!Arrays2.isEmpty(menu.getScopes()) && !pm.checkPermissionImplies(menu.getScopes(), scopes)) {
            return;
        }

        UIMenu newMenu = (UIMenu) MetaUtils.applySimpleAndDynaExtension(menu, new UIMenu());
        if (null != menu.getChildren()) {
            List<UIMenu> children = new ArrayList<>();
            for (UIMenu child : menu.getChildren()) {
                checkScopesAndAdd(scopes, children, child);
            }
            newMenu.setChildren(children);
        }

        menus.add(newMenu);
    }
    
    @Override
    public String toString() {
        return WebPlugin.class.getSimpleName() + "(menu.json)";
    }
}
