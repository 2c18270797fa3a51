// Stand-in for the org.dorlerio library (maker's own, not fetched): the base class of a recipe.
// Its options are the non-static, non-transient fields that the concrete recipe class declares.
package org.dorlerio;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;

public abstract class Recipe implements Cloneable {

    public abstract String getDisplayName();

    public String getDescription() {
        return "";
    }

    public Set<String> getTags() {
        return Collections.emptySet();
    }

    public String getName() {
        return getClass().getName();
    }

    public List<Recipe> getRecipeList() {
        return Collections.emptyList();
    }

    public RecipeDescriptor getDescriptor() {
        List<OptionDescriptor> options = new ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            Object value;
            try {
                field.setAccessible(true);
                value = field.get(this);
            } catch (ReflectiveOperationException | RuntimeException e) {
                value = null;
            }
            options.add(new OptionDescriptor(field.getName(), field.getType().getSimpleName(), field.getName(),
                    null, null, null, false, value));
        }
        List<RecipeDescriptor> recipeList = getRecipeList().stream().map(Recipe::getDescriptor).collect(Collectors.toList());
        return new RecipeDescriptor(getName(), getDisplayName(), getDescription(), getTags(), null, options,
                recipeList, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), source());
    }

    protected URI source() {
        CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
        try {
            return codeSource == null ? URI.create("recipe:" + getName()) : codeSource.getLocation().toURI();
        } catch (Exception e) {
            return URI.create("recipe:" + getName());
        }
    }

    @Override
    public Recipe clone() {
        try {
            return (Recipe) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
