/*
 * Turns form login on or off from the API's web settings and, after deployment, sets up security
 * with the users declared in that configuration. `preCreateApi` enables login, logout, the login
 * page at `view:/login.html` and view rendering together. `postDeployApi` installs an in-memory
 * user store and a password encoder that wraps the configured one.
 */
package jmms.web.processor;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.Api;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaWeb;

import leap.core.annotation.Inject;
import leap.core.security.crypto.PasswordEncoder;
import leap.lang.Strings;
import leap.web.config.WebConfigurator;
import leap.web.security.SecurityConfigurator;
import leap.web.security.user.SimpleUserDetails;
import leap.web.security.user.UserDetails;
import leap.web.security.user.UserStore;

/**
 * Process login forms.
 * 
 */
public class LoginProcessor {

    @Inject
    private WebConfigurator      webmvc;
    @Inject
    private SecurityConfigurator security;

    // Security

    void preCreateApi(MetaApi api) {
        processLogin(api.mustGetWeb().isLogin());
    }

    /**
     * Runs after deployment and reads the web settings from the deployed API's metadata, so
     * security is enabled only when login was turned on.
     */
    void postDeployApi(Api api) {
        MetaWeb web = api.getMeta().getWeb();

        if (web.isLogin()) {
            security.setEnabled(true);
            security.setUserStore(new JmmsUserStore(web));
            security.setPasswordEncoder(new JmmsPasswordEncoder(security.config().getPasswordEncoder()));
        }
    }

    protected void processLogin(boolean enabled) {
        security.setLoginEnabled(enabled);
        security.setLogoutEnabled(enabled);

        security.setLoginUrl("view:/login.html");

        webmvc.setViewEnabled(enabled);
    }

    // Store

    protected static class JmmsUserStore implements UserStore {

        /**
         * Keyed by user name. The id and the login name are both set to the user name, so lookup
         * by id and lookup by login name find the same entry.
         */
        private final Map<String, UserDetails> users;

        public JmmsUserStore(MetaWeb web) {
            users = createUsers(web);
        }

        @Override
        public UserDetails loadUserDetailsById(Object userId) {
            // A null id returns null. Any other id is matched through toString, so a numeric or
            // string id works as long as its text is a user name.
            return null == userId ? null : users.get(userId.toString());
        }

        @Override
        public UserDetails loadUserDetailsByLoginName(String loginName) {
            return users.get(loginName);
        }

        private final Map<String, UserDetails> createUsers(MetaWeb web) {
            Map<String, UserDetails> users = new LinkedHashMap<>();
            if (null != web.getUsers()) {
                for (MetaWeb.User u : web.getUsers().values()) {
                    JmmsUserDetails ud = new JmmsUserDetails();
                    ud.setId(u.getUserName());
                    ud.setLoginName(u.getUserName());
                    ud.setName(u.getName());
                    ud.setPassword(u.getPassword());

                    // If two configured users share a user name, the later one replaces the
                    // earlier one in the map.
                    users.put(u.getUserName(), ud);
                }
            }
            return users;
        }

    }

    protected static class JmmsUserDetails extends SimpleUserDetails {}

    /**
     * Delegates encoding to the configured encoder, but also accepts configured passwords kept as
     * plain text.
     */
    protected static class JmmsPasswordEncoder implements PasswordEncoder {

        private final PasswordEncoder encoder;

        public JmmsPasswordEncoder(PasswordEncoder encoder) {
            this.encoder = encoder;
        }

        @Override
        public String encode(String plainPassword) {
            return encoder.encode(plainPassword);
        }

        @Override
        public boolean matches(String plainPassword, String encodedPassword) {
            // When the stored value is recognized as plain text, it is compared directly with the
            // input; otherwise the wrapped encoder does the match.
            if (encoder.isPlain(encodedPassword)) {
                return Strings.equals(plainPassword, encodedPassword);
            } else {
                return encoder.matches(plainPassword, encodedPassword);
            }
        }

    }

}
