/*
 * Builds a temporary root that holds an empty web folder and an app/web folder with only a titled
 * config.json, then boots over root/app. With no logo file, web.json has no logo key, and with the
 * empty front-end folder both / and /index.html answer 404.
 */
package jmms.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An app folder with no logo, beside an empty front-end folder.
 */
public class BareAppTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        Path root = Files.createTempDirectory("bare");
        Files.createDirectories(root.resolve("web"));
        Path app = Files.createDirectories(root.resolve("app/web"));
        Files.write(app.resolve("config.json"), "{\"title\": \"bare\"}".getBytes("UTF-8"));
        boot(root.resolve("app").toString());
    }

    @Test
    public void noLogoAndNoFrontEndHandler() throws Exception {
        assertFalse(json("/api/web.json").containsKey("settings.app.logo"));
        assertEquals(404, get("/").status);
        assertEquals(404, get("/index.html").status);
    }
}
