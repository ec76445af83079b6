/*
 * Holds the switch for the web feature and the request paths it serves. Each value is bound from a
 * property under the jmms.web prefix and otherwise keeps the default written beside it.
 */
package jmms.web;

import leap.core.annotation.ConfigProperty;
import leap.core.annotation.Configurable;

/**
 * The getters below return exactly these fields, so callers see the defaults unless configuration
 * sets other values.
 */
@Configurable(prefix="jmms.web")
public class WebConfig {

    /**
     * WebFeature and WebPlugin.isDefaultEnabled both read this switch to decide whether the web
     * part is active.
     */
    @ConfigProperty
    protected boolean   enabled    = true;

    @ConfigProperty
    protected String    configPath = "/web.json";

    @ConfigProperty
    protected String    menuPath   = "/menu/published";

    @ConfigProperty
    protected String    mePath     = "/me";

    @ConfigProperty
    protected String    opsPath    = "/_ops.json";

    @ConfigProperty
    protected String    pagesPath  = "/$pages";

    public boolean isEnabled() {
        return enabled;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getMenuPath() {
        return menuPath;
    }

    public String getMePath() {
        return mePath;
    }

    public String getOpsPath() {
        return opsPath;
    }

    public String getPagesPath() {
        return pagesPath;
    }
}
