// Stand-in for the org.dorlerio library (maker's own, not fetched): a recipe declared in YAML as a
// list of other recipes, run under its preconditions.
package org.dorlerio.config;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorlerio.Recipe;

public class DeclarativeRecipe extends Recipe {
    private final transient String name;
    private final transient String displayName;
    private final transient String description;
    private final transient Set<String> tags;
    private final transient URI source;
    private transient List<Recipe> recipeList = new ArrayList<>();
    private transient List<Recipe> preconditions = new ArrayList<>();

    /**
     * Recipe ids with their options as the YAML names them; Environment.build turns them into recipes.
     */
    final transient Map<String, Map<String, Object>> uninitialized = new LinkedHashMap<>();

    public DeclarativeRecipe(String name, String displayName, String description, Set<String> tags,
                             Duration estimatedEffortPerOccurrence, URI source, boolean causesAnotherCycle,
                             List<Object> maintainers) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.tags = tags;
        this.source = source;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    protected URI source() {
        return source == null ? super.source() : source;
    }

    @Override
    public List<Recipe> getRecipeList() {
        return Collections.unmodifiableList(recipeList);
    }

    public void setRecipeList(List<Recipe> recipeList) {
        this.recipeList = recipeList;
    }

    public void setPreconditions(List<Recipe> preconditions) {
        this.preconditions = preconditions;
    }
}
