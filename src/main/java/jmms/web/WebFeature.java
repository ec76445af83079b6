/*
 * Reports the feature name "web" when WebConfig has the feature enabled, and null otherwise.
 */
package jmms.web;

import jmms.engine.Feature;

import leap.core.annotation.Inject;

public class WebFeature implements Feature {

    public static final String NAME = "web";

    @Inject
    private WebConfig config;

    @Override
    public String checkFeatureEnabled() {
        return config.isEnabled() ? NAME : null;
    }
}
