/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jmms.engine.Config;

/**
 * The app's messages: "messages.properties" of the app folder, overridden by
 * "messages_{language}.properties" and "messages_{language}_{country}.properties".
 */
public class JmmsMessageSource {

    private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();

    /**
     * The messages are read once per locale.
     */
    public Map<String, String> getMessages(Locale locale) {
        return cache.computeIfAbsent(String.valueOf(locale), k -> readMessages(locale));
    }

    private static Map<String, String> readMessages(Locale locale) {
        Map<String, String> messages = new TreeMap<>();
        File dir = Config.getAppDirectory().getFile();
        read(messages, new File(dir, "messages.properties"));
        if (null != locale) {
            read(messages, new File(dir, "messages_" + locale.getLanguage() + ".properties"));
            read(messages, new File(dir, "messages_" + locale + ".properties"));
        }
        return messages;
    }

    private static void read(Map<String, String> messages, File file) {
        if (!file.isFile()) {
            return;
        }
        Properties props = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        props.forEach((k, v) -> messages.put(k.toString(), v.toString()));
    }
}
