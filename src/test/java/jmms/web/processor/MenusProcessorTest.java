/*
 * Checks the published menus of the example, and the menu rules called directly. read writes a
 * menu file to a temporary path and reads it through the MenusProcessor into a fresh MetaApi that
 * shares the host's entities, so entity shortcuts resolve. ids flattens a menu tree into id:title
 * strings, with children in brackets. Other tests call postProcessMenus on decoded menus and
 * checkScopesAndAdd on a hand-built tree to see URL rewriting, scope filling and scope filtering.
 */
package jmms.web.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jmms.core.model.MetaApi;
import jmms.core.model.ui.UIMenu;
import jmms.core.model.ui.UIMenuDef;
import jmms.web.AppTestBase;
import jmms.web.ui.UIMenuProcessor;

import leap.lang.New;
import leap.lang.json.JSON;
import leap.lang.resource.Resources;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The published menus of the example folder, and the menu rules they rest on.
 */
public class MenusProcessorTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    @Test
    public void anonymousSeesTheUnscopedMenus() throws Exception {
        newSession();
        // The list starts at m_2: ids keep the numbers given when the file is read, so m_1, which
        // this caller does not get, leaves a gap rather than a renumbering.
        assertEquals("{menus=[{id=m_2, title=部门管理, url=#/entities/Department/list, entity=Department, generated=true}, "
                   + "{id=m_3, title=角色管理, url=#/entities/Role/list, entity=Role, generated=true}, "
                   + "{id=m_4, title=系统, generated=false, children=[{id=m_4_1, title=空标题, url=#/pages/home, generated=false}]}]}",
                     json("/api/menu/published").toString());
    }

    private static UIMenuDef read(String content) throws Exception {
        Path file = Files.createTempFile("menu", ".json");
        Files.write(file, content.getBytes("UTF-8"));
        MetaApi api = new MetaApi("/api");
        // Copies the host's entities so that shortcuts such as Department resolve in the fresh
        // api.
        api.getEntities().putAll(host().getApi().getEntities());
        host().getFactory().getBean(MenusProcessor.class).readMenu(api, Resources.createFileResource(file.toFile()));
        return api.getWeb().getMenu();
    }

    private static List<String> ids(List<UIMenu> menus) {
        // Recurses into children; a null title prints as null.
        return menus.stream().map(m -> m.getId() + ":" + m.getTitle() + (null == m.getChildren() ? "" : ids(m.getChildren()).toString()))
                    .collect(Collectors.toList());
    }

    @Test
    public void listMapOrInvalidMenuFile() throws Exception {
        // A top-level array is a plain menu list, and group becomes false.
        UIMenuDef list = read("[{\"title\": \"a\"}, {\"title\": \"b\"}]");
        assertEquals(false, list.getGroup());
        assertEquals("[m_1:a, m_2:b]", ids(list.getMenus()).toString());

        UIMenuDef map = read("{\"group\": true, \"menus\": [{\"title\": \"a\"}]}");
        assertEquals(true, map.getGroup());

        // A map without group leaves group null. Child ids append the child's position, so m_1_2_1
        // is the first child of the second child of m_1, and an untitled menu gets a default
        // title.
        UIMenuDef nested = read("{\"menus\": [{\"children\": [{}, {\"title\": \"c\", \"children\": [{}]}]}]}");
        assertEquals(null, nested.getGroup());
        assertEquals("[m_1:空标题[m_1_1:空标题, m_1_2:c[m_1_2_1:空标题]]]", ids(nested.getMenus()).toString());

        try {
            // A bare JSON string is neither a list nor a map, so reading fails.
            read("\"menus\"");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid menu config"));
        }
    }

    @Test
    public void entityShortcutsExpandInPlace() throws Exception {
        // entity expands to one menu with the given title, entities to one menu per listed name,
        // and the star to one menu per entity. Each expansion happens in place, so later ids
        // shift.
        UIMenuDef def = read("[{\"title\": \"x\"}, {\"entity\": \"Department\", \"title\": \"Deps\"}, "
                           + "{\"entities\": \"Employee, Role\"}, {\"entities\": \"*\"}]");
        // Trace: x is m_1 and Deps is m_2; Employee and Role take m_3 and m_4; the star entry then
        // yields Department and Employee as m_5 and m_6.
        assertEquals("[m_1:x, m_2:Deps, m_3:员工管理, m_4:角色管理, m_5:部门管理, m_6:员工管理]", ids(def.getMenus()).toString());
        UIMenu employee = def.getMenus().get(2);
        assertEquals("#/entities/Employee/list", employee.getUrl());
        // An entity menu gets the entity's list URL and its read scope.
        assertArrayEquals(new String[]{"employee:read"}, employee.getScopes());

        try {
            read("[{\"entity\": \"Nope\"}]");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Entity 'Nope' not found"));
        }
    }

    @Test
    public void postProcessingAddsListScopesAndAccessMode() throws Exception {
        UIMenuProcessor processor = host().getFactory().getBean(UIMenuProcessor.class);
        List<UIMenu> menus = JSON.decodeList("[{\"url\": \"#/entities/Employee/list\", \"accessMode\": \"readonly\"}, "
                                           + "{\"url\": \"#/entities/Employee/edit\"}, {\"url\": \"#/entities/Department/list\", \"accessMode\": \"x\"}]", UIMenu.class);
        processor.postProcessMenus(host().getApi(), menus);
        // accessMode is appended to the URL as the x-access-mode query parameter, with any value
        // passed through as given.
        assertEquals("#/entities/Employee/list?x-access-mode=readonly", menus.get(0).getUrl());
        assertArrayEquals(new String[]{"employee:read"}, menus.get(0).getScopes());
        // Only a list URL gets the entity's read scope; the edit URL gets none.
        assertEquals(null, menus.get(1).getScopes());
        assertEquals("#/entities/Department/list?x-access-mode=x", menus.get(2).getUrl());

        try {
            // An entity URL must name a known entity, and the error points at the menu.
            processor.postProcessMenus(host().getApi(), JSON.decodeList("[{\"url\": \"#/entities/Nope/list\"}]", UIMenu.class));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Entity 'Nope' not found, check menu"));
        }
    }

    @Test
    public void scopesFilterAParentWithItsChildren() throws Exception {
        MenusProcessor processor = host().getFactory().getBean(MenusProcessor.class);
        UIMenu parent = JSON.decode("{\"id\": \"p\", \"children\": [{\"id\": \"a\", \"scopes\": [\"admin\"]}, {\"id\": \"b\"}]}", UIMenu.class);

        List<UIMenu> out = new ArrayList<>();
        // With no scopes granted, child a, which needs admin, is left out of the output copy,
        // while the source parent still keeps both children.
        processor.checkScopesAndAdd(new String[0], out, parent);
        assertEquals("[p:null[b:null]]", ids(out).toString());
        assertEquals(2, parent.getChildren().size());

        out.clear();
        processor.checkScopesAndAdd(new String[]{"admin"}, out, parent);
        assertEquals("[p:null[a:null, b:null]]", ids(out).toString());

        parent.setScopes(new String[]{"root"});
        out.clear();
        // A parent whose own scope is not granted is dropped together with all its children, even
        // children that would pass on their own.
        processor.checkScopesAndAdd(new String[]{"admin"}, out, parent);
        assertTrue(out.isEmpty());
    }
}
