/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.ui.UIMenuDef;
import jmms.core.model.ui.UIObj;
import jmms.core.model.ui.UIOperationBase;

import leap.lang.Strings;

/**
 * The web model of the api: the app's title and index, local login and its users, the config
 * section, the menus, the pages and the web ui operations; other keys are dyna properties.
 */
public class MetaWeb extends UIObj {

    protected String                       title;
    protected String                       index;
    protected Boolean                      login;
    protected Map<String, User>            users;
    protected Map<String, Object>          config;
    protected Map<String, UIOperationBase> operations;
    protected UIMenuDef                    menu;
    protected Map<String, MetaPage>        pages;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public boolean isLogin() {
        return Boolean.TRUE.equals(login);
    }

    public void setLogin(Boolean login) {
        this.login = login;
    }

    public Map<String, User> getUsers() {
        return users;
    }

    public void setUsers(Map<String, User> users) {
        this.users = users;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Map<String, UIOperationBase> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, UIOperationBase> operations) {
        this.operations = operations;
    }

    public UIMenuDef getMenu() {
        return menu;
    }

    public void setMenu(UIMenuDef menu) {
        this.menu = menu;
    }

    public UIMenuDef mustGetMenu() {
        if (null == menu) {
            menu = new UIMenuDef();
        }
        return menu;
    }

    public Map<String, MetaPage> getPages() {
        return pages;
    }

    public void addPage(MetaPage page) {
        if (null == pages) {
            pages = new LinkedHashMap<>();
        }
        pages.put(page.getPath(), page);
    }

    /**
     * True if the dyna properties hold the key, as it is or as a path of nested maps.
     */
    public boolean containsDynaPropertyNested(String key) {
        if (null == dynaProperties) {
            return false;
        }
        if (dynaProperties.containsKey(key)) {
            return true;
        }
        Object v = dynaProperties;
        for (String part : Strings.split(key, '.')) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(part)) {
                return false;
            }
            v = ((Map<?, ?>) v).get(part);
        }
        return true;
    }

    /**
     * Adds what the given web model sets onto this one.
     */
    public void applyExtension(MetaWeb ext) {
        if (null != ext.title) {
            title = ext.title;
        }
        if (null != ext.index) {
            index = ext.index;
        }
        if (null != ext.login) {
            login = ext.login;
        }
        if (null != ext.menu) {
            menu = ext.menu;
        }
        users = MetaUtils.putAll(users, ext.users);
        config = MetaUtils.putAll(config, ext.config);
        operations = MetaUtils.putAll(operations, ext.operations);
        pages = MetaUtils.putAll(pages, ext.pages);
        dynaProperties = MetaUtils.putAll(dynaProperties, ext.dynaProperties);
    }


    /**
     * A user of the local login.
     */
    public static class User {
        protected String userName;
        protected String name;
        protected String password;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
