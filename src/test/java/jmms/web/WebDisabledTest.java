/*
 * Boots the example with the web switch off. It then checks that no feature is registered and that
 * the web plugin reports itself off by default. web.json drops the logo key, while other API
 * routes such as the published menus still answer 200.
 */
package jmms.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example served with jmms.web.enabled=false.
 */
public class WebDisabledTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app", "jmms.web.enabled", "false");
    }

    @Test
    public void featureOffAndLogoOffWhileOtherRoutesAnswer() throws Exception {
        assertTrue(host().getFeatures().isEmpty());
        // The web plugin must be the first registered plugin; otherwise the cast throws.
        WebPlugin plugin = (WebPlugin) starter.getHost().getPlugins().get(0);
        assertFalse(plugin.isDefaultEnabled());

        Map<String, Object> web = json("/api/web.json");
        assertFalse(web.containsKey("settings.app.logo"));
        assertEquals(200, get("/api/menu/published").status);
    }
}
