/*
 * Resolves asset paths against a fixed map of resources and answers nothing while disabled.
 */
package jmms.web.assets;

import java.util.Collections;
import java.util.Map;

import leap.lang.resource.Resource;
import leap.web.assets.AbstractAssetResolver;
import leap.web.assets.Asset;
import leap.web.assets.AssetResolver;
import leap.web.assets.SimpleAsset;

public class WebAssetResolver extends AbstractAssetResolver implements AssetResolver {

	protected boolean             enabled;
	
    /**
     * Starts empty, and setAssets replaces the whole map rather than merging into it.
     */
    protected Map<String, Resource> assets = Collections.emptyMap();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, Resource> getAssets() {
        return assets;
    }

    public void setAssets(Map<String, Resource> assets) {
        this.assets = assets;
    }

    protected Resource resolveResource(String path) {
    	// While disabled, paths that are present in the map still resolve to null.
    	if(!enabled){
    		return null;
    	}
    	return assets.get(path);
    }
	
	protected Asset resolveAsset(String path, Resource resource){
		// The resource argument goes straight into the asset; AssetProcessor calls this with null
		// only to obtain a client URL.
		return new SimpleAsset(manager, path, resource);
	}
}
