/*
 * Boots the example app once and reads its pages through the "/api/$pages/" endpoint, using json()
 * for a decoded body and get() for a Reply that carries status and body. The checks cover titles
 * and layouts, a page with no content, a path segment after "users", the 400 and 404 error
 * replies, and a grid layout whose columns and toolbar come out filled in.
 */
package jmms.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import jmms.web.AppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of the example folder.
 */
public class PagesProcessorTest extends AppTestBase {

    /**
     * Runs once for the class, so every test reads the same booted app; the tests here only read
     * from it.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    @Test
    public void plainPageIsServedByItsPath() throws Exception {
        Map<String, Object> page = json("/api/$pages/home");
        assertEquals("首页", page.get("title"));
        assertEquals("[{ctype=m-text, text=欢迎}]", page.get("layout").toString());
        assertEquals("欢迎!", page.get("heading"));
    }

    @Test
    public void yamlEmptyAndTemplatedPages() throws Exception {
        assertEquals("关于", json("/api/$pages/about").get("title"));
        // A page with no content still returns a map, holding only embedded$ set to false.
        assertEquals("{embedded$=false}", json("/api/$pages/blank").toString());
        // "users/7" and "users" get different titles, so the extra segment selects a different
        // page rather than being ignored.
        assertEquals("用户详情", json("/api/$pages/users/7").get("title"));
        assertEquals("用户", json("/api/$pages/users").get("title"));
    }

    @Test
    public void emptyOrUnknownPath() throws Exception {
        // The double slash leaves the page path empty, which gives a 400 and not a 404.
        Reply empty = get("/api/$pages//");
        assertEquals(400, empty.status);
        assertTrue(empty.body, empty.body.contains("Page path must be specified"));

        Reply unknown = get("/api/$pages/nope");
        assertEquals(404, unknown.status);
        // The quotes around the page name come back escaped as &apos; in the body.
        assertTrue(unknown.body, unknown.body.contains("Page &apos;nope&apos; not found"));
        assertEquals(404, get("/api/$pages/notes").status);
    }

    @Test
    public void gridInPageLayoutIsFilledFromItsEntity() throws Exception {
        // The first layout item is the grid; its expected columns and toolbar match what
        // UICompProcessorsTest reads from the resolved Employee list grid.
        Map<String, Object> grid = (Map<String, Object>) ((List) json("/api/$pages/employees").get("layout")).get(0);
        assertEquals("m-grid", grid.get("ctype"));
        assertEquals("[{key=name, minWidth=160}, {key=email}, {key=hiredAt, maxWidth=160}, {key=active, maxWidth=80}, "
                   + "{key=createdBy, maxWidth=80}, {key=departmentId, maxWidth=100}]", grid.get("columns").toString());
        assertEquals("{btnSizeBeforeMore=3, btns=[create], singleBtns=[edit, del]}", grid.get("toolbar").toString());
    }
}
