/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code. The starter
 * does the host's part: it serves an app folder on embedded Jetty, with leap's AppFilter on "/*"
 * and Spring's DispatcherServlet (jmms.web.WebConfiguration) on "/", then runs the Host. Beside
 * them it serves the OAuth2 server stand-in under "/oauth2/", and points leap's oauth2.tokenInfoUrl
 * and oauth2.userInfoUrl at it unless they are given.
 *
 * Settings (system properties): jmms.app (the app folder, default example/app) and jmms.port
 * (default 8080); every other system property is a leap property.
 */
package jmms.engine;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;

import jmms.engine.oauth2.OAuth2Server;
import jmms.web.WebConfiguration;

import leap.lang.reflect.ASMReflectMetadata;
import leap.lang.reflect.Reflection;
import leap.web.App;
import leap.web.AppFilter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class Starter {

    protected final File                appDirectory;
    protected final int                 port;
    protected final Map<String, String> properties;

    protected Server server;
    protected Host   host;

    /**
     * The properties are leap properties given to this app alone.
     */
    public Starter(File appDirectory, int port, Map<String, String> properties) {
        this.appDirectory = appDirectory;
        this.port = port;
        this.properties = properties;
    }

    public static void main(String[] args) throws Exception {
        File app = new File(System.getProperty("jmms.app", "example/app"));
        int port = Integer.getInteger("jmms.port", 8080);
        Starter starter = new Starter(app, port, new java.util.HashMap<>());
        starter.start();
        starter.server.join();
    }

    public Starter start() throws Exception {
        useJavaParameterNames();
        Config.setAppDirectory(appDirectory.getCanonicalFile());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");

        FilterHolder leap = new FilterHolder(AppFilter.class);
        properties.forEach(leap::setInitParameter);
        String oauth2 = "http://localhost:" + connector.getLocalPort() + "/oauth2/";
        leap.getInitParameters().putIfAbsent("oauth2.tokenInfoUrl", oauth2 + "tokeninfo");
        leap.getInitParameters().putIfAbsent("oauth2.userInfoUrl", oauth2 + "userinfo");
        context.addFilter(leap, "/*", EnumSet.of(DispatcherType.REQUEST));

        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(WebConfiguration.class);
        ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(spring));
        dispatcher.setInitOrder(1);
        context.addServlet(dispatcher, "/");

        ServletContextHandler oauth2Server = new ServletContextHandler();
        oauth2Server.setContextPath("/oauth2");
        oauth2Server.addServlet(OAuth2Server.class, "/*");

        server.setHandler(new ContextHandlerCollection(context, oauth2Server));
        try {
            server.start();
            host = new Host(App.get(context.getServletContext()));
            host.run();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public Host getHost() {
        return host;
    }

    /**
     * Leap reads parameter names from class files, which fails on the JDK's own classes on Java 17:
     * there it falls back to the names reflection gives.
     */
    protected static void useJavaParameterNames() throws Exception {
        Field field = Reflection.class.getDeclaredField("metadata");
        field.setAccessible(true);
        if (field.get(null) instanceof JavaParameterNames) {
            return;
        }
        field.set(null, new JavaParameterNames());
    }

    protected static class JavaParameterNames extends ASMReflectMetadata {
        @Override
        public String[] getParameterNames(Method method) {
            try {
                return super.getParameterNames(method);
            } catch (IllegalArgumentException e) {
                return names(method.getParameters());
            }
        }

        @Override
        @SuppressWarnings("rawtypes")
        public String[] getParameterNames(Constructor ctor) {
            try {
                return super.getParameterNames(ctor);
            } catch (IllegalArgumentException e) {
                return names(ctor.getParameters());
            }
        }

        private static String[] names(Parameter[] ps) {
            return Arrays.stream(ps).map(Parameter::getName).toArray(String[]::new);
        }
    }
}
