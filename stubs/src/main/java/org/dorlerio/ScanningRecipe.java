// Stand-in for the org.dorlerio library (maker's own, not fetched): a recipe that first scans all
// sources into an accumulator, kept in the execution context under its message key.
package org.dorlerio;

public abstract class ScanningRecipe<T> extends Recipe {
    private transient String recipeAccMessage = "org.dorlerio.recipe.acc." + getClass().getName();
}
