/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jmms.core.MetaResource;

import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

/**
 * The app folder the host serves, and its files by pattern.
 */
public class Config {

    private static File appDirectory;

    public static void setAppDirectory(File dir) {
        appDirectory = dir;
    }

    public static boolean hasAppDirectory() {
        return null != appDirectory;
    }

    public static Resource getAppDirectory() {
        return Resources.createFileResource(appDirectory);
    }

    /**
     * The files of the app folder whose path in it matches the glob pattern, such as
     * "web/config.*", in the order of their paths.
     */
    public List<MetaResource> getResources(String pattern) {
        Path root = appDirectory.toPath();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                        .map(root::relativize)
                        .filter(matcher::matches)
                        .sorted()
                        .map(p -> new MetaResource(p.toString().replace(File.separatorChar, '/'), root.resolve(p).toFile()))
                        .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first of the files matching the pattern, or null.
     */
    public MetaResource getPrioResource(String pattern) {
        List<MetaResource> list = getResources(pattern);
        return list.isEmpty() ? null : list.get(0);
    }
}
