/*
 * Connects the web part to the engine's lifecycle by passing each hook to a processor. Entity
 * reading and model conversion go to the entity UI processor. Config, menus and entity
 * post-processing run after the API is processed, and every processor registers its routes before
 * the API is created. The config handler is set up after deploy. The plugin is on by default only
 * when WebConfig is enabled, and toggling it changes asset serving alone.
 */
package jmms.web;

import jmms.core.Api;
import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.engine.Context;
import jmms.engine.Plugin;
import jmms.engine.PluginContext;
import jmms.web.processor.AssetProcessor;
import jmms.web.processor.ConfigProcessor;
import jmms.web.processor.EntityUIProcessor;
import jmms.web.processor.MeProcessor;
import jmms.web.processor.MenusProcessor;
import jmms.web.processor.OpsProcessor;
import jmms.web.processor.PagesProcessor;

import leap.core.annotation.Inject;
import leap.orm.OrmContext;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.route.Routes;

public class WebPlugin implements Plugin {

	@Inject
	private WebConfig         config;

	@Inject
    private EntityUIProcessor entityProcessor;

	@Inject
	private MenusProcessor    menuProcessor;

	@Inject
	private ConfigProcessor   configProcessor;

	@Inject
	private AssetProcessor    assetProcessor;

	@Inject
	private MeProcessor       meProcessor;

	@Inject
	private OpsProcessor      opsProcessor;

	@Inject
	private PagesProcessor    pagesProcessor;

    @Override
    public boolean isDefaultEnabled() {
    	return config.isEnabled();
    }

    @Override
	public void setEnabled(PluginContext context, boolean enabled) {
	    // Only the asset resolver follows this switch; preCreateApi below still calls every
	    // processor regardless.
	    assetProcessor.setEnabled(enabled);
	}

	@Override
	public boolean readEntity(Context readContext, MetaApi api, MetaResource resource) {
		return entityProcessor.readEntity(readContext, api, resource);
	}

	@Override
	public void postReadEntities(Context readContext, MetaApi api) {
	    entityProcessor.postReadEntities(readContext, api);
	}

	@Override
	public void postProcessApi(Context readContext, MetaApi api) {
	    // Config is read first in this hook. readConfig can install the web metadata when none
	    // exists, and the menu and entity steps after it work on that metadata.
	    configProcessor.readConfig(api);
	    menuProcessor.readMenus(api);
	    entityProcessor.postProcessEntities(readContext,api);
	}

	@Override
	public void postConvertApiModel(OrmContext oc, MetaApi api, MetaEntity entity, MApiModelBuilder model) {
	    entityProcessor.processApiModel(entity, model);
	}

    @Override
    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        // The logo URL that the asset processor stores here goes into the dynamic properties,
        // which postDeployApi later copies into the config response.
        assetProcessor.preCreateApi(api, oc, routes);
        entityProcessor.preCreateApi(api, oc, routes);
        menuProcessor.preCreateApi(api, oc, routes);
        meProcessor.preCreateApi(api, oc, routes);
        opsProcessor.preCreateApi(api, oc, routes);
        configProcessor.preCreateApi(api, oc, routes);
        pagesProcessor.preCreateApi(api, oc, routes);
    }

    @Override
    public void postDeployApi(Api api) {
        // Only the config processor takes part after deploy; here it builds the properties it
        // serves from the final metadata.
        configProcessor.postDeployApi(api);
    }
}
