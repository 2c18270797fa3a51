// Stand-in for the maker's recipe class loading library (io.moderne.recipe, not fetched): a class
// loader over recipe jars. Classes of the jars come first; the recipe API and the JDK are shared
// with the caller's class loader.
package io.moderne.recipe;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collection;

public class RecipeClassLoader extends URLClassLoader {
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "org.dorlerio.", "com.fasterxml.jackson.",
            "io.moderne.recipe.", "lombok."};

    public RecipeClassLoader(Collection<Path> classpath) {
        super(urls(classpath), RecipeClassLoader.class.getClassLoader());
    }

    private static URL[] urls(Collection<Path> classpath) {
        return classpath.stream().map(p -> {
            try {
                return p.toUri().toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }).toArray(URL[]::new);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String shared : SHARED) {
            if (name.startsWith(shared)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
