package com.example.recipes;

import org.dorlerio.Recipe;

/**
 * A recipe without options or tags, packed into the recipe jar by the tests.
 */
public class Tidy extends Recipe {
    /**
     * Only the display name is overridden. The description and tags come from Recipe.
     */
    @Override
    public String getDisplayName() {
        return "Tidy";
    }
}
