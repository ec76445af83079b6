/*
 * Builds the web client's configuration and serves it. readConfig merges every existing
 * web/config.* resource into the API's web metadata and fills in default user names. preCreateApi
 * registers an anonymous GET handler at the configured path. postDeployApi then turns the dynamic
 * properties and the metadata into a sorted property map, adding defaults for the API URL, app
 * settings, security endpoints, a page route tree and optional custom config, and hands that map
 * to the handler. The handler holds no properties until postDeployApi has run.
 */
package jmms.web.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jmms.core.Api;
import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaPage;
import jmms.core.model.MetaWeb;
import jmms.core.model.ui.UIMenuDef;
import jmms.engine.ConfigUtils;
import jmms.engine.Utils;
import jmms.engine.i18n.JmmsMessageSource;
import jmms.engine.reader.AbstractReader;
import jmms.web.WebConfig;
import jmms.web.WebPlugin;
import jmms.web.spi.ConfigProvider;
import jmms.web.ui.model.UIRoute;

import leap.core.annotation.Inject;
import leap.core.security.UserPrincipal;
import leap.core.web.path.PathTemplate;
import leap.core.web.path.PathTemplateFactory;
import leap.lang.Maps;
import leap.lang.Objects2;
import leap.lang.Strings;
import leap.lang.json.JSON;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.oauth2.webapp.OAuth2Config;
import leap.orm.OrmContext;
import leap.web.Handler;
import leap.web.Request;
import leap.web.Response;
import leap.web.route.Routes;
import leap.web.security.SecurityConfig;

public class ConfigProcessor extends AbstractReader {

	@Inject
	private WebConfig         webConfig;

	@Inject
	private OAuth2Config      oauth2;

	@Inject
	private LoginProcessor	  login;
	
	@Inject
	private SecurityConfig    security;

	@Inject
	private PathTemplateFactory ptf;
	
	@Inject
	private ConfigProvider    configProvider;
    
    @Inject
    private JmmsMessageSource messageSource;

	/**
	 * The same handler instance is registered as a route in preCreateApi and filled in later by
	 * postDeployApi.
	 */
	private ConfigHandler     handler;
		
	public ConfigProcessor() {
		this.handler = new ConfigHandler();
	}
	
	public void readConfig(MetaApi api) {
		// Resources are applied in the order returned, and each one extends the web metadata built
		// from the ones before it.
		for (MetaResource mr : cfg.getResources("web/config.*")) {
			Resource resource = mr.getReal();

            if (!resource.exists()) {
                continue;
            }

            Utils.exec(mr, () -> readConfig(api, resource));
		}
	    
	    processConfig(api);
	}
	
	protected void readConfig(MetaApi api, Resource resource) {
        Map map = decodeMap(resource);

        // A file that is empty or decodes to null leaves the metadata unchanged.
        if (null == map || map.isEmpty()) {
            return;
        }

        MetaWeb extension = Utils.decodeJsonMap(map, MetaWeb.class);

        // The first non-empty file becomes the web metadata, and later files are applied to it as
        // extensions.
        if (null == api.getWeb()) {
            api.setWeb(extension);
        } else {
            api.getWeb().applyExtension(extension);
        }
	}
	
	protected void processConfig(MetaApi api) {
        MetaWeb web = api.getWeb();
        if (null == web) {
            return;
        }

        // Each user takes its map key as user name when none is set, and then its user name as
        // display name; a user under key 'admin' with neither field set ends with both equal to
        // 'admin'.
        if (null != web.getUsers()) {
            web.getUsers().forEach((k, u) -> {
                if (Strings.isEmpty(u.getUserName())) {
                    u.setUserName(k);
                }
                if (Strings.isEmpty(u.getName())) {
                    u.setName(u.getUserName());
                }
            });
        }
	}
	
