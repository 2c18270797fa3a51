// Stand-in for the org.dorlerio library (maker's own, not fetched): a source of recipes that an
// Environment is built from.
package org.dorlerio.config;

import java.util.Collection;

import org.dorlerio.Recipe;

public interface ResourceLoader {
    Collection<Recipe> listRecipes();
}
