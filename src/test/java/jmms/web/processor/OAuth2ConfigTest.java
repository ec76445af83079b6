/*
 * Boots the example with OAuth2 on, an authorize URL and a client id, then reads web.json. An
 * anonymous caller gets the OAuth2 keys and no local login or user-info URLs. A caller signed in
 * through the local form instead gets loggedIn, the local URLs and no oauth2 keys.
 */
package jmms.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jmms.web.AppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * web.json with leap's OAuth2 web app settings on.
 */
public class OAuth2ConfigTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app",
             "oauth2.enabled", "true",
             "oauth2.authorizeUrl", "http://localhost:8090/oauth2/authorize",
             "oauth2.clientId", "web");
    }

    @Test
    public void oauth2KeysInsteadOfLocalLoginUrls() throws Exception {
        newSession();
        Map<String, Object> web = json("/api/web.json");
        assertEquals("v3", web.get("oauth2.serverVersion"));
        assertEquals("http://localhost:8090", web.get("oauth2.serverUrl"));
        // Neither the server version nor the flow is set in boot, so these are the values used
        // when unset.
        assertEquals("implicit", web.get("oauth2.flow"));
        assertEquals("web", web.get("oauth2.clientId"));
        assertFalse(web.containsKey("loginUrl"));
        assertFalse(web.containsKey("userInfoUrl"));
    }

    @Test
    public void locallySignedInUserGetsLocalLoginUrlsAndNoOauth2Keys() throws Exception {
        newSession();
        // Local sign-in still works with OAuth2 on, as /api/me confirms.
        login("admin", "admin");
        assertEquals("admin", json("/api/me").get("id"));

        Map<String, Object> web = json("/api/web.json");
        assertEquals(true, web.get("loggedIn"));
        assertEquals("login", web.get("loginUrl"));
        assertEquals("api/me", web.get("userInfoUrl"));
        assertTrue(web.keySet().stream().noneMatch(k -> k.startsWith("oauth2.")));
    }
}
