// Stand-in for the org.dorlerio library (maker's own, not fetched): the recipes found in jars (the
// Recipe classes they hold and their META-INF/rewrite YAML recipe documents).
package org.dorlerio.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dorlerio.Recipe;

public class Environment {
    private final List<Recipe> recipes;

    private Environment(List<Recipe> recipes) {
        this.recipes = recipes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Collection<Recipe> listRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    /**
     * The named recipes, in the order given, under one composite recipe.
     */
    public Recipe activateRecipes(String... recipeNames) {
        List<Recipe> activated = new ArrayList<>();
        for (String name : recipeNames) {
            activated.add(recipes.stream().filter(r -> r.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Recipe not found: " + name)));
        }
        return new CompositeRecipe(activated);
    }

    public static class Builder {
        private final List<Recipe> recipes = new ArrayList<>();
        private ClassLoader classLoader = Environment.class.getClassLoader();

        public Builder load(ResourceLoader resourceLoader) {
            recipes.addAll(resourceLoader.listRecipes());
            return this;
        }

        /**
         * The recipes of one jar; the dependencies are reached through the class loader.
         */
        public Builder scanJar(Path jar, Collection<Path> dependencies, ClassLoader classLoader) {
            this.classLoader = classLoader;
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                        Recipe recipe = instantiate(name.substring(0, name.length() - 6).replace('/', '.'), classLoader);
                        if (recipe != null) {
                            recipes.add(recipe);
                        }
                    } else if (name.startsWith("META-INF/rewrite/") && (name.endsWith(".yml") || name.endsWith(".yaml"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            load(new YamlResourceLoader(in, java.net.URI.create("jar:" + jar.toUri() + "!/" + name)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /**
         * Every jar that a URL class loader is made of.
         */
        public Builder scanClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            if (classLoader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                    try {
                        Path path = Paths.get(url.toURI());
                        if (path.toString().endsWith(".jar")) {
                            scanJar(path, Collections.emptyList(), classLoader);
                        }
                    } catch (java.net.URISyntaxException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
            return this;
        }

        /**
         * Fills the recipe lists of the declarative recipes from the recipes found, or from classes
         * of the class loader, with the options the YAML sets.
         */
        public Environment build() {
            ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                    .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
            for (Recipe recipe : recipes) {
                if (recipe instanceof DeclarativeRecipe && !((DeclarativeRecipe) recipe).uninitialized.isEmpty()) {
                    DeclarativeRecipe declarative = (DeclarativeRecipe) recipe;
                    List<Recipe> recipeList = new ArrayList<>();
                    for (Map.Entry<String, Map<String, Object>> e : declarative.uninitialized.entrySet()) {
                        Recipe sub = recipes.stream().filter(r -> r.getName().equals(e.getKey())).findFirst()
                                .map(Recipe::clone)
                                .orElseGet(() -> instantiate(e.getKey(), classLoader));
                        if (sub == null) {
                            throw new IllegalStateException("Recipe " + e.getKey() + " named by " +
                                                            recipe.getName() + " was not found");
                        }
                        try {
                            recipeList.add(e.getValue().isEmpty() ? sub : mapper.updateValue(sub, e.getValue()));
                        } catch (IOException ex) {
                            throw new UncheckedIOException(ex);
                        }
                    }
                    declarative.setRecipeList(recipeList);
                    declarative.uninitialized.clear();
                }
            }
            return new Environment(new ArrayList<>(recipes));
        }

        private static Recipe instantiate(String className, ClassLoader classLoader) {
            try {
                Class<?> c = Class.forName(className, false, classLoader);
                if (Recipe.class.isAssignableFrom(c) && Modifier.isPublic(c.getModifiers()) &&
                    !Modifier.isAbstract(c.getModifiers())) {
                    return (Recipe) c.getConstructor().newInstance();
                }
            } catch (Throwable ignored) {
                // not a recipe that can be made without arguments
            }
            return null;
        }
    }
}
