/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import leap.core.security.SimpleSecurity;
import leap.lang.path.Paths;

/**
 * The api read from an app folder: its base path, entities, operations and web model.
 */
public class MetaApi {

    protected String                  basePath;
    protected Map<String, MetaEntity> entities           = new LinkedHashMap<>();
    protected List<MetaOperation>     operations         = new ArrayList<>();
    protected SimpleSecurity[]        resolvedSecurities = new SimpleSecurity[0];
    protected MetaWeb                 web;

    public MetaApi(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public String prefixWithBasePath(String path) {
        return Paths.suffixWithoutSlash(basePath) + Paths.prefixWithSlash(path);
    }

    public Map<String, MetaEntity> getEntities() {
        return entities;
    }

    public MetaEntity getEntity(String name) {
        return MetaUtils.getIgnoreCase(entities, name);
    }


    public void addEntity(MetaEntity entity) {
        entities.put(entity.getName(), entity);
    }

    public List<MetaOperation> getOperations() {
        return operations;
    }

    public SimpleSecurity[] getResolvedSecurities() {
        return resolvedSecurities;
    }

    public MetaWeb getWeb() {
        return web;
    }

    public void setWeb(MetaWeb web) {
        this.web = web;
    }

    public MetaWeb mustGetWeb() {
        if (null == web) {
            web = new MetaWeb();
        }
        return web;
    }
}