	public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
	    login.preCreateApi(api);
	    // Anonymous access, no CSRF check and CORS enabled let the config be fetched before login
	    // and from other origins.
	    routes.create().get(webConfig.getConfigPath(), handler).allowAnonymous().setCsrfEnabled(false).setCorsEnabled(true).apply(true);
	}

	public void postDeployApi(Api api) {
	    MetaApi meta = api.getMeta();
	    
	    Map<String, Object> dynaProps = meta.mustGetWeb().mustGetDynaProperties();
        // The property map is computed once at deploy, and the handler serves a copy of it on each
        // request.
        Map<String, Object> webProps = toProperties(meta, meta.getWeb(), dynaProps);
	    
        handler.init(messageSource, meta.getBasePath(), webProps);
        
        login.postDeployApi(api);
	}
	
	protected Map<String, Object> toProperties(MetaApi api, MetaWeb web, Map<String, Object> dynaProps) {
        // The TreeMap orders keys alphabetically, and handle's LinkedHashMap copy keeps that order
        // in the JSON output.
        Map<String, Object> webProps = new TreeMap<>(Maps.toProperties(dynaProps));
        // Defaults fill only keys that the dynamic properties leave empty, so explicit values win;
        // for example, base path '/api' with no apiBaseUrl yields 'api'.
        if (Objects2.isEmpty(webProps.get("apiBaseUrl"))) {
            webProps.put("apiBaseUrl", Paths.prefixWithoutSlash(api.getBasePath()));
        }
        if (Objects2.isEmpty(webProps.get("service.base.endpoint"))) {
            webProps.put("service.base.endpoint", "");
        }
        // The step order matters only where one step sets a key that a later step checks. 'routes'
        // is always overwritten, and 'config' is overwritten whenever a config block or a provider
        // exists.
        processSettings(api, web, webProps);
        processSecurity(api, web, webProps);
        processRoutes(api, web, webProps);
        processConfig(api, web, webProps);
        
	    return webProps;
	}
	
	protected void processSettings(MetaApi api, MetaWeb web, Map<String, Object> props) {
	    String title = web.getTitle();
	    if(!Strings.isEmpty(title)){
	    	props.put("settings.app.title", title);
	    }
	    // An explicit index in the metadata overrides any dynamic value. Otherwise an empty index
	    // falls back to the menu's index URL, when the menu has entries and an index URL is found.
	    String index = web.getIndex();
        if(!Strings.isEmpty(index)){
        	props.put("settings.app.index", index);
        }else{
        	if(Objects2.isEmpty(props.get("settings.app.index"))){
            	UIMenuDef menu = web.getMenu();
            	if(null != menu && menu.hasMenus()){
            		String indexUrl = menu.findIndexUrl();
            		if(null != indexUrl){
            			props.put("settings.app.index", indexUrl);
            		}
            	}
            }        	
        }
	}
	
	protected void processSecurity(MetaApi api, MetaWeb web, Map<String, Object> props) {
        // With OAuth2 on, the four oauth2.* keys are defaulted, and the server URL is the
        // authorize URL with its '/oauth2/authorize' tail removed, so '/sso/oauth2/authorize'
        // yields '/sso'.
        if (oauth2.isEnabled()) {
            if (Objects2.isEmpty(props.get("oauth2.serverVersion"))) {
                props.put("oauth2.serverVersion", "v3");
            }
            if (Objects2.isEmpty(props.get("oauth2.serverUrl"))) {
                String serverUrl = Strings.removeEnd(oauth2.getAuthorizeUrl(), "/oauth2/authorize");
                props.put("oauth2.serverUrl", serverUrl);
            }
            if (Objects2.isEmpty(props.get("oauth2.flow"))) {
                props.put("oauth2.flow", "implicit");
            }
            if (Objects2.isEmpty(props.get("oauth2.clientId"))) {
                props.put("oauth2.clientId", oauth2.getClientId());
            }
        } else {
            // Without OAuth2, local endpoints are published only when the metadata asks for login;
            // the login and logout URLs are set together, depending on loginUrl alone.
            if (web.isLogin()) {
                if (Objects2.isEmpty(props.get("loginUrl"))) {
                    props.put("loginUrl",  Paths.prefixWithoutSlash(security.getLoginAction()));
                    props.put("logoutUrl", Paths.prefixWithoutSlash(security.getLogoutAction()));
                }
                if (Objects2.isEmpty(props.get("userInfoUrl"))) {
                    // The me path is prefixed with the API base path and its leading slash is
                    // dropped.
                    props.put("userInfoUrl", Paths.prefixWithoutSlash(api.prefixWithBasePath(webConfig.getMePath())));
                }
            }
        }
	}
	
	protected void processRoutes(MetaApi api, MetaWeb web, Map<String, Object> props) {
        // 'all' indexes every route by path so that later pages can find an ancestor, while
        // 'routes' collects only the top-level ones.
        Map<String, UIRoute> all = new LinkedHashMap<>();
        List<UIRoute> routes = new ArrayList<>();
        
        if (null != web.getPages()) {
            MetaPage[] pages = web.getPages().values().toArray(new MetaPage[0]);
            // A path sorts before any longer path that extends it, so each page's ancestors are
            // already in 'all' when the page is reached.
            Arrays.sort(pages, Comparator.comparing(MetaPage::getPath));
            
            for (MetaPage page : pages) {
                String path = getUIPath(page);

                UIRoute route = new UIRoute(path);
                all.put(route.getPath(), route);

                String childPath = path;

                boolean root = true;

                // Walks up one directory at a time and attaches the route to the first existing
                // ancestor; 'orders/:id/items' tries 'orders/:id' and then 'orders', and a page
                // with no ancestor becomes a root.
                while (true) {
                    String parentPath = Paths.suffixWithoutSlash(Paths.getDirPath(childPath));
                    if (Strings.isEmpty(parentPath)) {
                        break;
                    }
                    UIRoute parent = all.get(parentPath);

                    if (null != parent) {
                        parent.addChild(route);
                        root = false;
                        break;
                    }

                    childPath = parentPath;
                }

                if (root) {
                    routes.add(route);
                }
            }
        }
        // Always set, as an empty list when there are no pages.
        props.put("routes", routes);
	}
	
	protected void processConfig(MetaApi api, MetaWeb web, Map<String, Object> webProps) {
	    // Nothing is added when there is neither a config block nor a provider. A provider
	    // receives an empty map when there is no block, and the provider's result replaces the
	    // plain properties.
	    if (null == web.getConfig() && null == configProvider) {
	        return;
	    }
	    
	    Map<String, Object> confProps;
	    
	    if (null != web.getConfig()) {
            confProps = ConfigUtils.toObjectProperties(web.getConfig());
	    } else {
	        confProps = new LinkedHashMap<>();
	    }
	    
	    Object config;
	    
	    if (null != configProvider) {
	        config = configProvider.createConfig(api, confProps);
	    } else {
	        config = confProps;
	    }
	    
	    webProps.put("config", config);
	}
	
	protected String getUIPath(MetaPage page) {
	    // Template variables in '{name}' form become ':name' and the leading slash is dropped, so
	    // '/orders/{id}' becomes 'orders/:id'.
	    PathTemplate pt = ptf.createPathTemplate(page.getPath());
	    String path = Paths.prefixWithoutSlash(page.getPath());
	    
	    if (pt.hasVariables()) {
	        for (String name : pt.getTemplateVariables()) {
	            path = Strings.replace(path, "{" + name + "}", ":" + name);
	        }
	    }
	    
	    return path;
	}
	
	/**
	 * Serves the properties fixed at deploy as JSON, adjusted on each request for the caller's
	 * locale and login state.
	 */
	protected final class ConfigHandler implements Handler {
        private JmmsMessageSource  messageSource;
		private String             basePath;
		private Map<String,Object> props;
        private boolean             localLogin;
        
	    public void init(JmmsMessageSource messageSource, String basePath, Map<String, Object> props) {
	        this.messageSource  = messageSource;
	        this.basePath       = basePath;
	        this.props          = props;
            // True when a loginUrl was published, whether processSecurity set it or it came in as
            // a dynamic property.
            this.localLogin     = null != props.get("loginUrl");
        }

		public void handle(Request request, Response response) throws Throwable {
			response.setContentType("application/json;charset=UTF-8");
			
	        UserPrincipal user = request.getUser();
	        
	        // Each request works on its own copy, so the shared props stay unchanged; messages are
	        // added for the request's locale.
	        Map out = new LinkedHashMap<>(props);
	        out.put("messages", messageSource.getMessages(request.getLocale()));
	        
	        // For a user logged in through LoginProcessor while no local login URL was published,
	        // the oauth2.* keys are removed and replaced by local login, logout and user info
	        // URLs, with loggedIn set to true.
	        if (!localLogin && null != user && user instanceof LoginProcessor.JmmsUserDetails) {
	            out.keySet().removeIf(k -> k.toString().startsWith("oauth2."));
	            out.put("loggedIn", true);
	            out.put("loginUrl",   Paths.prefixWithoutSlash(security.getLoginAction()));
	            out.put("logoutUrl",  Paths.prefixWithoutSlash(security.getLogoutAction()));
	            out.put("userInfoUrl",Paths.prefixWithoutSlash(basePath + webConfig.getMePath()));
	            
	            write(response, out);
	            return;
	        }
	        
	        write(response, out);
		}

        protected void write(Response response, Map<String, Object> map) {
            // Null values are left out of the output, so a key whose default was null, such as an
            // unset OAuth2 client id, does not appear.
            JSON.writer(response.getWriter()).setIgnoreNull(true).create().map(map);
        }

	    @Override
	    public String toString() {
	        // Names the handler after the plugin and web.json, whatever path was configured.
	        return WebPlugin.class.getSimpleName() + "(web.json)";
	    }
	}
}
