/*
 * Writes a JSON index of an environment's recipes and later rebuilds an environment from it
 * without scanning jars. Each index entry holds the recipe's name and either its class name or the
 * URI of the YAML that declares it. createIndex must have written the file before environment
 * reads it. The reader is then passed to Environment.builder().load, which calls listRecipes.
 * Class entries are created with their no-argument constructor through the given class loader.
 * YAML sources are read once each, and only the indexed names are kept.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.Recipe;
import org.dorlerio.config.DeclarativeRecipe;
import org.dorlerio.config.Environment;
import org.dorlerio.config.ResourceLoader;
import org.dorlerio.config.YamlResourceLoader;

/**
 * An index of where each recipe of an environment comes from (its class, or the YAML file that
 * declares it), so the environment can be rebuilt without scanning the jars again.
 */
public class IndexedResourceLoader implements ResourceLoader {
    /**
     * One Jackson mapper is shared by every write and read of the index.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final List<Map<String, String>> entries;
    private final ClassLoader classLoader;

    private IndexedResourceLoader(List<Map<String, String>> entries, ClassLoader classLoader) {
        this.entries = entries;
        this.classLoader = classLoader;
    }

    public static void createIndex(Path index, Environment environment) {
        List<Map<String, String>> entries = new ArrayList<>();
        for (Recipe recipe : environment.listRecipes()) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("name", recipe.getName());
            // Declarative recipes are indexed by the URI of their YAML source rather than by
            // class, so listRecipes reloads them from that source.
            if (recipe instanceof DeclarativeRecipe) {
                entry.put("yaml", recipe.getDescriptor().getSource().toString());
            } else {
                entry.put("class", recipe.getClass().getName());
            }
            entries.add(entry);
        }
        try {
            mapper.writeValue(index.toFile(), entries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Environment environment(Path index, ClassLoader classLoader) {
        try {
            List<Map<String, String>> entries = mapper.readValue(index.toFile(), new TypeReference<List<Map<String, String>>>() {
            });
            return Environment.builder().load(new IndexedResourceLoader(entries, classLoader)).build();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Collection<Recipe> listRecipes() {
        List<Recipe> recipes = new ArrayList<>();
        // A YAML file can declare more recipes than the index names; only recipes whose names
        // appear here are kept from it.
        Set<String> names = entries.stream().map(e -> e.get("name")).collect(Collectors.toSet());
        // Holds each YAML URI already read, so a file declaring several indexed recipes is loaded
        // once and its recipes are not added twice; two entries pointing at the same file read it
        // on the first entry and skip it on the second.
        Set<String> yamlSources = new HashSet<>();
        for (Map<String, String> entry : entries) {
            if (entry.get("class") != null) {
                try {
                    // The class must have a public no-argument constructor, and it is initialized
                    // in the given loader so it links against that loader's classes; any
                    // reflection failure aborts the whole listing.
                    recipes.add((Recipe) Class.forName(entry.get("class"), true, classLoader).getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else if (yamlSources.add(entry.get("yaml"))) {
                URI source = URI.create(entry.get("yaml"));
                try {
                    URLConnection connection = source.toURL().openConnection();
                    // Caching is off so each read opens the source afresh rather than reusing a
                    // cached connection, such as an already open jar file.
                    connection.setUseCaches(false);
                    try (InputStream in = connection.getInputStream()) {
                        new YamlResourceLoader(in, source).listRecipes().stream()
                                .filter(r -> names.contains(r.getName()))
                                .forEach(recipes::add);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return recipes;
    }
}
