/*
 * Checks web.json as served over HTTP, and the config processor called directly. The HTTP tests
 * read the merged settings, the messages in the requested language, and the current user before
 * and after a local sign-in. The direct tests build a fresh MetaApi, feed files through readConfig
 * in order and then call processConfig, or call processSettings on a hand-built menu to see how
 * the index is chosen. Tests that depend on cookies start their own session.
 */
package jmms.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaWeb;
import jmms.core.model.ui.UIMenu;
import jmms.web.AppTestBase;

import leap.core.i18n.MessageSource;
import leap.lang.New;
import leap.lang.resource.Resources;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * web.json, local login and the current user, on the example folder.
 */
public class ConfigProcessorTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    @Test
    public void webJsonServesTheMergedConfig() throws Exception {
        newSession();
        // Accept-Language selects the localized title and messages asserted below.
        Map<String, Object> web = json("/api/web.json", "Accept-Language", "zh-CN");

        List<String> keys = new ArrayList<>(web.keySet());
        // messages must be the last key, and every other key must already be in sorted order, so
        // web.json is written as sorted keys followed by messages.
        assertEquals("messages", keys.remove(keys.size() - 1));
        List<String> sorted = new ArrayList<>(keys);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, keys);

        assertEquals("api", web.get("apiBaseUrl"));
        // The base endpoint is expected to be empty, while the menu endpoint carries the API base.
        assertEquals("", web.get("service.base.endpoint"));
        assertEquals("api", web.get("service.menu.endpoint"));
        assertEquals("示例应用", web.get("settings.app.title"));
        assertEquals("#/entities/Employee/list", web.get("settings.app.index"));
        assertEquals("login", web.get("loginUrl"));
        assertEquals("logout", web.get("logoutUrl"));
        assertEquals("api/me", web.get("userInfoUrl"));
        assertEquals("[{path=about}, {path=blank}, {path=employees}, {path=home}, {path=users, children=[{path=users/:id}]}]",
                     web.get("routes").toString());
        assertEquals("{theme={color=blue}, pageSize=50}", web.get("config").toString());
        assertEquals("欢迎", ((Map) web.get("messages")).get("app.welcome"));
    }

    @Test
    public void loginThenMe() throws Exception {
        newSession();
        // The anonymous display name is looked up in the message source instead of being written
        // out, so the check holds in any language.
        String anonymous = host().getFactory().getBean(MessageSource.class).getMessage("jmms.web.anonymous.name");
        assertEquals("{id=anonymous, sub=anonymous, name=" + anonymous + ", userName=anonymous}", json("/api/me").toString());

        // A 302 means the sign-in worked; the session cookie now makes /api/me return admin.
        assertEquals(302, login("admin", "admin"));
        assertEquals("{id=admin, sub=admin, name=admin, userName=admin}", json("/api/me").toString());

        newSession();
        login("tom", "tom123");
        // The name comes from the user's config entry, which differs from the user name tom.
        assertEquals("Tom", json("/api/me").get("name"));

        newSession();
        // A wrong password leaves the caller anonymous; the json call still gets a 200.
        login("tom", "wrong");
        assertEquals("anonymous", json("/api/me").get("id"));
    }

    @Test
    public void laterFilesExtendTheFirstAndEmptyOnesChangeNothing() throws Exception {
        // File a sets title, login and user u; file b is empty; file c overrides title and adds
        // user v with a name.
        Path dir = Files.createTempDirectory("web");
        Files.write(dir.resolve("a.json"), "{\"title\": \"a\", \"login\": true, \"users\": {\"u\": {}}}".getBytes("UTF-8"));
        Files.write(dir.resolve("b.json"), new byte[0]);
        Files.write(dir.resolve("c.yaml"), "title: c\nusers:\n  v:\n    name: Vee\n".getBytes("UTF-8"));

        ConfigProcessor processor = host().getFactory().getBean(ConfigProcessor.class);
        MetaApi api = new MetaApi("/api");
        // Order matters: later files override scalar keys and add map entries, so title ends as c
        // while login from a survives and the empty b changes nothing.
        for (String f : new String[]{"a.json", "b.json", "c.yaml"}) {
            processor.readConfig(api, Resources.createFileResource(dir.resolve(f).toFile()));
        }
        processor.processConfig(api);

        MetaWeb web = api.getWeb();
        assertEquals("c", web.getTitle());
        assertEquals(true, web.isLogin());
        // A user without a name takes its key as name, and one without a userName takes its key as
        // userName, so u gets the name "u" and v gets the userName "v" while keeping the name Vee.
        assertEquals("u", web.getUsers().get("u").getName());
        assertEquals("v", web.getUsers().get("v").getUserName());
        assertEquals("Vee", web.getUsers().get("v").getName());
    }

    @Test
    public void indexIsTheConfiguredOneElseTheFirstMenuUrl() throws Exception {
        ConfigProcessor processor = host().getFactory().getBean(ConfigProcessor.class);
        MetaApi api = new MetaApi("/api");
        MetaWeb web = api.mustGetWeb();
        UIMenu noUrl = new UIMenu();
        // The first menu has no URL, and neither does its first child; its second child points at
        // #/b, so the index search must go depth first past entries without a URL.
        noUrl.setChildren(New.arrayList(new UIMenu()));
        UIMenu child = new UIMenu();
        child.setUrl("#/b");
        noUrl.getChildren().add(child);
        web.mustGetMenu().setMenus(New.arrayList(noUrl));

        Map<String, Object> props = new TreeMap<>();
        processor.processSettings(api, web, props);
        assertEquals("#/b", props.get("settings.app.index"));

        web.setIndex("#/a");
        // A set index wins over the menu search; props is not cleared in between, so the key is
        // simply overwritten.
        processor.processSettings(api, web, props);
        assertEquals("#/a", props.get("settings.app.index"));

        web.setIndex(null);
        web.getMenu().setMenus(new ArrayList<>());
        props.clear();
        processor.processSettings(api, web, props);
        // With no index and no menus the index key stays absent, and with no title set the title
        // key is absent too.
        assertNull(props.get("settings.app.index"));
        assertFalse(props.containsKey("settings.app.title"));
    }
}
