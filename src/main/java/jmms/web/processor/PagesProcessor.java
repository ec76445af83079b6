/*
 * Processes the UI of every web page when an API is created and serves the results as JSON over
 * routes under the configured pages path. Pages whose path template has variables each get their
 * own route and handler. All other pages go into one map served by a single catch-all route that
 * looks the page up by the rest of the path. If the API has no web part or no pages, no route is
 * registered at all, not even the catch-all.
 */
package jmms.web.processor;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaPage;
import jmms.core.model.ui.UIPage;
import jmms.engine.Config;
import jmms.engine.Utils;
import jmms.engine.reader.AbstractReader;
import jmms.web.WebConfig;
import jmms.web.WebPlugin;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.UIProcessor;
import jmms.web.ui.UIUtils;

import leap.core.annotation.Inject;
import leap.core.spring.ExpressionFactory;
import leap.core.validation.BeanValidator;
import leap.core.web.path.PathTemplate;
import leap.core.web.path.PathTemplateFactory;
import leap.lang.Strings;
import leap.lang.path.Paths;
import leap.orm.OrmContext;
import leap.web.Handler;
import leap.web.Request;
import leap.web.Response;
import leap.web.exception.BadRequestException;
import leap.web.exception.NotFoundException;
import leap.web.route.Routes;

public class PagesProcessor extends AbstractReader {

    @Inject
    protected Config         config;

    @Inject
    protected WebConfig webConfig;

    @Inject
    protected PathTemplateFactory ptf;

    @Inject
    protected BeanValidator validator;

    @Inject
    protected UIProcessor uiProcessor;

    @Inject
    protected ExpressionFactory ef;

    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {

        if(null == api.getWeb()) {
            return;
        }

        Map<String, MetaPage> pages = api.getWeb().getPages();
        if(null == pages || pages.isEmpty()) {
            return;
        }

        UIProcessContext processContext = new UIProcessContext(validator, api, oc);

        // Each page is processed before its eval properties are resolved, and all pages are done
        // before any route is built, so the handlers only ever hold processed UI.
        pages.values().forEach(pageItem -> {
            Utils.exec(pageItem, () -> {
                uiProcessor.processPage(processContext, pageItem.getUi());
                UIUtils.resolveEvalProperties(ef, pageItem.getUi());
            });
        });

        Map<String, UIPage> wildcardPages = new LinkedHashMap<>();
        for(MetaPage page : pages.values()) {
            PathTemplate pt = ptf.createPathTemplate(page.getPath());

            // A templated page is served as is by its own route; the values of its path variables
            // are not read by PageHandler.
            if(pt.hasVariables()) {
                routes.create().get(webConfig.getPagesPath() + page.getPath(), new PageHandler(page.getUi()))
                        .allowAnonymous()
                        .enableCors()
                        .disableCsrf()
                        .apply(true);
            }else {
                // Keys must take the form the catch-all route's path variable carries, since
                // PagesHandler looks them up directly with that captured text.
                wildcardPages.put(Paths.prefixWithoutSlash(page.getPath()), page.getUi());
            }
        }

        // The ".*" pattern captures the whole remainder after the pages path, slashes included, as
        // the "path" variable.
        routes.create().get(webConfig.getPagesPath() + "/{path:.*}", new PagesHandler(wildcardPages))
                .setCorsEnabled(true).setCsrfEnabled(false).allowAnonymous().apply(true);
    }

    protected static final class PagesHandler implements Handler {

        private final Map<String, UIPage> pages;

        public PagesHandler(Map<String, UIPage> pages) {
            this.pages = pages;
        }

        @Override
        public void handle(Request request, Response response) throws Throwable {
            // An empty capture gives 400 and a path missing from the map gives 404; the map is
            // fixed once preCreateApi has filled it.
            String path = (String)request.getActionContext().getPathParameters().get("path");

            if(Strings.isEmpty(path)) {
                throw new BadRequestException("Page path must be specified");
            }

            UIPage page = pages.get(path);

            if(null == page) {
                throw new NotFoundException("Page '" + path + "' not found");
            }

            response.setContentType("application/json;charset=UTF-8");
            // Unlike PageHandler, this handler writes the page through UIUtils.jsonWrite.
            UIUtils.jsonWrite(response, page);
        }

        @Override
        public String toString() {
            return WebPlugin.class.getSimpleName() + "$" + this.getClass().getSimpleName();
        }
    }

    protected static final class PageHandler implements Handler {

        private final UIPage page;

        public PageHandler(UIPage page) {
            this.page = page;
        }

        @Override
        public void handle(Request request, Response response) throws Throwable {
            response.setContentType("application/json;charset=UTF-8");
            response.getJsonWriter().bean(page);
        }

        @Override
        public String toString() {
            return WebPlugin.class.getSimpleName() + "$" + this.getClass().getSimpleName();
        }

    }

}
