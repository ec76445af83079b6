/*
 * Adds Spring MVC static file serving and a forward from the root for a web folder that sits one
 * level above the application directory. Both callbacks first require a configured application
 * directory and an existing target, so otherwise nothing is mapped. Any exception is logged and
 * swallowed, and startup then continues without that mapping.
 */
package jmms.web;

import jmms.engine.Config;

import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
public class WebConfiguration extends WebMvcConfigurerAdapter implements WebMvcConfigurer {

    /**
     * Logs under the WebFeature name rather than under this class.
     */
    private static final Log log = LogFactory.get(WebFeature.class);

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        try {
            if (Config.hasAppDirectory()) {
                Resource web = Config.getAppDirectory().createRelative("../web/");
                if (web.exists()) {
                    // A web folder that exists but has no entries registers no handler.
                    if (!Resources.scan(web, "*").isEmpty()) {
                        // The file: prefix with a trailing slash makes Spring treat the location
                        // as a filesystem directory; without the slash, its last segment would be
                        // resolved as a file name.
                        String location = "file:" + Paths.suffixWithSlash(web.getFilepath());
                        registry.addResourceHandler("/**").addResourceLocations(location);
                        log.info("Add spring resources '/**' -> '{}'", location);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        try {
            if (Config.hasAppDirectory()) {
                Resource index = Config.getAppDirectory().createRelative("../web/index.html");
                if (index.exists()) {
                    // A forward keeps the browser at '/' while the resource handler above serves
                    // index.html from the same folder.
                    registry.addViewController("/").setViewName("forward:/index.html");
                    log.info("Mapped '/' -> forward:/index.html for '{}'", index);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
