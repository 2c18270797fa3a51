/*
 * Test recipe with two option fields, a display name, a description and two tags.
 */
package com.example.recipes;

import java.util.List;
import java.util.Set;

import org.dorlerio.Recipe;

/**
 * A recipe that the tests pack into a recipe jar.
 */
public class ChangeGreeting extends Recipe {
    /**
     * Not set in this class; the tests expect greeting and names to be filled from supplied
     * options, with names split from a comma-separated string into a list.
     */
    String greeting;
    List<String> names;

    @Override
    public String getDisplayName() {
        return "Change greeting";
    }

    @Override
    public String getDescription() {
        return "Changes the greeting of a letter.";
    }

    @Override
    public Set<String> getTags() {
        return Set.of("greeting", "letters");
    }

    public String getGreeting() {
        return greeting;
    }

    public List<String> getNames() {
        return names;
    }
}
