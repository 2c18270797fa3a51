// Stand-in for the org.dorlerio library (maker's own, not fetched): reads the recipe documents
// (type specs.dorlerio.org/v1beta/recipe) of a YAML file into declarative recipes.
package org.dorlerio.config;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.dorlerio.Recipe;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlResourceLoader implements ResourceLoader {
    public static final String RECIPE_TYPE = "specs.dorlerio.org/v1beta/recipe";

    private final List<Recipe> recipes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public YamlResourceLoader(InputStream yaml, URI source) {
        for (Object doc : new Yaml(new SafeConstructor(new LoaderOptions())).loadAll(yaml)) {
            if (!(doc instanceof Map) || !RECIPE_TYPE.equals(((Map<String, Object>) doc).get("type"))) {
                continue;
            }
            Map<String, Object> m = (Map<String, Object>) doc;
            Object tags = m.get("tags");
            DeclarativeRecipe recipe = new DeclarativeRecipe((String) m.get("name"), (String) m.get("displayName"),
                    (String) m.get("description"),
                    tags instanceof List ? new LinkedHashSet<>((List<String>) tags) : Collections.emptySet(),
                    null, source, false, Collections.emptyList());
            Object recipeList = m.get("recipeList");
            if (recipeList instanceof List) {
                for (Object entry : (List<Object>) recipeList) {
                    if (entry instanceof String) {
                        recipe.uninitialized.put((String) entry, Collections.emptyMap());
                    } else if (entry instanceof Map) {
                        Map.Entry<String, Object> e = ((Map<String, Object>) entry).entrySet().iterator().next();
                        recipe.uninitialized.put(e.getKey(), e.getValue() instanceof Map ?
                                (Map<String, Object>) e.getValue() : Collections.emptyMap());
                    }
                }
            }
            recipes.add(recipe);
        }
    }

    @Override
    public Collection<Recipe> listRecipes() {
        return recipes;
    }
}
