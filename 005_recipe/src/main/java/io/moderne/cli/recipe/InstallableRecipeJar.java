package io.moderne.cli.recipe;

import io.moderne.recipe.RecipeClassLoader;

import java.util.Collection;

import lombok.Value;

import org.dorlerio.Recipe;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * The recipes of a resolved recipe jar, the class loader over the jar and its dependencies, and the
 * version resolved alongside the version asked for.
 */
@Value
public class InstallableRecipeJar {
    Collection<Recipe> recipes;
    RecipeClassLoader classLoader;
    /**
     * The resolved artifact, whose version can differ from requestedVersion.
     */
    ResolvedGroupArtifactVersion recipeGav;
    String requestedVersion;
}
