// Stand-in for the org.dorlerio library (maker's own, not fetched): recipes arranged in categories
// by their package names, each recipe remembered with the group (artifact) it came from.
package org.dorlerio.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dorlerio.Recipe;

public class CategoryTree<G> {
    private final Map<String, CategoryTree<G>> subtrees = new TreeMap<>();
    private final Map<String, RecipeDescriptor> recipes = new TreeMap<>();
    private final Set<G> groups = new LinkedHashSet<>();

    public static <G> Root<G> build() {
        return new Root<>();
    }

    public Collection<RecipeDescriptor> getRecipes() {
        return recipes.values();
    }

    public Set<G> getGroups() {
        return groups;
    }

    /**
     * The category under the given path of package segments, or null.
     */
    public CategoryTree<G> getSubtree(String... path) {
        CategoryTree<G> tree = this;
        for (String p : path) {
            tree = tree.subtrees.get(p);
            if (tree == null) {
                return null;
            }
        }
        return tree;
    }

    public static class Root<G> extends CategoryTree<G> {
        public Root<G> putAll(G group, Environment environment) {
            for (Recipe recipe : environment.listRecipes()) {
                String[] parts = recipe.getName().split("\\.");
                CategoryTree<G> tree = this;
                for (String p : Arrays.copyOf(parts, parts.length - 1)) {
                    tree.groups.add(group);
                    tree = tree.subtrees.computeIfAbsent(p, k -> new CategoryTree<>());
                }
                tree.groups.add(group);
                tree.recipes.put(recipe.getName(), recipe.getDescriptor());
            }
            return this;
        }
    }
}
