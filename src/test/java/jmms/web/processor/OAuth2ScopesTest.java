/*
 * Boots the example with OAuth2 on, gets tokens from the app's /oauth2/authorize endpoint, and
 * sends them as bearer headers. A token that carries the employee scopes and admin unlocks the
 * scoped menus, operations and pages. An unknown token is refused with 401, and a token with an
 * unrelated scope sees exactly what an anonymous caller sees.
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
 * Callers whose scopes come from the OAuth2 server stand-in, through leap's OAuth2 web app.
 */
public class OAuth2ScopesTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app", "oauth2.enabled", "true", "oauth2.clientId", "web");
    }

    private static String[] bearer(String user, String scope) throws Exception {
        // Asks for a token directly with response_type=token and a user name; the token comes back
        // in the fragment of the redirect Location, which is visible because send does not follow
        // redirects.
        String location = get("/oauth2/authorize?response_type=token&client_id=web&redirect_uri=http://localhost/"
                              + "&username=" + user + "&scope=" + scope.replace(" ", "%20")).location;
        assertTrue(location, location.startsWith("http://localhost/#access_token="));
        // Keeps the text after access_token= up to the next & and returns it as a header name and
        // value pair, ready for get or json.
        return new String[]{"Authorization", "Bearer " + location.replaceAll(".*access_token=([^&]+).*", "$1")};
    }

    @Test
    public void scopedCallerGetsScopedMenusOperationsAndPages() throws Exception {
        newSession();
        String[] tom = bearer("tom", "employee:read employee:write admin");
        assertEquals("tom", json("/api/me", tom).get("name"));

        String menus = get("/api/menu/published", tom).body;
        // Checks the raw body text rather than decoding it.
        assertTrue(menus, menus.contains("\"entity\":\"Employee\"") && menus.contains("\"title\":\"审计\"")
                          && menus.contains("\"accessMode\":\"readonly\""));

        Map<String, Object> ops = json("/api/_ops.json", tom);
        assertTrue(ops.containsKey("audit") && ops.containsKey("exportAll"));
        // The order of Employee's operation keys is asserted, not just the set.
        assertEquals("[create, update, edit, find, query, list, resetPassword, card]",
                     ((Map) ((Map) ops.get("entities")).get("Employee")).keySet().toString());

        Map pages = (Map) json("/api/employee/_ui.json", tom).get("pages");
        assertTrue(pages.keySet().toString(), pages.containsKey("list") && pages.containsKey("create") && pages.containsKey("edit"));
        // Even with the write scope, no delete page is generated.
        assertFalse(pages.containsKey("delete"));
    }

    @Test
    public void unknownTokenIsRefusedAndAnUnscopedOneGetsWhatAnonymousGets() throws Exception {
        newSession();
        // An unknown bearer token is refused outright instead of being treated as anonymous.
        Reply refused = get("/api/_ops.json", "Authorization", "Bearer nosuchtoken");
        assertEquals(401, refused.status);
        assertTrue(refused.body, refused.body.contains("invalid_token"));

        String[] other = bearer("ann", "other");
        // Each pair compares an anonymous request with the token's request in the same session;
        // the bodies must match as text.
        assertEquals(get("/api/menu/published").body, get("/api/menu/published", other).body);
        assertEquals(get("/api/employee/_ui.json").body, get("/api/employee/_ui.json", other).body);
        // Reuses the anonymous operations string from OpsProcessorTest.
        assertEquals(OpsProcessorTest.ANONYMOUS, json("/api/_ops.json", other).toString());
    }
}
