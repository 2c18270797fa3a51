// Stand-in for the org.dorlerio library (maker's own, not fetched): a recipe that runs a list of
// other recipes.
package org.dorlerio.config;

import java.util.List;

import org.dorlerio.Recipe;

public class CompositeRecipe extends Recipe {
    private final transient List<Recipe> recipeList;

    public CompositeRecipe(List<Recipe> recipeList) {
        this.recipeList = recipeList;
    }

    @Override
    public String getDisplayName() {
        return "Composite recipe";
    }

    @Override
    public List<Recipe> getRecipeList() {
        return recipeList;
    }
}
