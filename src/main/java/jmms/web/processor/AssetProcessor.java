/*
 * Publishes the application logo as a served asset and records its client URL in the web metadata
 * under settings.app.logo.
 */
package jmms.web.processor;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.engine.reader.AbstractReader;
import jmms.web.assets.WebAssetResolver;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.orm.OrmContext;
import leap.web.route.Routes;

public class AssetProcessor extends AbstractReader {

    @Inject
    private WebAssetResolver assetResolver;

    @Inject
    private ServletContext servletContext;

    public void setEnabled(boolean enabled) {
        assetResolver.setEnabled(enabled);
    }

    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {

        // Only the single resource returned for the web/logo.* pattern is considered, whatever its
        // extension.
        MetaResource mr = cfg.getPrioResource("web/logo.*");

        // While asset serving is off the logo resolves to nothing, so no URL is published.
        if (null != mr && mr.exists() && assetResolver.isEnabled()) {
            Resource resource = mr.getReal();

            // The new map holds only the logo, keyed by its file name, and replaces any assets set
            // before.
            Map<String, Resource> assets = new HashMap<>();
            assets.put(resource.getFilename(), resource);

            assetResolver.setAssets(assets);

            try {
                // The URL comes from the resolver so it matches the way assets are served. The
                // servlet context path is then cut off and the leading slash dropped, so with
                // context '/app' a client URL '/app/x/logo.png' is stored as 'x/logo.png'.
                String url = assetResolver.resolveAsset(resource.getFilename(), null).getClientUrl(false);
                url = Paths.prefixWithoutSlash(Strings.removeStart(url, servletContext.getContextPath()));
                api.mustGetWeb().setDynaProperty("settings.app.logo", url);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
