package io.moderne.cli.recipe;

import io.moderne.recipe.RecipeClassLoader;

import lombok.Value;

import org.dorlerio.Recipe;

/**
 * A recipe with its options applied, and the class loader its classes come from.
 */
@Value
public class RunnableRecipe {
    Recipe recipe;
    /**
     * The loader that the recipe's classes come from.
     */
    RecipeClassLoader classLoader;
}
