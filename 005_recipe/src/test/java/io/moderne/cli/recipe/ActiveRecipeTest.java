/*
 * Tests ActiveRecipe, which reads active.recipe from the configuration's .moderne folder and
 * builds a configured recipe from it. When the file has a classpath line, the recipe comes from
 * those jars. When it has none, the recipe installed in the marketplace index is used. Both paths
 * apply options given as strings.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorlerio.Recipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ActiveRecipeTest {
    @TempDir
    Path temp;

    private static Object option(Recipe recipe, String name) {
        return recipe.getDescriptor().getOptions().stream().filter(o -> o.getName().equals(name)).findFirst().orElseThrow().getValue();
    }

    @Test
    void activeRecipeIsConfiguredFromItsLocalClasspathOrFromTheMarketplace() throws Throwable {
        ConfigurationDirectory.setRootDir(temp.resolve("cli"));
        Path activeRecipe = ConfigurationDirectory.dotModerne().resolve("active.recipe");
        // No active.recipe exists yet under the fresh root, so load fails with a CommandException.
        assertThrows(CommandException.class, ActiveRecipe::load);

        try (RecipeRepository repository = new RecipeRepository(temp.resolve("repo"))) {
            Path jar = repository.root.resolve("com/example/greetings/1.0/greetings-1.0.jar");
            Path letters = repository.root.resolve("com/example/letters/1.0/letters-1.0.jar");
            // Properties format: required.options and classpath are comma-separated lists, and the
            // classpath names the two jars the repository writes.
            Files.writeString(activeRecipe, "recipe=com.example.recipes.ChangeGreeting\nrequired.options=greeting,names\n" +
                                            "classpath=" + jar + "," + letters + "\n");
            ActiveRecipe local = ActiveRecipe.load();
            assertEquals(List.of("greeting", "names"), local.getRequiredOptions());
            assertEquals(List.of(jar, letters), local.getClasspath());
            assertNull(local.getJavaHome());
            Recipe recipe = local.configure(Map.of("greeting", "Yo", "names", "Al")).getRecipe();
            assertEquals("com.example.recipes.ChangeGreeting", recipe.getName());
            assertEquals("Yo", option(recipe, "greeting"));
            // The single string Al becomes a one-element list, because names is a List field.
            assertEquals(List.of("Al"), option(recipe, "names"));

            // Installing into recipe.index.v4 under .moderne gives the later classpath-less load
            // an installed recipe to find.
            Path index = ConfigurationDirectory.dotModerne().resolve("recipe.index.v4");
            new RecipeMarketplace().install(RecipeResolverTest.resolve(repository, "greetings", new StringWriter(),
                    new ArrayList<>(), new ArrayList<>()), "job-1", index);
            // Only the recipe name remains, so getClasspath is null and configure finds the recipe
            // through the installed index.
            Files.writeString(activeRecipe, "recipe=com.example.recipes.ChangeGreeting\n");
            ActiveRecipe installed = ActiveRecipe.load();
            assertNull(installed.getClasspath());
            assertEquals("Hi", option(installed.configure(Map.of("greeting", "Hi")).getRecipe(), "greeting"));
        }
    }
}
