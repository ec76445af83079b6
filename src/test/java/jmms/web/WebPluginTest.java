/*
 * Boots the example folder with default settings and checks what the web plugin adds. Its feature
 * name appears among the host's features, and web.json carries the API base. The logo is served at
 * the relative URL that web.json gives, and the front-end index is served at both / and
 * /index.html.
 */
package jmms.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start over the example folder, the feature switch on, the logo and the front-end files.
 */
public class WebPluginTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    @Test
    public void startServesWebJsonWithFeatureOn() throws Exception {
        assertTrue(host().getFeatures().contains(WebFeature.NAME));
        assertEquals("api", json("/api/web.json").get("apiBaseUrl"));
    }

    @Test
    public void logoIsServedAtTheUrlOfWebJson() throws Exception {
        String url = (String) json("/api/web.json").get("settings.app.logo");
        // The URL is relative, so a slash is put in front to request it; the message argument
        // shows the actual URL when the check fails.
        assertTrue(url, url.startsWith("assets/logo"));
        Reply logo = get("/" + url);
        assertEquals(200, logo.status);
        assertArrayEquals(Files.readAllBytes(Paths.get("example/app/web/logo.png")), logo.bytes);
        // Only the exact logo path is served; swapping the name within the same folder answers
        // 404.
        assertEquals(404, get("/" + url.replace("logo", "other")).status);
    }

    @Test
    public void frontEndFilesAreServed() throws Exception {
        String index = new String(Files.readAllBytes(Paths.get("example/web/index.html")), "UTF-8");
        // The root path must serve the same content as index.html, compared as UTF-8 text.
        assertEquals(index, get("/").body);
        assertEquals(index, get("/index.html").body);
    }
}
