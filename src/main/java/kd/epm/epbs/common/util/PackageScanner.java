/*
 * Lists the class names under a package on the class path and keeps the classes that carry an
 * annotation. scanPackageByAnnotation asks classNames for candidates. classNames turns the package
 * into a resource path, visits every location the class loader gives for it, and reads .class
 * entries from jars or walks class folders. toClassName turns each resource name into a class
 * name. Nothing is kept between calls.
 */
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds the classes of a package (and its sub-packages) on the class path, from class folders and
 * jars alike.
 */
public final class PackageScanner {
    private PackageScanner() {
    }

    /**
     * The classes of the package that carry the annotation (directly or inherited).
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<Class<? extends T>> scanPackageByAnnotation(String packageName,
            Class<? extends Annotation> annotation, ClassLoader classLoader) {
        // A set, since the same class can be listed from more than one location of the package.
        Set<Class<? extends T>> classes = new HashSet<>();
        for (String className : classNames(packageName, classLoader)) {
            try {
                // Loads without initializing, so no static initializer of a scanned class runs.
                Class<?> clazz = Class.forName(className, false, classLoader);
                if (clazz.isAnnotationPresent(annotation)) {
                    classes.add((Class<? extends T>) clazz);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that cannot be loaded is not a candidate
            }
        }
        return classes;
    }

    private static List<String> classNames(String packageName, ClassLoader classLoader) {
        String path = packageName.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // an own copy of the jar, so closing it leaves the class loader's copy open
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        // The prefix with a slash takes sub-packages too: for "a.b", the entry
                        // "a/b/c/X.class" becomes "a.b.c.X".
                        jar.stream().map(JarEntry::getName)
                                .filter(n -> n.startsWith(path + "/") && n.endsWith(".class"))
                                .forEach(n -> names.add(toClassName(n)));
                    }
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        // Paths are made relative to the package folder and get the package path
                        // back in front; backslashes become slashes for Windows file separators.
                        files.filter(p -> p.toString().endsWith(".class"))
                                .forEach(p -> names.add(toClassName(path + "/" + root.relativize(p).toString().replace('\\', '/'))));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static String toClassName(String resourceName) {
        // Strips the ".class" suffix and turns slashes into dots; a nested class keeps its "$", as
        // in "a.b.X$Y".
        return resourceName.substring(0, resourceName.length() - ".class".length()).replace('/', '.');
    }
}
