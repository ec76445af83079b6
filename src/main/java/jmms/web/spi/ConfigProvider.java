/*
 * Contract for building a JSON-serializable config from an API and request parameters.
 */
package jmms.web.spi;

import java.util.Map;

import jmms.core.model.MetaApi;

import leap.lang.json.JsonStringable;

public interface ConfigProvider {

    JsonStringable createConfig(MetaApi api, Map<String, Object> reqParams);

}
