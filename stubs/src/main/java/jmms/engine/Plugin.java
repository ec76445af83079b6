/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

import jmms.core.Api;
import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;

import leap.orm.OrmContext;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.route.Routes;

/**
 * A plugin: the host calls its hooks in this order while it reads, maps and deploys an api.
 */
public interface Plugin {

    default boolean isDefaultEnabled() {
        return true;
    }

    default void setEnabled(PluginContext context, boolean enabled) {
    }

    /**
     * Returns true if the plugin takes the file under "entities/", which is then not read as an
     * entity.
     */
    default boolean readEntity(Context context, MetaApi api, MetaResource resource) {
        return false;
    }

    default void postReadEntities(Context context, MetaApi api) {
    }

    default void postProcessApi(Context context, MetaApi api) {
    }

    default void postConvertApiModel(OrmContext oc, MetaApi api, MetaEntity entity, MApiModelBuilder model) {
    }

    default void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
    }

    default void postDeployApi(Api api) {
    }
}
