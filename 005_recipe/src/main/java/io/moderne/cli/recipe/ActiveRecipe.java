/*
 * Reads the recipe selection stored as a properties file named active.recipe under the .moderne
 * configuration directory and turns it into a runnable recipe. load parses that file into an
 * immutable value, and its classpath decides which path configure takes. Without a classpath the
 * id is resolved through the recipe marketplace; with one, the recipe is found by scanning local
 * jars.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.recipe.RecipeClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;
import org.dorlerio.config.CompositeRecipe;
import org.dorlerio.config.Environment;
import org.dorlerio.internal.StringUtils;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
public final class ActiveRecipe {
    private final String recipeId;
    private final @Nullable List<String> requiredOptions;
    private final @Nullable List<Path> classpath;
    private final @Nullable Path javaHome;

    /**
     * Throws CommandException when the file is absent or cannot be read, and a missing recipe key
     * leaves recipeId null. Blank or absent optional keys become null rather than empty lists.
     */
    public static ActiveRecipe load() {
        Path activeRecipe = ConfigurationDirectory.dotModerne().resolve("active.recipe");
        if (!activeRecipe.toFile().isFile()) {
            throw new CommandException("No active recipe found. Select an active recipe from the IDE.");
        }
        try (InputStream is = Files.newInputStream(activeRecipe)) {
            Properties props = new Properties();
            props.load(is);
            String requiredOptionsStr = props.getProperty("required.options");
            // Lists are split on commas without trimming, so classpath=/a.jar, /b.jar yields the
            // paths /a.jar and " /b.jar" with its leading space.
            return new ActiveRecipe(
                    props.getProperty("recipe"),
                    StringUtils.isBlank(requiredOptionsStr) ? null : Arrays.asList(requiredOptionsStr.split(",")),
                    StringUtils.isBlank(props.getProperty("classpath")) ? null : Arrays.stream(props.getProperty("classpath").split(","))
                            .map(Paths::get)
                            .collect(Collectors.toList()),
                    StringUtils.isBlank(props.getProperty("java.home")) ? null : Paths.get(props.getProperty("java.home"))
            );
        } catch (IOException ioException) {
            throw new CommandException("Failed to load active recipe configuration", ioException);
        }
    }

    public RunnableRecipe configure(Map<String, Object> recipeOptions) {
        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
        if (classpath == null) {
            // Normal Moderne recipe
            return recipeMarketplace.load(recipeId, recipeOptions);
        }

        // Local recipe
        RecipeClassLoader classLoader = new RecipeClassLoader(classpath);
        // Only the first classpath entry is scanned for recipes, while the whole classpath and the
        // same class loader are passed so its dependencies can be resolved.
        Environment environment = Environment.builder()
                .scanJar(classpath.get(0), classpath, classLoader)
                .build();
        Recipe recipe = environment.activateRecipes(recipeId);
        // A composite that wraps exactly one recipe is unwrapped, so the options are applied to
        // that inner recipe itself.
        if (recipe instanceof CompositeRecipe && recipe.getRecipeList().size() == 1) {
            recipe = recipe.getRecipeList().get(0);
        }
        // The class loader that loaded the recipe is carried along with it in the RunnableRecipe.
        return new RunnableRecipe(RecipeMarketplace.applyOptions(recipe, recipeOptions, classLoader), classLoader);
    }

}
