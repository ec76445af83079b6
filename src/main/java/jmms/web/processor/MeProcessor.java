/*
 * Registers a GET route at the configured "me" path that returns the current user as a JSON object
 * with the keys id, sub, name and userName. The route allows anonymous access, has CORS enabled
 * and CSRF disabled, and is created before the API routes are built.
 */
package jmms.web.processor;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.web.WebConfig;

import leap.core.annotation.Inject;
import leap.core.security.UserPrincipal;
import leap.orm.OrmContext;
import leap.web.Handler;
import leap.web.Request;
import leap.web.Response;
import leap.web.route.Routes;

/**
 * Handle requests for the current user's info.
 * 
 */
public class MeProcessor {

    @Inject
    private WebConfig webConfig;

    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        //me
        routes.create().get(webConfig.getMePath(), new MeHandler()).setCorsEnabled(true).setCsrfEnabled(false)
              .setAllowAnonymous(true).apply(true);
    }

    protected static class MeHandler implements Handler {

        private static final String ANONYMOUS_USER_NAME = "anonymous";
        private static final String ANONYMOUS_NAME_KEY  = "jmms.web.anonymous.name";

        @Override
        public void handle(Request request, Response response) throws Throwable {
            response.setContentType("application/json;charset=UTF-8");

            Map<String, Object> map = new LinkedHashMap<>();

            UserPrincipal user = request.getUser();
            if (null != user && !user.isAnonymous()) {
                map.put("id", user.getId());
                map.put("sub", user.getIdAsString());
                map.put("name", user.getName());
                map.put("userName", user.getLoginName());
            } else {

                String name = request.getMessageSource().getMessage(ANONYMOUS_NAME_KEY);
                map.put("id", ANONYMOUS_USER_NAME);
                map.put("sub", ANONYMOUS_USER_NAME);
                map.put("name", name);
                map.put("userName", ANONYMOUS_USER_NAME);
            }

            response.getJsonWriter().map(map);
        }

    }
}
