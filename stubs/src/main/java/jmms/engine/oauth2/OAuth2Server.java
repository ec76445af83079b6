/*
 * Stand-in for the OAuth2 server that gives callers their scopes: not the plug-in's own code, nor
 * the host's. The starter serves it under "/oauth2/" with only what leap's OAuth2 web app and a
 * front end's implicit flow call. It asks no password (it stands in for a sign-in page), and keeps
 * its tokens in memory.
 */
package jmms.engine.oauth2;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import leap.lang.Strings;
import leap.lang.json.JSON;

public class OAuth2Server extends HttpServlet {

    public static final int EXPIRES_IN = 3600;

    protected final Map<String, IssuedToken> tokens = new ConcurrentHashMap<>();
    protected final SecureRandom             random = new SecureRandom();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = Strings.nullToEmpty(req.getPathInfo());
        if (path.equals("/authorize")) {
            authorize(req, resp);
        } else if (path.equals("/tokeninfo") || path.equals("/userinfo")) {
            IssuedToken token = tokens.get(Strings.nullToEmpty(req.getParameter("access_token")));
            if (null == token || token.expiresIn() <= 0) {
                error(resp, HttpServletResponse.SC_UNAUTHORIZED, "invalid_token", "Unknown or expired access token");
            } else if (path.equals("/tokeninfo")) {
                json(resp, HttpServletResponse.SC_OK, "client_id", token.clientId, "user_id", token.user,
                     "scope", token.scope, "expires_in", token.expiresIn());
            } else {
                json(resp, HttpServletResponse.SC_OK, "sub", token.user, "name", token.user, "login_name", token.user);
            }
        } else {
            error(resp, HttpServletResponse.SC_NOT_FOUND, "invalid_request", "No endpoint at '" + path + "'");
        }
    }

    /**
     * The implicit flow: a new token for the user, client and scopes asked, sent to the redirect uri.
     */
    protected void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The implicit flow here ignores response_type and does not check client_id against any
        // registered client or redirect uri, unlike an OAuth2 authorization server, which requires
        // response_type=token and a known client whose redirect uri matches.
        String user        = req.getParameter("username");
        String redirectUri = req.getParameter("redirect_uri");
        if (Strings.isEmpty(user) || Strings.isEmpty(redirectUri)) {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, "invalid_request", "username and redirect_uri are required");
            return;
        }
        IssuedToken token = new IssuedToken(user, req.getParameter("client_id"),
                                            Strings.nullToEmpty(req.getParameter("scope")));
        String at = new BigInteger(160, random).toString(36);
        tokens.put(at, token);

        String fragment = "#access_token=" + at + "&token_type=bearer&expires_in=" + EXPIRES_IN + "&scope=" + encode(token.scope);
        if (null != req.getParameter("state")) {
            fragment += "&state=" + encode(req.getParameter("state"));
        }
        resp.sendRedirect(redirectUri + fragment);
    }

    protected void error(HttpServletResponse resp, int status, String error, String desc) throws IOException {
        json(resp, status, "error", error, "error_description", desc);
    }

    protected void json(HttpServletResponse resp, int status, Object... pairs) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(JSON.encode(map));
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    protected static class IssuedToken {
        final String user;
        final String clientId;
        final String scope;
        final long   expires = System.currentTimeMillis() + EXPIRES_IN * 1000L;

        IssuedToken(String user, String clientId, String scope) {
            this.user = user;
            this.clientId = clientId;
            this.scope = scope;
        }

        int expiresIn() {
            return (int) ((expires - System.currentTimeMillis()) / 1000);
        }
    }
}
