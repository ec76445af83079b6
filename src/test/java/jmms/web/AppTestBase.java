/*
 * Starts one Starter per test class over an app folder, calls it over plain HTTP through
 * HttpURLConnection, and stops it after the class. boot must run first, because every request
 * helper reads the port from the shared static starter. boot also installs a fresh default cookie
 * store, so the session cookie set by login carries across later calls until newSession replaces
 * it. get and login both go through send, which never follows redirects and records the status,
 * the Location header and the raw body. json adds a 200 check and decodes the body as a map.
 */
package jmms.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jmms.engine.Host;
import jmms.engine.Starter;

import leap.lang.json.JSON;

import org.junit.AfterClass;

/**
 * Boots the starter on a free port over an app folder, and calls it as a front end would.
 */
public abstract class AppTestBase {

    /**
     * Shared by every test of the subclass; set by boot and stopped by stop.
     */
    protected static Starter starter;

    protected static void boot(String appDir, String... props) throws Exception {
        Map<String, String> map = new HashMap<>();
        // props is read as key and value pairs, so ("jmms.web.enabled", "false") gives one entry;
        // an odd count makes the last key throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < props.length; i += 2) {
            map.put(props[i], props[i + 1]);
        }
        // The port is not known up front; send reads it back through getPort on each request.
        starter = new Starter(new File(appDir), 0, map).start();
        newSession();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (null != starter) {
            starter.stop();
        }
    }

    protected static Host host() {
        return starter.getHost();
    }

    protected static void newSession() {
        // HttpURLConnection uses the default CookieHandler, so replacing it drops every cookie and
        // leaves the caller signed out.
        CookieHandler.setDefault(new CookieManager());
    }

    protected static Reply get(String path, String... headers) throws IOException {
        return send("GET", path, null, headers);
    }

    protected static Map<String, Object> json(String path, String... headers) throws IOException {
        Reply r = get(path, headers);
        // Any status other than 200 becomes an AssertionError carrying the path, status and body,
        // so a failure shows the server's own message.
        if (r.status != 200) {
            throw new AssertionError(path + " answered " + r.status + ": " + r.body);
        }
        return JSON.decodeMap(r.body);
    }

    /**
     * Signs in at leap's login action, with the token its login form holds; returns the status.
     */
    protected static int login(String user, String password) throws IOException {
        // Scrapes the hidden csrf_token from the login page fetched in this session; the POST must
        // keep the same cookie store for the token to belong to that session.
        Matcher m = Pattern.compile("name=\"csrf_token\" type=\"hidden\" value=\"([^\"]+)\"").matcher(get("/login").body);
        String token = m.find() ? m.group(1) : "";
        String form = "username=" + enc(user) + "&password=" + enc(password) + "&csrf_token=" + enc(token);
        // The status is returned unfollowed; a successful sign-in shows as a 302 redirect, as
        // ConfigProcessorTest checks.
        return send("POST", "/login", form).status;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static Reply send(String method, String path, String form, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + starter.getPort() + path).openConnection();
        // Redirects stay unfollowed so callers can see a 302 and its Location header, which
        // OAuth2ScopesTest reads the access token from.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // headers are name and value pairs, laid out like props in boot.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (null != form) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.location = c.getHeaderField("Location");
        // For statuses of 400 and above the body is in the error stream, and getInputStream would
        // throw; getErrorStream may give null, which leaves the body empty.
        try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (null != in) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream; the > 0 test also stops on a
                // zero-length read.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            r.bytes = bytes.toByteArray();
            // bytes keeps the exact payload for binary checks such as the logo; body holds the
            // same bytes decoded as UTF-8.
            r.body = new String(r.bytes, StandardCharsets.UTF_8);
        }
        return r;
    }

    /**
     * location is null when the response has no Location header.
     */
    protected static class Reply {
        public int    status;
        public String body;
        public byte[] bytes;
        public String location;
    }
}
